package de.selvario.congress.viszeralmedizin2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	@Test
	public void alarmSetFromPageNotifiesDecodedTextAndRemoveCancels() throws Exception {
		Congress congress = Launch.congress(true).get();
		WebView schedule = congress.findViewById(R.id.webview2);
		WebViewClient client = shadowOf(schedule).getWebViewClient();
		AlarmManager alarms = (AlarmManager) congress.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences kept = congress.getSharedPreferences("", Context.MODE_PRIVATE);

		// "Eröffnung beginnt in Kürze" in Base64
		assertTrue(client.shouldOverrideUrlLoading(schedule, "app://alarm.set/session-1/1378882800/RXLDtmZmbnVuZyBiZWdpbm50IGluIEvDvHJ6ZQ=="));
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The path gives seconds and the alarm uses milliseconds: 1378882800 × 1000 =
		// 1378882800000.
		assertEquals(1378882800000L, alarm.getTriggerAtMs());
		assertEquals("Eröffnung beginnt in Kürze", kept.getString("session-1", null));

		// Sending the pending intent delivers the alarm broadcast, and idling lets the receiver
		// run.
		alarm.operation.send();
		Launch.idle();
		NotificationManager notifications = (NotificationManager) congress.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Eröffnung beginnt in Kürze", shadowOf(shadowOf(notifications).getNotification(Congress.NOTIFICATION_ALARM_ID)).getContentText());

		// A second alarm is set only so that it can be removed; the result of this call is not
		// checked.
		client.shouldOverrideUrlLoading(schedule, "app://alarm.set/session-2/1378886400/U2FhbCAy");
		assertTrue(client.shouldOverrideUrlLoading(schedule, "app://alarm.remove/session-2"));
		// getNextScheduledAlarm already took session-1's alarm off the list above, so an empty
		// list means session-2 was cancelled.
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		assertFalse(kept.contains("session-2"));
	}
}
