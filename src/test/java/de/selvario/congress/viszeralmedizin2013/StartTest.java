/*
 * Checks the first launch. There are five tabs in a fixed order, and the settings tab hosts
 * Preferences. The bundled pages are copied into app-private storage together with resources.json,
 * and each web view shows its local start page. The splash is hidden once the home page finishes,
 * and back moves the task to the background. Without a card, the home and maps views load from the
 * server instead.
 */
package de.selvario.congress.viszeralmedizin2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private static String url(Congress congress, int webViewId) {
		return ((WebView) congress.findViewById(webViewId)).getUrl();
	}

	@Test
	public void firstLaunchCopiesBundledPagesAndLoadsLocalStartPages() {
		Congress congress = Launch.congress(true).get();
		String files = congress.getResourceDirectory(false);

		List<String> tags = new ArrayList<String>();
		// Reads the shadow's tabSpecs by reflection to get the tags in the order the tabs were
		// added.
		for (TabHost.TabSpec tab : ReflectionHelpers.<List<TabHost.TabSpec>>getField(shadowOf(congress.getTabHost()), "tabSpecs")) tags.add(tab.getTag());
		assertEquals("[home, myschedule, maps, qrcode, settings]", tags.toString());
		assertEquals(Preferences.class.getName(), shadowOf(shadowOf(congress.getTabHost()).getSpecByTag("settings")).getContentAsIntent().getComponent().getClassName());

		assertTrue(files.startsWith(congress.getFilesDir().getParent())); // private storage, which other apps cannot rewrite
		assertTrue(new File(files + "resources.json").isFile());
		assertEquals("file://" + files + "de-home.html", url(congress, R.id.webview1));
		assertEquals("file://" + files + "de-myschedule.html", url(congress, R.id.webview2));
		assertEquals("file://" + files + "de-maps.html", url(congress, R.id.webview3));

		View splash = congress.findViewById(R.id.splashview);
		assertEquals(View.VISIBLE, splash.getVisibility());
		WebView home = congress.findViewById(R.id.webview1);
		// Pages do not really load under Robolectric, so the test calls onPageFinished itself to
		// trigger hiding the splash.
		shadowOf(home).getWebViewClient().onPageFinished(home, home.getUrl());
		assertEquals(View.GONE, splash.getVisibility());

		// Back on the start screen moves the task to the background.
		congress.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(congress).isTaskMovedToBack());
	}

	@Test
	public void withoutCardLoadsServerPages() {
		Congress congress = Launch.congress(false).get();
		String server = congress.getString(R.string.server_url);
		// Without a card, each URL is server_url followed by that tab's relative URL resource; the
		// schedule view is not checked here.
		assertEquals(server + congress.getString(R.string.tab_home_url), url(congress, R.id.webview1));
		assertEquals(server + congress.getString(R.string.tab_maps_url), url(congress, R.id.webview3));
	}
}
