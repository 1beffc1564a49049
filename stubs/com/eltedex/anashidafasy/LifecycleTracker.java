package com.eltedex.anashidafasy;

import android.app.Activity;

/**
 * Stand-in for the analytics service's activity lifecycle tracker: it records nothing.
 */
public final class LifecycleTracker {
	static void onCreate(Activity activity) {}
	static void onStart(Activity activity) {}
	static void onRestart() {}
	static void onResume(Activity activity) {}
	static void onPause(Activity activity) {}
	static void onStop(Activity activity) {}
	static void onBackPressed(Activity activity) {}
	static void onDestroy(Activity activity) {}
}
