/*
 * Serves playlist requests for the app on a single worker thread: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving a playlist to
 * a file. onHandleIntent picks the work from the intent action, calls loadPlaylist or savePlaylist
 * or runs the expansion inline, and sends the result as a local broadcast. Steps share the static
 * currentPlaylist, the volatile status that setStatus mirrors into shared preferences, and the
 * loader and expander fields. onStartCommand and onDestroy mark those fields cancelled from the
 * main thread. Every result path calls setStatus before broadcasting, because broadcastError and
 * the not-loaded broadcast read the status field.
 */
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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Each step writes
 * its status to shared preferences, so activities can poll it with getStatus. Each result goes
 * out as a local broadcast.
 */
public class Audio495287_PlaylistManager extends IntentService {
    /**
     * Shared by the request actions and by BROADCAST_PREFIX, so every broadcast action starts with
     * it too; getPrefix exposes it.
     */
    private static final String ACTION_PREFIX = "com.valvotia.seventeentopsongskpop.Audio495287.PlaylistManager.";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * This is a different string from ACTION_PREFIX, so extra keys must come from these constants
     * and cannot be built from getPrefix.
     */
    private static final String EXTRA_PREFIX = "com.valvotia.seventeentopsongskpop.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Each of the four resource ids names a string array that EXPAND reads with getStringArray and
     * passes together to addTracks, so callers supply all four.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; the expanded playlist is then
     * saved under that same name.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Error broadcasts always carry EXTRA_STATUS with a PlaylistStatus name, and carry the
     * filename or playlist id only when one is known.
     */
    public static final String ACTION_BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Despite its name, this is the common prefix of all four result actions: loaded, not loaded,
     * saved and expanded.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED_PREFIX = BROADCAST_PREFIX + "PLAYLIST_";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PLAYLIST_LOADED_PREFIX + "LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PLAYLIST_LOADED_PREFIX + "NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PLAYLIST_LOADED_PREFIX + "SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PLAYLIST_LOADED_PREFIX + "EXPANDED";
    /**
     * The same private store is written by setStatus and read by getStatus, so status survives
     * this service instance being destroyed.
     */
    public static final String PREFERENCES_NAME = "com.valvotia.seventeentopsongskpop.Audio495287.PlaylistManager";
    public static final String STATUS_KEY = "STATUS";

