/*
 * Refreshes the seek bar and elapsed-time text from the service position, then posts the
 * activity's seekUpdater one second later while playback continues. A position of -1 shows 0:00.
 */
package com.eltedex.anashidafasy;

final class ProgressUpdater implements Runnable {
	final Audio65236 activity;
	
	ProgressUpdater(Audio65236 iActivity) {
		activity = iActivity;
	}
	
	public final void run() {
		int progress = 0;
		String timeStr = "0:00";
	
		if (activity.audioService == null)
		    return;
		
		if (activity.seekBar == null) {
			return;
		}
		
		progress = activity.audioService.getPosition();
		
		if (progress != -1) {
			activity.seekBar.setProgress(progress);
			timeStr = TimeFormatter.format(progress);
		}
		else
			activity.seekBar.setProgress(progress);
		
		activity.setCurrentTimeText(timeStr);
		
		if (activity.audioService.isPlaying())
		    activity.seekBar.postDelayed(activity.seekUpdater, 1000);
	}
}
