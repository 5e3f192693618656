/*
 * Checks that the password-reset screen, ForgetPW, turns away an address made only of spaces. It
 * must show the hint toast and must not start the reset request, so no dialog appears.
 */
package com.cyvato.school.tcpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class ForgetPWTest {

	@Test
	public void blankAddressShowsHintAndSendsNoRequest() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForgetPW.class);
		// Resolving the intent first makes the test fail plainly if ForgetPW is not declared as an
		// activity the package manager can find.
		assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
		ForgetPW activity = Robolectric.buildActivity(ForgetPW.class, intent).setup().get();

		EditText email = (EditText) activity.findViewById(R.id.email_edit);
		Button submit = (Button) activity.findViewById(R.id.submitBtn);
		assertEquals(View.VISIBLE, email.getVisibility());
		assertEquals(activity.getString(R.string.pw_reset_submit), submit.getText().toString());

		// Three spaces rather than empty text, so the screen must trim the address before it
		// treats it as blank.
		email.setText("   ");
		submit.performClick();

		assertEquals(activity.getString(R.string.forget_pass_hint), ShadowToast.getTextOfLatestToast());
		// no progress dialog: the reset request was never started
		assertNull(ShadowDialog.getLatestDialog());
	}
}
