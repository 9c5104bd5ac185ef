/*
 * Provides test helpers that start Congress the way the launcher does, drain the main looper, and
 * run services started by broadcasts. They also poll for conditions that depend on background
 * threads. Tests call congress() first, then idle() or await() after each action so that queued
 * handler messages take effect. servers() starts CongressServer on its fixed port, serving the
 * given offline folder.
 */
package de.selvario.congress.viszeralmedizin2013;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;


import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import server.CongressServer;

/** Plays Android and the device for the tests: the launcher start, the sd card, the push service. */
final class Launch {
	private Launch() {
	}

	static ActivityController<Congress> congress(boolean cardMounted) {
		// Passing false leaves the storage state untouched, which the tests use to mean no card.
		if (cardMounted) ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("de.selvario.congress.viszeralmedizin2013", Congress.class.getName());
		// setup() takes the activity through create, start, post-create, resume and visible, so
		// the start pages and dialogs exist when it returns.
		ActivityController<Congress> controller = Robolectric.buildActivity(Congress.class, launcher).setup();
		idle();
		return controller;
	}

	static CongressServer servers(File offlineFolder) throws Exception {
		return new CongressServer(CongressServer.PORT, offlineFolder, new File("stubs/server/site"), new File("assets/files"));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the services that broadcasts started, as Android would (GCMBroadcastReceiver starts GCMIntentService). */
	static void runStartedServices() {
		idle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Each service is created and handles its intent synchronously. The looper is drained
			// after each one, since handling may start further services.
			Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
			idle();
		}
	}

	/** Idles the main looper until the condition holds, at most ten seconds. */
	static boolean await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			// Returns false after about ten seconds instead of throwing, so callers assert on the
			// result.
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(20);
			idle();
		}
		return true;
	}
}
