/*
 * Checks how ReqTools.getUserId turns the login in CyvaToSiteInfo.USERNAME into an account id.
 */
package com.cyvato.school.tcpa.api;

import static org.junit.Assert.assertEquals;

import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.cyvato.school.tcpa.HostRunner;

@RunWith(HostRunner.class)
public class ReqToolsTest {

	@BeforeClass
	public static void server() throws Exception {
		StandInServer.start();
	}

	@Test
	public void emailLoginIsResolvedToTheAccountIdWithItsPlusKept() {
		CyvaToSiteInfo.USERNAME = "carol+class@mail.example";
		// A plus sign sent unencoded in a query would be read as a space, so getting carol back
		// shows the plus reached the server intact.
		assertEquals("carol", new ReqTools().getUserId());
	}

	@Test
	public void plainAccountIdIsUsedAsIt() {
		CyvaToSiteInfo.USERNAME = "bob";
		assertEquals("bob", new ReqTools().getUserId());
	}

	@Test
	public void unknownEmailGivesNoId() {
		CyvaToSiteInfo.USERNAME = "nobody@mail.example";
		// An e-mail the server does not know gives an empty id, not an error.
		assertEquals("", new ReqTools().getUserId());
	}
}
