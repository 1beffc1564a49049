package com.eltedex.anashidafasy;

/**
 * Immutable tags of one track file, made by MediaInfoBuilder. A missing tag is null.
 */
public final class MediaInfo {
	private static final MediaInfo EMPTY = new MediaInfo("", "", "", "", "", "");

	private final String title;
	private final String artist;
	private final String album;
	private final String year;
	private final String duration;
	private final String genre;

	MediaInfo(String title, String artist, String album, String year, String duration, String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.duration = duration;
		this.genre = genre;
	}

	/** The one shared instance with every value empty, used when no tags could be read. */
	public static MediaInfo empty() {
		return EMPTY;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}
}
