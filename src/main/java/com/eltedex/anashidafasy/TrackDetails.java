package com.eltedex.anashidafasy;

import java.util.ArrayList;
import java.util.List;

final class TrackDetails {
	final Catalog catalog;
	String title;
	String artist;
	String album;
	String genre;
	List items;
	
	/**
	 * Text fields start as empty strings, not null; items starts as an empty list.
	 */
	TrackDetails(Catalog catalogRef) {
		catalog = catalogRef;
		title = "";
		artist = "";
		album = "";
		genre = "";
		items = new ArrayList();
	}
}
