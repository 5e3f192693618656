/*
 * Tests the login, password reset, register and sign-up screens, starting from Host.start() on
 * CustomLoginView and moving through them with the helpers imported from AccountTest. Those
 * helpers are open, which starts a screen; until, which waits for an activity class on top or for
 * a condition; and message, which reads the latest dialog's text. Each test fills fields and
 * clicks buttons, then checks the screen left on top, the CyvaToSiteInfo.USERNAME of the signed-in
 * account, and the toast or dialog shown. The SIM state and ANDROID_ID are set through Robolectric
 * before the register button or AutoSignUp opens, because they decide which sign-up path is taken.
 */
package com.cyvato.school.tcpa;

import static com.cyvato.school.tcpa.AccountTest.message;
import static com.cyvato.school.tcpa.AccountTest.open;
import static com.cyvato.school.tcpa.AccountTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cyvato.school.tcpa.environment.CyvaToSiteInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** LoginView, its register and forgotten-password screens, SignUp and AutoSignUp. */
@RunWith(HostRunner.class)
public class RegisterTest {

	static Host loginView() throws Exception {
		// LoginView is reached by opening it from CustomLoginView once that screen is on top.
		return open(until(Host.start(), CustomLoginView.class), LoginView.class);
	}

	@Test
	public void loginViewLogsInToTheChosenServer() throws Exception {
		Host host = loginView();
		host.top().findViewById(R.id.serverBtn).performClick();
		// The first entry of the server chooser picks the server used for the login.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((EditText) host.top().findViewById(R.id.email_edit)).setText("carol+class@mail.example");
		((EditText) host.top().findViewById(R.id.pw_edit)).setText("carol123");
		host.top().findViewById(R.id.loginBtn).performClick();
		assertEquals(MPortalMain.class, until(host, MPortalMain.class).top().getClass());
		// The signed-in user name is expected to be the part of the typed address before the plus
		// sign.
		assertEquals("carol", CyvaToSiteInfo.USERNAME);
	}

