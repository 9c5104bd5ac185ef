/*
 * Posts the device's push registration id as a form field to the server's register or unregister
 * endpoint, and records the outcome in GCMRegistrar's registered-on-server flag. Register marks
 * the device registered only when the server answers HTTP 200. Unregister clears the flag whatever
 * the server answers. Network failures are logged and count as not registered.
 */
package de.selvario.congress.viszeralmedizin2013;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the push registration server at {@link CommonUtilities#SERVER_URL} about the device's registration id.
 */
public final class ServerUtilities {

	private ServerUtilities() {
	}

	/**
	 * Registers the device on the server; returns whether it worked.
	 */
	static boolean register(Context context, String registrationId) {
		boolean registered = post(CommonUtilities.SERVER_URL + "/register", registrationId);
		GCMRegistrar.setRegisteredOnServer(context, registered);
		return registered;
	}

	/**
	 * Removes the device from the server.
	 */
	static void unregister(Context context, String registrationId) {
		post(CommonUtilities.SERVER_URL + "/unregister", registrationId);
		GCMRegistrar.setRegisteredOnServer(context, false);
	}

	private static boolean post(String endpoint, String registrationId) {
		HttpURLConnection conn = null;
		try {
			// The id is URL-encoded so that characters such as + survive the form body; for
			// example, a+b is sent as regId=a%2Bb.
			byte[] body = ("regId=" + URLEncoder.encode(registrationId, "UTF-8")).getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(endpoint).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// Any status other than 200, even another 2xx code, counts as failure.
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			Log.e("GCM", "Posting to " + endpoint + " failed", e);
			return false;
		} finally {
			// The connection is disconnected on both the success and the failure path.
			if (conn != null) conn.disconnect();
		}
	}
}
