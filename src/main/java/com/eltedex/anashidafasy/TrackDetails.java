/*
 * Mutable record tied to a playlist: title, artist, album and genre, all starting empty, plus a
 * list of audio items.
 */
package com.eltedex.anashidafasy;

import java.util.ArrayList;
import java.util.List;

final class TrackDetails {
	final Playlist playlist;
	String title;
	String artist;
	String album;
	String genre;
	List<AudioItem> items;
	
	TrackDetails(Playlist owner) {
		playlist = owner;
		title = "";
		artist = "";
		album = "";
		genre = "";
		items = new ArrayList<AudioItem>();
	}
}
