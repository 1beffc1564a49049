/*
 * Toggles the current-time view between visible and invisible on each run, using loadingInfo as
 * the blink phase; nothing happens without that view.
 */
package com.eltedex.anashidafasy;

import android.view.View;

final class IndicatorBlinker implements Runnable {
	final Audio65236 activity;
	
	IndicatorBlinker(Audio65236 iActivity) {
		activity = iActivity;
	}

	public final void run() {
		if (activity.timeCurrentView != null) {
			if (activity.loadingInfo)
				activity.timeCurrentView.setVisibility(View.VISIBLE);
			else
				activity.timeCurrentView.setVisibility(View.INVISIBLE);

			activity.loadingInfo = !activity.loadingInfo;
		}
	}
	
}
