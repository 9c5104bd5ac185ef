/*
 * Covers push messaging against CongressServer. The first-run answer sets the push preference and
 * registers or not, and unticking the preference unregisters on the next resume. A device
 * registered with the service but not the server is registered on the next start. While push is
 * on, a received message raises an alert and a notification and shows again on resume; while push
 * is off it is ignored. Started services are run after each step to drive the service work.
 */
package de.selvario.congress.viszeralmedizin2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;


import com.google.android.gcm.GCMRegistrar;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.CongressServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * This is the application context shared by all tests; the preferences and GCMRegistrar state
	 * are read through it rather than through an activity.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private CongressServer servers;

	@Before
	public void startServers() throws Exception {
		servers = Launch.servers(new File("assets/files"));
	}

	@After
	public void stopServers() {
		servers.stop();
	}

	private boolean pushPreference() {
		return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("checkbox_push_preference", false);
	}

	/**
	 * Also asserts that the latest dialog is the first-run question, so a test fails early if the
	 * launch showed something else.
	 */
	private void answerFirstRun(int button) {
		AlertDialog firstRun = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.firstrun), shadowOf(firstRun).getMessage());
		firstRun.getButton(button).performClick();
		Launch.runStartedServices();
	}

	@Test
	public void yesRegistersOnServerAndUncheckingUnregisters() {
		ActivityController<Congress> congress = Launch.congress(true);
		answerFirstRun(AlertDialog.BUTTON_POSITIVE);

		String id = GCMRegistrar.getRegistrationId(app);
		assertTrue(pushPreference());
		assertTrue(servers.registered.contains(id));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));

		// The preference is written directly rather than through the settings screen, and the
		// resume then finds it unticked.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("checkbox_push_preference", false).commit();
		congress.pause().resume();
		Launch.runStartedServices();

		assertTrue(servers.registered.isEmpty());
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		// Unticking drops the push service registration as well as the server's record.
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void noKeepsPushOffAndRegistersNothing() {
		Launch.congress(true);
		answerFirstRun(AlertDialog.BUTTON_NEGATIVE);

		assertFalse(pushPreference());
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		assertTrue(servers.registered.isEmpty());
	}

	@Test
	public void registeredWithServiceButNotOnServerRegistersOnServerAtStart() throws Exception {
		Launch.congress(true);
		answerFirstRun(AlertDialog.BUTTON_POSITIVE);
		String id = GCMRegistrar.getRegistrationId(app);
		// Clearing the server's list and the local flag leaves the device known to the push
		// service but not to the server.
		servers.registered.clear();
		GCMRegistrar.setRegisteredOnServer(app, false);

		Launch.congress(true); // onStart after the first run: registerGCM's registerTask path
		// The server registration runs in the background, so the test polls for it.
		assertTrue(Launch.await(() -> servers.registered.contains(id)));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
	}

	private void deliverPush(String message) {
		// The broadcast has the shape of a push delivery: RECEIVE action, the package as category,
		// and the text under the message extra.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("message", message));
		Launch.runStartedServices();
	}

	@Test
	public void pushMessageWithPushOnAlertsNotifiesAndShowsOnResume() {
		ActivityController<Congress> congress = Launch.congress(true);
		answerFirstRun(AlertDialog.BUTTON_POSITIVE);

		deliverPush("Saal 2 beginnt später");

		assertEquals("Saal 2 beginnt später", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Congress.NOTIFICATION_PUSH_ID);
		assertEquals("Saal 2 beginnt später", shadowOf(notification).getContentText());
		// Tapping the notification must lead to Congress.
		assertEquals(Congress.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		ShadowAlertDialog.reset();
		congress.pause().resume();
		assertEquals("Saal 2 beginnt später", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// After the resume, last_push_message holds no text.
		assertEquals("", app.getSharedPreferences("", Context.MODE_PRIVATE).getString("last_push_message", ""));
	}

	@Test
	public void pushMessageWithPushOffIsIgnored() {
		Launch.congress(true);
		answerFirstRun(AlertDialog.BUTTON_NEGATIVE);
		ShadowAlertDialog.reset();

		deliverPush("Saal 2 beginnt später");

		// Neither an alert nor a notification appears: with push off, the message is dropped
		// entirely.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}
}
