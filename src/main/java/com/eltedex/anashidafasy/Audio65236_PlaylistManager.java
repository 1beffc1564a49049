/*
 * An IntentService that loads a playlist from private storage, expands the shared current playlist
 * with tracks from string-array resources, and saves it back, reporting outcomes through
 * broadcasts. LOAD, EXPAND and SAVE intents are handled one at a time on the worker thread in
 * onHandleIntent, while CANCEL is caught earlier in onStartCommand, which sets a flag, marks the
 * file task and builder cancelled and stops the service. Each step is recorded both in the
 * instance status field and under a SharedPreferences key, so the static helpers can query
 * progress from any ContextWrapper without a service instance. The loaded or expanded playlist
 * lives in a static field that callers read and replace through the static getter and setter.
 */
package com.eltedex.anashidafasy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The PlaylistManager is responsible for loading, building and saving
 * Playlists asynchronously using an IntentService.
 */
public class Audio65236_PlaylistManager extends IntentService {
    // Playlist, static deliberately
    private		static Playlist		currentPlaylist;
    // Status
    private		volatile PlaylistStatus	status		=	PlaylistStatus.UNKNOWN;
    // Asynchronous tasks
    private		volatile PlaylistFile	playlistFile;	// THE ASYNC TASK object that loads and saves the playlist file
    private		volatile PlaylistBuilder expander;		// THE ASYNC TASK object that expands the playlist
    // Cancelling
    private		volatile boolean	cancelled;

    /**
     * This is automatically called when the Service is created.
     * IntentServices come with their own worker thread.
     */
    public Audio65236_PlaylistManager() {
	// IntentService uses this name for its worker thread.
	super("Audio65236_PlaylistManager");
    }

