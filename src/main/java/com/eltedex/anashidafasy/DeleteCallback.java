package com.eltedex.anashidafasy;

/**
 * Result of a DeleteFileTask for one cache entry: once the file is gone the entry is no longer
 * downloaded, its status is READY (as the service sets it for a file already missing) and the
 * service broadcasts DELETED.
 */
final class DeleteCallback {
	private final AudioCacheService service;
	private final String fileUrl;
	private final String filePath;

	DeleteCallback(AudioCacheService service, String fileUrl, String filePath) {
		this.service = service;
		this.fileUrl = fileUrl;
		this.filePath = filePath;
	}

	void onDeleted(boolean deleted) {
		if (deleted) {
			service.setDownloaded(fileUrl, false);
			service.setStatus(fileUrl, DownloadStatus.READY);
			service.broadcastDeleted(fileUrl, filePath);
		}
	}
}
