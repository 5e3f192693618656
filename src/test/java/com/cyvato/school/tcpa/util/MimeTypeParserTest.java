/*
 * Feeds the app's mimetypes XML resource to MimeTypeParser and checks the MimeTypes table it
 * builds. Types are expected to be picked by the file name's extension, with folders in the path
 * ignored and upper-case extensions matched, and a name with no extension is expected to give
 * null.
 */
package com.cyvato.school.tcpa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.MimeTypeMap;

import com.cyvato.school.tcpa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.cyvato.school.tcpa.HostRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class MimeTypeParserTest {

	/** With the system table empty, the types come from res/xml/mimetypes.xml alone. */
	@Test
	public void appTableGivesTypesForTheFilesTheAppHandles() throws Exception {
		shadowOf(MimeTypeMap.getSingleton()).clearMappings();
		MimeTypes types = new MimeTypeParser().load(
				RuntimeEnvironment.getApplication().getResources().getXml(R.xml.mimetypes));

		assertEquals("text/plain", types.getMimeType("/sd/notes.txt"));
		assertEquals("image/jpeg", types.getMimeType("Photo.JPG"));
		assertEquals("audio/mpeg", types.getMimeType("song.mp3"));
		assertEquals("video/mp4", types.getMimeType("clip.mp4"));
		assertEquals("application/pdf", types.getMimeType("a.pdf"));
		assertEquals("application/vnd.ms-excel", types.getMimeType("sheet.xls"));
		assertEquals("application/vnd.android.package-archive", types.getMimeType("app.apk"));
		assertEquals("application/zip", types.getMimeType("pack.zip"));
		// "readme" has no dot, so there is no extension to look up, and null is expected rather
		// than a fallback type.
		assertNull(types.getMimeType("readme"));
	}
}
