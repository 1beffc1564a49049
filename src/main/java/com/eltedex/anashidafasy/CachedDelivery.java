/*
 * Runnable for the UI handler that hands an already cached drawable to the request's listener;
 * nothing happens if the listener is null or the cache now returns null.
 */
package com.eltedex.anashidafasy;

import android.graphics.drawable.Drawable;

final class CachedDelivery implements Runnable {
	final IconWorker worker;
	final LoadRequest request;
		
	CachedDelivery(IconWorker iw, LoadRequest lr) {
		worker = iw;
		request = lr;
	}

	@Override
	public final void run() {
		if (request.listener != null) {
			Drawable d = worker.owner.cache.get(request.resId);
			if (d != null)
				request.listener.onDrawableLoaded(d);
		}
	}
}
