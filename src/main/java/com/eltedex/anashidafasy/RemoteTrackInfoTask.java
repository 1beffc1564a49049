package com.eltedex.anashidafasy;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import android.os.AsyncTask;

/**
 * Fetches the status page (7.html) of the server behind the live stream URL passed to execute
 * and hands the parsed StreamMetadata to the callback on the UI thread; StreamMetadata.empty()
 * when the page can't be had or read.
 */
final class RemoteTrackInfoTask extends AsyncTask<String, Void, StreamMetadata> implements TrackInfoLoader {
	private static final int TIMEOUT_MS = 5000;

	private StreamMetadataListener callback;

	RemoteTrackInfoTask(StreamMetadataListener c) {
		callback = c;
	}

	@Override
	protected final StreamMetadata doInBackground(String... urls) {
		try {
			URL stream = new URL(urls[0]);
			URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) status.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Stream servers send their media stream instead of the page to non-browser agents.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				return parse(read(connection.getInputStream()));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return StreamMetadata.empty();
		}
	}

	private static String read(InputStream in) throws IOException {
		Reader reader = new InputStreamReader(in, "UTF-8");
		try {
			StringBuilder text = new StringBuilder();
			char[] buffer = new char[1024];
			int count;
			while ((count = reader.read(buffer)) != -1)
				text.append(buffer, 0, count);
			return text.toString();
		} finally {
			reader.close();
		}
	}

	/**
	 * The page's text without its tags is "current listeners,stream status,peak listeners,max
	 * listeners,unique listeners,bitrate,song title"; the song title may contain commas.
	 */
	private static StreamMetadata parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
			return StreamMetadata.empty();
		try {
			return new StreamMetadata(Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
					Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			return StreamMetadata.empty();
		}
	}

	@Override
	protected final void onCancelled() {
		callback = null;
	}

	@Override
	protected final void onPostExecute(StreamMetadata metadata) {
		if (!isCancelled() && callback != null)
			callback.onMetadataReceived(metadata);
	}
}
