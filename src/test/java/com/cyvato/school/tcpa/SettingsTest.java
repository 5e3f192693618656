/*
 * The tests walk the program from its start through a Host, settling it after each action so that
 * any screen just started comes to the top, and then check the top screen's class, the texts and
 * dialogs shown, and the stored security record. settings logs in through SharingTest.cloudTab and
 * opens the settings screen. lockWith turns the PIN lock on through two keypad screens and is the
 * setup that the lock tests share. restart resets two static flags of MPortalMain before a new
 * start, so the lock check runs as it would on a cold launch.
 */
package com.cyvato.school.tcpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.junit.runner.RunWith;

/** PIN lock, settings, help and sites, run from the program's start. */
@RunWith(HostRunner.class)
public class SettingsTest {

	/**
	 * Logs in, then taps the avatar. The cast throws ClassCastException if anything other than a
	 * SettingsView is on top after settling.
	 */
	static SettingsView settings(Host host, String user, String password) throws Exception {
		SharingTest.cloudTab(host, user, password);
		host.top().findViewById(R.id.btn_user_avatar).performClick();
		return (SettingsView) host.settle().top();
	}

	/** Starts the program again as a new process would, with the lock screen's flags at their start values. */
	static Host restart() throws Exception {
		// These flags are static, so they keep their values from an earlier Host in the same JVM
		// unless they are reset here. The startup lock test relies on checkDevicePass being false
		// before the PIN is typed and true after the right one.
		MPortalMain.stillInThisPage = false;
		MPortalMain.checkDevicePass = false;
		return Host.start();
	}

	/** Types a PIN on the top screen's keypad, whose keys are named prefix + digit. */
	static void type(Host host, String prefix, String pin) throws Exception {
		Activity screen = host.top();
		for (char digit : pin.toCharArray()) {
			// Each digit's key is found by its resource name. For example, prefix "keypad_" with
			// pin "2468" clicks keypad_2, keypad_4, keypad_6 and keypad_8 in turn. A name with no
			// matching id gives 0, findViewById returns null, and the click fails.
			screen.findViewById(screen.getResources().getIdentifier(prefix + digit, "id", screen.getPackageName())).performClick();
		}
		// Settles once, after the last digit, because only the final key can start or finish a
		// screen.
		host.settle();
	}

	/** Turns the PIN lock on in the settings: SecuritySetting1, then SecuritySetting2 confirming. */
	static SettingsView lockWith(Host host, String user, String password, String pin) throws Exception {
		SettingsView settings = settings(host, user, password);
		((CheckBox) settings.findViewById(R.id.Security_Checkbox)).setChecked(true);
		host.settle();
		// Checking the box starts the first PIN screen rather than turning the lock on at once.
		assertEquals(SecuritySetting1.class, host.top().getClass());
		type(host, "securityOneKeypad_", pin);
		assertEquals(SecuritySetting2.class, host.top().getClass());
		type(host, "securityTwoKeypad_", pin);
		// Both PIN screens finish once the second entry matches, and the same SettingsView
		// instance is back on top.
		assertEquals(settings, host.top());
		return settings;
	}

	@Test
	public void thePinLockIsTurnedOnInTheSettingsAndOffWithThePin() throws Exception {
		Host host = Host.start();
		SettingsView settings = lockWith(host, "carol", "carol123", "1234");
		// A checkbox status of 1 in the stored security record means the lock is on.
		assertEquals(1, com.cyvato.school.tcpa.service.db.DataBaseHelper.getInstance().selectApplicationSecurity().getCheckBoxStatus());
		((CheckBox) settings.findViewById(R.id.Security_Checkbox)).setChecked(false);
		host.settle();
		// Turning the lock off first asks for the current PIN on SecurityNoSetting.
		assertEquals(SecurityNoSetting.class, host.top().getClass());
		type(host, "noSettingKeypad_", "1234");
		assertEquals(settings, host.top());
		assertEquals(0, com.cyvato.school.tcpa.service.db.DataBaseHelper.getInstance().selectApplicationSecurity().getCheckBoxStatus());
		// With the status back at 0, a fresh start goes straight to MPortalMain and shows no lock
		// screen.
		assertEquals(MPortalMain.class, restart().top().getClass());
	}

