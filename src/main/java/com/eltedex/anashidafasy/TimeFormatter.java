package com.eltedex.anashidafasy;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter {

	static String format(int milliseconds) {
		int seconds = milliseconds / 1000;
		if (seconds >= 3600)
			return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
