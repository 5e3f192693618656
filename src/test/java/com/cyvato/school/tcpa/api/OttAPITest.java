/*
 * Checks OttAPI's video lists, site lists, stored play positions and conversion state against the
 * server.
 */
package com.cyvato.school.tcpa.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.cyvato.school.tcpa.HostRunner;

@RunWith(HostRunner.class)
public class OttAPITest {
	private final OttAPI api = new OttAPI();

	@BeforeClass
	public static void server() throws Exception {
		StandInServer.start();
	}

	@Test
	public void videoListsFollowEachVideosAudienceAndGroups() {
		CyvaToSiteInfo.USERNAME = "bob";
		ArrayList<HashMap<String, Object>> guest = api.getGuestVideoInfo();
		assertEquals(1, guest.size());
		// The guest list holds only lesson1 for bob.
		assertEquals("lesson1", guest.get(0).get("cfile"));

		// refresh is static, so the value set here is seen by every OttAPI instance and by tests
		// that run later.
		OttAPI.refresh = true;
		ArrayList<HashMap<String, String>> assigned = api.getVideoInfo();
		assertEquals(1, assigned.size());
		// Only the video shared with bob's group is listed; file_download is compared as the
		// string 1.
		assertEquals("Class A12", assigned.get(0).get("groupname"));
		assertEquals("1", assigned.get(0).get("file_download"));

		OttAPI.refresh = true;
		ArrayList<HashMap<String, String>> all = api.getAllUserVideoInfo();
		assertEquals(2, all.size());
		assertEquals("lesson2", all.get(0).get("cfile")); // newest first
		// types lists the qualities lesson2 exists in, separated by commas.
		assertEquals("360,720", all.get(0).get("types"));
	}

	@Test
	public void siteListsAreRead() {
		assertEquals("Exam week starts on Monday", api.getMarqueeText().get(0).get("title"));
		assertEquals("Campus TV", api.getChannelInfo().get(0).get("name"));
		// 480 is the argument the advertise list is asked for.
		assertEquals("videos/thumbs/lesson2.jpg", api.getAdvertiseInfo("480").get(0).get("thumb"));
	}

	@Test
	public void playPositionIsKeptPerUserAndVideo() {
		CyvaToSiteInfo.USERNAME = "alice";
		assertTrue(api.setVideoStartTime("lesson1", "42"));
		assertEquals("42", api.getLastTime("lesson1"));
		// A video with no kept position gives the string error.
		assertEquals("error", api.getLastTime("lesson2"));

		CyvaToSiteInfo.USERNAME = "nobody";
		// An unknown user's position is not stored.
		assertFalse(api.setVideoStartTime("lesson1", "42"));
	}

	@Test
	public void conversionIsFinishedOnlyForAnExistingQuality() {
		assertTrue(api.isVideoProgressFinish("lesson2", "720"));
		// 720 is one of lesson2's types and 1080 is not, so only 720 counts as finished.
		assertFalse(api.isVideoProgressFinish("lesson2", "1080"));
	}
}
