/*
 * Builds the settings screen from the preferences XML resource; the push checkbox it stores is
 * read when Congress resumes.
 */
package de.selvario.congress.viszeralmedizin2013;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings tab: the push checkbox, kept in the default preferences.
 */
public class Preferences extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
