package com.eltedex.anashidafasy;

import android.os.Handler;

/**
 * Runs a blink callback every delay milliseconds while running is set.
 */
final class PositionTicker {
	final Handler handler = new Handler();
	final Runnable task;
	final long delay = 500;
	boolean running;

	PositionTicker(final Runnable blink) {
		task = new Runnable() {
			public void run() {
				blink.run();
				if (running)
					handler.postDelayed(this, delay);
			}
		};
	}
}
