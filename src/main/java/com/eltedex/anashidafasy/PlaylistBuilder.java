package com.eltedex.anashidafasy;

import android.content.Context;

import java.io.IOException;

/**
 * Builds a Playlist, either from the tracks in an asset folder or, for expansion, from arrays of
 * track files, titles, descriptions and types. The expansion can be cancelled from another thread.
 */
public class PlaylistBuilder {
	private Context context;
	private String folder;
	private String id;
	private String name;
	private String title;
	private String album;
	private String artist;
	private String genre;
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String[] files;
	private String[] titles;
	private String[] descriptions;
	private String[] types;
	private volatile TaskState state = TaskState.PENDING;

	PlaylistBuilder(Context context) {
		this.context = context;
	}

	PlaylistBuilder(String id, String name) {
		this.id = id;
		this.name = name;
	}

	PlaylistBuilder setFolder(String folder) { this.folder = folder; return this; }
	PlaylistBuilder setContext(Context context) { this.context = context; return this; }
	/** Every playlist built here refreshes automatically, so the mode is not kept. */
	PlaylistBuilder setRefreshMode(PlaylistRefreshMode mode) { return this; }
	PlaylistBuilder setPlayOrder(PlayOrder order) { playOrder = order; return this; }
	PlaylistBuilder setRepeatMode(RepeatMode mode) { repeatMode = mode; return this; }
	PlaylistBuilder setActivityName(String activityName) { name = activityName; return this; }
	PlaylistBuilder withTitle(String title) { this.title = title; return this; }
	PlaylistBuilder withAlbum(String album) { this.album = album; return this; }
	PlaylistBuilder withArtist(String artist) { this.artist = artist; return this; }
	PlaylistBuilder withGenre(String genre) { this.genre = genre; return this; }

	PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.types = types;
		return this;
	}

	/**
	 * Returns the playlist, or null when the asset folder can't be listed or the build was
	 * cancelled.
	 */
	Playlist build() {
		state = TaskState.RUNNING;
		Playlist playlist = new Playlist(folder != null ? folder : id, name);
		playlist.details.title = title;
		playlist.details.album = album;
		playlist.details.artist = artist;
		playlist.details.genre = genre;
		playlist.setPlayOrder(playOrder);
		playlist.setRepeatMode(repeatMode);
		try {
			if (files == null && context != null) {
				for (String file : context.getAssets().list(folder))
					playlist.addItem(new AudioItem(file, file, "", TrackType.ASSET, null, null, null, false));
			}
			for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
				playlist.addItem(new AudioItem(titles[i], files[i], descriptions[i],
						TrackType.valueOf(types[i]), null, null, null, false));
			}
		} catch (IOException e) {
			state = TaskState.ERROR;
			return null;
		}
		if (isCancelled())
			return null;
		state = TaskState.DONE;
		return playlist;
	}

	void cancel() { state = TaskState.CANCELLED; }
	boolean isRunning() { return state == TaskState.RUNNING; }
	boolean isDone() { return state == TaskState.DONE; }
	boolean isCancelled() { return state == TaskState.CANCELLED; }
}
