/*
 * Drains the loader's queue in order, serving each request from the cache when an entry exists and
 * otherwise loading the drawable from the icon TypedArray, caching it and posting its delivery to
 * the handler. A reclaimed array is first reloaded from the context's resources. A request is
 * dropped without any callback when the context or array is gone, its index is out of range, or
 * the resource is missing.
 */
package com.eltedex.anashidafasy;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class IconWorker implements Runnable {
	final DrawableLoader owner;
	
	IconWorker(DrawableLoader loader) {
		this.owner = loader;
	}
	
	@Override
	public final void run() {

		synchronized(this) {
			
			while (owner.queue.size() > 0) {
				
				LoadRequest req = owner.queue.remove(0);
				
				if (req == null) {
					continue;
				}
				
				if (owner.cache.contains(req.resId) && owner.cache.get(req.resId) != null) {
					owner.handler.post(new CachedDelivery(this, req));
					continue;
				}

				Context ctx = (owner.contextRef != null) ? owner.contextRef.get() : null;
				TypedArray icons = (owner.iconsRef != null) ? owner.iconsRef.get() : null;
				
				// Reload only when the weak array reference was cleared but a context still
				// remains.
				if (icons == null && ctx != null) {
					owner.reloadArray(ctx.getResources());
					icons = (owner.iconsRef != null) ? owner.iconsRef.get() : null;
				}

				if (ctx == null || icons == null || req == null)
					continue;
				
				// bounds check the req resId to avoid ArrayIndexOutOfBounds
				if (req.resId < 0 || req.resId >= 0xFFFFFF || req.resId >= icons.length())
					continue;
				
				// get the drawable, add it to the cache, send it back to the ui
				try {
					Drawable d = icons.getDrawable(req.resId);

					if (d != null) {
						owner.cache.put(req.resId, d);
						owner.handler.post(new DrawableDelivery(this, req, d));
					}
				} catch (Resources.NotFoundException e) { /* fail silently */ }
			}
			
		}
		
	}
}
