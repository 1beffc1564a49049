package com.eltedex.anashidafasy;

import java.util.ArrayList;
import java.util.List;

final class TrackDetails {
	final Playlist catalog;
	String title;
	String artist;
	String album;
	String genre;
	List items;
	
	/**
	 * Text fields start as empty strings, not null; items starts as an empty list.
	 */
	TrackDetails(Playlist catalogRef) {
		catalog = catalogRef;
		title = "";
		artist = "";
		album = "";
		genre = "";
		items = new ArrayList();
	}
}
