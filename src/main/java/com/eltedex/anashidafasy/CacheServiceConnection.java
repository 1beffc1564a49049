/*
 * Keeps the activity's link to the cache service: connecting stores the service, marks the cache
 * ready and switches it to a named cache file, while disconnecting clears readiness and hides the
 * refresh spinner.
 */
package com.eltedex.anashidafasy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
	final Audio65236 activity;
	
	CacheServiceConnection(Audio65236 iActivity) {
		activity = iActivity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		activity.cacheService = (AudioCacheService)((LocalBinder)binder).getService();
		activity.cacheReady = true;
		activity.cacheService.switchCache("Audio65236_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.cacheReady = false;
		activity.hideRefreshSpinner();
	}
}
