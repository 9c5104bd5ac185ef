/*
 * Checks PDF link handling. A PDF link is downloaded once into the app's pdf folder on external
 * storage and opened with an application/pdf view intent. Later links to the same file, by server
 * or local URL, open the saved copy at once. A PDF the server lacks is opened through the docs
 * viewer URL and leaves no file behind.
 */
package de.selvario.congress.viszeralmedizin2013;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import server.CongressServer;

@RunWith(RobolectricTestRunner.class)
public class PdfTest {
	private CongressServer servers;
	private Congress congress;
	private WebView home;
	private WebViewClient client;

	@Before
	public void launch() throws Exception {
		// The PDFs come from stubs/server/site/pdf, which the first test compares byte for byte
		// with the saved file.
		servers = Launch.servers(new File("assets/files"));
		congress = Launch.congress(true).get();
		home = congress.findViewById(R.id.webview1);
		client = shadowOf(home).getWebViewClient();
	}

	@After
	public void stopServers() {
		servers.stop();
	}

	private Intent awaitStartedActivity() throws Exception {
		ShadowActivity activity = shadowOf(congress);
		Intent[] started = new Intent[1];
		// The one-element array carries the intent out of the lambda. The download finishes on
		// another thread, so the started activity is polled for.
		assertTrue(Launch.await(() -> (started[0] = activity.getNextStartedActivity()) != null));
		return started[0];
	}

	@Test
	public void pdfLinkIsDownloadedOnceThenOpenedFromCard() throws Exception {
		// the home page's relative link: not among the pages, so it comes from the server onto the card
		String link = "file://" + congress.getResourceDirectory(false) + "pdf/programm.pdf";
		assertTrue(client.shouldOverrideUrlLoading(home, link));

		Intent viewer = awaitStartedActivity();
		// The expected target is Android/data/<package>/files/pdf/ on external storage.
		File saved = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + congress.getPackageName() + "/files/pdf/programm.pdf");
		assertEquals(Uri.fromFile(saved), viewer.getData());
		assertEquals("application/pdf", viewer.getType());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/site/pdf/programm.pdf").toPath()), Files.readAllBytes(saved.toPath()));

		assertTrue(client.shouldOverrideUrlLoading(home, congress.getString(R.string.server_url) + "pdf/programm.pdf"));
		// No waiting is needed here: the file already exists, so the viewer is started
		// immediately.
		assertEquals(Uri.fromFile(saved), shadowOf(congress).getNextStartedActivity().getData());
		assertTrue(client.shouldOverrideUrlLoading(home, link));
		assertEquals(Uri.fromFile(saved), shadowOf(congress).getNextStartedActivity().getData());
		// Nothing further was started, so neither repeat link queued another download or viewer.
		assertNull(shadowOf(congress).getNextStartedActivity());
	}

	@Test
	public void missingPdfOpensDocsViewer() throws Exception {
		String url = congress.getString(R.string.server_url) + "pdf/fehlt.pdf";
		assertTrue(client.shouldOverrideUrlLoading(home, url));

		Intent docs = awaitStartedActivity();
		// The docs viewer URL is the google_docs_url resource followed by the PDF's full server
		// URL as it stands.
		assertEquals(congress.getString(R.string.google_docs_url) + url, docs.getDataString());
		assertFalse(new File(Environment.getExternalStorageDirectory() + "/Android/data/" + congress.getPackageName() + "/files/pdf/fehlt.pdf").exists());
	}
}
