/*
 * Fetches one URL into the app's PDF directory on a separate thread, copying in 4096-byte chunks.
 * Each phase is reported to the parent activity's message handler: connecting, started (with
 * content length and file name), progress (with bytes so far), and then either complete or an
 * error carrying a localized message. An interrupt stops the copy between chunks and deletes the
 * partial file, and no completion message is sent. Any failure also deletes whatever was written.
 */
package de.selvario.congress.viszeralmedizin2013;

import android.os.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a PDF from the server into files/pdf/ on the sd card, reporting to Congress.MessageHandler.
 */
public class DownloaderThread extends Thread {
	private static final int DOWNLOAD_BUFFER_SIZE = 4096;
	private final Congress parentActivity;
	private final String downloadUrl;

	public DownloaderThread(Congress inParentActivity, String inUrl) {
		parentActivity = inParentActivity;
		downloadUrl = inUrl;
	}

	@Override
	public void run() {
		File outFile = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			URL url = new URL(downloadUrl);
			send(Congress.MESSAGE_CONNECTING_STARTED, 0, downloadUrl);

			URLConnection conn = url.openConnection();
			conn.setUseCaches(false);
			in = new BufferedInputStream(conn.getInputStream());
			// The file name is everything after the last slash, so a URL ending in
			// pdf/programm.pdf is saved as programm.pdf.
			String fileName = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
			// getContentLength gives -1 when the server sends no length, and that value is passed
			// on unchanged as arg1.
			send(Congress.MESSAGE_DOWNLOAD_STARTED, conn.getContentLength(), fileName);

			File directory = new File(parentActivity.getPdfDirectory());
			// The result of mkdirs is ignored; if the directory is missing, the FileOutputStream
			// below throws FileNotFoundException and the file-not-found error is reported.
			directory.mkdirs();
			outFile = new File(directory, fileName);
			out = new FileOutputStream(outFile);

			byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];
			int totalRead = 0;
			int bytesRead;
			// The interrupt flag is checked before every read, so cancelling takes effect after at
			// most one more chunk.
			while (!isInterrupted() && (bytesRead = in.read(data)) >= 0) {
				out.write(data, 0, bytesRead);
				totalRead += bytesRead;
				// Progress carries the running total, not the chunk size: chunks of 4096 and 1000
				// bytes send 4096, then 5096.
				send(Congress.MESSAGE_UPDATE_PROGRESS_BAR, totalRead, null);
			}
			out.close();
			in.close();

			if (isInterrupted()) {
				outFile.delete();
			} else {
				send(Congress.MESSAGE_DOWNLOAD_COMPLETE, 0, null);
			}
		} catch (MalformedURLException e) {
			fail(outFile, R.string.error_message_bad_url);
		} catch (FileNotFoundException e) {
			fail(outFile, R.string.error_message_file_not_found);
		} catch (Exception e) {
			fail(outFile, R.string.error_message_general);
		} finally {
			try {
				in.close();
				out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Deletes the partial output only if the file object was already created, then sends the error
	 * text resolved from the resource id.
	 */
	private void fail(File partialFile, int messageId) {
		if (partialFile != null) partialFile.delete();
		send(Congress.MESSAGE_ENCOUNTERED_ERROR, 0, parentActivity.getString(messageId));
	}

	private void send(int what, int arg1, Object obj) {
		// The message is addressed to the activity's handler; what, arg1 and obj carry the event,
		// and arg2 is always 0.
		Message msg = Message.obtain(parentActivity.messageHandler, what, arg1, 0, obj);
		parentActivity.messageHandler.sendMessage(msg);
	}
}
