/*
 * Backs a list view with the tracks of a Playlist. Counts and items come straight from the
 * playlist, and each row reuses or inflates the platform's two-line layout. Swapping the playlist
 * notifies observers so the list redraws.
 */
package com.eltedex.anashidafasy;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows each track of a playlist as a row with its title and description; the current track's
 * title is bold.
 */
public class PlaylistAdapter extends BaseAdapter {
	private final Context context;
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist) {
		this.context = context;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null playlist gives an empty list, so getView is not asked for rows.
		return playlist != null ? playlist.getCount() : 0;
	}

	@Override
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// A recycled row already holds the inflated views, so only a null row is inflated.
		if (row == null)
			row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		AudioItem item = playlist.getItem(position);
		TextView title = (TextView) row.findViewById(android.R.id.text1);
		title.setText(item.getTitle());
		// Bold is set on every bind because a recycled row may still be bold from a track it
		// showed before.
		title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		((TextView) row.findViewById(android.R.id.text2)).setText(item.getDescription());
		return row;
	}
}
