/*
 * Handles user drags of the seek bar. Progress is sent to the service as a seek position only
 * while a playlist plays, but the time text updates either way. Changes made by code are ignored.
 */
package com.eltedex.anashidafasy;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Audio65236 activity;
	
	SeekBarListener(Audio65236 iActivity) {
		activity = iActivity;
	}

	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			if (activity.audioService != null) {
				if (activity.isPlayingPlaylist())
					activity.audioService.seekTo(progress);
				String timeStr = TimeFormatter.format(progress);
				activity.setCurrentTimeText(timeStr);
			}
		}
	}

	public final void onStartTrackingTouch(SeekBar seek) {}

	public final void onStopTrackingTouch(SeekBar seek) {}

}
