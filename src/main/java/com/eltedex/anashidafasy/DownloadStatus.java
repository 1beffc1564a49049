package com.eltedex.anashidafasy;

/**
 * Where a cache entry's download stands; NONE (the first constant) for a URL with no entry.
 */
public enum DownloadStatus {
	NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
