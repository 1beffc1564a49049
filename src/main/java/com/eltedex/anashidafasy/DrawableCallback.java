/*
 * Receives a drawable once the loader has fetched or produced it.
 */
package com.eltedex.anashidafasy;

import android.graphics.drawable.Drawable;

public interface DrawableCallback {
	void onDrawableLoaded(Drawable d);
}
