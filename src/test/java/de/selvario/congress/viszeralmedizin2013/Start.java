/*
 * Prints the tab tags with their titles, each web view's URL and any showing dialog after a normal
 * launch, for inspecting the start screen by eye without asserting.
 */
package de.selvario.congress.viszeralmedizin2013;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import server.CongressServer;

/**
 * Starts the app the way Android does (the launcher intent on Congress), with the sd card mounted
 * (-Dcard=removed: without it) and the stand-in servers up, and prints the first screen.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		CongressServer servers = Launch.servers(new File("assets/files"));
		try {
			// Any value of card other than removed, including none at all, launches with the card
			// mounted.
			Congress congress = Launch.congress(!"removed".equals(System.getProperty("card"))).get();
			System.out.println("== " + congress.getString(R.string.app_name) + ", current tab " + congress.getTabHost().getCurrentTabTag());
			// The shadow's tabSpecs field is read by reflection, since TabHost exposes no list of
			// its specs.
			List<TabHost.TabSpec> tabs = ReflectionHelpers.getField(shadowOf(congress.getTabHost()), "tabSpecs");
			for (TabHost.TabSpec tab : tabs) {
				// Each tab indicator is a view whose title text sits in the TextView with id
				// title.
				System.out.println("tab " + tab.getTag() + ": " + ((TextView) shadowOf(tab).getIndicatorAsView().findViewById(R.id.title)).getText());
			}
			for (int id : new int[] { R.id.webview1, R.id.webview2, R.id.webview3 }) {
				System.out.println(congress.getResources().getResourceEntryName(id) + ": " + ((WebView) congress.findViewById(id)).getUrl());
			}
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Only a dialog still on screen is printed; one already dismissed is skipped.
			if (dialog != null && dialog.isShowing()) System.out.println("dialog: " + shadowOf(dialog).getMessage());
		} finally {
			servers.stop();
		}
	}
}
