/*
 * Clears the activity's showingTrackInfo flag on a click in the dialog it is attached to, whatever
 * button index is passed.
 */
package com.eltedex.anashidafasy;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
	final Audio65236 activity;
	
	DialogClickListener(Audio65236 iActivity) {
		activity = iActivity;
	}

	public final void onClick(DialogInterface dialogInterface, int i) {
		activity.showingTrackInfo = false;
	}
}
