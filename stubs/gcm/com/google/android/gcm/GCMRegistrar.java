/*
 * Stand-in for Google's GCM client library and the push service behind it (com.google.android.gcm),
 * which no package registry serves. Only the members the app calls. The "service" answers at once:
 * register hands out a new registration id, unregister takes it back, each through the REGISTRATION
 * intent that GCMBroadcastReceiver passes on to the app's GCMIntentService. The id and the
 * "registered on server" mark are kept in the app's preferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** Every device here has the push service. */
	public static void checkDevice(Context context) {
	}

	/** The manifest must declare the receiver for the push intents. */
	public static void checkManifest(Context context) {
		// Only the REGISTRATION receiver is checked here; the real library also checks the
		// C2D_MESSAGE permission and the receiver for RECEIVE.
		Intent intent = new Intent(INTENT_REGISTRATION).setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
			throw new IllegalStateException("No receiver for " + INTENT_REGISTRATION + " in the manifest");
		}
	}

	public static void register(Context context, String... senderIds) {
		// senderIds is ignored and nothing leaves the device: the id is made up at once, while the
		// real library asks Google's service and the answer arrives later.
		deliver(context, new Intent(INTENT_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, "APA91-" + UUID.randomUUID()));
	}

	public static void unregister(Context context) {
		deliver(context, new Intent(INTENT_REGISTRATION).putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
	}

	/** The service's answer reaches the app as a broadcast to its own package. */
	private static void deliver(Context context, Intent intent) {
		context.sendBroadcast(intent.setPackage(context.getPackageName()).addCategory(context.getPackageName()));
	}

	/** Nothing is held between calls. */
	public static void onDestroy(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
