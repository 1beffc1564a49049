package com.eltedex.anashidafasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles broadcasts from the PlaylistManager service. */
public class PlaylistManagerReceiver extends BroadcastReceiver {

	/** References to the outer activity. */
	final Audio65236 activity;

	/** Constructor. */
	public PlaylistManagerReceiver(Audio65236 audioActivity) {
		super();
		activity = audioActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.eltedex.anashidafasy.Audio65236.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// Hand the playlist to the audio service afterwards only if it
			// has no playlist or already plays this one.
			boolean autostart = (activity.audioService != null) ? (activity.audioService
					.getPlaylist() == null || activity.audioService
					.getPlaylist().isSamePlaylist(
							activity.playlist)) : false;
			// autostart above compares against activity.playlist before it is replaced below. The
			// modes are read from the preferences and forced onto the loaded list.
			final RepeatMode repeat = activity.getRepeatMode();
			final PlayOrder shuffle = activity.getShuffleMode();

			// Get a reference to the playlist that was loaded.
			Playlist loadedPlaylist = Audio65236_PlaylistManager
					.getCurrentPlaylist();

			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeat);
				activity.playlist.setPlayOrder(shuffle);

				// Synchronize the playlist with the one in the audio service.
				activity.syncServicePlaylist(activity.playlist);

				// Show the list.
				activity.updateListView(activity.getListView());

				// Update the mode indicators.
				activity.updateModeIcons();

				// Save the playlist to disk.
				activity.savePlaylist();

				// With autostart set, the service gets the new list even if syncServicePlaylist
				// returned early.
				if (autostart) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}

				// Update the seek bar.
				activity.refreshSeekBar();

				// If the player is paused, blink the current time.
				if ((activity.audioService != null)
						&& (activity.isPlayingPlaylist())
						&& (activity.audioService
								.getState() == PlaybackState.Paused)) {
					activity.startTimeBlink();
				}
			}
		} else if ("com.eltedex.anashidafasy.Audio65236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// No previously-saved playlist was found. Expand it instead.
			activity.expandPlaylist();
		} else if ("com.eltedex.anashidafasy.Audio65236.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			// Handled like PLAYLIST_LOADED but without the extra save. The spinner is hidden even
			// when no playlist came back.
			boolean autostart = (activity.audioService != null) ? (activity.audioService
					.getPlaylist() == null || activity.audioService
					.getPlaylist().isSamePlaylist(
							activity.playlist)) : false;
			final RepeatMode repeat = activity.getRepeatMode();
			final PlayOrder shuffle = activity.getShuffleMode();
			final Playlist loadedPlaylist = Audio65236_PlaylistManager
					.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeat);
				activity.playlist.setPlayOrder(shuffle);

				// Synchronize the playlist with the one in the audio service.
				activity.syncServicePlaylist(activity.playlist);

				// Show the list.
				activity.updateListView(activity.getListView());

				// Update the mode indicators.
				activity.updateModeIcons();

				if (autostart) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.syncPlaylist();
				}
			}

			// Stop the animated progress indicator, if it was ever shown.
			activity.hideRefreshSpinner();
		} else if ("com.eltedex.anashidafasy.Audio65236.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
			// Nothing to do once the playlist is saved.
		} else if ("com.eltedex.anashidafasy.Audio65236.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
			String errorCode = intent
					.getStringExtra("com.eltedex.anashidafasy.PlaylistManager.extra.STATUS");
			if (errorCode != null) {
				// The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
				// effect.
				PlaylistStatus status = PlaylistStatus
						.valueOf(errorCode);
				switch (status) {
				case ERROR_EXPANDING:

					// There was a problem expanding the playlist. Stop the
					// progress indicator.
					activity.hideRefreshSpinner();
					break;
				default:
					break;
				}
			}
		}
	}
}
