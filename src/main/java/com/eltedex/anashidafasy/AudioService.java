package com.eltedex.anashidafasy;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Bound and started service that plays the tracks of a playlist with a MediaPlayer: bundled tracks
 * from the playlist's asset folder, local files by path, downloads and live streams by URL. It
 * takes PLAY, PAUSE, STOP, PREVIOUS and NEXT intents, moves on by the playlist's repeat mode and
 * play order when a track ends, and broadcasts its state, position, now-playing text, track
 * changes and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		AudioManager.OnAudioFocusChangeListener {

	private MediaPlayer player;

	private Playlist playlist;

	private PlaybackState state = PlaybackState.Stopped;

	/** The track loaded in the player; null while stopped. */
	private AudioItem currentItem;

	/** Player type of the last PLAY intent, echoed in STATE_CHANGED broadcasts. */
	private int playerType;

	/**
	 * Set when a passing loss of audio focus paused playback, so that regaining focus resumes it.
	 * Clients clear it when the user takes over.
	 */
	private boolean autoResume;

	/** Tag of the client that handed over the playlist; errors are logged under it. */
	private String clientTag = "AudioService";

	@Override
	public void onCreate() {
		super.onCreate();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra("com.eltedex.anashidafasy.extra.PLAYER_TYPE", 0);
			play(intent.getIntExtra("com.eltedex.anashidafasy.extra.TRACK_INDEX", -1));
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.moveToPrevious())
				changeTrack();
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.moveToNext(TrackAdvance.MANUAL))
				changeTrack();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
		player.release();
		super.onDestroy();
	}

	public String getPlayAction() {
		return "com.eltedex.anashidafasy.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.eltedex.anashidafasy.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.eltedex.anashidafasy.audio.action.STOP";
	}

	public String getPreviousAction() {
		return "com.eltedex.anashidafasy.audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return "com.eltedex.anashidafasy.audio.action.NEXT";
	}

	/**
	 * Resumes the paused track when it is the one at index; otherwise loads and plays the track at
	 * index. An invalid index means the playlist's current track, else the first in play order.
	 */
	private void play(int index) {
		if (playlist == null || playlist.getCount() == 0)
			return;
		if (!playlist.isValidIndex(index)) {
			if (!playlist.isValidIndex(playlist.getCurrentIndex()))
				playlist.moveToNext(TrackAdvance.MANUAL);
			index = playlist.getCurrentIndex();
		}
		playlist.setCurrentIndex(index);
		if (state == PlaybackState.Paused && AudioItem.isSame(currentItem, playlist.getItem(index)))
			start();
		else
			load(playlist.getItem(index));
	}

	/** Loads a track into the player and prepares it; onPrepared starts it. */
	private void load(AudioItem item) {
		currentItem = item;
		player.reset();
		try {
			if (item.isAsset()) {
				AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				// Local files by path, downloads and live streams by URL.
				player.setDataSource(item.getUri());
			}
		} catch (IOException e) {
			fail("Unable to play " + item.getTitle() + ": " + e.getMessage());
			return;
		}
		sendBroadcast(newBroadcast("com.eltedex.anashidafasy.broadcast.TRACK_CHANGED"));
		sendNowPlayingText();
		setState(PlaybackState.Preparing);
		player.prepareAsync();
	}

	/** Starts or resumes the prepared track. */
	private void start() {
		((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start();
		setState(PlaybackState.Playing);
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		player.reset();
		currentItem = null;
		((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	/** Plays the playlist's new current track; while stopped it only announces the move. */
	private void changeTrack() {
		if (state == PlaybackState.Stopped) {
			sendBroadcast(newBroadcast("com.eltedex.anashidafasy.broadcast.TRACK_CHANGED"));
			setState(PlaybackState.Stopped);
		} else {
			load(playlist.getCurrentItem());
		}
	}

	/** Stops and tells the clients why. */
	private void fail(String message) {
		Log.w(clientTag, message);
		player.reset();
		currentItem = null;
		setState(PlaybackState.Stopped);
		Intent intent = newBroadcast("com.eltedex.anashidafasy.broadcast.ERROR");
		intent.putExtra("com.eltedex.anashidafasy.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	/** Keeps the playlist's playback state in step and broadcasts the state. */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.setPlaybackState(newState);
		Intent intent = newBroadcast("com.eltedex.anashidafasy.broadcast.STATE_CHANGED");
		intent.putExtra("com.eltedex.anashidafasy.extra.STATE", newState.name());
		intent.putExtra("com.eltedex.anashidafasy.extra.PLAYER_TYPE", playerType);
		sendBroadcast(intent);
	}

	private void sendNowPlayingText() {
		Intent intent = newBroadcast("com.eltedex.anashidafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.eltedex.anashidafasy.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	public void onPrepared(MediaPlayer mp) {
		start();
	}

	/** A track ended: the next one by repeat mode and play order plays, or playback stops. */
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.moveToNext(TrackAdvance.AUTOMATIC))
			load(playlist.getCurrentItem());
		else
			stop();
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("Unable to play " + getNowPlayingText() + " (error " + what + ", " + extra + ")");
		return true;
	}

	/** Pauses on a loss of audio focus; regaining it after a passing loss resumes playback. */
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (autoResume && state == PlaybackState.Paused)
				start();
			autoResume = false;
		} else if (state == PlaybackState.Playing) {
			pause();
			autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
		}
	}

	/** Title of the loaded track, "" when none. */
	public String getNowPlayingText() {
		return currentItem != null ? currentItem.getTitle() : "";
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Brings the playlist just handed over in step with the player: it takes the player's state
	 * and, when it holds the loaded track elsewhere, that track as its current one, so playback
	 * goes on from the same item.
	 */
	public void syncPlaylist() {
		if (playlist != null) {
			int index = playlist.indexOfItem(currentItem);
			if (index != -1 && !AudioItem.isSame(playlist.getCurrentItem(), currentItem))
				playlist.setCurrentIndex(index);
			playlist.setPlaybackState(state);
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	private boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** Length of the loaded track in milliseconds, -1 when none is ready. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/** Playing position in milliseconds, -1 when no track is ready. */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public void setPosition(int milliseconds) {
		if (isPrepared())
			player.seekTo(milliseconds);
	}

	/** Moves the playing position and tells the clients. */
	public void seekTo(int milliseconds) {
		if (isPrepared()) {
			setPosition(milliseconds);
			Intent intent = newBroadcast("com.eltedex.anashidafasy.broadcast.POSITION_CHANGED");
			intent.putExtra("com.eltedex.anashidafasy.extra.SEEK_POSITION", milliseconds);
			sendBroadcast(intent);
		}
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	/** True while stopped. */
	public boolean isIdle() {
		return state == PlaybackState.Stopped;
	}

	/** True while preparing, playing or paused. */
	public boolean isBusy() {
		return !isIdle();
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null)
			playlist.setRepeatMode(mode);
	}

	public RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	public PlayOrder getPlayOrder() {
		return playlist != null ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
	}

	/** Announces the player's state and now-playing text, so a new client's controls show them. */
	public void updateMediaPlayer() {
		sendNowPlayingText();
		setState(state);
	}

	public void setClientTag(String tag) {
		clientTag = tag;
	}
}
