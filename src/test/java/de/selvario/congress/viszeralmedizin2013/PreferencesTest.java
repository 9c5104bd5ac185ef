/*
 * Checks that the settings tab hosts Preferences with the push checkbox unticked. Ticking it
 * there, then pausing and resuming Congress, registers the device with the push service and with
 * the server.
 */
package de.selvario.congress.viszeralmedizin2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.CongressServer;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	@SuppressWarnings("deprecation")
	@Test
	public void tickingPushInSettingsTabRegistersOnResume() throws Exception {
		CongressServer servers = Launch.servers(new File("assets/files"));
		try {
			ActivityController<Congress> congress = Launch.congress(true);
			// Declining the first-run dialog keeps push off, so the checkbox starts unticked.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

			Preferences settings = Robolectric.buildActivity(Preferences.class,
					shadowOf(shadowOf(congress.get().getTabHost()).getSpecByTag("settings")).getContentAsIntent()).setup().get();
			CheckBoxPreference push = (CheckBoxPreference) settings.findPreference("checkbox_push_preference");
			assertEquals(congress.get().getString(R.string.set_preferences), push.getTitle());
			assertFalse(push.isChecked());
			push.setChecked(true);

			congress.pause().resume();
			// Registration happens in services started by broadcasts, so those run before the
			// server's registered set is checked.
			Launch.runStartedServices();
			assertTrue(servers.registered.contains(GCMRegistrar.getRegistrationId(congress.get())));
		} finally {
			servers.stop();
		}
	}
}
