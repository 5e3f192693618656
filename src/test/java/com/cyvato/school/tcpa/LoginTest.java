/*
 * Checks the login screen through Host. The first start lands on CustomLoginView, and good
 * credentials reach MPortalMain and are kept for the next start. A wrong password stays on the
 * login screen and shows the app's error toast.
 */
package com.cyvato.school.tcpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class LoginTest {

	/**
	 * Settles only once after the tap, unlike HomeTest.home, so each test reads whatever screen is
	 * on top at that point.
	 */
	private static Host logIn(String user, String password) throws Exception {
		Host host = Host.start();
		((EditText) host.top().findViewById(R.id.etAccount)).setText(user);
		((EditText) host.top().findViewById(R.id.etPass)).setText(password);
		host.top().findViewById(R.id.tvLogin).performClick();
		return host.settle();
	}

	@Test
	public void firstStartShowsTheLoginScreen() throws Exception {
		Host host = Host.start();
		assertEquals(CustomLoginView.class, host.top().getClass());
		assertTrue(host.texts().contains("Log in"));
	}

	@Test
	public void typedAccountLogsInToTheHomeScreenAndIsRememberedOnTheNextStart() throws Exception {
		assertEquals(MPortalMain.class, logIn("alice", "alice123").top().getClass());
		// A second Host.start in the same sandbox keeps the stored login from the first, so the
		// app must open straight onto the home screen.
		assertEquals(MPortalMain.class, Host.start().top().getClass());
	}

	@Test
	public void wrongPasswordStaysOnTheLoginScreenWithTheAppsError() throws Exception {
		Host host = logIn("alice", "wrong");
		assertEquals(CustomLoginView.class, host.top().getClass());
		assertEquals(host.top().getString(R.string.login_invalid_error), ShadowToast.getTextOfLatestToast());
	}
}
