/*
 * Drawable cache keyed by integer id, shared by the icon loader and worker.
 */
package com.eltedex.anashidafasy;

import android.graphics.drawable.Drawable;

public interface ImageCache {
	public Drawable get(int id);
	public void put(int id, Drawable d);
	public boolean contains(int id);
}