    /**
     * Status
     */
    // Read status from Preferences
    static PlaylistStatus readStatus(ContextWrapper cw) {
	// Stays UNKNOWN when the preferences are unavailable or no status has been stored yet.
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs = cw.getSharedPreferences("com.eltedex.anashidafasy.Audio65236.PlaylistManager", Context.MODE_PRIVATE);
	if (prefs != null && prefs.contains("STATUS")) {
	    // setStatus stores ps.name(), so the stored string maps back to a constant through
	    // valueOf.
	    status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}
	return status;
    }
    // Save status to Preferences and instance
    private void setStatus(PlaylistStatus ps) {
	// Set instance status
	status = ps;
	// Set Preferences status
	SharedPreferences prefs = getSharedPreferences("com.eltedex.anashidafasy.Audio65236.PlaylistManager", Context.MODE_PRIVATE);
	// commit writes synchronously, so a readStatus call on another thread sees the new value once
	// setStatus returns.
	if (prefs != null) {
	    SharedPreferences.Editor ed = prefs.edit();
	    if (ed != null) {
		ed.putString("STATUS", ps.name());
		ed.commit();
	    }
	}
    }
    /**
     * These helpers read the persisted status rather than a service instance's field, so they also
     * answer when no instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
	PlaylistStatus status = readStatus(cw);
	return (	status == PlaylistStatus.LOADING ||
		status == PlaylistStatus.EXPANDING
	);
    }
    static boolean isExpanding(ContextWrapper cw) {
	PlaylistStatus status = readStatus(cw);
	return (	status == PlaylistStatus.EXPANDING	);
    }
    static boolean isSavingOrExpanding(ContextWrapper cw) {
	PlaylistStatus status = readStatus(cw);
	return (	status == PlaylistStatus.SAVING ||
		status == PlaylistStatus.EXPANDING
	);
    }

    /**
     * Holds null until a load or expansion succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
    }

    /**
     * Broadcasts
     */
    private void broadcastError(String filename, String playlistId) {
	// The current status name is attached so receivers can tell which step failed; filename and
	// playlist id are added only when they are known.
	Intent broadcastIntent = new Intent();
	broadcastIntent.setAction("com.eltedex.anashidafasy.Audio65236.PlaylistManager.broadcast.ERROR");
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadcastIntent.putExtra("com.eltedex.anashidafasy.PlaylistManager.extra.STATUS", status.name());
	if (filename != null) {
	    broadcastIntent.putExtra("com.eltedex.anashidafasy.PlaylistManager.extra.FILENAME", filename);
	}
	if (playlistId != null) {
	    broadcastIntent.putExtra("com.eltedex.anashidafasy.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	}
	sendBroadcast(broadcastIntent);
    }

    // Loading and Saving
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
	Playlist playlist = null;

	playlistFile = new PlaylistFile();
	if (playlistFile != null) {
	    try {
		// The time is taken before loading, so the time spent reading the file does not count
		// toward the playlist's age.
		long now				= System.currentTimeMillis();
		playlistFile.load(this, filename);	// Load data and save into self
		// A cancelled load sets no status here, leaving LOADING; onHandleIntent checks isCancelled
		// and reports the cancellation itself.
		if (!playlistFile.isCancelled() && playlistFile.taskState != TaskState.ERROR) {
		    // Example with the one-day default of 86400000 ms: a file saved 2 hours ago has an age
		    // of 7200000, is accepted and marked FRESH; one saved 30 hours ago is marked STALE and
		    // null is returned. A timestamp in the future gives a negative age and also counts as
		    // stale, and a maxAge of zero or less accepts any age.
		    long age = now - playlistFile.timestamp;
		    if (		maxAgeMilliseconds <= 0
			    ||	(age >= 0 && age <= maxAgeMilliseconds)	) {
			playlist = new Playlist(playlistFile, this);	// Build Playlist from loaded file
			setStatus(PlaylistStatus.FRESH);
		    }
		    else {
			setStatus(PlaylistStatus.STALE);
		    }
		}
		else if (playlistFile.taskState == TaskState.ERROR) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		}
	    }
	    catch (FileNotFoundException e) {
		// Caught before IOException, its superclass, so a missing file reports NOT_FOUND rather
		// than ERROR_LOADING.
		setStatus(PlaylistStatus.NOT_FOUND);
	    }
	    catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
	// Stays false on every failure path, invalid arguments included, so the single check at the
	// end sets ERROR_SAVING and sends one error broadcast.
	boolean saved = false;
	if (	playlist != null &&
		filename != null &&
		!"".equals(filename)	) {
	    setStatus(PlaylistStatus.SAVING);
	    playlistFile = new PlaylistFile(playlist);	// Wrap Playlist for writing
	    if (playlistFile != null) {
		try {
		    // onDestroy reads this state; it leaves the file task alone while the status is
		    // SAVING.
		    playlistFile.taskState = TaskState.RUNNING;
		    DataOutputStream dos = null;
		    try {
			dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
			playlistFile.write(dos);
			playlistFile.taskState = TaskState.DONE;
		    } catch (IOException ioe) {
			playlistFile.taskState = TaskState.ERROR;
			// Rethrown so the outer catch skips the SAVED status and broadcast.
			throw ioe;
		    }
		    finally {
			// close runs even if flush throws, and an exception from either reaches the outer
			// catch, so an unflushed file is never reported as saved.
			if (dos != null) {
			    try {
				try {
				    dos.flush();
				}
				finally {
				    dos.close();	// Closed even when the flush fails.
				}
			    }
			    catch (IOException ioe) {
				throw ioe;
			    }
			}
		    }
		    setStatus(PlaylistStatus.SAVED);
		    saved = true;
		    Intent broadcastIntent = new Intent();
		    broadcastIntent.setAction("com.eltedex.anashidafasy.Audio65236.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    broadcastIntent.putExtra("com.eltedex.anashidafasy.PlaylistManager.extra.FILENAME", filename);
		    sendBroadcast(broadcastIntent);
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	}
	if (!saved) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}
    }

    /**
     * Life-cycle methods
     */
    @Override
    public void onCreate() {
	super.onCreate();
    }

    /**
     * A running expansion, or one that has finished, is cancelled here as well.
     */
    @Override
    public void onDestroy() {
	// Not in saving mode: cancel a pending or running file task
	if (	status		!= PlaylistStatus.SAVING) {
	    if (	playlistFile	!= null &&
		(	playlistFile.taskState == TaskState.PENDING ||
			playlistFile.taskState == TaskState.RUNNING)	) {
		playlistFile.taskState = TaskState.CANCELLED;
	    }
	}
	if (	expander	!= null &&
	    (	expander.isRunning() ||
		expander.isDone()	)	) {
	    expander.cancel();
	}
	super.onDestroy();
    }

    /**
     * This is called on whatever background thread has been assigned
     * to this Service/IntentService.
     *
     * We process Intents depending on their Action.
     *
     * LOAD 	From internal storage.
     *		Broadcast success or error.
     * EXPAND	Expand the current Playlist with Tracks from resources and broadcast it.
     *		Optionally save it afterwards.
     * SAVE	Save the current Playlist into Private Storage.
     *
     * @param intent	An Intent with an Action
     */
    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	    final String action = intent.getAction();
	    Intent broadcastIntent;
	    if ("com.eltedex.anashidafasy.Audio65236.PlaylistManager.action.LOAD".equals(action)) {
		setStatus(PlaylistStatus.LOADING);
		String filename =					intent.getStringExtra("com.eltedex.anashidafasy.PlaylistManager.extra.FILENAME");
		// Defaults to one day when the extra is absent.
		long maxAgeMilliseconds =			intent.getLongExtra("com.eltedex.anashidafasy.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		if (	filename == null ||
			"".equals(filename)		) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		}
		else {
		    Playlist playlist =	loadPlaylist(filename, maxAgeMilliseconds);
		    // Cancellation wins even when a playlist was loaded, so currentPlaylist is not
		    // replaced. The expander check also sees a builder left behind by an earlier EXPAND on
		    // this instance.
		    if (	cancelled ||
			( playlistFile != null && playlistFile.isCancelled()) ||
			( expander != null && expander.isCancelled() )			) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		    }
		    else if (playlist != null) {
			if (playlist != null) {
			    broadcastIntent =				new Intent();
			    broadcastIntent.setAction(		"com.eltedex.anashidafasy.Audio65236.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    broadcastIntent.addCategory(	Intent.CATEGORY_DEFAULT);
			    // Assigned before the broadcast, so receivers that call getCurrentPlaylist get the
			    // new playlist.
			    currentPlaylist =				playlist;
			    broadcastIntent.putExtra(		"com.eltedex.anashidafasy.PlaylistManager.extra.FILENAME", filename);
			    sendBroadcast(broadcastIntent);
			}
		    }
		    else {
			// The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) goes into the
			// extra, so receivers learn why nothing was loaded.
			broadcastIntent =				new Intent();
			broadcastIntent.setAction(			"com.eltedex.anashidafasy.Audio65236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastIntent.addCategory(			Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(			"com.eltedex.anashidafasy.PlaylistManager.extra.STATUS", this.status.name());
			broadcastIntent.putExtra(			"com.eltedex.anashidafasy.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcastIntent);
		    }
		}
	    }
	    else if ("com.eltedex.anashidafasy.Audio65236.PlaylistManager.action.EXPAND".equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		// A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist during
		// expansion.
		Playlist	curPlaylist		= currentPlaylist;
		if (curPlaylist != null) {
		    String		savedPlaylistId	= curPlaylist.getId();
		    int			filesResId	=	intent.getIntExtra(				"com.eltedex.anashidafasy.PlaylistManager.extra.FILES_RES_ID",		0);
		    int			titlesResId	=	intent.getIntExtra(				"com.eltedex.anashidafasy.PlaylistManager.extra.TITLES_RES_ID",		0);
		    int			descsResId	=	intent.getIntExtra(				"com.eltedex.anashidafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",		0);
		    int			typesResId	=	intent.getIntExtra(				"com.eltedex.anashidafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID",		0);
		    String			filename	=	intent.getStringExtra(			"com.eltedex.anashidafasy.PlaylistManager.extra.FILENAME");
		    // An empty filename disables saving. A null filename still reads the extra, and if
		    // saving is requested savePlaylist rejects the null name and reports ERROR_SAVING.
		    boolean		saveAfterExpanding =		"".equals(	filename) ?	false : 	intent.getBooleanExtra(	"com.eltedex.anashidafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false	);
		    Playlist	expandedPlaylist	= null;
		    // The flag is set by CANCEL in onStartCommand and is checked before any resources are
		    // read.
		    if (	cancelled		) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, curPlaylist.getId());
			return;	// Reported once; the checks below are for an expansion that ran.
		    }
		    else if (curPlaylist != null) {	// EXPAND
			Resources		res			=	getResources();
			if (res != null) {
			    expander =						new PlaylistBuilder(curPlaylist.getId(), curPlaylist.getName());
			    if (expander != null) {
				// The four arrays are passed together to withTracks; the builder pairs them into
				// tracks, which also carry the current playlist's title, album, artist and genre.
				String[]	filesRes		=	res.getStringArray(	filesResId	);
				String[]	titlesRes		=	res.getStringArray(	titlesResId	);
				String[]	descsRes		=	res.getStringArray(	descsResId	);
				String[]	typesRes		=	res.getStringArray(	typesResId	);

				expandedPlaylist	=	expander.withTitle( curPlaylist.getTitle() ).withAlbum( curPlaylist.getAlbum() ).withArtist( curPlaylist.getArtist() ).withGenre( curPlaylist.getGenre() )
				    .withTracks( filesRes, titlesRes, descsRes, typesRes ).build();
			    }
			}
		    }
		    // Failed or Cancelled
		    if (	( expander != null && expander.isCancelled() ) ) {
			setStatus( PlaylistStatus.CANCELLED_EXPANDING );
			broadcastError(null, savedPlaylistId);
		    }
		    else if (	expandedPlaylist != null	) {
			setStatus(PlaylistStatus.EXPANDED);
			if (expandedPlaylist != null) {
			    broadcastIntent	=				new Intent();
			    broadcastIntent.setAction(			"com.eltedex.anashidafasy.Audio65236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    broadcastIntent.addCategory(			Intent.CATEGORY_DEFAULT);
			    currentPlaylist	=				expandedPlaylist;
			    broadcastIntent.putExtra(			"com.eltedex.anashidafasy.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
			    sendBroadcast(broadcastIntent);
			}
			// Saving runs after the EXPANDED broadcast, so receivers get that broadcast first,
			// followed by PLAYLIST_SAVED or an error broadcast.
			if (saveAfterExpanding) {
			    savePlaylist(expandedPlaylist, filename);
			}
		    }
		    else {
			// Reached when resources were unavailable or the builder returned null.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, savedPlaylistId);
		    }
		}
		else {
		    // EXPAND needs a current playlist, so one must have been loaded or set first.
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
	    }
	    else if ("com.eltedex.anashidafasy.Audio65236.PlaylistManager.action.SAVE".equals(action)) {
		// SAVE Playlist.
		setStatus(PlaylistStatus.SAVING);
		// With no current playlist, savePlaylist reports ERROR_SAVING.
		savePlaylist(currentPlaylist, intent.getStringExtra(			"com.eltedex.anashidafasy.PlaylistManager.extra.FILENAME"));
	    }
	    else if ("com.eltedex.anashidafasy.Audio65236.PlaylistManager.action.CANCEL".equals(action)) {
		// CANCEL is handled in onStartCommand
	    }
	}
    }

    /**
     * Command methods
     */
    /**
     * Handle nothing except when cancelling: cancel running tasks at once.
     *
     * @param intent	(Optional) Intent from Activity.
     * @param flags	Start flags.
     * @param startId	Id of this start request.
     *
     * @return int	the result of the superclass
     */
    @Override
    public int onStartCommand(Intent	intent,
	int	flags,
	int	startId )
    {
	// This runs on the main thread before the intent is queued, so CANCEL reaches a task that is
	// already running instead of waiting behind it in the worker queue. The cancelled flag is
	// never reset, so later intents on this instance see it too.
	if (intent != null) {
	    final String action = intent.getAction();
	    if ("com.eltedex.anashidafasy.Audio65236.PlaylistManager.action.CANCEL".equals(action)) {
		cancelled = true;
		if (playlistFile != null) {
		    playlistFile.taskState = TaskState.CANCELLED;
		}
		if (expander != null) {
		    expander.cancel();
		}
		stopSelf();
	    }
	}
	// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
	return super.onStartCommand(intent, flags, startId);
    }

}
