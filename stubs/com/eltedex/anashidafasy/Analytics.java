package com.eltedex.anashidafasy;

import android.content.Context;

/**
 * Stand-in for the analytics service: it sends and keeps nothing.
 */
public final class Analytics {
	static void init(Context context) {}
	static void startSession(Context context, String name) {}
	static void stopSession(Context context) {}
	static void trackEvent(String category, String action, String label) {}
	static void logEvent(String category, String action, String label) {}
}
