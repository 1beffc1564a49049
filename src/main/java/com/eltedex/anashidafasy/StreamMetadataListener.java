package com.eltedex.anashidafasy;

/**
 * Receives a live stream's status, on the UI thread.
 */
interface StreamMetadataListener {
	void onMetadataReceived(StreamMetadata metadata);
}
