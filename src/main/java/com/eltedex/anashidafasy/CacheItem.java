package com.eltedex.anashidafasy;

/**
 * One entry of the audio cache: where the file goes, how far its download got, its status and
 * whether the file was downloaded completely.
 */
public final class CacheItem {
	String path;
	int progress;
	DownloadStatus status;
	boolean downloaded;

	CacheItem(String path, int progress, DownloadStatus status, boolean downloaded) {
		this.path = path;
		this.progress = progress;
		this.status = status;
		this.downloaded = downloaded;
	}

	/** A fresh item for a URL the cache does not know: no path, status NONE. */
	public static CacheItem empty() {
		return new CacheItem("", 0, DownloadStatus.NONE, false);
	}
}
