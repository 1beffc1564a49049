package com.eltedex.anashidafasy;

/**
 * Told by an AudioCacheMap whenever the status of one of its entries changes.
 */
public interface CacheListener {
	void onStatusChanged(String fileUrl, DownloadStatus status);
}
