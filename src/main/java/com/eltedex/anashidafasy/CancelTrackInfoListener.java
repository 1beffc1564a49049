/*
 * When the dialog is cancelled while a track info loader exists, cancels that loader with
 * interruption, resets the track dialog state and removes dialog id 3.
 */
package com.eltedex.anashidafasy;

import android.content.DialogInterface;

final class CancelTrackInfoListener implements DialogInterface.OnCancelListener {
	final Audio65236 activity;
	
	CancelTrackInfoListener(Audio65236 iActivity) {
		activity = iActivity;
	}

  @Override
	public final void onCancel(DialogInterface dialog) {
	  // With no loader set, cancelling does nothing at all.
	  if (activity.trackInfoLoader != null) {
	    activity.trackInfoLoader.cancel(true);
	    activity.prepareTrackDialog();
	    activity.clearTrackInfo();
      activity.removeDialog(3);
	  }
	}
}
