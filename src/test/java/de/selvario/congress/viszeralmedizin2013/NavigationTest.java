package de.selvario.congress.viszeralmedizin2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	private Congress congress;
	private WebView home;
	private WebView schedule;
	private WebViewClient client;
	private String server;
	private String files;

	@Before
	public void launch() {
		congress = Launch.congress(true).get();
		home = congress.findViewById(R.id.webview1);
		schedule = congress.findViewById(R.id.webview2);
		// The client is taken from the home view but is also called with the schedule view, so it
		// must act on whichever view it is given.
		client = shadowOf(home).getWebViewClient();
		server = congress.getString(R.string.server_url);
		files = congress.getResourceDirectory(false);
	}

	@Test
	public void serverLinksOpenLocalCopies() {
		// index.php?page=maps&lang=de&search=Saal becomes de-maps.html?search=Saal: lang and page
		// form the file name, and the remaining query parameters are kept.
		assertTrue(client.shouldOverrideUrlLoading(home, server + "index.php?page=maps&lang=de&search=Saal"));
		assertEquals("file://" + files + "de-maps.html?search=Saal", home.getUrl());

		assertTrue(client.shouldOverrideUrlLoading(home, server + "de-myschedule.html"));
		assertEquals("file://" + files + "de-myschedule.html", home.getUrl());

		// In the schedule view the bare server URL opens de-myschedule.html, that tab's start
		// page, not the home page.
		assertTrue(client.shouldOverrideUrlLoading(schedule, server));
		assertEquals("file://" + files + "de-myschedule.html", schedule.getUrl());

		// a page that only the server has is left to the web view
		assertFalse(client.shouldOverrideUrlLoading(home, server + "index.php?page=abstracts&lang=de"));
	}

	@Test
	public void missingLocalPageIsLoadedFromServer() {
		// This is the reverse case: a file URL for a page with no local copy is rewritten to the
		// same path on the server.
		assertTrue(client.shouldOverrideUrlLoading(home, "file://" + files + "index.php?page=abstracts&lang=de"));
		assertEquals(server + "index.php?page=abstracts&lang=de", home.getUrl());
	}

	@Test
	public void externalLinkOpensBrowser() {
		assertTrue(client.shouldOverrideUrlLoading(home, "http://www.example.org/"));
		Intent intent = shadowOf(congress).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.example.org/", intent.getDataString());
	}

	@Test
	public void loadErrorReturnsToStartPageWithOneAlert() {
		home.loadUrl(server + "index.php?page=abstracts&lang=de");
		// Resetting here means any alert found afterwards came from the error handler.
		ShadowAlertDialog.reset();
		client.onReceivedError(home, WebViewClient.ERROR_CONNECT, "refused", home.getUrl());
		assertEquals("file://" + files + "de-home.html", home.getUrl());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(congress.getString(R.string.error_connecting), shadowOf(alert).getMessage());

		// A second error must not open a new alert, so the same dialog object is still the latest.
		client.onReceivedError(home, WebViewClient.ERROR_CONNECT, "refused", home.getUrl());
		assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void webDataIsStoredAndHandedToEveryPage() {
		// The path favourites/session-1/1378882800 gives key, id and timestamp; returning true
		// keeps the view from loading it.
		assertTrue(client.shouldOverrideUrlLoading(schedule, "app://data.store/favourites/session-1/1378882800"));
		String script = "javascript:initWebData('favourites', 'session\\u002d1', Number('1378882800'))";
		assertEquals(script, shadowOf(home).getLastLoadedUrl());
		assertEquals(script, shadowOf(schedule).getLastLoadedUrl());
		assertEquals(script, shadowOf((WebView) congress.findViewById(R.id.webview3)).getLastLoadedUrl());

		home.loadUrl("file://" + files + "de-home.html");
		// A read request for the key replays the stored call into the page that asked.
		assertTrue(client.shouldOverrideUrlLoading(home, "app://data.read/favourites"));
		assertEquals(script, shadowOf(home).getLastLoadedUrl());
	}
}
