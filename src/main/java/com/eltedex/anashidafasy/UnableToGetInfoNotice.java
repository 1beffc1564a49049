/*
 * Removes dialog id 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.eltedex.anashidafasy;

import android.widget.Toast;

final class UnableToGetInfoNotice implements Runnable {
	final Audio65236 activity;
	
	UnableToGetInfoNotice(Audio65236 audioActivity) {
		activity = audioActivity;
	}

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
