/*
 * Checks SystemAPI against the server: space quota and usage, user lookups by id or e-mail, push
 * device registration and acknowledgements, and the avatar upload with its versioned download.
 */
package com.cyvato.school.tcpa.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.cyvato.school.tcpa.HostRunner;

@RunWith(HostRunner.class)
public class SystemAPITest {
	private final SystemAPI api = new SystemAPI();

	@BeforeClass
	public static void server() throws Exception {
		StandInServer.start();
	}

	@Test
	public void spaceUsageComesBackAsNumbersAndNotForAnUnknownUser() {
		CyvaToSiteInfo.USERNAME = "alice";
		// 6L << 30 is 6 × 1,073,741,824 = 6,442,450,944 bytes, and the quota comes back as a
		// decimal string.
		assertEquals(6L << 30, Long.parseLong(api.getUserQuota()));
		assertTrue(Long.parseLong(api.getUserUsed()) > 0);

		CyvaToSiteInfo.USERNAME = "nobody";
		// For an unknown user the answer is not all digits, so it cannot be read as a number.
		assertFalse(api.getUserUsed().matches("\\d+"));
	}

	@Test
	public void userInfoLookups() {
		assertEquals("Bob", api.getUserNickname("bob"));
		assertEquals("alice@mail.example", api.getUserEmail("alice"));
		assertEquals("alice", api.getUserIdByEmailEX("alice@mail.example"));
		assertEquals("alice@mail.example", api.getUserEmailById("alice"));
		// An unknown user's nickname is empty.
		assertEquals("", api.getUserNickname("nobody"));
	}

	@Test
	public void pushDeviceIsRegisteredAcknowledgesJobsAndIsRemoved() {
		CyvaToSiteInfo.USERNAME = "alice";
		// Registers the push device under hash-a for the current user.
		assertTrue(api.sendRegID("hash-a", "reg-1"));
		assertTrue(api.sendMsgACK("hash-a", "5"));
		assertTrue(api.sendMsgACK("hash-a", "all7"));
		assertTrue(api.sendMsgACKByGet("hash-a", "5"));
		// An unknown job id is refused.
		assertFalse(api.sendMsgACK("hash-a", "999"));
		assertTrue(api.unRegistGCM("hash-a"));
		// Unregistering a second time fails, since the device is already gone.
		assertFalse(api.unRegistGCM("hash-a"));

		CyvaToSiteInfo.USERNAME = "nobody";
		// An unknown user cannot register a device.
		assertFalse(api.sendRegID("hash-b", "reg-2"));
	}

	@Test
	public void avatarIsTakenFromTheUploadAndServedWithItsVersion() throws Exception {
		CyvaToSiteInfo.USERNAME = "bob";
		// With no uploaded picture, avatarSubmit gives an empty name.
		assertEquals("", api.avatarSubmit());

		// Files.copy without REPLACE_EXISTING throws if .avatar.jpg already exists, so this step
		// can run only once per server start.
		Files.copy(StandInServer.data("dav/alice/photos/sunset.jpg").toPath(),
				StandInServer.data("dav/bob/.avatar.jpg").toPath());
		// The stored avatar is named by its version, 1 for the first.
		assertEquals("1.jpg", api.avatarSubmit());
		HttpURLConnection avatar = (HttpURLConnection) new URL(api.getAvatarAPI()).openConnection();
		assertEquals(200, avatar.getResponseCode());
		// The served file's Content-Disposition carries that versioned name.
		assertTrue(avatar.getHeaderField("Content-Disposition").contains("filename=\"1.jpg\""));
	}
}
