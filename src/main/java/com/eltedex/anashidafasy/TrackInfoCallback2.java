package com.eltedex.anashidafasy;

/**
 * Receives a live stream's status, on the UI thread.
 */
interface TrackInfoCallback2 {
	void onMetadataReceived(StreamMetadata metadata);
}
