package com.eltedex.anashidafasy;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Sets up the action bar and menus for the app's one theme, the application theme.
 */
public final class ThemeHelper {

	static int getThemeId(Context context) {
		return context.getApplicationInfo().theme;
	}

	/** Shows the home button as "up" when asked, and the subtitle when there is one. */
	static void setupActionBar(ActionBar actionBar, boolean homeAsUp, String subtitle) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		if (subtitle != null && subtitle.length() > 0)
			actionBar.setSubtitle(subtitle);
	}

	static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		activity.setTheme(themeId);
	}

	/** The action bar takes its colours from the one theme, so there is nothing to refresh. */
	static void refreshActionBar(ActionBar actionBar, int themeId) {
	}

	/** The menu's icons are drawn for the one theme, so they stay as inflated. */
	static void applyMenuIcons(MenuInflater inflater, Menu menu) {
	}

	/** The home button closes the screen. */
	static boolean handleMenuItem(Activity activity, MenuItem item) {
		if (item.getItemId() != android.R.id.home)
			return false;
		activity.finish();
		return true;
	}

	/** What is shared when nothing plays: the app's name. */
	static String getShareLabel(Context context, int themeId) {
		return context.getString(R.string.app_name);
	}
}
