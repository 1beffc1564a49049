/*
 * Turns the audio service's broadcasts into updates of the activity's controls, reading and
 * writing its seekBar, statusText and audioService fields directly. A broadcast is handled only
 * while the service plays the activity's own playlist. A state change adjusts the buttons, the
 * seek bar and the time blink, then redraws the list. Position, now-playing text and error
 * broadcasts each update a single control.
 */
package com.eltedex.anashidafasy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Handles receiving incoming Intents from the AudioService object.
 */
public class AudioServiceReceiver extends BroadcastReceiver {

    final Audio65236 activity;

    public AudioServiceReceiver(Audio65236 audioActivity) {
        super();
        activity = audioActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Drops every action unless audioService and playlist are both set and the service holds
        // the same playlist, so broadcasts about another list never touch this screen.
        if(activity.isPlayingPlaylist())
        {
            if("com.eltedex.anashidafasy.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.eltedex.anashidafasy.extra.STATE");
                // The STATE extra must name a PlaybackState constant exactly; valueOf throws on
                // null or any other string.
                switch(PlaybackState.valueOf(state))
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
                    // Blanks the title when playback stops, but keeps the no-track label if that
                    // is what is already shown.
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
                    activity.startTimeBlink();
                    break;

                default:
                    break;
                }
                // Runs after every state, including unhandled ones, so the list redraws whenever
                // the state changes.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if("com.eltedex.anashidafasy.broadcast.POSITION_CHANGED".equals(action))
            {
                if(activity.seekBar != null)
                {
                    // A missing extra is read as 0, which rewinds the bar and shows the time for
                    // position zero.
                    int position = intent.getIntExtra("com.eltedex.anashidafasy.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else
            if("com.eltedex.anashidafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.eltedex.anashidafasy.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track label. Otherwise, if the service is stopped and
                // the title is not that label, the text is blanked, matching what the Stopped case
                // does.
                if(text == null || text.length() == 0)
                    text = activity.getString(R.string.no_track);
                else
                if(activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    text = "";
                activity.setTrackTitle(text);
            } else
            if("com.eltedex.anashidafasy.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to update when the track changes.
            } else
            if("com.eltedex.anashidafasy.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.eltedex.anashidafasy.extra.ERROR_MESSAGE");
                // A null message leaves the current title as it was.
                if(errorMessage != null)
                    activity.setTrackTitle(errorMessage);
            }
        }
    }
}
