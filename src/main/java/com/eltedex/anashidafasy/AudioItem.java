package com.eltedex.anashidafasy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a local file, a file to download or a live stream.
 */
public final class AudioItem implements Parcelable {
	private final String title;
	private final String uri;
	private final String description;
	private final TrackType trackType;
	private final String originalTitle;
	private final String artists;
	private final String album;
	private final boolean link;

	public AudioItem(String title, String uri, String description, TrackType trackType,
			String originalTitle, String artists, String album, boolean link) {
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.trackType = trackType;
		this.originalTitle = originalTitle;
		this.artists = artists;
		this.album = album;
		this.link = link;
	}

	public String getTitle() { return title; }
	public String getUri() { return uri; }
	public String getDescription() { return description; }
	public TrackType getTrackType() { return trackType; }
	public String getOriginalTitle() { return originalTitle; }
	public String getArtists() { return artists; }
	public String getAlbum() { return album; }
	/** True when shared text should carry the track's URI. */
	public boolean hasLink() { return link; }
	/** True for a track bundled in the playlist's asset folder. */
	public boolean isAsset() { return trackType == TrackType.ASSET; }
	/** True for a track that can be downloaded into the audio cache. */
	public boolean isDownloadable() { return trackType == TrackType.DOWNLOAD; }

	/** Two items are the same track when both exist and share URI, title and type. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		return a != null && b != null && a.trackType == b.trackType
				&& equal(a.uri, b.uri) && equal(a.title, b.title);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(uri);
		out.writeString(description);
		out.writeString(trackType.name());
		out.writeString(originalTitle);
		out.writeString(artists);
		out.writeString(album);
		out.writeInt(link ? 1 : 0);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()), in.readString(), in.readString(),
					in.readString(), in.readInt() != 0);
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
