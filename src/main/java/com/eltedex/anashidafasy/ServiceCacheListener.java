package com.eltedex.anashidafasy;

/**
 * Passes status changes of the service's own cache map on as STATUS_CHANGE broadcasts.
 */
final class ServiceCacheListener implements CacheListener {
	private final AudioCacheService service;

	ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String fileUrl, DownloadStatus status) {
		service.broadcastStatusChange(fileUrl, status);
	}
}
