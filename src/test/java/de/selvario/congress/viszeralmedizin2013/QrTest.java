package de.selvario.congress.viszeralmedizin2013;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class QrTest {
	private static final String SCAN = "com.google.zxing.client.android.SCAN";
	private Congress congress;
	private WebView home;
	private String server;

	@Before
	public void launchWithScannerInstalled() {
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		IntentFilter filter = new IntentFilter(SCAN);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		congress = Launch.congress(true).get();
		// An activity with a SCAN filter makes the scan intent resolve, so Congress can start it
		// for a result.
		shadowOf(congress.getPackageManager()).addActivityIfNotPresent(scanner);
		shadowOf(congress.getPackageManager()).addIntentFilterForActivity(scanner, filter);
		home = congress.findViewById(R.id.webview1);
		server = congress.getString(R.string.server_url);
	}

	private void scanReturns(String contents) {
		IntentForResult scan = shadowOf(congress).getNextStartedActivityForResult();
		assertEquals(SCAN, scan.intent.getAction());
		// Delivers RESULT_OK with the scanned text under SCAN_RESULT, as the scanner would.
		shadowOf(congress).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
	}

	@Test
	public void qrScanLinkScansAndOpensQuestionOnHomeTab() {
		shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, "app://qr.scan");
		assertEquals("qrcode", congress.getTabHost().getCurrentTabTag());
		// The qrcode tab is selected before any result arrives.
		assertEquals(Congress.QRCODE_TAB, congress.getTabHost().getCurrentTab());

		scanReturns("http://www.example.org/paperchase-question-42.html");
		// The id comes from the code: paperchase-question-42.html gives id=42 in
		// index.php?page=question&lang=de&id=42.
		assertEquals(server + "index.php?page=question&lang=de&id=42", home.getUrl());
		assertEquals(0, congress.getTabHost().getCurrentTab());
	}

	@Test
	public void choosingQrTabScansAndOtherCodeOpensNotFound() {
		congress.getTabHost().setCurrentTabByTag("qrcode");
		scanReturns("http://www.example.org/");
		assertEquals(server + congress.getString(R.string.qrcode_not_found_url), home.getUrl());
		assertEquals(0, congress.getTabHost().getCurrentTab());
	}
}
