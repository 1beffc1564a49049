/*
 * Clears the activity's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package com.eltedex.anashidafasy;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
	final Audio65236 activity;
	
	DialogCancelListener(Audio65236 iActivity) {
		activity = iActivity;
	}

	public final void onCancel(DialogInterface dialogInterface) {
		activity.showingTrackInfo = false;
	}
}
