/*
 * Shows a reminder notification when an alarm fires, using the text stored in the app's private
 * preferences under the intent's action.
 */
package de.selvario.congress.viszeralmedizin2013;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows a reminder when its alarm fires: the text that Congress.setAlarm kept under the alarm's id.
 */
public class CongressAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String message = context.getSharedPreferences("", Context.MODE_PRIVATE).getString(intent.getAction(), null);
		// If no text is stored under that key, for example after the reminder was removed, nothing
		// is shown.
		if (message != null) GCMIntentService.generateNotification(context, message, Congress.NOTIFICATION_ALARM_ID);
	}
}
