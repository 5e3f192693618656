/*
 * Checks EventAPI against the server for the user in CyvaToSiteInfo.USERNAME: verified status,
 * invite link and e-mail, and changing the e-mail.
 */
package com.cyvato.school.tcpa.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.cyvato.school.tcpa.HostRunner;

@RunWith(HostRunner.class)
public class EventAPITest {
	private final EventAPI api = new EventAPI();

	@BeforeClass
	public static void server() throws Exception {
		StandInServer.start();
	}

	@Test
	public void verifiedAccountHasItsInviteLink() {
		CyvaToSiteInfo.USERNAME = "alice";
		assertTrue(api.getVerifiedStatus());
		assertEquals("https://cloud-drive.example/u/AL1CE", api.getInviteLink());
		assertEquals("alice@mail.example", api.getUserEmail());
	}

	@Test
	public void changedEmailIsStoredAndAwaitsValidation() {
		CyvaToSiteInfo.USERNAME = "bob";
		// An unverified account gets the string -1 instead of a link.
		assertEquals("-1", api.getInviteLink());
		// Storing a new address leaves the account unverified until that address is validated.
		assertTrue(api.VerifyAccount("bob.new@mail.example"));
		assertEquals("bob.new@mail.example", api.getUserEmail());
		assertFalse(api.getVerifiedStatus());
	}

	@Test
	public void emailOfAnotherAccountOrUnknownUserIsRefused() {
		CyvaToSiteInfo.USERNAME = "carol";
		// An address already used by another account is refused.
		assertFalse(api.VerifyAccount("alice@mail.example"));
		CyvaToSiteInfo.USERNAME = "nobody";
		assertFalse(api.VerifyAccount("nobody@mail.example"));
		// For an unknown user the status reads as unverified.
		assertFalse(api.getVerifiedStatus());
	}
}
