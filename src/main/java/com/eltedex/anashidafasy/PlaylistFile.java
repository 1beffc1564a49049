/*
 * Converts a Playlist to and from a JSON object kept in an app-private file. write serialises the
 * wrapped playlist's fields and tracks with a timestamp. load reads the text back into json and
 * timestamp, and Playlist's constructor rebuilds from json. taskState is volatile so another
 * thread can set CANCELLED, which stops a load between buffer reads.
 */
package com.eltedex.anashidafasy;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A playlist saved as JSON in a private file, with the time it was written.
 */
public class PlaylistFile {
	volatile TaskState taskState = TaskState.PENDING;
	long timestamp;
	JSONObject json;
	private final Playlist playlist;

	PlaylistFile() {
		this(null);
	}

	/** Wraps a playlist for writing. */
	PlaylistFile(Playlist playlist) {
		this.playlist = playlist;
	}

	boolean isCancelled() {
		return taskState == TaskState.CANCELLED;
	}

	/**
	 * Reads the file; FileNotFoundException when it does not exist, IOException when it can't be
	 * read or parsed.
	 */
	void load(Context context, String filename) throws IOException {
		taskState = TaskState.RUNNING;
		InputStream in = context.openFileInput(filename);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The loop copies until end of stream or until taskState turns CANCELLED, which is
			// checked after each read of up to 4096 bytes.
			for (int n; (n = in.read(buffer)) != -1 && !isCancelled();)
				bytes.write(buffer, 0, n);
			json = new JSONObject(bytes.toString("UTF-8"));
			// A file with no numeric timestamp key also throws JSONException here, so it surfaces
			// as an IOException.
			timestamp = json.getLong("timestamp");
		} catch (JSONException e) {
			taskState = TaskState.ERROR;
			throw new IOException(e);
		} finally {
			in.close();
		}
		// A cancelled load keeps CANCELLED rather than being marked DONE.
		if (!isCancelled())
			taskState = TaskState.DONE;
	}

	/** Writes the wrapped playlist, stamped with the current time. */
	void write(DataOutputStream out) throws IOException {
		try {
			JSONArray tracks = new JSONArray();
			for (int i = 0; i < playlist.getCount(); i++) {
				AudioItem item = playlist.getItem(i);
				tracks.put(new JSONObject().put("title", item.getTitle()).put("uri", item.getUri())
						.put("description", item.getDescription()).put("type", item.getTrackType().name())
						.put("originalTitle", item.getOriginalTitle()).put("artists", item.getArtists())
						.put("album", item.getAlbum()).put("link", item.hasLink()));
			}
			// currentIndex is stored so the rebuilt playlist reopens at the same track.
			json = new JSONObject().put("timestamp", System.currentTimeMillis())
					.put("id", playlist.getId()).put("name", playlist.getName())
					.put("title", playlist.getTitle()).put("album", playlist.getAlbum())
					.put("artist", playlist.getArtist()).put("genre", playlist.getGenre())
					.put("currentIndex", playlist.getCurrentIndex()).put("tracks", tracks);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		out.write(json.toString().getBytes("UTF-8"));
	}
}
