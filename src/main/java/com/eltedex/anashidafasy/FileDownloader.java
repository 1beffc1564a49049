package com.eltedex.anashidafasy;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time, and reports DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR as FileDownloader broadcasts. A response whose type is in
 * UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action stops the URL being fetched.
 */
public class FileDownloader extends IntentService {

	/** URL of the download in progress, null between downloads. */
	private volatile String currentUrl;
	/** Set from the main thread by CANCEL; the worker checks it between buffer reads. */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * CANCEL acts here, on the main thread, because onHandleIntent would only see it after the
	 * current download. The intent is still queued by the superclass and then does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.eltedex.anashidafasy.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String fileUrl = intent.getStringExtra("com.eltedex.anashidafasy.extra.FROM_URI");
			if (fileUrl != null && fileUrl.equals(currentUrl)) {
				cancelled = true;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || "com.eltedex.anashidafasy.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		String fileUrl = intent.getStringExtra("com.eltedex.anashidafasy.extra.FROM_URI");
		String filePath = intent.getStringExtra("com.eltedex.anashidafasy.extra.TO_PATH");
		String accept = intent.getStringExtra("com.eltedex.anashidafasy.extra.ACCEPT_HEADER");
		ArrayList<String> refused = intent.getStringArrayListExtra("com.eltedex.anashidafasy.extra.UNACCEPTABLE_MIME_TYPES");

		cancelled = false;
		currentUrl = fileUrl;
		File file = new File(filePath);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(fileUrl).openConnection();
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				sendError(fileUrl, filePath, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			// "text/html; charset=utf-8" is compared as "text/html".
			String type = connection.getContentType();
			String mimeType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
			if (refused != null && refused.contains(mimeType)) {
				sendError(fileUrl, filePath, "Unacceptable content type: " + mimeType);
				return;
			}

			sendBroadcast(broadcast("DOWNLOADING", fileUrl, filePath));
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}

			if (cancelled) {
				file.delete();
				sendBroadcast(broadcast("CANCELLED", fileUrl, filePath));
			}
			else {
				Intent done = broadcast("DOWNLOADED", fileUrl, filePath);
				done.putExtra("com.eltedex.anashidafasy.extra.AUTOPLAY",
						intent.getBooleanExtra("com.eltedex.anashidafasy.extra.AUTOPLAY", false));
				sendBroadcast(done);
			}
		} catch (IOException e) {
			file.delete();
			sendError(fileUrl, filePath, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			currentUrl = null;
		}
	}

	private void sendError(String fileUrl, String filePath, String message) {
		Intent error = broadcast("ERROR", fileUrl, filePath);
		error.putExtra("com.eltedex.anashidafasy.extra.ERROR_MESSAGE", message);
		sendBroadcast(error);
	}

	/** A FileDownloader broadcast of the given kind for the URL and path. */
	private static Intent broadcast(String kind, String fileUrl, String filePath) {
		Intent result = new Intent("com.eltedex.anashidafasy.FileDownloader.broadcast." + kind);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.eltedex.anashidafasy.extra.FROM_URI", fileUrl);
		result.putExtra("com.eltedex.anashidafasy.extra.TO_PATH", filePath);
		return result;
	}
}
