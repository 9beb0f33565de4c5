/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change goes to the volatile status
 * field and to SharedPreferences, so the static queries such as getStatus and isExpanding can read
 * it from any context. The working playlist lives in a static field: load and expand store their
 * result there before broadcasting, and save writes whatever it holds. A cancel request is acted
 * on in onStartCommand, which sets flags and cancels the current loader or expander; the worker
 * checks these flags after each step.
 */
package com.valvotia.seventeentopsongskpop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio495283_PlaylistManager extends IntentService {
    /**
     * Each action string selects a branch in onHandleIntent, except ACTION_CANCEL, whose work is
     * done in onStartCommand before the intent reaches the queue.
     */
    private static final String ACTION_LOAD = "com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them; each one
     * carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager.broadcast.ERROR";

    /**
     * Used both as keys on incoming request intents and as keys on outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valvotia.seventeentopsongskpop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.valvotia.seventeentopsongskpop.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.valvotia.seventeentopsongskpop.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valvotia.seventeentopsongskpop.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valvotia.seventeentopsongskpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valvotia.seventeentopsongskpop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valvotia.seventeentopsongskpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds PlaylistStatus.name() of the latest status in this service's private preferences file.
     */
    private static final String KEY_STATUS = "STATUS";
    /**
     * 86,400,000 ms is 24 hours. It applies only when a load intent has no EXTRA_MAX_AGE_MILLISECS
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static so the playlist outlives any one service instance. Load, expand and setCurrentPlaylist
     * replace it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy on the
     * main thread read and cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the persisted status. broadcastError and the not-loaded broadcast report
     * this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent. Nothing in this class clears it, so it stays true for the rest of
     * this instance.
     */
    private volatile boolean cancelled;

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it parses the stored name,
     * which only setStatus writes, and always from a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences state = context.getSharedPreferences("com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager", Context.MODE_PRIVATE);
        if (state != null) {
            if (state.contains(KEY_STATUS)) {
                // The default passed here is never used, because contains() was checked first.
                result = PlaylistStatus.valueOf(state.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return result;
    }
    
    public Audio495283_PlaylistManager() {
        super("Audio495283_PlaylistManager");
    }

    /**
     * Matches the start of the action and broadcast constants, but not of the EXTRA_ keys.
     */
    public static String getPrefix() {
        return "com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio495283_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // With a max age of 0, the test in loadPlaylist accepts the file however old it is.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  //0 disables the age check
        return result;
    }
    
    /**
     * Reads the persisted status, so it reflects the last state written even when no service
     * instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here as well as in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * broadcastManager is needed by every send; onHandleIntent only runs after onCreate.
     */
    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * While SAVING, the loader is left alone so loader.save can complete. Otherwise a loader that
     * is still loading or saving is marked CANCELLED. A pending or running expander is cancelled
     * in either case.
     */
    @Override public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {  //Allow saving to finish
            if (loader != null && (loader.isLoading() || loader.isSaving())) {  
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty name is reported as ERROR_LOADING, and the error broadcast has
                // no playlist id.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of three cancel sources wins over the result, even a playlist that did
                    // load. The expander check also covers an expander left cancelled by an
                    // earlier expand on this instance.
                    if (!cancelled 
                            && !(loader != null && loader.isCancelled())
                            && !(expander != null && expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent message = new Intent();
                                message.setAction(BROADCAST_PLAYLIST_LOADED);
                                message.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting, so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                loadedPlaylist = playlist;
                                message.putExtra(EXTRA_FILENAME, filename);
                                message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(message);
                            }
                        } else {
                            // A null playlist without a cancel carries the status loadPlaylist
                            // left. For example, a file last changed two days ago, checked with
                            // the default max age, reports STALE.
                            Intent message = new Intent();
                            message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            message.putExtra(EXTRA_STATUS, status.name());
                            message.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(message);
                        }
                    } else {
                        // Overwrites whatever status loadPlaylist set, FRESH included.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot, so a later setCurrentPlaylist cannot swap the base mid-expansion.
                Playlist base = loadedPlaylist;
                // Stays null when no playlist is loaded, so the error broadcasts carry no id.
                String loadedPlaylistId = null;
                if (base != null) {
                    loadedPlaylistId = base.id;
                    // A missing id extra gives 0, and Resources.getStringArray throws
                    // NotFoundException for an id with no resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expanded = null;
                    // A cancel that arrived before this point ends the request without creating an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else {
                        if (base != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // A new expander is built per request. It copies origin, shuffle,
                                // repeat and the current index from the base, so the expanded
                                // playlist keeps the playback position and modes.
                                expander = new Playlist.PlaylistExpander(base.id, base.folder);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.origin = base.origin;
                                    expander.shuffleMode = base.shuffleMode;
                                    expander.repeatMode = base.repeatMode;
                                    expander.currentIndex = base.currentIndex;
                                    expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during addTracks or build is reported as CANCELLED_EXPANDING even
                    // when a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the old base playlist, before loadedPlaylist
                            // is replaced below.
                            AudioService.onPlaylistExpanded(base);
                            if (expanded != null) {
                                Intent message = new Intent();
                                message.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                message.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = expanded;
                                message.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(message);
                            }
                            // Runs after the EXPANDED broadcast. On success the persisted status
                            // ends as SAVED rather than EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, loadedPlaylistId);
                        }
                    }
                } else {
                    // Expanding needs a loaded base playlist. Without one, the error broadcast has
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancelling is handled in onStartCommand
            } else if (ACTION_SAVE.equals(action)) {
                // Writes the static playlist as it stands. savePlaylist sets SAVING again and
                // reports ERROR_SAVING if the playlist is null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel reaches the in-flight
     * loader or expander without waiting behind queued requests. super still queues the cancel
     * intent, where onHandleIntent ignores it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when it loaded, was not cancelled, and is young enough. Every path
     * leaves a status that tells why, except a cancel, which leaves LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus loadFailureStatus;
            try {
                // now is taken before the load, so the load's own duration does not add to the
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled or failed load returns null. A cancel leaves the status at LOADING,
                // and a failure sets ERROR_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.lastModified;
                    // With maxAge 86,400,000 and a file changed one hour earlier, age is
                    // 3,600,000, which passes, so the status is FRESH. A lastModified later than
                    // now gives a negative age, which is STALE unless maxAge is 0 or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                return result;
            } catch (FileNotFoundException e) {
                loadFailureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                loadFailureStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }
            // Reached only from a catch; the method then returns null.
            setStatus(loadFailureStatus);
        }

        return result;
    }

    /**
     * Broadcasts SAVED on success. Any null or empty argument, or an IOException, ends in
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent message;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            //Saving uses its own loader instance
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    message = new Intent();
                    message.setAction(BROADCAST_PLAYLIST_SAVED);
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(message);
                    // Returning here skips the error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * The field is set first, for in-process readers. commit() writes synchronously, so a
     * getStatus call made right after this one sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences state = getSharedPreferences("com.valvotia.seventeentopsongskpop.Audio495283.PlaylistManager", Context.MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }        
    }
    
    /**
     * Reports the status at call time, so callers set the failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent message = new Intent();
        message.setAction(BROADCAST_ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            message.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(message);
    }
}
