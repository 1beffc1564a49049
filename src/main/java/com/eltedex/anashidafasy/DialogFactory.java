package com.eltedex.anashidafasy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Creates the activity's general dialog (id 0): the app's name with an OK button.
 */
public final class DialogFactory {

	static Dialog createDialog(Activity activity) {
		return new AlertDialog.Builder(activity).setTitle(R.string.app_name)
				.setPositiveButton(android.R.string.ok, null).create();
	}

	/** Nothing in the dialog changes between showings. */
	static void prepareDialog(Dialog dialog) {
	}
}
