/*
 * Stand-in for the GCM client library's base service, which no registry serves. It hands each
 * intent it is started with to the app's callbacks: a registration (or its removal) from
 * GCMRegistrar, or a pushed message (action ACTION_MESSAGE with the message extras).
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context ctx = getApplicationContext();
		if (ACTION_MESSAGE.equals(intent.getAction())) {
			onMessage(ctx, intent);
		} else if (intent.getStringExtra("error") != null) {
			onError(ctx, intent.getStringExtra("error"));
		} else if (intent.getStringExtra("unregistered") != null) {
			onUnregistered(ctx, intent.getStringExtra("unregistered"));
		} else if (intent.getStringExtra("registration_id") != null) {
			onRegistered(ctx, intent.getStringExtra("registration_id"));
		}
	}

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);
}
