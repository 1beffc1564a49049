package com.eltedex.anashidafasy;

/**
 * Listener set on a map that AudioCacheLoader loaded: status changes go out through the
 * receiver's service as STATUS_CHANGE broadcasts.
 */
final class CacheMapListener implements CacheListener {
	private final AudioCacheService.AudioCacheLoaderReceiver receiver;

	CacheMapListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(String fileUrl, DownloadStatus status) {
		receiver.service.broadcastStatusChange(fileUrl, status);
	}
}
