package com.eltedex.anashidafasy;

import android.content.Context;

/**
 * The app's podcast preferences.
 */
public final class PodcastPreferences {

	/** The kept source of the audio, STREAM when none is kept. */
	static SourceType getSourceType(Context context) {
		return SourceType.valueOf(context.getSharedPreferences("com.eltedex.anashidafasy.PodcastPreferences",
				Context.MODE_PRIVATE).getString("SOURCE_TYPE", SourceType.STREAM.name()));
	}
}
