package com.eltedex.anashidafasy;

import android.content.Context;

/**
 * Reads the view settings that the app keeps in its preferences.
 */
public class ViewHelper {

	/** Returns the subtitle kept for a screen under its name, or "" when none is set. */
	String getSetting(Context context, String screen) {
		return context.getSharedPreferences("com.eltedex.anashidafasy.ViewHelper", Context.MODE_PRIVATE)
				.getString(screen, "");
	}
}
