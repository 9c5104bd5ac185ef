package de.selvario.congress.viszeralmedizin2013;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
		if (message == null) return;

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon, message, System.currentTimeMillis());

		Intent notificationIntent = new Intent(context, Congress.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, context.getString(R.string.app_name), message, pendingIntent);
		notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		notificationManager.notify(Congress.NOTIFICATION_ALARM_ID, notification);
	}
}
