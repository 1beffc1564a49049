/*
 * Runnable for the UI handler that hands a freshly loaded drawable to the request's listener,
 * doing nothing when that listener is null.
 */
package com.eltedex.anashidafasy;

import android.graphics.drawable.Drawable;

final class DrawableDelivery implements Runnable {
	final IconWorker worker;
	final LoadRequest request;
	final Drawable drawable;
		
	DrawableDelivery(IconWorker iw, LoadRequest lr, Drawable d) {
		worker = iw;
		request = lr;
		drawable = d;
	}

	@Override
	public final void run() {
		if (request.listener != null) {
			request.listener.onDrawableLoaded(drawable);
		}
	}
}
