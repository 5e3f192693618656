/*
 * Stand-in for the Flurry analytics client, which no registry serves. Analytics is an outside
 * service that is not rebuilt here: sessions and events are only written to the log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session start: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session end: " + context.getClass().getSimpleName());
	}

	public static void logEvent(String event) {
		Log.d(TAG, "event: " + event);
	}
}
