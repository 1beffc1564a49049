package com.eltedex.anashidafasy;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio tracks with a current track, a play order and a repeat mode. Its id
 * is also the asset folder that holds its bundled tracks.
 */
public class Playlist {
	private final String id;
	private final String name;
	final TrackDetails details = new TrackDetails(this);
	private int currentIndex = -1;
	/** Item indexes in play order while shuffling. */
	private int[] order = new int[0];
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlaybackState playbackState = PlaybackState.Stopped;

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** Builds the playlist that a PlaylistFile loaded. */
	Playlist(PlaylistFile file, Context context) {
		this(file.json.optString("id"), file.json.optString("name"));
		details.title = file.json.optString("title");
		details.album = file.json.optString("album");
		details.artist = file.json.optString("artist");
		details.genre = file.json.optString("genre");
		JSONArray tracks = file.json.optJSONArray("tracks");
		for (int i = 0; tracks != null && i < tracks.length(); i++) {
			JSONObject t = tracks.optJSONObject(i);
			addItem(new AudioItem(t.optString("title"), t.optString("uri"), t.optString("description"),
					TrackType.valueOf(t.optString("type")), t.optString("originalTitle"),
					t.optString("artists"), t.optString("album"), t.optBoolean("link")));
		}
		currentIndex = file.json.optInt("currentIndex", -1);
	}

	/** True when the resources hold tracks to expand the playlist with. */
	static boolean isExpandable(Context context) {
		return context.getResources().getStringArray(R.array.Audio65236_track_files).length > 0;
	}

	/**
	 * Marks the start of a sync between the activity's and the service's playlists; playlists
	 * share no state that needs preparing for it.
	 */
	static void beginSync() {
	}

	final void addItem(AudioItem item) {
		details.items.add(item);
		order = Arrays.copyOf(order, order.length + 1);
		order[order.length - 1] = order.length - 1;
	}

	public String getId() { return id; }
	public String getName() { return name; }
	public String getFolder() { return id; }
	public String getTitle() { return details.title; }
	public String getAlbum() { return details.album; }
	public String getArtist() { return details.artist; }
	public String getGenre() { return details.genre; }

	/** Same playlist: both have the same id, whatever their tracks. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id.equals(other.id);
	}

	/** Same playlist with the same tracks in the same places. */
	public boolean isIdentical(Playlist other) {
		if (!isSamePlaylist(other) || other.getCount() != getCount())
			return false;
		for (int i = 0; i < getCount(); i++) {
			if (!AudioItem.isSame(getItem(i), other.getItem(i)))
				return false;
		}
		return true;
	}

	public boolean differsFrom(Playlist other) {
		return !isIdentical(other);
	}

	public int getCount() { return details.items.size(); }

	public boolean isValidIndex(int index) {
		return index >= 0 && index < getCount();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? details.items.get(index) : null;
	}

	/** The key of an item in the audio cache: its URI. */
	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.getUri() : null;
	}

	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < getCount(); i++) {
			if (AudioItem.isSame(getItem(i), item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).getUri().equals(uri))
				return i;
		}
		return -1;
	}

	public int getCurrentIndex() { return currentIndex; }
	public void setCurrentIndex(int index) { currentIndex = index; }
	public boolean isCurrentIndex(int index) { return index == currentIndex; }
	public AudioItem getCurrentItem() { return getItem(currentIndex); }

	/** Place of an item in play order, -1 for none. */
	private int positionOf(int index) {
		if (!isValidIndex(index))
			return -1;
		if (playOrder != PlayOrder.SHUFFLE)
			return index;
		for (int pos = 0; pos < order.length; pos++) {
			if (order[pos] == index)
				return pos;
		}
		return -1;
	}

	private int indexAt(int position) {
		return playOrder == PlayOrder.SHUFFLE ? order[position] : position;
	}

	/** Moves to the previous track in play order, from the first to the last. */
	public boolean moveToPrevious() {
		if (getCount() == 0)
			return false;
		int pos = positionOf(currentIndex) - 1;
		currentIndex = indexAt(pos < 0 ? getCount() - 1 : pos);
		return true;
	}

	/**
	 * Moves to the next track in play order. A track that ended repeats under ONE_TRACK, and after
	 * the last one playback stops under OFF (false is returned); otherwise the list wraps.
	 */
	public boolean moveToNext(TrackAdvance advance) {
		if (getCount() == 0)
			return false;
		if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex))
			return true;
		int pos = positionOf(currentIndex) + 1;
		if (pos >= getCount()) {
			if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.OFF)
				return false;
			pos = 0;
		}
		currentIndex = indexAt(pos);
		return true;
	}

	/** Puts the tracks in a new random play order, one that differs from the last. */
	public void shuffle() {
		List<Integer> list = new ArrayList<Integer>();
		for (int index : order)
			list.add(index);
		int[] old = order.clone();
		do {
			Collections.shuffle(list);
			for (int pos = 0; pos < order.length; pos++)
				order[pos] = list.get(pos);
		} while (order.length > 1 && Arrays.equals(order, old));
	}

	public boolean hasSameOrder(Playlist other) {
		return other != null && Arrays.equals(order, other.order);
	}

	public PlayOrder getPlayOrder() { return playOrder; }
	public void setPlayOrder(PlayOrder playOrder) { this.playOrder = playOrder; }
	public RepeatMode getRepeatMode() { return repeatMode; }
	public void setRepeatMode(RepeatMode repeatMode) { this.repeatMode = repeatMode; }
	public PlaybackState getPlaybackState() { return playbackState; }
	public void setPlaybackState(PlaybackState state) { playbackState = state; }
}
