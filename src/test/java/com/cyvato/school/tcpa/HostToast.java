package com.cyvato.school.tcpa;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's toast for an app of target SDK 22: like the device's, a text toast has a view, a
 * LinearLayout whose first child is the message (Robolectric's own toast has none).
 */
@Implements(Toast.class)
public class HostToast extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		LinearLayout layout = new LinearLayout(context);
		TextView message = new TextView(context);
		message.setText(text);
		layout.addView(message);
		toast.setView(layout);
		return toast;
	}
}
