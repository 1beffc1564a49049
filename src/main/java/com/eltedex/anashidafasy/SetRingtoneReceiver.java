package com.eltedex.anashidafasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the SetRingtoneService; they need no handling.
 */
public class SetRingtoneReceiver extends BroadcastReceiver {

	/** References to the outer activity. */
	final Audio65236 activity;

	public SetRingtoneReceiver(Audio65236 audioActivity) {
		super();
		activity = audioActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Both actions are matched and ignored, so neither a set sound nor a failure shows
		// anything in this activity.
		final String action = intent.getAction();
		if ("com.eltedex.anashidafasy.SetRingtoneService.RINGTONE_SET"
				.equals(action)) {
			// The sound was set; nothing to update.
		} else if ("com.eltedex.anashidafasy.SetRingtoneService.ERROR".equals(action)) {
			// Setting the sound failed; nothing to update.
		}
	}
}