	@Test
	public void loginViewForgottenPasswordMailsTheResetLink() throws Exception {
		Host host = loginView();
		host.top().findViewById(R.id.forgetPWBtn).performClick();
		until(host, ForgetPW.class);
		((EditText) host.top().findViewById(R.id.email_edit)).setText("alice@mail.example");
		host.top().findViewById(R.id.submitBtn).performClick();
		final String sent = host.top().getString(R.string.pw_reset_mail_notify);
		// The reset runs asynchronously, so the test waits until a dialog shows the reset notice;
		// confirming it returns to LoginView.
		until(host, () -> ShadowAlertDialog.getLatestAlertDialog() != null && sent.equals(message()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(LoginView.class, until(host, LoginView.class).top().getClass());
	}

	@Test
	public void loginViewAndForgetPwTellAWrongPasswordAnUnknownUserAndAnUnknownMail() throws Exception {
		final Host host = loginView();
		((EditText) host.top().findViewById(R.id.email_edit)).setText("alice");
		((EditText) host.top().findViewById(R.id.pw_edit)).setText("wrong");
		host.top().findViewById(R.id.loginBtn).performClick();
		until(host, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(host.top().getString(R.string.password_error), ShadowToast.getTextOfLatestToast());
		// The toast is cleared so that the next wait looks for a new toast rather than the one
		// just checked.
		ShadowToast.reset();
		((EditText) host.top().findViewById(R.id.email_edit)).setText("nobody");
		host.top().findViewById(R.id.loginBtn).performClick();
		until(host, () -> ShadowToast.getTextOfLatestToast() != null);
		// An unknown user is reported with the phone_num_error string.
		assertEquals(host.top().getString(R.string.phone_num_error), ShadowToast.getTextOfLatestToast());

		host.top().findViewById(R.id.forgetPWBtn).performClick();
		until(host, ForgetPW.class);
		((EditText) host.top().findViewById(R.id.email_edit)).setText("nobody@mail.example");
		host.top().findViewById(R.id.submitBtn).performClick();
		final String error = host.top().getString(R.string.pw_reset_mail_error);
		until(host, () -> ShadowAlertDialog.getLatestAlertDialog() != null && error.equals(message()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the unknown-mail error leaves ForgetPW on top.
		assertEquals(ForgetPW.class, host.settle().top().getClass());
	}

	@Test
	public void registerWithASubscriberSimOpensTheCarriersRegisterPage() throws Exception {
		Host host = loginView();
		TelephonyManager tm = (TelephonyManager) host.top().getSystemService(Context.TELEPHONY_SERVICE);
		// A ready SIM with a subscriber id sends the register button to the NewUserRegister web
		// page instead of SignUp.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSubscriberId("466050912345678");
		host.top().findViewById(R.id.regBtn).performClick();
		until(host, NewUserRegister.class);
		String page = shadowOf((WebView) host.top().findViewById(R.id.webview_new_user_register)).getLastLoadedUrl();
		// The loaded page is expected to contain digits that appear within the subscriber id set
		// above.
		assertTrue(page, page.startsWith("http://m.cloud-drive.example/aptg/?min=") && page.contains("0912345678"));
	}

	@Test
	public void aptgUpdatePageShowsTheRegisterUrl() throws Exception {
		Host host = until(Host.start(), CustomLoginView.class);
		host.top().startActivity(new Intent(host.top(), AptgUpdateActivity.class).putExtra("RegisterURL", "http://m.cloud-drive.example/aptg/?min=1"));
		until(host, AptgUpdateActivity.class);
		assertEquals("http://m.cloud-drive.example/aptg/?min=1",
				shadowOf((WebView) host.top().findViewById(R.id.webview_new_user_register)).getLastLoadedUrl());
	}

	/**
	 * The same password goes into both password fields, so a mismatch is never what fails. The
	 * register button is clicked as the last step.
	 */
	static void fill(Host host, String id, String pw, String mail, boolean terms) {
		((EditText) host.top().findViewById(R.id.id_edit)).setText(id);
		((EditText) host.top().findViewById(R.id.pw_edit)).setText(pw);
		((EditText) host.top().findViewById(R.id.pw_confirm)).setText(pw);
		((EditText) host.top().findViewById(R.id.email_edit)).setText(mail);
		((CheckBox) host.top().findViewById(R.id.tos_checkbox)).setChecked(terms);
		host.top().findViewById(R.id.regBtn).performClick();
	}

	@Test
	public void signUpWithoutASimCreatesTheAccountAndLogsIn() throws Exception {
		Host host = loginView();
		TelephonyManager tm = (TelephonyManager) host.top().getSystemService(Context.TELEPHONY_SERVICE);
		// With no SIM, the register button opens the SignUp form.
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		host.top().findViewById(R.id.regBtn).performClick();
		until(host, SignUp.class);
		fill(host, "dave", "dave123", "dave@mail.example", true);
		final String done = host.top().getString(R.string.reg_successful_notification);
		until(host, () -> done.equals(message()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(MPortalMain.class, until(host, MPortalMain.class).top().getClass());
		assertEquals("dave", CyvaToSiteInfo.USERNAME);
	}

	@Test
	public void signUpRefusesUncheckedTermsBadFieldsAndATakenIdOrMail() throws Exception {
		final Host host = open(until(Host.start(), CustomLoginView.class), SignUp.class);
		fill(host, "erin", "erin123", "erin@mail.example", false);
		// The refusals are checked in order: unchecked terms first, then a short id with a
		// malformed mail, then an id and mail that are already taken. The first two toasts are
		// read right after the click, without waiting.
		assertEquals(host.top().getString(R.string.tos_uncheck_notification), ShadowToast.getTextOfLatestToast());
		fill(host, "er", "erin123", "erin@mail", true);
		assertEquals(host.top().getString(R.string.column_error), ShadowToast.getTextOfLatestToast());
		fill(host, "alice", "erin123", "alice@mail.example", true);
		// For a taken id and mail, the dialog text is expected to join the failure, id and mail
		// messages in that order.
		final String refused = host.top().getString(R.string.reg_failed) + host.top().getString(R.string.id_invalid)
				+ host.top().getString(R.string.email_invalid);
		until(host, () -> ShadowAlertDialog.getLatestAlertDialog() != null && refused.equals(message()));
		assertEquals(refused, message());
	}

	static Host autoSignUp(String androidId) throws Exception {
		Host host = until(Host.start(), CustomLoginView.class);
		// The device id is written before AutoSignUp starts, because AutoSignUp fills the SignUp
		// form from it.
		Settings.Secure.putString(host.top().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		return until(open(host, AutoSignUp.class), SignUp.class);
	}

	@Test
	public void autoSignUpFillsSignUpFromTheDeviceId() throws Exception {
		Host host = autoSignUp("9774d56d682e549c");
		String id = ((EditText) host.top().findViewById(R.id.id_edit)).getText().toString();
		// The generated id is "yy" followed by eight digits, and it is also used as the password.
		assertTrue(id, id.matches("yy[0-9]{8}"));
		assertEquals(id, ((EditText) host.top().findViewById(R.id.pw_edit)).getText().toString());
		assertTrue(((EditText) host.top().findViewById(R.id.email_edit)).getText().toString().endsWith("@yahoo.com.ccc"));
	}

	@Test
	public void autoSignUpOfATakenIdOffersLoginOrSignUp() throws Exception {
		final Host host = autoSignUp("5e1f0a2b3c4d5e6f");
		String id = ((EditText) host.top().findViewById(R.id.id_edit)).getText().toString();
		// The auto-filled id is registered first so that the next AutoSignUp run with the same
		// device id finds it taken.
		fill(host, id, id, "frank@mail.example", true);
		final String done = host.top().getString(R.string.reg_successful_notification);
		until(host, () -> done.equals(message()));

		host.top().startActivity(new Intent(host.top(), AutoSignUp.class).putExtra("fullauto", true));
		// With the id taken, a full-auto run asks whether the user already has an account. The
		// positive answer leads to LoginInfoView.
		until(host, () -> message().endsWith("請問你有帳號嗎 ? "));
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(LoginInfoView.class, until(host, LoginInfoView.class).top().getClass());
	}

	@Test
	public void autoSignUpRegistersTheDevicesAccountAndLogsIn() throws Exception {
		final Host host = until(Host.start(), CustomLoginView.class);
		Settings.Secure.putString(host.top().getContentResolver(), Settings.Secure.ANDROID_ID, "0b1c2d3e4f5a6b7c");
		host.top().startActivity(new Intent(host.top(), AutoSignUp.class).putExtra("fullauto", true));
		// With a fresh device id, a full-auto run shows a dialog holding the generated id and an
		// OK button. Confirming it signs up and logs in as that id.
		until(host, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.okBtn) != null);
		String id = ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.idBox)).getText().toString();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.okBtn).performClick();
		assertEquals(MPortalMain.class, until(host, MPortalMain.class).top().getClass());
		assertEquals(id, CyvaToSiteInfo.USERNAME);
	}
}
