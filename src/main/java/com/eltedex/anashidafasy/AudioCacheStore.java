package com.eltedex.anashidafasy;

/**
 * The audio cache as its users see it: an entry per file URL with the local path, download
 * progress, status and whether the file is downloaded.
 */
public interface AudioCacheStore {
	void setListener(CacheListener listener);

	/** A path in getCacheFolder() for the file at this URL. */
	String createPath(String fileUrl);

	/** True when the URL has an entry whose file was downloaded. */
	boolean hasFile(String fileUrl);

	boolean containsItem(String fileUrl);

	/** The entry's path, or "" for an unknown URL. */
	String getFilePath(String fileUrl);

	String getFileName(String fileUrl);

	/**
	 * The folder the cache's files go in. Not named getCacheDir: AudioCacheService is a Context,
	 * whose getCacheDir() returns a File.
	 */
	String getCacheFolder();

	void setPath(String fileUrl, String filePath);

	void setProgress(String fileUrl, int progress);

	void setItem(String fileUrl, int progress, DownloadStatus status);

	void setStatus(String fileUrl, DownloadStatus status);

	void setDownloaded(String fileUrl, boolean downloaded);

	/** The entry, or CacheItem.empty() for an unknown URL. */
	CacheItem getItem(String fileUrl);

	/** The entry's status, or NONE for an unknown URL. */
	DownloadStatus getStatus(String fileUrl);
}