	@Test
	public void afterTheHomeKeyThePinIsAskedOnReturn() throws Exception {
		Host host = Host.start();
		SettingsView settings = lockWith(host, "carol", "carol123", "1357");
		// onKeyDown is called directly with HOME, since no real key event reaches the activity
		// here.
		settings.onKeyDown(android.view.KeyEvent.KEYCODE_HOME, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_HOME));
		Activity lock = host.leaveAndReturn().top();
		assertEquals(SecurityHomeKey.class, lock.getClass());
		// "7531" is "1357" reversed, so it is a wrong PIN. The dialog it raises is dismissed with
		// its positive button before the right PIN is typed.
		type(host, "HomekeyKeypad_", "7531");
		assertTrue(host.texts().contains(lock.getString(R.string.unlock_homekey_msg)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		type(host, "HomekeyKeypad_", "1357");
		assertTrue(host.top() + " " + host.texts(), host.texts().contains(lock.getString(R.string.unlock_homekey_msg)));
	}

	@Test
	public void theLockScreenAsksOnStartUntilThePinIsRight() throws Exception {
		lockWith(Host.start(), "carol", "carol123", "2468");
		Host host = restart();
		Activity lock = host.top();
		assertEquals(SecurityNo.class, lock.getClass());
		// A wrong PIN on the startup lock shows invalid_password_msg in a dialog, which must be
		// closed before typing again.
		type(host, "keypad_", "9999");
		assertTrue(host.texts().contains(lock.getString(R.string.invalid_password_msg)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		type(host, "keypad_", "2468");
		// The right PIN both finishes the lock screen and sets the static checkDevicePass flag.
		assertTrue(lock.isFinishing() && MPortalMain.checkDevicePass);
	}

	@Test
	public void settingsAreKeptAndTheAccountIsVerifiedShownAsQrAndUnlinked() throws Exception {
		Host host = Host.start();
		SettingsView settings = settings(host, "bob", "bob123");
		CheckBox animation = (CheckBox) settings.findViewById(R.id.Animation_Checkbox);
		// The checkbox is flipped from whatever value it currently holds, so the check works no
		// matter what an earlier run stored.
		boolean animated = animation.isChecked();
		animation.setChecked(!animated);
		// BACK leaves settings, and the avatar reopens them. The checkbox read next therefore
		// reflects what settings kept, not the old view's state.
		settings.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		host.settle().top().findViewById(R.id.btn_user_avatar).performClick();
		settings = (SettingsView) host.settle().top();
		assertEquals(!animated, ((CheckBox) settings.findViewById(R.id.Animation_Checkbox)).isChecked());

		settings.findViewById(R.id.Invite_Btn).performClick();
		host.settle();
		android.app.Dialog verify = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// bob's address as the server has it now (another test of the run may have changed it)
		assertEquals(new com.cyvato.school.tcpa.api.SystemAPI().getUserEmail("bob"), ((android.widget.TextView) verify.findViewById(R.id.mail_text)).getText().toString());
		// Sending the verification mail is expected to end with the
		// email_verify_dialog_send_response_done toast.
		verify.findViewById(R.id.sendBtn).performClick();
		host.settle();
		assertEquals(settings.getString(R.string.email_verify_dialog_send_response_done), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		settings.findViewById(R.id.qrCodeBtn).performClick();
		// The QR screen receives the logged-in user's id in the "id" extra.
		assertEquals("bob", host.settle().top().getIntent().getStringExtra("id"));
		assertEquals(com.cyvato.school.tcpa.qr.view.QRDisplayActivity.class, host.top().getClass());
		// Finishing the QR screen brings settings back on top for the help button.
		host.top().finish();
		host.settle().top().findViewById(R.id.help_Btn).performClick();
		android.webkit.WebView help = (android.webkit.WebView) host.settle().top().findViewById(R.id.helpwebview);
		assertEquals("https://cloud.school.example/help/android/help.html", org.robolectric.Shadows.shadowOf(help).getLastLoadedUrl());
		host.top().finish();
		// Places a file in the local cache folder, so the clear-cache action can be seen to delete
		// it.
		java.io.File cached = new java.io.File(com.cyvato.school.tcpa.environment.CyvaToEnv.CYVATO_LOCAL_CACHE, "settings-test.txt");
		cached.getParentFile().mkdirs();
		// createNewFile returns false when the file is left over from an earlier run, so an
		// existing file is accepted too.
		assertTrue(cached.createNewFile() || cached.exists());
		host.settle().top().findViewById(R.id.Clear_Cache_Btn).performClick();
		host.settle();
		assertTrue(!cached.exists());
		// After clearing, the label shows exactly what PathUtils.getCacheSize reports.
		assertEquals(com.cyvato.school.tcpa.util.PathUtils.getCacheSize(), ((android.widget.TextView) settings.findViewById(R.id.Local_Cache_Used_Text)).getText().toString());
		settings.findViewById(R.id.Unlink_Device_Btn).performClick();
		// Confirming the unlink returns to the login screen and leaves no sites in the database.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(CustomLoginView.class, host.settle().top().getClass());
		assertEquals(0, com.cyvato.school.tcpa.service.db.DataBaseHelper.getInstance().getSites().size());
	}
}
