/*
 * Drives start-up, login and logout end to end under HostRunner. Each test starts the app with
 * Host.start, waits through until for a screen or condition, types into the real views and clicks,
 * then checks the top screen, CyvaToSiteInfo.USERNAME, the latest toast or the latest dialog.
 * Server-side state is prepared beforehand through SchoolAPI (showPower, unlink), and a lost
 * connection through the ConnectivityManager shadow.
 */
package com.cyvato.school.tcpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.cyvato.school.tcpa.api.SchoolAPI;
import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;
import com.cyvato.school.tcpa.util.DeviceUtils;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start-up, login and logout through the real screens, the stand-in server answering. */
@RunWith(HostRunner.class)
public class AccountTest {

	/** Settles until the condition holds: the host's quiet spell can end while a request still runs. */
	static Host until(Host host, Callable<Boolean> done) throws Exception {
		// Checks the condition before each settle and gives up after 30 settles even if it never
		// holds, so callers still assert the state afterwards.
		for (int i = 0; i < 30 && !done.call(); i++) host.settle();
		return host;
	}

	static Host until(final Host host, final Class<?> screen) throws Exception {
		// Compares the exact class, so a subclass of the screen does not match.
		return until(host, () -> host.top().getClass() == screen);
	}

	static Host logIn(String user, String password) throws Exception {
		// The login fields exist only once CustomLoginView is on top, so it waits for it before
		// typing.
		Host host = until(Host.start(), CustomLoginView.class);
		((EditText) host.top().findViewById(R.id.etAccount)).setText(user);
		((EditText) host.top().findViewById(R.id.etPass)).setText(password);
		host.top().findViewById(R.id.tvLogin).performClick();
		return until(host, MPortalMain.class);
	}

	static String device() {
		return DeviceUtils.getUniqueID(RuntimeEnvironment.getApplication());
	}

	@Test
	public void anotherUserSignedInOnTheDeviceIsLoggedInAtTheNextStart() throws Exception {
		assertEquals(MPortalMain.class, logIn("alice", "alice123").top().getClass());
		// Binds bob to this device on the server after alice has logged in, so the next start must
		// switch users.
		SchoolAPI.getInstance().showPower("bob", "bob123", device());
		final Host host = Host.start();
		// Checks the user as well, since a home screen still signed in as alice would match the
		// screen alone.
		until(host, () -> host.top() instanceof MPortalMain && "bob".equals(CyvaToSiteInfo.USERNAME));
		assertEquals(MPortalMain.class, host.top().getClass());
		assertEquals("bob", CyvaToSiteInfo.USERNAME);
	}

	@Test
	public void deviceUnlinkedOnTheServerGoesToTheLoginScreenOrOfflineToTheHomeScreen() throws Exception {
		logIn("alice", "alice123");
		SchoolAPI.getInstance().unlink(device());
		assertEquals(CustomLoginView.class, until(Host.start(), CustomLoginView.class).top().getClass());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removes the active network and all networks, so the same unlinked device now starts at
		// the home screen.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).clearAllNetworks();
		assertEquals(MPortalMain.class, until(Host.start(), MPortalMain.class).top().getClass());
	}

	@Test
	public void blankPasswordIsRefusedOnTheLoginScreen() throws Exception {
		Host host = until(Host.start(), CustomLoginView.class);
		((EditText) host.top().findViewById(R.id.etAccount)).setText("alice");
		// Only the account is filled, so the password stays empty.
		host.top().findViewById(R.id.tvLogin).performClick();
		host.settle();
		assertEquals(CustomLoginView.class, host.top().getClass());
		assertEquals(host.top().getString(R.string.password_not_allow_blank), ShadowToast.getTextOfLatestToast());
	}

	static Host open(Host host, Class<?> screen) throws Exception {
		host.top().startActivity(new Intent(host.top(), screen));
		return until(host, screen);
	}

