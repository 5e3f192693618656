/*
 * Checks a short link's life with ShortLinkAPI: it is created for a shared file, found in the
 * user's list, given a new deadline and password, and removed. It also checks the failures for a
 * missing file or an unknown token.
 */
package com.cyvato.school.tcpa.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.cyvato.school.tcpa.HostRunner;

@RunWith(HostRunner.class)
public class ShortLinkAPITest {
	private final ShortLinkAPI api = new ShortLinkAPI();

	@BeforeClass
	public static void server() throws Exception {
		StandInServer.start();
	}

	@Before
	public void alice() {
		CyvaToSiteInfo.USERNAME = "alice";
	}

	private HashMap<String, Object> listed(String shortUrl) {
		// The first prefix is put before the link in SHORTLINK_TITLE.
		for (HashMap<String, Object> item : api.getShortURLList("Link: ", "Until: ")) {
			if (shortUrl.equals(item.get("SHORTLINK"))) return item;
		}
		return null;
	}

	@Test
	public void sharedFileGetsAShortLinkThatIsListedUpdatedAndRemoved() throws Exception {
		JSONObject link = api.getShortURLAndDeadline("/photos/sunset.jpg");
		String url = link.getString("shortUrl");
		// The URL is also the assertion message, so a failure shows it.
		assertTrue(url, url.startsWith("https://cloud-drive.example/s/"));

		HashMap<String, Object> item = listed(url);
		assertEquals("sunset.jpg", item.get("FILE_NAME"));
		assertEquals("/photos", item.get("DIR_PATH"));
		assertEquals(link.getString("deadline"), item.get("DEADLINE"));
		// A new link has an empty password.
		assertEquals("", item.get("PASSWORD"));
		assertEquals("Link: " + url, item.get("SHORTLINK_TITLE"));

		// TARGET is the token the later calls use to change or remove the link.
		String token = (String) item.get("TARGET");
		assertTrue(api.updateShortURL(token, "2030-01-31", "secret"));
		item = listed(url);
		// Only the date part is compared, so a time added after it does not matter.
		assertTrue(((String) item.get("DEADLINE")).startsWith("2030-01-31"));
		assertEquals("secret", item.get("PASSWORD"));

		assertTrue(api.removeShortURL(token));
		assertNull(listed(url));
		// A second removal fails because the link is already gone.
		assertFalse(api.removeShortURL(token));
	}

	@Test
	public void missingFileOrUnknownLinkFails() {
		// A missing file yields a JSON object without shortUrl rather than an exception.
		assertFalse(api.getShortURLAndDeadline("/photos/nope.jpg").has("shortUrl"));
		// The two-argument form, without a password, also fails for an unknown token.
		assertFalse(api.updateShortURL("no-such-token", "2030-01-31"));
	}
}
