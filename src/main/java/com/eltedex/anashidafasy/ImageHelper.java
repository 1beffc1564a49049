package com.eltedex.anashidafasy;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Loads images into views.
 */
public final class ImageHelper {

	/** Decodes a drawable resource and shows it as the view's image. */
	static void loadBackground(ImageView view, Resources res, int resId) {
		view.setImageDrawable(new BitmapDrawable(res, BitmapFactory.decodeResource(res, resId)));
	}
}