	static String message() {
		// String.valueOf turns a null message into the text null rather than throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	static void manualLogin(Host host, String id, String pw, String server) throws Exception {
		// Uses the latest alert dialog, so the manual-login dialog must be the newest one when
		// this runs.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.id_edit)).setText(id);
		((EditText) dialog.findViewById(R.id.pw_edit)).setText(pw);
		((EditText) dialog.findViewById(R.id.sv_edit)).setText(server);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void loginInfoViewManualDialogLogsIn() throws Exception {
		// No click opens the dialog here; LoginInfoView shows it when started.
		Host host = open(until(Host.start(), CustomLoginView.class), LoginInfoView.class);
		manualLogin(host, "bob", "bob123", "cloud.school.example");
		assertEquals(MPortalMain.class, until(host, MPortalMain.class).top().getClass());
		assertEquals("bob", CyvaToSiteInfo.USERNAME);
	}

	@Test
	public void loginInfoViewManualDialogTellsAWrongPasswordAnUnknownUserAndAnUnknownServer() throws Exception {
		final Host host = open(until(Host.start(), CustomLoginView.class), LoginInfoView.class);
		manualLogin(host, "alice", "wrong", "cloud.school.example");
		until(host, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("密碼錯誤", ShadowToast.getTextOfLatestToast());
		// Clears the toast record so the next wait sees only the next attempt's toast.
		ShadowToast.reset();
		manualLogin(host, "nobody", "x", "cloud.school.example");
		until(host, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("帳號不存在", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		manualLogin(host, "alice", "alice123", "nowhere.example");
		until(host, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(host.top().getString(R.string.server_not_found), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginInfoView.class, host.top().getClass());
	}

	@Test
	public void loginInfoViewSignsInThroughThePortalAppsSso() throws Exception {
		Host host = until(Host.start(), CustomLoginView.class);
		PackageInfo portal = new PackageInfo();
		portal.packageName = host.top().getString(R.string.school_portal);
		// A package named by the school_portal string makes LoginInfoView sign in through that
		// app, with carol bound to this device.
		shadowOf(host.top().getPackageManager()).installPackage(portal);
		SchoolAPI.getInstance().showPower("carol", "carol123", device());
		open(host, LoginInfoView.class);
		assertEquals(MPortalMain.class, until(host, MPortalMain.class).top().getClass());
		assertEquals("carol", CyvaToSiteInfo.USERNAME);
	}

	@Test
	public void loginInfoViewDomainSpinnerLogsInToATypedServer() throws Exception {
		Host host = open(until(Host.start(), CustomLoginView.class), LoginInfoView.class);
		// Dismisses the manual-login dialog to reach the form underneath.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		((EditText) host.top().findViewById(R.id.phone_num)).setText("alice");
		((EditText) host.top().findViewById(R.id.password)).setText("alice123");
		Spinner servers = (Spinner) host.top().findViewById(R.id.domain_spinner);
		servers.setSelection(servers.getCount() - 1);
		((EditText) host.top().findViewById(R.id.domain_name)).setText("cloud.school.example");
		host.top().findViewById(R.id.loginBtn).performClick();
		assertEquals(MPortalMain.class, until(host, MPortalMain.class).top().getClass());
	}

	@Test
	public void loginInfoViewMailsAForgottenPassword() throws Exception {
		final Host host = open(until(Host.start(), CustomLoginView.class), LoginInfoView.class);
		host.top().findViewById(R.id.forgetBtn).performClick();
		final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("alice@mail.example");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final String sent = host.top().getString(R.string.pw_reset_mail_notify);
		// Requires a newer dialog than the question, so the question itself is never taken for the
		// reply.
		until(host, () -> ShadowAlertDialog.getLatestAlertDialog() != ask && sent.equals(message()));
		assertEquals(sent, message());
	}

	@Test
	public void logoutFromTheHomeScreenGoesBackToTheStart() throws Exception {
		final Host host = logIn("alice", "alice123");
		final Activity home = host.top();
		home.findViewById(R.id.btn_login).performClick();
		// Requires a different MPortalMain instance than home, so only the fresh start after
		// logout counts.
		until(host, () -> host.top() != home && host.top() instanceof MPortalMain);
		assertTrue(home.isFinishing());
		assertEquals(MPortalMain.class, host.top().getClass());
	}
}
