package com.eltedex.anashidafasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives broadcasts from the audio cache service; they need no handling. */
public class AudioCacheServiceReceiver extends BroadcastReceiver {

	/** References to the outer activity. */
	Audio65236 activity;

	/**
	 * Ignores every broadcast; Audio65236 itself never registers this receiver.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
