/*
 * Checks that DeleteAPI moves a file into the recycle bin of the user named in
 * CyvaToSiteInfo.USERNAME, and that it refuses missing files and unknown users.
 */
package com.cyvato.school.tcpa.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.cyvato.school.tcpa.HostRunner;

@RunWith(HostRunner.class)
public class DeleteAPITest {

	@BeforeClass
	public static void server() throws Exception {
		StandInServer.start();
	}

	@Test
	public void fileWithSpecialCharactersGoesToTheRecycleBin() throws Exception {
		// USERNAME is static and shared by every test in the run, so each test sets it first.
		CyvaToSiteInfo.USERNAME = "alice";
		// The space, the plus sign and the CJK characters check that the name survives being sent
		// to the server.
		File file = StandInServer.data("dav/alice/docs/class notes+1 作業.txt");
		Files.write(file.toPath(), "notes".getBytes("UTF-8"));

		// The folder path is given without the file name, which is passed separately.
		assertTrue(new DeleteAPI().deleteItems("/dav/webdav.php/docs", file.getName()));
		assertFalse(file.exists());
		boolean listed = false;
		for (java.util.HashMap<String, Object> item : new RecycleAPI().getRecycleSubList("", "")) {
			listed |= "/docs/class notes+1 作業.txt".equals(item.get("ORIGIN_PATH"));
		}
		assertTrue(listed);
	}

	@Test
	public void missingFileOrUnknownUserIsNotDeleted() {
		CyvaToSiteInfo.USERNAME = "alice";
		assertFalse(new DeleteAPI().deleteItems("/dav/webdav.php/docs", "nope.txt"));
		// An unknown user fails whatever file is named.
		CyvaToSiteInfo.USERNAME = "nobody";
		assertFalse(new DeleteAPI().deleteItems("/dav/webdav.php/docs", "old-notes.txt"));
	}
}
