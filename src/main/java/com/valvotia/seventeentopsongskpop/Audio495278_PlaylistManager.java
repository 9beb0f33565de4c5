package com.valvotia.seventeentopsongskpop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Backgrounds loading, expanding, and saving of playlists.
 * Expanding builds a playlist from resource arrays of files, titles, descriptions
 * and track types.
 * Use createLoadIntent() to create an intent to load a playlist.
 * Use ACTION_EXPAND to expand the current playlist.
 * Use ACTION_SAVE to save the current playlist.
 * Use getStatus() to get a status value for error handling.
 * Use getCurrentPlaylist() to get the loaded and/or expanded playlist.
 */
public class Audio495278_PlaylistManager extends IntentService {
    /**
     * This value, not the Java package, prefixes every action, extra key and the preferences file.
     * Changing it loses the stored status.
     */
    private static final String packageName = "com.valvotia.seventeentopsongskpop";

    /** Prefix of the actions, broadcasts and preferences of this service. */
    private static final String action_prefix = packageName + ".Audio495278.PlaylistManager";
    private static final String ACTION_LOAD = action_prefix + ".action.LOAD";
    private static final String ACTION_EXPAND = action_prefix + ".action.EXPAND";
    private static final String ACTION_SAVE = action_prefix + ".action.SAVE";
    private static final String ACTION_CANCEL = action_prefix + ".action.CANCEL";

    private static final String KEY_PLAYLIST_MANAGER_STATUS = "STATUS";

    /** Local broadcast actions. */
    private static final String BRCAST_ERROR = action_prefix + ".broadcast.ERROR";
    private static final String BRCAST_PLAYLIST_LOADED = action_prefix + ".broadcast.PLAYLIST_LOADED";
    private static final String BRCAST_PLAYLIST_EXPANDED = action_prefix + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BRCAST_PLAYLIST_NOT_LOADED = action_prefix + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BRCAST_PLAYLIST_SAVED = action_prefix + ".broadcast.PLAYLIST_SAVED";

    /** Intent parameter keys. */
    static final String KEY_FILENAME = packageName + ".PlaylistManager.extra.FILENAME";
    private static final String KEY_MAX_AGE_MILLISECS = packageName + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String KEY_FILES_RES_ID = packageName + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String KEY_TITLES_RES_ID = packageName + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String KEY_DESCRIPTIONS_RES_ID = packageName + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String KEY_TRACK_TYPES_RES_ID = packageName + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String KEY_SAVE_AFTER_EXPANDING = packageName + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String KEY_PLAYLIST_ID = packageName + ".PlaylistManager.extra.PLAYLIST_ID";
    static final String KEY_STATUS = packageName + ".PlaylistManager.extra.STATUS";

    /** Default maximum age of a loaded playlist. */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Static so the playlist outlives each service instance, since IntentService stops itself once
     * its queue is empty.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio495278_PlaylistManager() {
        super("Audio495278_PlaylistManager");
    }

    @Override
    public void onCreate() {
	super.onCreate();
	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	// A save in progress is left to finish so the file is not cut short. Loads and expands are
	// cancelled.
	if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
	    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	}
	if (expander != null && (expander.isRunning() || expander.isPending())) {
	    expander.cancel();
	}
	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