    /**
     * Static so the playlist outlives this service instance, which is destroyed when its queue
     * empties; activities reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast in this
     * class can use it; broadcasts stay within the app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand on CANCEL and never cleared in this class, so once set, every
     * later LOAD or EXPAND on this instance ends as cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * Replaced by each load and each save, so a cancel always marks the most recent loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Created per EXPAND and never cleared, so a LOAD handled after an EXPAND also checks the
     * earlier expander's cancelled state.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio495287_PlaylistManager() {
    // The name is used for the IntentService worker thread that runs onHandleIntent.
    super("Audio495287_PlaylistManager");
    }

    /* package */ static Intent createLoadIntent(final Context context, final String filename) {
        // An explicit intent for this service; the caller still has to pass it to startService.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio495287_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check in loadPlaylist off; leaving the extra out
        // would apply the one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    // Returns PlaylistStatus.UNKNOWN if no status has been stored yet.
    /* package */ static PlaylistStatus getStatus(final ContextWrapper receivingActivity) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = receivingActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            // The stored string is only ever written by setStatus, so it is always a
            // PlaylistStatus name.
            result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /* package */ static boolean isLoadingOrExpanding(final ContextWrapper receivingActivity) {
        // Both checks read the persisted status, so a status left by an earlier service instance
        // also counts.
        final PlaylistStatus status = getStatus(receivingActivity);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isExpanding(final ContextWrapper receivingActivity) {
        return getStatus(receivingActivity) == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isSavingOrExpanding(final ContextWrapper receivingActivity) {
        final PlaylistStatus status = getStatus(receivingActivity);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /* package */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* package */ static void setCurrentPlaylist(final Playlist currentPlaylist) {
        // A plain static write with no locking; the worker thread reads this field at the start of
        // EXPAND and SAVE.
        Audio495287_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here and not in the constructor, because a service has no usable context until
        // onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent does nothing, and neither does an unrecognised action.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null filename gives an error broadcast without a filename extra; the empty
                // string is included in it.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist has already set STALE, NOT_FOUND, ERROR_LOADING or FRESH, or
                    // has left LOADING when its loader was cancelled.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, so it overrides a successful
                    // load and leaves currentPlaylist unchanged.
                    if (cancelRequested ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            // The playlist was not found, was stale or could not be loaded.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is STALE, NOT_FOUND or ERROR_LOADING as set by
                            // loadPlaylist; receivers tell the cause from this extra.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before broadcasting so a receiver calling
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                // Receivers get only the id; the playlist itself is fetched with
                                // getCurrentPlaylist.
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before the null check, so even a missing playlist reports EXPANDING briefly
                // before ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
                // which playlist is expanded or released.
                final Playlist originalPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (null == originalPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String originalPlaylistId = originalPlaylist.id;

                    // Lookup entries
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String originalPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, but savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(originalPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this request was taken off the queue ends the
                    // request here, before any expander is created.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the original id and folder.
                            this.playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.folder);
                            if (this.playlistExpander != null) {
                                // The four arrays are read in full before addTracks, which
                                // receives them together.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy some fields to the expander
                                this.playlistExpander.origin = originalPlaylist.origin;
                                this.playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
                                this.playlistExpander.repeatMode = originalPlaylist.repeatMode;
                                this.playlistExpander.currentIndex = originalPlaylist.currentIndex;

                                // If build returns null, expandedPlaylist stays null and the flow
                                // below reports ERROR_EXPANDING.
                                expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion wins even if a playlist was built; returning here
                    // skips the release below, so the original stays usable.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                    // Reached only when the expander was not cancelled.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Audio items of the original are released only after a successful
                        // expansion.
                        AudioService.onPlaylistExpanded(originalPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting, as in the load path.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // Saving overwrites the persisted EXPANDED status with SAVING, then
                            // SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, originalPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on its valid path, or sets ERROR_SAVING at once
                // for a missing playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; with none, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null when the loader is cancelled or fails, or when the playlist is stale, missing
     * or unreadable. Only a fresh playlist gets its audio items prepared.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        // A new loader per call replaces the field, so onStartCommand and onDestroy cancel this
        // load and not an older one.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading so the load's own duration is not counted as age.
                final long timeBeforeLoading = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // Sets ERROR_LOADING for a failure but not for a cancel; the branch below returns
                // null in both cases.
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // On a cancel the status stays LOADING, and onHandleIntent then finds the loader
                // cancelled and sets CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    result = null;
                } else {
                    // Age is measured against the loader's lastModified. Example: lastModified one
                    // hour before timeBeforeLoading gives 3,600,000 ms, which is within the
                    // one-day default, so FRESH.
                    final long playlistAge = timeBeforeLoading - playlistLoader.lastModified;
                    // A max age of 0 or less disables the check. A negative age, meaning a saved
                    // time in the future, counts as stale. Example: max 86,400,000 ms and saved 25
                    // hours earlier gives an age of 90,000,000 ms, so STALE.
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Status becomes FRESH only after getPlaylist returns, so a failure inside
                        // it leaves LOADING.
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Only fresh playlists reach this call; stale or failed loads never tell
                        // AudioService.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (final FileNotFoundException fileNotFound) {
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioException) {
                // Any other read failure returns null with ERROR_LOADING, and the caller sends a
                // not-loaded broadcast carrying that status.
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A missing playlist or filename is reported as ERROR_SAVING, with no file written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel during the save marks this save loader;
            // onDestroy leaves it alone while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    // SAVED and the saved broadcast follow only if save returns without an
                    // IOException.
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    // The error broadcast carries the filename but no playlist id.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Reads the status field, so setStatus must be called first.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status, so the order is setStatus, then broadcastError; a stale status
        // here would mislabel the error.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // Absent values are left out and not sent as null extras, so receivers can check hasExtra.
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a LOAD or EXPAND already in progress. The CANCEL intent itself is queued afterwards and
        // ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Volatile writes, so the worker thread sees the flag at its next check.
            cancelRequested = true;
            if (playlistLoader != null) {
                // The loader is marked by setting its state directly, while the expander goes
                // through its cancel method.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the loader and expander cancellation
            // under its own state checks.
            this.stopSelf();
        }
        // The super call queues the intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel loading
        // Note we do NOT cancel a save in progress.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                // Only a loader that is loading or saving is marked as cancelled.
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            // An expander that has already finished is left untouched, so its cancelled state
            // stays false and a completed expansion is not reported as cancelled.
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * The field is written first, so broadcastError on this thread sees the new value even if the
     * preferences write fails.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit writes synchronously, so a getStatus from another component sees the new
                // status at once.
                editor.commit();
            }
        }
    }
}
