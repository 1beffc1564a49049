package com.eltedex.anashidafasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Handles receiving incoming Intents from the AudioService object.
 */
public class Audio65236$AudioServiceReceiver extends BroadcastReceiver {

    final Audio65236 activity;

    public Audio65236$AudioServiceReceiver(Audio65236 nowplayingcategoryactivity) {
        super();
        activity = nowplayingcategoryactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String s = intent.getAction();
        // Every broadcast is ignored unless the service plays this activity's playlist, so
        // playback of another list never touches these controls.
        if(activity.isPlayingPlaylist())
        {
            if("com.eltedex.anashidafasy.broadcast.STATE_CHANGED".equals(s))
            {
                String s1 = intent.getStringExtra("com.eltedex.anashidafasy.extra.STATE");
                intent.getIntExtra("com.eltedex.anashidafasy.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant; valueOf
                // throws on any other value and on null.
                switch(PlaybackState.valueOf(s1))
                {
                case Preparing:
                    if(activity.audioService != null)
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    activity.updatePlayPauseButtons(true);
                    activity.stopTimeBlink();
                    if(activity.seekBar != null)
                        activity.seekBar.setProgress(0);
                    activity.setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopTimeBlink();
                    // Stopped clears the label unless it already shows the no_track text.
                    if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        activity.setTrackTitle("");
                    break;

                case Playing:
                    activity.refreshSeekBar();
                    activity.updatePlayPauseButtons(true);
                    activity.stopTimeBlink();
                    break;

                case Paused:
                    activity.updatePlayPauseButtons(false);
                    // Paused starts the time blink, and every other state stops it.
                    activity.startTimeBlink();
                    break;

                default:
                    break;
                }
                // The list redraws after every state change.
                BaseAdapter baseadapter = (BaseAdapter)activity.getListAdapter();
                if(baseadapter != null)
                    baseadapter.notifyDataSetChanged();
            } else
            if("com.eltedex.anashidafasy.broadcast.POSITION_CHANGED".equals(s))
            {
                if(activity.seekBar != null)
                {
                    // A missing position extra reads as 0.
                    int i = intent.getIntExtra("com.eltedex.anashidafasy.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTimeText(TimeFormatter.format(i));
                }
            } else
            if("com.eltedex.anashidafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
            {
                String s2 = intent.getStringExtra("com.eltedex.anashidafasy.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, a real title is
                // replaced with "" unless the label already shows no_track.
                if(s2 == null || s2.length() == 0)
                    s2 = activity.getString(R.string.no_track);
                else
                if(activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    s2 = "";
                activity.setTrackTitle(s2);
            } else
            if("com.eltedex.anashidafasy.broadcast.TRACK_CHANGED".equals(s))
            {
                // Nothing to update when the track changes.
            } else
            if("com.eltedex.anashidafasy.broadcast.ERROR".equals(s))
            {
                String error_message = intent.getStringExtra("com.eltedex.anashidafasy.extra.ERROR_MESSAGE");
                if(error_message != null)
                    activity.setTrackTitle(error_message);
            }
        }
    }
}
