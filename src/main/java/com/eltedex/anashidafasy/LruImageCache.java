/*
 * Implements the image cache over Picasso's LruCache, keyed by the id's decimal string. A
 * BitmapDrawable is stored as its own bitmap, and any other drawable is rendered into a new ARGB
 * bitmap at its intrinsic size. Reads wrap the stored bitmap in a new BitmapDrawable, so they
 * return null when the context is gone.
 */
package com.eltedex.anashidafasy;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

public final class LruImageCache implements ImageCache {
	private final LruCache lru;
	private WeakReference<Context> contextRef = null;
	
	public LruImageCache(Context context) {
		lru = new LruCache(context);
		contextRef = new WeakReference<Context>(context);
	}

	@Override
	public final Drawable get(int id) {
		Drawable out = null;
		Bitmap bmp = lru.get( Integer.toString(id) );
		Context context = (contextRef != null) ? contextRef.get() : null;
		Resources res = (context != null) ? context.getResources() : null;
		if (bmp != null && res != null)
			out = new BitmapDrawable(res, bmp);
		return out;
	}

	@Override
	public final void put(int id, Drawable d) {
		Bitmap bmp = null;
		if (d instanceof BitmapDrawable) {
			BitmapDrawable bmpDraw = (BitmapDrawable)d;
			bmp = bmpDraw.getBitmap();
		}
		else {
			int w = d.getIntrinsicWidth();
			// Drawables with no intrinsic size, such as a color reporting -1, are drawn into a 1x1
			// bitmap, since createBitmap rejects sizes of zero or less.
			if (w <= 0) w = 1;

			int h = d.getIntrinsicHeight();
			if (h <= 0) h = 1;

			bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			d.draw(canvas);
		}
		
		if (bmp != null)
			lru.set( Integer.toString(id), bmp );
	}

	@Override
	public final boolean contains(int id) {
		return lru.get(Integer.toString(id)) != null;
	}
}
