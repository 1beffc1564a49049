package com.eltedex.anashidafasy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Activity that displays and plays an audio playlist.
 */
public class Audio65236 extends SherlockListActivity implements
		View.OnClickListener {

	/** Tag the audio service keeps for the client that handed it this activity's playlist. */
	static final String TAG = "Audio65236";

	/** Flag that is always on. */
	private static boolean statusUpdatesEnabled = true;

	/** Helper for view-related tasks, such as changing themes. */
	private static ViewHelper viewHelper = new ViewHelper();

	/**
	 * Handles broadcasts from the PlaylistManager service used to load and save
	 * the playlist.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** Task that is cancelled when the activity stops. */
	private TrackInfoLoader infoTask;

	/** View shown in the track info dialog box. */
	private View trackInfoView;

	/** Saved scroll position in the track info dialog box. */
	int trackInfoScrollY;

	/** Title of track info. */
	String trackInfoTitle;
	/**
	 * Track info fields beyond the title. onSaveInstanceState writes them under the TrackInfo*
	 * keys and onCreate reads them back. In the info dialog, a null or empty value hides that
	 * section together with its heading and divider.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/** URI of the track that the track info is about. */
	String trackInfoUrl;

	/** AudioItem that we're retrieving track info about. */
	AudioItem trackInfoItem;

	/** AsyncTask that retrieves a track's metadata. */
	TrackInfoLoader trackInfoLoader;

	/**
	 * Flag to indicate whether or not the current playlist was loaded from
	 * expandable source (so we know if we need to expand it again).
	 */
	private boolean playlistExpandable;

	/**
	 * Flag to indicate that we need to synchronize the managed playlist with
	 * the one being used for playback once the list is shown.
	 */
	boolean pendingPlaylistSync;

	/** Flag indicating if the activity is being recreated on a configuration change. */
	private boolean retainingConfig;

	/** Saved state of the list. */
	private Parcelable listState;

	/** Menu item reference for progress spinner in Action Bar. */
	private MenuItem refreshMenuItem;

	/**
	 * Flag that says whether the progress spinner should be started as soon as
	 * the Refresh menu item is available.
	 */
	private boolean refreshSpinnerPending;

	/**
	 * Flag indicating whether or not the Refresh button should be shown in the
	 * Action Bar (depends on whether the playlist can be refreshed).
	 */
	private boolean needRefreshAction;

	/** Flag indicating whether the track info view should be shown. */
	boolean showingTrackInfo;

	/** Index of the first item that's shown in the list. */
	private int listOffset;

	/** Playlist displayed by the activity. */
	Playlist playlist;

	/** Task used to expand the playlist. */
	AudioCacheStore expandTask;

	/** SeekBar object for tracking the progress of the current track. */
	SeekBar seekBar;

	/** TextView object for displaying current position information. */
	TextView timeCurrentView;

	/** TextView object for displaying total time information. */
	private TextView timeTotalView;

	/**
	 * The TextView that shows the current track's title above the play/pause
	 * button.
	 */
	private TextView trackTitleView;

	/** ImageView object used to display a background image. */
	private ImageView backgroundImage;

	/** Button used to allow users to start playback from the play controls. */
	private ImageButton playButton;

	/** Button used to allow users to pause playback from the play controls. */
	private ImageButton pauseButton;

	/**
	 * Toast message that's re-used to show brief messages to the user, such as
	 * when the play and repeat modes change.
	 */
	private Toast toast = null;

	/**
	 * Label shown above the play/pause buttons with the current track's title.
	 * This is saved when the status text is updated so it can be restored or
	 * manipulated as necessary.
	 */
	String statusText;

	/** Flag indicating whether we have a reference to the AudioService. */
	boolean serviceBound = false;

	/**
	 * Set to true after we send an Intent to bind the service and cleared when
	 * we unbind it, so we don't try to bind multiple times at startup.
	 */
	private boolean serviceBindRequested = false;

	/** Reference to the AudioService used to play tracks. */
	AudioService audioService;

	/**
	 * Receives incoming broadcast Intents from the AudioService.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/** Flag indicating whether or not the cache service is ready. */
	boolean cacheReady;

	/**
	 * Reference to {@link AudioCacheService}, which is used to cache
	 * downloaded files on the device.
	 */
	AudioCacheService cacheService;

	/**
	 * Receives incoming broadcast Intents from the SetRingtoneService.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Current theme ID used to change between light and dark themes. An
	 * invalid ID is used so we can put off getting the theme ID until it's
	 * needed.
	 */
	int themeId = -1;

	/** Source of the audio, read from the podcast preferences. */
	private SourceType sourceType = SourceType.STREAM;

	/**
	 * Flag indicating whether or not to include an option to set an item as
	 * ringtone.
	 */
	private boolean ringtoneAllowed = true;

	/**
	 * Flag indicating whether or not to include an option to set an item as
	 * notification sound.
	 */
	private boolean notificationAllowed = true;

	/**
	 * Flag indicating whether or not to include an option to set an item as an
	 * alarm sound.
	 */
	private boolean alarmAllowed = true;

	/**
	 * Flag indicating whether or not to include an option to share a track.
	 */
	private boolean shareAllowed = true;

	/**
	 * Flag indicating whether or not to show the Share button on the Action
	 * Bar.
	 */
	private boolean shareMenuEnabled = true;

	/** Flag for track info loading. */
	boolean loadingInfo = false;

	/** Handler used to post messages about track info errors. */
	private final Handler handler = new Handler();

	/** Rotation of the default display when the activity was created. */
	private int displayRotation = -1;

	/** Connection that allows UI to communicate with AudioService. */
	private ServiceConnection audioConnection = new PlaybackServiceConnection(
			this);

	/** Connection that allows UI to communicate with AudioCacheService. */
	private ServiceConnection cacheConnection = new CacheServiceConnection(
			this);

	/** Ticker that blinks the position counter while paused. */
	PositionTicker positionTicker = new PositionTicker(new IndicatorBlinker(this));

	/** Updates the seek bar while a track is playing. */
	Runnable seekUpdater = new ProgressUpdater(this);

	/**
	 * Builds the controls and restores saved track info and refresh state. It then either asks the
	 * PlaylistManager for the saved playlist or builds one directly. The saved state must be read
	 * before the playlist step, because it decides the age limit passed to the loader.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.audio_list);

		// Set the color of the label above the play/pause buttons, if there is
		// one in the current layout.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		// The stub is optional; a layout without it gets no control box and no title color.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of replacing
			// it.
			stub.setInflatedId(ViewStub.NO_ID);
			View box = stub.inflate();
			if (box == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView title = (TextView) box.findViewById(R.id.track_title);
				if (title != null) {
					try {
						// "#bebebe" has seven characters, so it reaches parseColor unchanged. A
						// short form such as "#abc" would become "#aabbcc", and a five-character
						// form "#fabc" would become "#ffaabbcc".
						String color = "#bebebe";
						if (color.charAt(0) == '#') {
							switch (color.length()) {
							case 4:
							case 5:
								// Expand the short form by doubling each digit.
								final int length = color.length();
								StringBuilder s = new StringBuilder("#");
								for (int i = 1; i < length; i++) {
									char ch = color.charAt(i);
									s.append(ch).append(ch);
								}
								color = s.toString();
								break;
							}
						}
						// parseColor throws IllegalArgumentException on a malformed value; the
						// catch below swallows it and the default text color stays.
						title.setTextColor(Color.parseColor(color));
					} catch (IllegalArgumentException e) {
						// Color is invalid. Ignore.
					}
				}
			}
		}

		// Get play/pause button references and bind click handlers.
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Bind click handler to the "Previous" button.
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		// Bind click handler to the "Next" button.
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Bind the box that modifies the shuffle mode.
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}

		// Bind the box that modifies the repeat mode.
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}

		Analytics.init(this);

		// Get the theme ID for use by other elements of the user interface.
		if (themeId == -1) {
			// -1 marks the theme as not yet read, so it is fetched only once per instance.
			themeId = ThemeHelper.getThemeId(this);
		}

		// Set up the Action Bar.
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false,
					Audio65236.viewHelper.getSetting(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}

		// Get the list and turn on the context menu.
		final ListView lv = getListView();
		this.registerForContextMenu(lv);

		// Set the background image.
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageHelper.loadBackground(
					this.backgroundImage,
					getResources(),
					R.drawable.audio65236_background_image);
		}
		// Add the frosted layer to effectively dim the background image and
		// ensure that text over it is readable.
		View frost = findViewById(R.id.background_frosting);
		if (frost != null) {
			// ARGB 0x7F333333 is dark gray at alpha 127 of 255, about half opacity.
			frost.setBackgroundColor(0x7F333333);
		}

		// Set when track info was showing or being retrieved before the
		// activity was recreated.
		boolean trackInfoPending = false;

		// Check for previously saved values.
		if (savedInstanceState != null) {
			// Check for Track Info values.
			this.showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			this.trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// Track info counts as pending when a lookup item was saved or the dialog was open.
			// This changes the age limit passed to loadPlaylistWithMaxAge below.
			trackInfoPending = (this.trackInfoItem != null) || this.showingTrackInfo;
			this.trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			// Get saved status text.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				// Shows the saved label at once; the service may replace it later through
				// NOW_PLAYING_TEXT_CHANGED.
				setTrackTitle(this.statusText);
			}
			// Refresh status.
			refreshSpinnerPending = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady", false);
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		// Cleared on every create, so a pending sync is never carried over a recreation.
		pendingPlaylistSync = false;

		// Check if the PlaylistManager is currently loading or expanding the
		// playlist. If not, we can read it from the saved file. If so, we know
		// that the service will broadcast the new playlist when it's done.
		if (!Audio65236_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if this is a playlist that can be expanded.
			playlistExpandable = Playlist.isExpandable(this);
			// Expandable playlists come from the PlaylistManager. Loading is only requested here,
			// and the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
			if (playlistExpandable) {
				// Assume that the playlist can be refreshed.
				needRefreshAction = true;

				// Age limit in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, one day. Zero is
				// passed instead when track info was showing or pending.
				long maxAge = 0;
				if ((!this.showingTrackInfo) && (!trackInfoPending)) {
					maxAge = 24 * 60 * 60 * 1000;
				}
				loadPlaylistWithMaxAge(maxAge);

			} else {

				// Create a new playlist.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				// A non-expandable playlist is built synchronously from the asset folder and shown
				// at once. Shuffle and repeat are taken from the saved preferences.
				playlist = builder.setFolder("Audio65236/playlist_477653_520027_65236").setContext(this)
						.setRefreshMode(PlaylistRefreshMode.AUTOMATIC).setPlayOrder(getShuffleMode())
						.setRepeatMode(getRepeatMode()).setActivityName(this.getClass().getName())
						.build();

				// Update the list so the user can see there's something new.
				updateListView(lv);

			}

		} else {

			// We're either loading or expanding the playlist, so set the
			// playlistExpandable and needRefreshAction flags here. If we were
			// expanding it, though, show the progress bar so it looks like
			// something is happening.
			if (savedInstanceState == null) {
				// Only on a fresh start. After recreation these flags were already restored from
				// the bundle and are kept.
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			// The spinner is shown only while expanding, not for a plain load.
			if (Audio65236_PlaylistManager.isExpanding(this)) {
				this.showRefreshSpinner();
			}

		}

		// Makes the hardware volume keys change the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.onCreate(this);
		AdHelper.setup(this);

		// Save the rotation of the default display.
		final Display display = ((WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set up the Share button if it's needed.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// Get the ShareActionProvider
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					// The intent is built from the state at this moment; later track changes do
					// not rebuild it here.
					actionProvider.setShareIntent(this.createShareIntent());
				}
			}
		} else {
			// Remove the Share button.
			menu.removeItem(R.id.share);
		}

		// Modify the icons so they match the light or dark themes.
		ThemeHelper.applyMenuIcons(inflater, menu);

		// Remove the refresh action if it isn't needed by setting the class
		// variable to null and removing it from the menu resource.
		if (needRefreshAction) {
			// A spinner requested before the menu existed is started now that the item is known.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinnerPending) {
				this.showRefreshSpinner();
			}
		} else {
			// With no item, showRefreshSpinner can only record the request in
			// refreshSpinnerPending.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the appropriate item for the current shuffle mode.
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu shuffleMenu = shuffle.getSubMenu();
			if (shuffleMenu != null) {
				// Any mode other than SEQUENTIAL checks the "on" entry.
				MenuItem selectedShuffle = shuffleMenu
						.findItem(this.getShuffleMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (selectedShuffle != null) {
					selectedShuffle.setChecked(true);
				}
			}
		}

		// Check the appropriate item for the current repeat mode.
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu repeatMenu = repeat.getSubMenu();
			if (repeatMenu != null) {
				int repeatId = 0;
				switch (this.getRepeatMode()) {
				case OFF:
					repeatId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				// An unknown mode is shown as "off".
				default:
					repeatId = R.id.repeat_mode_off;
					break;
				}
				MenuItem selectedRepeat = repeatMenu.findItem(repeatId);
				if (selectedRepeat != null) {
					selectedRepeat.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;

		// Handle item selection.
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.stop:
			// Tell the service to stop playback.
			if (audioService != null) {
				// Stop is sent only while a service reference exists. Without one the item does
				// nothing but still counts as handled.
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}

			handled = true;
			break;
		case R.id.share:
			intent = this.createShareIntent();
			this.startActivity(intent);
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The scroll position is written before expansion. updateListView runs when
		// PLAYLIST_EXPANDED arrives and restores that position on the new list.
		case R.id.refresh:

			// Before re-expanding the playlist, save the current scroller
			// position.
			this.savePosition();

			// Expand the playlist.
			expandPlaylist();

			Analytics.trackEvent("Audio", "Refresh", "Audio65236");
			Analytics.logEvent("Audio", "Refresh", null);

			handled = true;
			break;
		// The shuffle items leave handled false, so ThemeHelper and the superclass still receive
		// them.
		case R.id.shuffle_mode_on:
			// Turn on Shuffle mode.
			setShuffleMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			// Turn off Shuffle mode.
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			break;
		// Repeat items count as handled only when a playlist exists. Otherwise they also go on to
		// ThemeHelper and the superclass.
		case R.id.repeat_mode_off:
			// Turn off repeat mode.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			// Repeat current song.
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			// Repeat all songs.
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}

		// We either handled the item ourselves or we didn't. Let the theme
		// helper check and then the super class.
		return handled || ThemeHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the list contents and selection state.
		listState = this.getListView().onSaveInstanceState();
		// The list state is kept both in the bundle and in the field. onResume applies the field
		// once and then clears it.
		outState.putParcelable("listState", listState);

		// Save the item that users are asking about, if there is one.
		if (trackInfoItem != null) {
			// Written only when a lookup item exists; onCreate reads a missing key as null.
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		// Save the state of the track info box, if it's showing.
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is refreshed only while the dialog is open and has its scroller.
		// Otherwise onCreate falls back to 0.
		if (this.showingTrackInfo) {
			if (trackInfoView != null) {
				View scroller = trackInfoView.findViewById(R.id.scrollview);
				if (scroller != null) {
					this.trackInfoScrollY = scroller.getScrollY();
					outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		// These keys must match the ones read in onCreate. Null values are stored and read back as
		// null, which hides the section.
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		// Save the refresh state.
		outState.putBoolean("StartProgressWhenActionReady",
				refreshSpinnerPending);
		// Together with the spinner flag above, these let onCreate and onCreateOptionsMenu restore
		// the refresh action and its spinner without waiting for the PlaylistManager.
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save status text.
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Also read here, as well as in onCreate. The value is applied in onResume, after the
		// adapter may have been set.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);

		// Make sure the background color of the Action Bar doesn't change.
		ActionBar actionBar = this.getSupportActionBar();
		ThemeHelper.refreshActionBar(actionBar, themeId);
		
		// Determine the source of the audio.
		this.sourceType = PodcastPreferences.getSourceType(this);

		// Bind the audio service if it isn't already bound. The ServiceConnection will set the
		// audioService reference and then update the list.
		Intent intent;
		// Both flags are checked, so a bind already started here or in playTrackAt is not
		// repeated. onStop clears both after unbinding.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			intent = new Intent("com.eltedex.anashidafasy.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.eltedex.anashidafasy.extra.PLAYER_TYPE", 0); 
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind the cache service; its connection switches it to this activity's cache file.
		if (cacheService == null) {
			intent = new Intent("com.eltedex.anashidafasy.AudioCache.action.START", null, this,
					AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up and enable the Broadcast Receiver that allows the audio
		// service to communicate with this activity.
		if (audioServiceReceiver == null) {
			// Each receiver is registered only while its field is null, then unregistered and
			// nulled in onStop. This keeps registrations paired across start and stop cycles.
			IntentFilter filter = new IntentFilter(
					"com.eltedex.anashidafasy.broadcast.STATE_CHANGED");
			filter.addAction("com.eltedex.anashidafasy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.eltedex.anashidafasy.broadcast.POSITION_CHANGED");
			filter.addAction("com.eltedex.anashidafasy.broadcast.TRACK_CHANGED");
			filter.addAction("com.eltedex.anashidafasy.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Set up and enable the Broadcast Receiver that lets this activity know
		// when a track has been set as a ringtone.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.eltedex.anashidafasy.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.eltedex.anashidafasy.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Set up the PlaylistManager receiver.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.eltedex.anashidafasy.Audio65236.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.eltedex.anashidafasy.Audio65236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.eltedex.anashidafasy.Audio65236.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.eltedex.anashidafasy.Audio65236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.eltedex.anashidafasy.Audio65236.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Get references to the seek bar and the controls. Initialize them from
		// the audio service.
		this.refreshSeekBar();

		Analytics.startSession(this, "Audio");
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload or re-expand the playlist depending on what the
		// PlaylistManager last did with it.
		if (playlistExpandable) {
			// Only an expandable playlist is refreshed on restart. The status last left by the
			// PlaylistManager decides between expanding and loading.
			LifecycleTracker.onRestart();
			PlaylistStatus status = Audio65236_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// One-day limit, 86,400,000 ms. Any other status leaves the current playlist as it
				// is.
				loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied once and then dropped, so later resumes keep the user's current scroll.
		if (listState != null) {
			this.getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks the recreation as a configuration change; onPause clears the flag again.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		// The list position is saved on every pause, so updateListView can restore it after a
		// reload or expansion.
		LifecycleTracker.onPause(this);
		super.onPause();

		// Save the position of the list item.
		this.savePosition();

		// Clear the configuration-retained flag.
		retainingConfig = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Make sure that the latest copy of the playlist is saved.
		if (playlistExpandable) {
			// Skipped while the PlaylistManager is saving or expanding. An expansion started from
			// expandPlaylist already asks for a save.
			boolean busy = Audio65236_PlaylistManager.isSavingOrExpanding(Audio65236.this);
			if (!busy) {
				this.savePlaylist();
			}
		}

		// Cancel any currently-running instances of the TrackInfoTask.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		// Unbind the service, if it's currently bound.
		if (serviceBound) {
			// serviceBindRequested is cleared too, so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Unbind the cache service.
		if (cacheService != null) {
			unbindService(cacheConnection);
			cacheService = null;
			cacheReady = false;
		}

		// Unregister the audio service receiver.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the ringtone receiver.
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister the playlist manager receiver.
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear the references to the seek bar and audio controls.
		trackTitleView = null;
		// Dropped so the next refreshSeekBar, resetSeekBar or setTrackTitle looks the views up
		// again. Clearing trackTitleView also makes refreshSeekBar reload the label.
		seekBar = null;

		// Make sure to clear the progress indicator.
		this.hideRefreshSpinner();

		LifecycleTracker.onStop(this);
		Analytics.stopSession(this);
	}
	
	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();

		// Cancel any currently running instance of the TrackInfoLoader.
		if (trackInfoLoader != null) {
			// The loader started in onPrepareDialog holds a callback built with this activity, so
			// it is cancelled with interruption allowed.
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}

		// Clear the track information member variable.
		trackInfoItem = null;

		// Drop the reference to the audio service.
		audioService = null;

		// Clear the reference to the BitmapDrawable for the background
		// image to release its memory allocation.
		if (this.backgroundImage != null) {
			// Both the image and the background drawable are cleared, so this view no longer
			// references the bitmap set by ImageHelper.
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Play the track that was tapped.
		int trackIndex = listOffset + position;
		if (trackIndex >= 0) {
			this.playTrackAt(trackIndex);
			
			Analytics.trackEvent("Audio", "Play", "Audio65236");
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			// Create an intent to ask the service to start playing the
			// current track.
			if (audioService != null) {
				// The service gets this activity's playlist and syncs before the play intent, so
				// TRACK_INDEX refers to this list. With no playlist the index sent is 0.
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra(
						"com.eltedex.anashidafasy.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.eltedex.anashidafasy.extra.PLAYER_TYPE",
						0);
				startService(intent);
				
				Analytics.trackEvent("Audio", "Play", "Audio65236");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service only when it plays this playlist. Otherwise only
			// the activity's current index moves and the list redraws, without any playback.
			if (this.isPlayingPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.moveToPrevious();
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (this.isPlayingPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.moveToNext(TrackAdvance.MANUAL);
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle_box) {
			if ((this.getShuffleMode()) == PlayOrder.SEQUENTIAL) {
				this.setShuffleMode(PlayOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(PlayOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat_box) {
			// Taps cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			RepeatMode repeat = this.getRepeatMode();
			switch (repeat) {
			case OFF:
				this.setRepeatMode(RepeatMode.ONE_TRACK,
						this.getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				this.setRepeatMode(RepeatMode.ALL_TRACKS,
						this.getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast assumes the menu comes from the ListView registered in onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;
		AudioItem item;
		// With no playlist or an invalid index, the menu gets neither header nor items.
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		item = playlist.getItem(position);
		if (item != null) {
			// Each item's group id names the action, and its item id carries the raw adapter
			// position; onContextItemSelected adds listOffset again. Track info is offered only
			// when the item is not null.
			menu.setHeaderTitle(item.getTitle());

			// Create a menu item for the context menu that shows
			// information about the file to the user.
			menu.add(6, info.position, Menu.NONE,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Add an item for ringtone selection, only on devices that can take
		// phone calls.
		if (ringtoneAllowed && this.hasTelephony()) {
			// Ringtone needs telephony; setAsSound checks this again before starting the service.
			menu.add(1, info.position, Menu.NONE,
					R.string.audio_context_menu_ringtone);
		}

		// Add a menu item for setting the notification sound using
		// the current audio file.
		if (notificationAllowed) {
			menu.add(2, info.position, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
		}

		// Add a menu item for setting the alarm sound using the
		// current audio file.
		if (alarmAllowed) {
			menu.add(3, info.position, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
		}

		// Add a share menu item if allowed.
		if (shareAllowed) {
			menu.add(4, info.position, Menu.NONE,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		// The item id is the adapter position stored by onCreateContextMenu. INVALID_POSITION (-1)
		// skips all handling.
		int menuItemIndex = item.getItemId();
		if (menuItemIndex != ListView.INVALID_POSITION) {
			int trackIndex = listOffset + menuItemIndex;

			Intent intent;
			// Group ids must match the ones in onCreateContextMenu: 1 ringtone, 2 notification, 3
			// alarm, 4 share and 6 track info.
			switch (item.getGroupId()) {
			case 1: // Ringtone.
				// Each sound case counts as handled even when its allow flag is off.
				if (ringtoneAllowed) {
					this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;

			case 2: // Notification sound.
				if (notificationAllowed) {
					this.setAsSound(trackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;

			case 3: // Alarm.
				if (alarmAllowed) {
					this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;

			case 4: // Share.
				if (shareAllowed) {
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist
								.getItem(trackIndex);
						if (audioItem != null) {
							String nowPlaying = this
									.buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = this.getString(
										R.string.listening_to,
										ThemeHelper.getShareLabel(this,
												themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					// Start the activity.
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				handled = true;
				break;

			case 6: // Get Track Info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(
							trackIndex);
					if (audioItem != null) {
						// Store the item and show the progress dialog box,
						// which starts retrieving the track info.
						trackInfoItem = audioItem;
						// Dialog 3 is the progress box, and its onPrepareDialog starts the lookup
						// for trackInfoItem. The item must therefore be set before showDialog.
						this.showDialog(3);
					}
				}
				handled = true;
				break;

			case 11: // Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Only downloadable, non-live items are sent. Without a bound cache service,
					// the request goes as a DOWNLOAD intent with AUTOPLAY true.
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.getTrackType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.getUri(), false,
									true);
						} else {
							intent = new Intent("com.eltedex.anashidafasy.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.eltedex.anashidafasy.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra("com.eltedex.anashidafasy.extra.AUTOPLAY", true);
							this.startService(intent);
						}
						
						Analytics.trackEvent("Audio", "Play", "Audio65236");
					}
				}
				handled = true;
				break;

			// Same checks as download-and-play, with autoplay off in both paths.
			case 12: // Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.getTrackType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.getUri(), false,
									false);
						} else {
							intent = new Intent("com.eltedex.anashidafasy.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.eltedex.anashidafasy.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra("com.eltedex.anashidafasy.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				handled = true;
				break;

			case 13:
				if (playlist != null) {
					// Cancelling needs the bound cache service; there is no intent fallback for
					// it.
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.getUri());
						}
					}
				}
				handled = true;
				break;

			case 14:
				// Play this item now.
				this.playTrackAt(trackIndex);
				
				Analytics.trackEvent("Audio", "Play", "Audio65236");
				handled = true;
				break;
				
			case 15:
				// Jump to this item now.
				this.playTrackAt(trackIndex);
	
				Analytics.trackEvent("Audio", "Play", "Audio65236");
				handled = true;
				break;
				
			// Pause and stop act only when the service plays this playlist and this index is its
			// current track. Auto-resume is turned off before the intent is sent.
			case 16:
				// Pause the item if it's the one being played.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.syncPlaylist();
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
				
			case 17:
				// Stop the item if it's the one being played.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.syncPlaylist();
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
								
			// For the track being played, the position goes back to 0 and its cache status is
			// reset when the cache service is bound. Any other track only gets its cache status
			// reset, and only with the cache service bound. The list redraws only when something
			// changed.
			case 18:
				boolean listChanged = false;
				if (audioService != null) {
					if (playlist != null) {
						
						// Reset playback first if this is the current track.
						if (playlist
								.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {
							audioService.syncPlaylist();
							audioService.setAutoResume(false);
							audioService.setPosition(0);
							if (cacheService != null) {
								cacheService.setStatus(playlist.getItemKey(trackIndex), DownloadStatus.NONE);
							}
							listChanged = true;
						} else {
							if (cacheService != null) {
								cacheService.setStatus(playlist.getItemKey(trackIndex), DownloadStatus.NONE);
								listChanged = true;
							}
						}
					}
				}
				
				// Update the list.
				if (listChanged) {
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				handled = true;
				break;
			case 19:
				// Delete the cached file from disk.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							// Without a bound cache service, a DELETE intent carries the URI
							// instead.
							cacheService.deleteCachedFile(audioItem.getUri());
						} else {
							intent = new Intent("com.eltedex.anashidafasy.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.eltedex.anashidafasy.extra.FROM_URI",
									audioItem.getUri());
							this.startService(intent);
						}
					}
				}
				handled = true;
				break;
			}
		}

		// Let the parent class handle anything we didn't.
		return handled || super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder dialogBuilder;
		// Dialog ids: 0 comes from DialogFactory, 2 is the track info box, and 3 is the progress
		// box whose preparation starts a lookup.
		switch (id) {
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;

		case 2:
			// Create the dialog box that gives information about the track.
			dialogBuilder = new AlertDialog.Builder(this);
			LayoutInflater inflater = LayoutInflater.from(this);
			// Inflated once per dialog creation and kept in trackInfoView, so onPrepareDialog and
			// onSaveInstanceState can reach its children.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialogBuilder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogClickListener(this))
					.setOnCancelListener(new DialogCancelListener(this));

			// We don't set the message for the dialog box just yet. Instead,
			// we do that in onPrepareDialog.
			dialog = dialogBuilder.create();
			break;

		case 3:
			// Show the user a progress dialog box that says we're waiting for
			// the track data to be retrieved.
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(this
					.getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new CancelTrackInfoListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs every time a dialog is shown. The info fields are therefore
		// refreshed each time, and for id 3 a new lookup starts each time.
		if (id == 2) {
			// Dynamically set the message for the track info box.
			if (this.showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleView != null) {
						// The title row is always shown, with track_has_no_title when the title is
						// empty. The artist, album, year, shoutcast and description rows below
						// hide their heading and divider when their value is null or empty.
						if ((this.trackInfoTitle != null)
								&& (this.trackInfoTitle.length() > 0)) {
							titleView.setText(this.trackInfoTitle);
						} else {
							titleView
									.setText(this
											.getString(R.string.track_has_no_title));
						}
					}
					View contributingArtistHeader = trackInfoView
							.findViewById(R.id.artist_heading);
					View contributingArtistDivider = trackInfoView
							.findViewById(R.id.artist_line);
					TextView contributingArtistView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if ((this.trackInfoArtist != null)
							&& (this.trackInfoArtist.length() > 0)) {
						if (contributingArtistHeader != null) {
							contributingArtistHeader.setVisibility(View.VISIBLE);
						}
						if (contributingArtistDivider != null) {
							contributingArtistDivider.setVisibility(View.VISIBLE);
						}
						if (contributingArtistView != null) {
							contributingArtistView
									.setText(this.trackInfoArtist);
							contributingArtistView
									.setVisibility(View.VISIBLE);
						}
					} else {
						if (contributingArtistHeader != null) {
							contributingArtistHeader.setVisibility(View.GONE);
						}
						if (contributingArtistDivider != null) {
							contributingArtistDivider.setVisibility(View.GONE);
						}
						if (contributingArtistView != null) {
							contributingArtistView.setVisibility(View.GONE);
						}
					}
					View containingAlbumHeader = trackInfoView
							.findViewById(R.id.album_heading);
					View containingAlbumDivider = trackInfoView
							.findViewById(R.id.album_line);
					TextView containingAlbumView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if ((this.trackInfoAlbum != null)
							&& (this.trackInfoAlbum.length() > 0)) {
						if (containingAlbumHeader != null) {
							containingAlbumHeader.setVisibility(View.VISIBLE);
						}
						if (containingAlbumDivider != null) {
							containingAlbumDivider.setVisibility(View.VISIBLE);
						}
						if (containingAlbumView != null) {
							containingAlbumView.setText(this.trackInfoAlbum);
							containingAlbumView
									.setVisibility(View.VISIBLE);
						}
					} else {
						if (containingAlbumHeader != null) {
							containingAlbumHeader.setVisibility(View.GONE);
						}
						if (containingAlbumDivider != null) {
							containingAlbumDivider.setVisibility(View.GONE);
						}
						if (containingAlbumView != null) {
							containingAlbumView.setVisibility(View.GONE);
						}
					}
					View albumYearHeader = trackInfoView
							.findViewById(R.id.year_heading);
					View albumYearDivider = trackInfoView
							.findViewById(R.id.year_line);
					TextView albumYearView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if ((this.trackInfoYear != null)
							&& (this.trackInfoYear.length() > 0)) {
						if (albumYearHeader != null) {
							albumYearHeader.setVisibility(View.VISIBLE);
						}
						if (albumYearDivider != null) {
							albumYearDivider.setVisibility(View.VISIBLE);
						}
						if (albumYearView != null) {
							albumYearView.setText(this.trackInfoYear);
							albumYearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumYearHeader != null) {
							albumYearHeader.setVisibility(View.GONE);
						}
						if (albumYearDivider != null) {
							albumYearDivider.setVisibility(View.GONE);
						}
						if (albumYearView != null) {
							albumYearView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeader = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastDivider = trackInfoView
							.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if ((this.trackInfoShoutcast != null)
							&& (this.trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeader != null) {
							shoutcastHeader.setVisibility(View.VISIBLE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(this.trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeader != null) {
							shoutcastHeader.setVisibility(View.GONE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					View descriptionHeader = trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionDivider = trackInfoView
							.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if ((this.trackInfoDescription != null)
							&& (this.trackInfoDescription.length() > 0)) {
						if (descriptionHeader != null) {
							descriptionHeader.setVisibility(View.VISIBLE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(this.trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							// Restore the scroll position once the scroll
							// view has been laid out.
							final ScrollView sv = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (sv != null) {
								sv.post(new ScrollToPosition(this, sv));
							}
						}
					} else {
						if (descriptionHeader != null) {
							descriptionHeader.setVisibility(View.GONE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Start getting the track information for the pending item.
			final AudioItem item = trackInfoItem;
			// With no item nothing is loaded; a notice is posted and the failure is logged.
			if (item != null) {
				// Live streams go to RemoteTrackInfoTask with their URI. Files go through
				// MetadataTrackInfoListener, read either from assets or from a local path.
				if (item.getTrackType().isLiveStream()) {
					trackInfoItem = item;
					final TrackInfoCallback callback = new TrackInfoCallback(
							this, item);
					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(
							callback);
					trackInfoLoader = remoteTask;
					remoteTask.execute(new String[] { item.getUri() });
				} else {
					trackInfoItem = item;
					MetadataTrackInfoListener metadata = new MetadataTrackInfoListener(
							this, item);
					if (item.isAsset()) {
						MediaInfoTask mediaInfoTask = new MediaInfoTask(
								metadata);
						trackInfoLoader = mediaInfoTask;
						try {
							String fileName = item.getUri();
							// A dialog restored while the playlist still loads reads from the
							// folder that every playlist of this screen is built from.
							final String playlistFolder = (playlist != null) ? playlist.getFolder()
									: "Audio65236/playlist_477653_520027_65236";
							if (playlistFolder != null
									&& !"".equals(playlistFolder)) {
								// Asset paths are relative to the playlist folder. For example,
								// folder "Audio65236/playlist_477653_520027_65236" and URI "a.mp3"
								// open "Audio65236/playlist_477653_520027_65236/a.mp3". A null or
								// empty folder leaves the URI as it is.
								fileName = playlistFolder + "/" + fileName;
							}
							AssetFileDescriptor afd = this.getAssets()
									.openFd(fileName);
							mediaInfoTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();

							// Clear the loader and the item that was being
							// loaded, then show the user an error message.
							trackInfoLoader = null;
							trackInfoItem = null;
							// Loader and item are cleared so a later request starts fresh. The
							// error is posted through the handler rather than shown inside
							// onPrepareDialog.
							if (handler != null) {
								handler.post(new ErrorTrackInfoTask(this,
										item));
							}
						}
					} else {
						LocalTrackInfoTask localInfo = new LocalTrackInfoTask(
								metadata);
						trackInfoLoader = localInfo;
						localInfo.execute(new String[] { item.getUri() });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new UnableToGetInfoNotice(
							this));
				}
				Analytics.logEvent("Audio", "Show Track Info",
						"Error (AudioItem null)");
			}
		} else if (id == 0) {
			DialogFactory.prepareDialog(dialog);
		}
	}

	/**
	 * Synchronizes the current position when the activity is started or the
	 * playlist is updated.
	 */
	final void refreshSeekBar() {
		// Get references to the seek bar and the controls.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// The seek bar is enabled only when the service plays this activity's playlist; otherwise
		// it is just disabled.
		if (seekBar != null) {
			// Make sure that we have the audio service AND that the track is
			// on the playlist.
			if ((audioService != null) && (this.isPlayingPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The maximum is the duration, so progress and position share the unit the
					// service returns.
					seekBar.setMax(audioService.getDuration());
					// A null trackTitleView means the label was dropped by onStop or playTrackAt,
					// so it is reloaded from the service.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					// -1 means no position and is shown as 0 and "0:00"; a duration of -1 is
					// handled the same way below.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter
								.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// The updater is posted only while playing, one second ahead.
						seekBar.postDelayed(this.seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the previous one on every refresh.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

				// Update the buttons to show the appropriate icon.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Builds the "Listening to ..." text for the supplied audio item.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {

		// Replace the text of the Now Playing message with the "Listening to
		// ..." message, where the %s is replaced by the text of the track.
		String nowPlaying = "";
		// Worked example: title "T" with artists "A" and album "L" gives "T (A, L)", and with only
		// original title "O" it gives "T (O)". A link appends a space and the URI. Without a title
		// the URI alone is used, or "" when it is empty. The result always goes through
		// listening_to.
		if (audioItem != null) {
			nowPlaying = audioItem.getTitle();
			if ((nowPlaying != null) && (nowPlaying.length() > 0)) {

				// The audio item has an original title, contributing artists,
				// and/or album. Add them here in parenthesis.
				final String originalTitle = audioItem.getOriginalTitle();
				final String contributingArtists = audioItem.getArtists();
				final String album = audioItem.getAlbum();
				final boolean hasOriginalTitle = (originalTitle != null && originalTitle
						.length() > 0);
				final boolean hasContributingArtists = (contributingArtists != null && contributingArtists
						.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				if (hasOriginalTitle || hasContributingArtists || hasAlbum) {
					nowPlaying += " (";
					if (hasOriginalTitle) {
						nowPlaying += originalTitle;
						if (hasContributingArtists) {
							nowPlaying += ", " + contributingArtists;
						}
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
					} else if (hasContributingArtists) {
						nowPlaying += contributingArtists;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
					}
					nowPlaying += ")";
				}

				// Also add the link if the item asks for it.
				if (audioItem.hasLink()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.getUri();
				}
			} else {
				nowPlaying = audioItem.getUri();
				if ((nowPlaying == null) || (nowPlaying.length() <= 0)) {
					nowPlaying = "";
				} else {
					nowPlaying = audioItem.getUri();
				}
			}
		}

		// Format the text to say that the audio file is currently playing.
		nowPlaying = this.getString(
				R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	/**
	 * Sets the repeat mode and updates the repeat icon, if present.
	 * 
	 * @param mode
	 *            Mode to set.
	 * @param message
	 *            Message to show the user when the mode is set.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {

		// Service, playlist and preference are updated independently, so with no service or
		// playlist the stored choice still changes.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		// Update the icon, if available.
		this.updateRepeatIcon(mode);

		// Save the settings to disk.
		SharedPreferences prefs = getSharedPreferences(
				"com.eltedex.anashidafasy.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Stored as the enum name under REPEAT_MODE, and getRepeatMode parses it with
				// valueOf. Renaming a RepeatMode constant therefore makes an already stored value
				// throw IllegalArgumentException.
				prefsEditor.putString("REPEAT_MODE",
						mode.name());
				// commit writes synchronously before returning.
				prefsEditor.commit();
			}
		}

		// If the caller supplied a user message, show it now.
		if ((message != null) && (message.length() > 0)) {
			this.showMessage(message);
		}
	}

	/**
	 * Updates the repeat icon to indicate the supplied mode.
	 * 
	 * @param mode
	 *            Mode to set.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (mode) {
			case OFF:
				repeatImage.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatImage.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatImage.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatImage.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Retrieves the repeat mode, either from the shared preferences or, if
	 * that fails, from the playlist or the {@link AudioService}.
	 * 
	 * @return The current mode.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		// Read the repeat mode from the shared preferences, in order to persist
		// the user's choice.
		SharedPreferences prefs = getSharedPreferences(
				"com.eltedex.anashidafasy.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Because of the OFF default, the preference always supplies a mode. The fallback
			// below runs only when getSharedPreferences returns null.
			repeatMode = RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
		}

		// Check the managed playlist and the audio service to see what mode
		// is in effect.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Sets the shuffle mode and updates the shuffle icon, if present.
	 * 
	 * @param mode
	 *            Mode to set.
	 * @param message
	 *            Message to show the user when the mode is set.
	 */
	private void setShuffleMode(PlayOrder mode, String message) {

		// Update the playlist and audio service.
		if (playlist != null) {
			// Lists are reshuffled only for SHUFFLE; SEQUENTIAL just sets the play order.
			playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				// The service list is shuffled again only when there is no activity list, or when
				// its order differs from the activity's. A list already shuffled above is not
				// shuffled a second time.
				if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the icon, if available.
		this.updateShuffleIcon(mode);

		// Save the settings to disk.
		SharedPreferences prefs = getSharedPreferences(
				"com.eltedex.anashidafasy.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// PLAYLIST_MODE holds the PlayOrder name and is parsed with valueOf, so the same
				// rename rule as REPEAT_MODE applies.
				prefsEditor.putString("PLAYLIST_MODE",
						mode.name());
				prefsEditor.commit();
			}
		}

		// If the caller supplied a user message, show it now.
		if ((message != null) && (message.length() > 0)) {
			this.showMessage(message);
		}
	}

	/**
	 * Updates the shuffle icon to indicate the supplied mode.
	 * 
	 * @param mode
	 *            Mode to set.
	 */
	private void updateShuffleIcon(PlayOrder mode) {
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			switch (mode) {
			case SEQUENTIAL: // Turn Shuffle Mode Off
				shuffleImage.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE: // Turn Shuffle Mode On
				shuffleImage.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleImage.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/** Updates the shuffle and repeat icons from the current modes. */
	void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Retrieves the shuffle mode, either from the shared preferences or, if
	 * that fails, from the playlist or the audio service.
	 * 
	 * @return The current mode.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder shuffleMode = null;

		// Read the shuffle mode from the shared preferences, in order to
		// persist the user's choice.
		SharedPreferences prefs = getSharedPreferences(
				"com.eltedex.anashidafasy.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// As with the repeat mode, the SEQUENTIAL default means the fallback runs only when
			// prefs is null.
			shuffleMode = PlayOrder.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					PlayOrder.SEQUENTIAL.name()));
		}

		// Check the managed playlist and the audio service to see what mode
		// is in effect.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getPlayOrder();
			} else if (audioService != null) {
				shuffleMode = audioService.getPlayOrder();
			} else {
				shuffleMode = PlayOrder.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Plays the track at the specified index.
	 * 
	 * @param trackIndex
	 *            Zero-based index of the track.
	 */
	void playTrackAt(int trackIndex) {

		// Set the current track.
		if (playlist != null) {
			// Set first, so the list handed to the service below already points at the selected
			// track.
			playlist.setCurrentIndex(trackIndex);
		}

		// Send a message to the service to start playing the selected track.
		final AudioItem track = (AudioItem) getListAdapter().getItem(
				trackIndex);
		// The adapter must hold an item at trackIndex. Nothing is sent when that item is null or
		// no service reference exists yet.
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.eltedex.anashidafasy.extra.TRACK_INDEX",
					trackIndex);
			startService(intent);
			
			// Clear the title view so it forces an update of the current
			// position.
			trackTitleView = null;
			// When not bound, the play intent doubles as the bind intent. serviceBindRequested
			// then keeps onStart from binding a second time.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshSeekBar();
			}
		}
	}

	/**
	 * Hands the supplied playlist to the audio service, keeping the current
	 * track and playback state if the service already plays the same list.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		// Worked example: the service plays item X at index 4 of its old list. X is found at index
		// 2 of newPlaylist by item, or by URI if that fails, and index 2 becomes current. Past the
		// early return, the service's playback state is always copied.
		if (audioService != null && newPlaylist != null) {
			Playlist old = audioService.getPlaylist();
			if (old != null) {
				Playlist.beginSync();
				// When the service's list is not identical to the activity's list, it must at
				// least be the same playlist as newPlaylist. Otherwise the method returns and the
				// service keeps its list.
				if (!old.isIdentical(playlist)) {
					if (!old.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Find the index of the track being played.
					int currentIndex = old.getCurrentIndex();
					// The old index is trusted only while it still points at the item the service
					// reports as current.
					if (currentIndex == -1
							|| !AudioItem.isSame(old.getItem(currentIndex),
									audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOfItem(audioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(audioItem.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}
					// Only a valid index is applied; otherwise the new list keeps its own current
					// index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// Also reached when the service had no list, so a first list is handed over without
			// any index matching.
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}

	/** Checks whether the file for the supplied URI is in the cache. */
	boolean isCached(String uri) {
		// False when the cache service isn't bound or the URI is null or empty. Otherwise the file
		// at the cache path is checked.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Shows the play or the pause button.
	 * 
	 * @param playing
	 *            True to show the pause button while a playlist track plays.
	 */
	void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while this playlist is playing. When both buttons exist, exactly one of
		// them is visible.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Stops blinking the current time and leaves it visible. */
	void stopTimeBlink() {
		// Requires the time view; without it the ticker is left as it is.
		if (positionTicker != null && timeCurrentView != null) {
			positionTicker.handler.removeCallbacks(positionTicker.task);
			positionTicker.running = false;
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/** Starts blinking the current time, if it isn't blinking already. */
	void startTimeBlink() {
		if (positionTicker != null) {
			// The running flag keeps repeated Paused broadcasts from posting the task more than
			// once.
			if (!positionTicker.running) {
				positionTicker.handler.postDelayed(positionTicker.task, positionTicker.delay);
				positionTicker.running = true;
			}
		}
	}

	/** Moves the seek bar and the current time back to the start. */
	void resetSeekBar() {
		// onStop clears seekBar, so it is looked up again here.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) this
					.findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) this
					.findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Sets the label above the play/pause button to the specified text.
	 * 
	 * @param status
	 *            Title to put in the track display view. Pass an empty string
	 *            to reset the status.
	 */
	final void setTrackTitle(String status) {
		// statusText is stored even when the view is missing, so onSaveInstanceState still saves
		// it.
		this.statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) this
					.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * Checks to see if the currently loaded or playing track comes from the
	 * managed playlist.
	 * 
	 * @return True if the audio service is playing from this playlist, false
	 *         otherwise.
	 */
	final boolean isPlayingPlaylist() {
		// Needs both a service reference and a playlist. Receivers and controls use this check to
		// ignore playback of other lists.
		return (audioService != null)
				&& (playlist != null)
				&& (playlist
						.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Checks to see if the device has telephony services.
	 * 
	 * @return True if the device can probably take phone calls.
	 */
	private boolean hasTelephony() {
		boolean hasFeature = false;
		final TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			// PHONE_TYPE_NONE means no voice radio. A missing service is treated as telephony
			// present.
			hasFeature = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		} else {
			hasFeature = true; // Assume telephony if the service is missing.
		}
		return hasFeature;
	}

	/** Shows the user a brief message in a Toast popup. */
	private void showMessage(String message) {
		if ((message != null) && (message.length() > 0)) {
			// One Toast is reused, so a new message replaces the text on screen instead of queuing
			// another popup.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/** Asks the PlaylistManager service to expand the playlist. */
	final void expandPlaylist() {

		final Intent intent = new Intent(
				"com.eltedex.anashidafasy.Audio65236.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio65236_PlaylistManager.class);

		// Create a new playlist.
		final PlaylistBuilder builder = new PlaylistBuilder(this);
		final Playlist newPlaylist = builder.setFolder("Audio65236/playlist_477653_520027_65236")
				.setRefreshMode(PlaylistRefreshMode.AUTOMATIC)
				.setPlayOrder(this.getShuffleMode()).setRepeatMode(this.getRepeatMode())
				.setActivityName(this.getClass().getName()).build();
		// The built playlist is handed to the PlaylistManager before startService. The result
		// comes back as PLAYLIST_EXPANDED or as an ERROR broadcast.
		if (newPlaylist != null) {

			// Hand the playlist to the PlaylistManager.
			Audio65236_PlaylistManager.setCurrentPlaylist(newPlaylist);

			// Put the resource IDs for the filenames, titles, descriptions,
			// and track types.
			intent.putExtra(
					"com.eltedex.anashidafasy.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio65236_track_files);
			intent.putExtra(
					"com.eltedex.anashidafasy.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio65236_track_titles);
			intent.putExtra(
					"com.eltedex.anashidafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio65236_track_descriptions);
			intent.putExtra(
					"com.eltedex.anashidafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio65236_track_types);

			// Set the name of the playlist file.
			intent.putExtra("com.eltedex.anashidafasy.PlaylistManager.extra.FILENAME",
					"Audio65236_playlist.json");

			// Indicate that we want it saved after expanding it.
			intent.putExtra("com.eltedex.anashidafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);

			// Start the PlaylistManager service.
			this.startService(intent);

			// Show the user that the list is being expanded.
			this.showRefreshSpinner();
		} else {

			// Tell the user that the playlist couldn't be expanded.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
					.show();
			// On failure the list is redrawn with the existing playlist.
			updateListView(getListView());
		}

	}

	/**
	 * Asks the PlaylistManager service to load the playlist.
	 */
	private void loadPlaylistWithMaxAge(long maxDataAge) {
		// maxDataAge is in milliseconds; callers pass 0 or one day, 86,400,000.
		Intent intent = new Intent(
				"com.eltedex.anashidafasy.Audio65236.PlaylistManager.action.LOAD", null,
				this, Audio65236_PlaylistManager.class);

		// Set the name of the playlist file.
		intent.putExtra("com.eltedex.anashidafasy.PlaylistManager.extra.FILENAME",
				"Audio65236_playlist.json");

		// Indicate the oldest data that's allowed.
		intent.putExtra("com.eltedex.anashidafasy.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxDataAge);

		// Start the PlaylistManager service.
		this.startService(intent);
	}

	/** Saves the playlist to disk. */
	final void savePlaylist() {

		// This method saves the playlist to local storage.
		Intent intent = new Intent(
				"com.eltedex.anashidafasy.Audio65236.PlaylistManager.action.SAVE", null,
				this, Audio65236_PlaylistManager.class);

		// Set the name of the playlist file.
		intent.putExtra("com.eltedex.anashidafasy.PlaylistManager.extra.FILENAME",
				"Audio65236_playlist.json");

		// Specify the playlist.
		Audio65236_PlaylistManager.setCurrentPlaylist(playlist);

		// Start the PlaylistManager service.
		this.startService(intent);
	}

	/** Creates an ACTION_SEND intent for the activity. */
	private Intent createShareIntent() {
		// Build the "Listening to ..." string using the status text. If there
		// isn't any, use the default label.
		String nowPlaying = "";
		// With a track in the service, its now-playing text is used unless it equals the no_track
		// text, and the URI is added when the item has a link. Otherwise the text comes from the
		// playlist's current item. An empty result falls back to the share label.
		if (audioService != null && audioService.hasTrack()) {
			String artist = audioService.getNowPlayingText();
			if (artist != null && artist.length() > 0
					&& !artist.equals(this.getString(R.string.no_track))) {
				nowPlaying = this.getString(R.string.listening_to, artist);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (audioItem.hasLink()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.getUri();
				}
			}
		} else {
			// -1 stands for no current index.
			final int trackIndex = (playlist != null) ? playlist.getCurrentIndex()
					: -1;
			if (trackIndex != -1) {
				nowPlaying = buildNowPlayingText(playlist
						.getCurrentItem());
			}
		}
		if (nowPlaying.length() == 0) {
			nowPlaying = this.getString(R.string.listening_to,
					ThemeHelper.getShareLabel(this, themeId));
		}

		// Create the ACTION_SEND intent and set its type to 'text/plain.'
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		return intent;
	}

	/** Sets the supplied track as a ringtone, notification or alarm sound. */
	private void setAsSound(int trackIndex, int type) {

		// Make sure external storage is available and that we've been given a
		// valid index.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Needs mounted external storage, a playlist and a valid index. Each failure shows
			// its own toast.
			if (this.playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {

					// Make sure we're not trying to set a live stream as the
					// sound.
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(
								this,
								this.getString(
										R.string.unable_to_set_live_stream,
										this.soundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {

						if ((!this.hasTelephony())
								&& (type == RingtoneManager.TYPE_RINGTONE)) {

							// If the device has no telephony (e.g. an Android
							// tablet), we'll show the user an error message
							// and not allow them to save anything as a
							// ringtone.
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {

							// Let the SetRingtoneService do the work.
							final Intent intent = new Intent(this,
									SetRingtoneService.class);
							// The service receives the item, the playlist folder and the
							// RingtoneManager type.
							intent.putExtra(
									"com.eltedex.anashidafasy.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra(
									"com.eltedex.anashidafasy.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
									"com.eltedex.anashidafasy.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// If we can't set a sound because of the storage situation, tell
			// the user so they know what to do next.
			Toast.makeText(
					this,
					this.getString(R.string.unable_to_set_no_external_storage,
							this.soundTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/** Returns a human-readable string for a given sound type. */
	private String soundTypeName(int type) {
		// Only the three RingtoneManager types are accepted; any other value throws.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return this.getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return this.getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return this.getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Shows the playlist in the list, restores the saved list position and
	 * starts a pending playlist sync.
	 */
	void updateListView(ListView lv) {
		if (lv == null) {
			return;
		}

		// Refresh the adapter so the list shows the latest list contents.
		if (this.getListAdapter() == null) {
			// The adapter is created once; later calls only give it the new playlist.
			setListAdapter(new PlaylistAdapter(this,
					playlist));
		} else {
			// The cast assumes the only adapter ever set is a PlaylistAdapter.
			PlaylistAdapter adapter = (PlaylistAdapter) this
					.getListAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the saved list position.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Keys written by savePosition. The defaults of 0 and 0 put the first row at the top.
			final int index = prefs.getInt("listIndex", 0);
			final int top = prefs.getInt("listTop", 0);
			this.getListView().setSelectionFromTop(index, top);
		}

		// Synchronize with the audio service if that's pending.
		if (pendingPlaylistSync && (playlist != null)
				&& (audioService != null)) {

			boolean samePlaylist = playlist
					.isSamePlaylist(audioService.getPlaylist());
			// Track 0 starts only when the service is idle, or busy with a different list. A
			// service already playing this list is left alone.
			if (audioService.isIdle()
					|| (audioService.isBusy() && (!samePlaylist))) {

				// Play the first track.
				this.playTrackAt(0);
			}
			// Cleared after one attempt, even when nothing was played.
			pendingPlaylistSync = false;
		}
	}

	/** Saves the current position of the scroller. */
	private void savePosition() {

		// Save the current position in the Shared Preferences service.
		final int position = this.getListView().getFirstVisiblePosition();
		// The first visible row's top offset is saved too, so a restore keeps partial scrolling.
		// An empty list saves top 0.
		final View v = this.getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", position);
				prefsEditor.putInt("listTop", top);

				// Save a copy of the player and playlist states.
				if (playlist != null) {
					// The player state is stored by enum name.
					prefsEditor.putString("playerState",
							playlist.getPlaybackState().name());
					prefsEditor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}

	/** Shows an indeterminate progress indicator on the Action Bar. */
	private void showRefreshSpinner() {
		// Without the menu item, the request is remembered in refreshSpinnerPending and applied in
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshSpinnerPending = false;
		} else {
			refreshSpinnerPending = true;
		}
	}

	/** Hides an indeterminate progress indicator from the Action Bar. */
	final void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Cleared even without a menu item, so a later onCreateOptionsMenu does not start the
		// spinner.
		refreshSpinnerPending = false;
	}

	/** Shows the controls of a paused service: the play button and a blinking time. */
	void applyPausedState() {
		updatePlayPauseButtons(false);
		startTimeBlink();
	}

	/** Hands the activity's playlist to the audio service for a pending sync. */
	void beginPlaylistSync() {
		syncServicePlaylist(playlist);
	}

	/** Shows the list, which completes the pending sync by playing when the service is idle. */
	void completePlaylistSync() {
		updateListView(getListView());
	}

	/** Rebuilds the options menu so it reflects the bound service. */
	void updateOptionsMenu() {
		supportInvalidateOptionsMenu();
	}

	/** Clears the track info fields and the dialog's scroll position. */
	void clearTrackInfo() {
		trackInfoTitle = null;
		trackInfoArtist = null;
		trackInfoAlbum = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
		trackInfoUrl = null;
		trackInfoScrollY = 0;
	}

	/** Ends the lookup: its loader and item are no longer pending. */
	void prepareTrackDialog() {
		trackInfoLoader = null;
		trackInfoItem = null;
	}

	/** Fills the dialog's description from the track at trackInfoUrl: its description and URI. */
	void initTrackInfoDialog() {
		final int index = (playlist != null) ? playlist.indexOfUri(trackInfoUrl) : -1;
		final String description = (index != -1) ? playlist.getItem(index).getDescription() : null;
		trackInfoDescription = (description != null && description.length() > 0)
				? description + System.getProperty("line.separator") + trackInfoUrl : trackInfoUrl;
	}
}
