/*
 * Stand-in for Google's GCM client library: the receiver the manifest names for the push
 * intents (REGISTRATION and RECEIVE). It hands each one on to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		// Unlike the real receiver, this one starts the service without holding a wake lock.
		context.startService(intent);
	}
}
