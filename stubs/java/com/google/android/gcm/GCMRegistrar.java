/*
 * Stand-in for the GCM client library's registrar, which no registry serves. The push service is
 * not rebuilt: registering gives this device a local registration id, kept in the app's
 * preferences, and hands it to the app's GCMIntentService as the real service would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFS = "com.google.android.gcm";
	private static final String REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		String regId = "local-" + UUID.randomUUID();
		prefs(context).edit().putString(REG_ID, regId).commit();
		deliver(context, new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", regId));
	}

	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		prefs(context).edit().remove(REG_ID).commit();
		deliver(context, new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("unregistered", regId));
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	static void deliver(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
