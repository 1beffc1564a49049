/*
 * Gathers a track's tags one setter at a time and passes them to MediaInfo's constructor; each
 * setter stores its value and returns the same builder, so calls can be chained.
 */
package com.eltedex.anashidafasy;

/**
 * Collects the tags read from a track file and builds the MediaInfo.
 */
public final class MediaInfoBuilder {
	private String title;
	private String artist;
	private String album;
	private String year;
	private String duration;
	private String genre;

	public MediaInfoBuilder setTitle(String value) {
		title = value;
		return this;
	}

	public MediaInfoBuilder setArtist(String value) {
		artist = value;
		return this;
	}

	public MediaInfoBuilder setAlbum(String value) {
		album = value;
		return this;
	}

	public MediaInfoBuilder setYear(String value) {
		year = value;
		return this;
	}

	public MediaInfoBuilder setDuration(String value) {
		duration = value;
		return this;
	}

	public MediaInfoBuilder setGenre(String value) {
		genre = value;
		return this;
	}

	/**
	 * Any tag never set stays null, and each call makes a new instance from the values held at
	 * that moment.
	 */
	public MediaInfo build() {
		return new MediaInfo(title, artist, album, year, duration, genre);
	}
}
