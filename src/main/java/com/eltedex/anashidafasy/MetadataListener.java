package com.eltedex.anashidafasy;

/**
 * Receives the tags read from a track file, on the UI thread.
 */
public interface MetadataListener {
	void onMetadataLoaded(MediaInfo mediaInfo);
}
