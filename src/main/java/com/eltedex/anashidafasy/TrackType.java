package com.eltedex.anashidafasy;

/**
 * Kind of a track: a bundled asset, a local file, a file to download, or a live stream.
 */
public enum TrackType {
	ASSET, FILE, DOWNLOAD, LIVE_STREAM;

	public boolean isLiveStream() {
		return this == LIVE_STREAM;
	}
}