	if (intent != null) {
	    final String action = intent.getAction();
	    if (ACTION_LOAD.equals(action)) {
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(KEY_FILENAME);
		// A missing extra means one day (86400000 ms). createLoadIntent passes 0 so that a file of
		// any age is accepted.
		final long maxAgeMillis = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
		if (filename == null || "".equals(filename)) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(null, filename);
		    return;
		}
		final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

		if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
		    if (playlist != null) {
			broadcastPlaylistLoaded(BRCAST_PLAYLIST_LOADED, filename, playlist);
		    } else {
			Intent brcastIntent = new Intent();
			brcastIntent.setAction(BRCAST_PLAYLIST_NOT_LOADED);
			brcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
			brcastIntent.putExtra(KEY_STATUS, status.name());
			brcastIntent.putExtra(KEY_FILENAME, filename);
			broadcastManager.sendBroadcast(brcastIntent);
		    }
		} else { // Loading was cancelled
		    setStatus(PlaylistStatus.CANCELLED_LOADING);
		    broadcastError(null, filename);
		}
	    } else if (ACTION_EXPAND.equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		Playlist playlist = null;
		final Playlist previousPlaylist = currentPlaylist;
		if (previousPlaylist != null) {
		    // Note: We duplicate a few values from previousPlaylist for error handling below
		    final String previousPlaylistId = previousPlaylist.id;
		    // Resource ids default to 0, which getStringArray rejects with
		    // Resources.NotFoundException, so all four ids must be supplied.
		    final int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
		    final int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
		    final int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
		    final int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
		    final String expandedFile = intent.getStringExtra(KEY_FILENAME);
		    // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
		    final boolean saveAfterExpanding = (!"".equals(expandedFile))
			    && intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
		    if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(previousPlaylistId, null);
			return;
		    } else {
			playlist = createExpandedPlaylist(filesResId, titlesResId, descriptionsResId,
				trackTypesResId, previousPlaylist);
		    }
		    if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(previousPlaylistId, null);
		    } else {
			if (playlist != null) {
			    setStatus(PlaylistStatus.EXPANDED);
			    AudioService.onPlaylistExpanded(previousPlaylist);
			    // currentPlaylist is replaced only here, on success. A failed or cancelled expand
			    // keeps the previous playlist.
			    broadcastPlaylistExpanded(BRCAST_PLAYLIST_EXPANDED, playlist);
			    // Saving runs after the expanded broadcast, so a save error arrives after the
			    // success broadcast.
			    if (saveAfterExpanding) savePlaylist(playlist, expandedFile);
			} else {
			    setStatus(PlaylistStatus.ERROR_EXPANDING);
			    broadcastError(previousPlaylistId, null);
			}
		    }
		} else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
	    } else if (ACTION_SAVE.equals(action)) {
		setStatus(PlaylistStatus.SAVING);
		final Playlist previousPlaylist = currentPlaylist;
		final String filename = intent.getStringExtra(KEY_FILENAME);
		savePlaylist(previousPlaylist, filename);
	    } else if (ACTION_CANCEL.equals(action)) {
		// We might also get here through onStartCommand(), which does the cancelling
	    }
	}

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
	    final String action = intent.getAction();
	    if (ACTION_CANCEL.equals(action)) {
		// Cancel any running load or expand and stop the service
		cancelled = true;
		if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null) expander.cancel();
		stopSelf();
	    }
	}
	// The intent is still queued, so onHandleIntent later receives ACTION_CANCEL and does nothing
	// with it.
	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status name is always sent. Playlist id and filename extras are present only when
     * non-null, so receivers must allow for their absence.
     */
    private void broadcastError(final String playlistId, final String filename) {
	Intent brcastIntent = new Intent();
	brcastIntent.setAction(BRCAST_ERROR);
	brcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	brcastIntent.putExtra(KEY_STATUS, status.name());
	if (playlistId != null) brcastIntent.putExtra(KEY_PLAYLIST_ID, playlistId);
	if (filename != null) brcastIntent.putExtra(KEY_FILENAME, filename);
	broadcastManager.sendBroadcast(brcastIntent);
    }

    /**
     * Stores the playlist as current and broadcasts its id. A null playlist sends nothing.
     */
    private void broadcastPlaylistExpanded(final String action, Playlist playlist) {
	if (playlist != null) {
	    Intent brcastIntent = new Intent();
	    brcastIntent.setAction(action);
	    brcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Set before sending so that a receiver calling getCurrentPlaylist gets this playlist.
	    currentPlaylist = playlist;
	    brcastIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
	    broadcastManager.sendBroadcast(brcastIntent);
	}
    }

    /**
     * Like broadcastPlaylistExpanded, but it also carries the filename, and it too sets
     * currentPlaylist before sending.
     */
    private void broadcastPlaylistLoaded(final String action, final String filename, final Playlist playlist) {
	if (playlist != null) {
	    Intent brcastIntent = new Intent();
	    brcastIntent.setAction(action);
	    brcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    currentPlaylist = playlist;
	    brcastIntent.putExtra(KEY_FILENAME, filename);
	    brcastIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
	    broadcastManager.sendBroadcast(brcastIntent);
	}
    }

    /**
     * Builds a playlist from four parallel string arrays and keeps the previous playlist's id,
     * folder, origin and modes. previousPlaylist must be non-null.
     */
    private Playlist createExpandedPlaylist(final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId, final Playlist previousPlaylist) {
	Playlist playlist = null;
	final Resources resources = getResources();
	if (resources != null) {
	    // Stored in the field so that onDestroy and a cancel request can stop the build.
	    expander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.folder);
	    if (expander != null) {
		final String[] files = resources.getStringArray(filesResId);
		final String[] titles = resources.getStringArray(titlesResId);
		final String[] descriptions = resources.getStringArray(descriptionsResId);
		final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
		expander.origin = previousPlaylist.origin;
		expander.folder = previousPlaylist.folder;
		expander.shuffleMode = previousPlaylist.shuffleMode;
		expander.repeatMode = previousPlaylist.repeatMode;
		playlist = expander.addTracks(files, titles, descriptions, trackTypesArray).build();
	    }
	}
	return playlist;
    }

    /**
     * Returns null when the file is missing, stale or unreadable, or when the loader is cancelled
     * or fails. The status tells which case occurred.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
	Playlist playlist = null;
	loader = new Playlist.PlaylistLoader();
	if (loader != null) {
	    try {
		// Time is read before loading, so the load's own duration does not add to the age.
		final long nowMillis = System.currentTimeMillis();
		loader.load(this, filename);
		if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		if (!loader.isCancelled() && !loader.hasFailed()) {
		    final long ageMillis = nowMillis - loader.lastModified;
		    // A max age of 0 or less disables the check, and a future modified time (negative age)
		    // counts as stale. With max 86400000, an age of 90000000 gives STALE.
		    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		    } else {
			setStatus(PlaylistStatus.STALE);
		    }
		}
	    } catch (FileNotFoundException e) {
		setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
	if (playlist == null || filename == null || "".equals(filename)) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(null, filename);
	} else {
	    setStatus(PlaylistStatus.SAVING);
	    // Replaces loader so that onDestroy sees the saving loader and leaves it running.
	    loader = new Playlist.PlaylistLoader(playlist);
	    if (loader != null) {
		try {
		    loader.save(this, filename);
		    setStatus(PlaylistStatus.SAVED);
		    Intent brcastIntent = new Intent();
		    brcastIntent.setAction(BRCAST_PLAYLIST_SAVED);
		    brcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    brcastIntent.putExtra(KEY_FILENAME, filename);
		    broadcastManager.sendBroadcast(brcastIntent);
		} catch (IOException e) {
		    e.printStackTrace();
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(null, filename);
		}
	    }
	}
    }

    /**
     * Persisted so the static status checks work from any context without a service reference.
     * commit() writes before returning.
     */
    private void setStatus(final PlaylistStatus new_status) {
	status = new_status;
	SharedPreferences preferences = getSharedPreferences(action_prefix, MODE_PRIVATE);
	if (preferences != null) {
	    SharedPreferences.Editor editor = preferences.edit();
	    if (editor != null) {
		editor.putString(KEY_PLAYLIST_MANAGER_STATUS, new_status.name());
		editor.commit();
	    }
	}
    }

    /** Returns the prefix, ending in a dot, shared by the actions and broadcasts of this service. */
    public static String getPrefix() {
        return action_prefix + ".";
    }

    /** Returns the most recently loaded or expanded playlist. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Sets the playlist this manager stores as current. */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Use to create an intent that loads the playlist stored under the given filename. */
    static Intent createLoadIntent(Context context, String filename) {
	final Intent intent = new Intent(ACTION_LOAD, null, context, Audio495278_PlaylistManager.class);
	intent.putExtra(KEY_FILENAME, filename);
	intent.putExtra(KEY_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
	return intent;
    }

    /** Use to check if the playlist manager is expanding a playlist */
    static boolean isExpanding(ContextWrapper context) {
	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Use to check if the playlist manager is loading or expanding a playlist */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** Use to check if the playlist manager is saving or expanding a playlist */
    static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /** Use to get the stored status of the playlist manager, e.g. to know why current playlist is null */
    static PlaylistStatus getStatus(ContextWrapper context) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences preferences = context.getSharedPreferences(action_prefix, MODE_PRIVATE);
	if (preferences != null && preferences.contains(KEY_PLAYLIST_MANAGER_STATUS)) {
	    // valueOf throws IllegalArgumentException when a stored name matches no constant.
	    status = PlaylistStatus.valueOf(preferences.getString(KEY_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
	}
	return status;
    }
}
