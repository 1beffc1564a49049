/*
 * Handles binding to the playback service. On connect it stores the service, refreshes the seek
 * bar and applies a paused state, then reconciles playlists. A non-empty service playlist that
 * differs from the activity's replaces it and the adapter's, while an empty or missing one is
 * overwritten with the activity's. Either replacement updates the media player and sets the client
 * tag. A pending sync is then finished and the options menu refreshed. Disconnecting only clears
 * serviceBound.
 */
package com.eltedex.anashidafasy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
	final Audio65236 activity;
	
	PlaybackServiceConnection(Audio65236 iActivity) {
		activity = iActivity;
	}

	@Override
	public final void onServiceConnected(ComponentName compName, IBinder binder) {
		activity.audioService = (AudioService)((LocalBinder)binder).getService();
		activity.serviceBound = true;
		activity.refreshSeekBar();
		
		if (activity.audioService.getState() == PlaybackState.Paused)
			activity.applyPausedState();

		// restore playlist from service if one exists
		if (activity.playlist != null && activity.audioService != null) {
			Playlist svcPlaylist = activity.audioService.getPlaylist();
			if (svcPlaylist != null && svcPlaylist.getCount() != 0) {
				if (activity.playlist.differsFrom(svcPlaylist)) {
					// service has unique playlist so overwrite activity playlist
					activity.playlist = svcPlaylist;
					
					activity.audioService.updateMediaPlayer();
					activity.audioService.setClientTag(Audio65236.TAG);
					
					PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
					if (adapter != null)
						adapter.setPlaylist(svcPlaylist);
				}
			}
			else {
				activity.audioService.setPlaylist(activity.playlist);
				
				activity.audioService.updateMediaPlayer();
				activity.audioService.setClientTag(Audio65236.TAG);
			}

		  /* finish a pending playlist sync */
			if (activity.pendingPlaylistSync) {
			  activity.beginPlaylistSync();
				activity.completePlaylistSync();
			}

		}
		
		activity.updateOptionsMenu();
	}

	@Override
	public final void onServiceDisconnected(ComponentName comp) {
		activity.serviceBound = false;
	}

}
