package com.eltedex.anashidafasy;

import android.app.Activity;

/**
 * Stand-in for the ad service: the screen gets no ads.
 */
public final class AdHelper {

	static void setup(Activity activity) {
	}
}
