package com.eltedex.anashidafasy;

import android.content.Context;
import android.content.Intent;

/**
 * The action bar's share button: ActionBarSherlock's share provider under the two short names
 * the activity calls.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {

	public ShareActionProvider(Context context) {
		super(context);
	}

	/** Sets the file that keeps the share history. */
	public void a(String historyFileName) {
		setShareHistoryFileName(historyFileName);
	}

	/** Sets the intent shared when a target is chosen. */
	public void a(Intent shareIntent) {
		setShareIntent(shareIntent);
	}
}
