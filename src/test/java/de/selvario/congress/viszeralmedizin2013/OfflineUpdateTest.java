/*
 * Checks the background update of the local page copies against CongressServer. Changed pages and
 * the current language's package are installed, resources.json takes the server's hashes, and the
 * home view reloads once. A second start then reports being up to date. With no server running, no
 * toast is shown and the bundled hash list stays as it was.
 */
package de.selvario.congress.viszeralmedizin2013;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.CongressServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineUpdateTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Returns the hash of the first entry in the resources array whose url matches, or null if
	 * there is none.
	 */
	private static String hashOf(String hashList, String url) throws Exception {
		JSONObject list = new JSONObject(hashList);
		for (int i = 0; i < list.getJSONArray("resources").length(); i++) {
			JSONObject resource = list.getJSONArray("resources").getJSONObject(i);
			if (resource.getString("url").equals(url)) return resource.getString("hash");
		}
		return null;
	}

	private static boolean toastShown(Congress congress, int text) throws Exception {
		// Polls because the check runs on a thread, and its toast appears only once the result is
		// handled on the main looper.
		return Launch.await(() -> congress.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void changedPageAndLanguageFileAreInstalledThenUpToDate() throws Exception {
		File served = folder.newFolder("offline");
		// The served folder starts as a copy of the bundled files, so only the files overwritten
		// below differ from what the app has.
		for (File bundled : new File("assets/files").listFiles()) Files.copy(bundled.toPath(), new File(served, bundled.getName()).toPath());
		Files.write(new File(served, "de-home.html").toPath(), "<p>Neues Programm</p>".getBytes(StandardCharsets.UTF_8));
		new File(served, "de").mkdir();
		// The server's hash list then has a de.gz entry, and the test expects texts.js from it to
		// be unpacked directly into the files directory.
		Files.write(new File(served, "de/texts.js").toPath(), "var saal = 'Saal';".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(served, "en.gz").toPath(), new byte[0]); // another language's package is not fetched
		CongressServer servers = Launch.servers(served);
		try {
			Congress congress = Launch.congress(true).get();
			assertTrue(toastShown(congress, R.string.download_resources_complete));

			String files = congress.getResourceDirectory(false);
			assertArrayEquals(Files.readAllBytes(new File(served, "de-home.html").toPath()), Files.readAllBytes(new File(files + "de-home.html").toPath()));
			assertEquals("var saal = 'Saal';", new String(Files.readAllBytes(new File(files + "texts.js").toPath()), StandardCharsets.UTF_8));
			assertFalse(new File(files + "en.gz").exists());
			String local = new String(Files.readAllBytes(new File(files + "resources.json").toPath()), StandardCharsets.UTF_8);
			String server = servers.hashList();
			assertEquals(hashOf(server, "de-home.html"), hashOf(local, "de-home.html"));
			assertEquals(hashOf(server, "de.gz"), hashOf(local, "de.gz"));
			// Exactly one reload of the home view follows the install.
			assertEquals(1, shadowOf((WebView) congress.findViewById(R.id.webview1)).getReloadInvocations());

			ShadowToast.reset();
			// The toast text is looked up through the first activity, which is used here only to
			// read strings.
			Launch.congress(true);
			assertTrue(toastShown(congress, R.string.download_resources_uptodate));
		} finally {
			servers.stop();
		}
	}

	@Test
	public void unreachableServerChangesNothing() throws Exception {
		Congress congress = Launch.congress(true).get();
		// No server runs in this test, so the check thread fails. Joining it for up to ten seconds
		// and then idling lets any result message be handled before the asserts.
		ReflectionHelpers.<Thread>getField(congress, "checkResourcesThread").join(10000);
		Launch.idle();

		assertNull(ShadowToast.getTextOfLatestToast());
		assertArrayEquals(Files.readAllBytes(new File("assets/files/resources.json").toPath()),
				Files.readAllBytes(new File(congress.getResourceDirectory(false) + "resources.json").toPath()));
	}
}
