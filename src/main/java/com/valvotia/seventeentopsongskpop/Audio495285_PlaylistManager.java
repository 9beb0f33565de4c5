/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. A loaded or expanded playlist is kept in
 * the static currentPlaylist. Later EXPAND and SAVE requests read it, so an expand needs an
 * earlier successful load or a setCurrentPlaylist call. Status changes go both to the volatile
 * status field and to shared preferences, where the static query methods read them from other
 * components. Cancel intents are handled in onStartCommand on the main thread: it sets a flag and
 * signals the live loader or expander, and the worker checks those signals after its long steps.
 */
package com.valvotia.seventeentopsongskpop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio495285_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy read and signal these on the main thread while
     * onHandleIntent creates and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Only onStartCommand writes this, and only to true, so it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * broadcastError copies this value into EXTRA_STATUS, so setStatus must run before
     * broadcastError for the broadcast to carry the right outcome.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Prefix for the action and broadcast names; getPrefix hands it to other classes.
     */
    private static final String PREFIX = "com.valvotia.seventeentopsongskpop.Audio495285.PlaylistManager.";

    /**
     * The preferences file holds a single key, the last status name written by setStatus.
     */
    private static final String PREFS_NAME = "com.valvotia.seventeentopsongskpop.Audio495285.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Extras use a namespace different from PREFIX, so senders and receivers must use these exact
     * strings.
     */
    private static final String EXTRA_FILENAME = "com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_EXPIRATION = "com.valvotia.seventeentopsongskpop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.valvotia.seventeentopsongskpop.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.valvotia.seventeentopsongskpop.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.valvotia.seventeentopsongskpop.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valvotia.seventeentopsongskpop.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valvotia.seventeentopsongskpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valvotia.seventeentopsongskpop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valvotia.seventeentopsongskpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a service instance that is destroyed between intents and is shared by
     * every caller in the process.
     */
    private static Playlist currentPlaylist = null;

    public Audio495285_PlaylistManager() {
        super(Audio495285_PlaylistManager.class.getSimpleName());
    }

    // a max age of 0 means the saved playlist is never treated as stale
    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit component intent; its action selects the branch taken in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio495285_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_EXPIRATION, 0L);
        return intent;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    // Service lifecycle methods

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the work it is meant to stop.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // onDestroy then repeats the cancel signals for whatever loader or expander is still
            // active.
            stopSelf();
        }

        // The cancel intent is still queued by the superclass; onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // if we are being destroyed in the middle of loading
        // or expanding, try to stop the loader or expander as well

        if (status != PlaylistStatus.SAVING) {

            // savePlaylist reuses the playlistLoader field, so during SAVING this loader is the
            // save in progress and is left to finish.
            if ((playlistLoader != null) && playlistLoader.isLoading()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, since only loading checks SAVING.
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the default is one day; createLoadIntent always supplies 0.
            long expiresIn = intent.getLongExtra(EXTRA_EXPIRATION, DateUtils.DAY_IN_MILLIS);

            // A null name leaves the error broadcast without a filename extra; an empty name is
            // still attached.
            if ((fileName == null) || "".equals(fileName)) {

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);

                return;
            }

            // loadPlaylist sets its own status (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
            // returns null in every case except FRESH.
            Playlist playlist = loadPlaylist(fileName, expiresIn);

            // Any of the three cancel signals turns the result into CANCELLED_LOADING, even when a
            // playlist was returned.
            if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
                    || ((playlistExpander != null) && playlistExpander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);

                return;
            }

            if (playlist != null) {

                if (playlist != null) {

                    Intent resultBroadcast = new Intent();
                    resultBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast is sent, so receivers
                    // that call getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    resultBroadcast.putExtra(EXTRA_FILENAME, fileName);
                    resultBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(resultBroadcast);
                }
            }
            else {

                // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                Intent resultBroadcast = new Intent();
                resultBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                resultBroadcast.putExtra(EXTRA_STATUS, status.name());
                resultBroadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(resultBroadcast);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // The static field is read once, so the rest of this branch works on one snapshot even
            // if setCurrentPlaylist is called meanwhile.
            Playlist rawPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;

            if (rawPlaylist != null) {

                String oldPlaylistId = rawPlaylist.id;
                boolean shouldSave = false;

                // Missing resource extras default to id 0.
                int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int resTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);

                // A null name passes this test because "".equals(null) is false; savePlaylist then
                // rejects it with ERROR_SAVING after the expanded broadcast.
                if (!"".equals(saveFileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    shouldSave = true;
                }

                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, rawPlaylist.id);
                    return;
                }
                else if (rawPlaylist != null) {

                    Resources res = getResources();

                    if (res != null) {

                        // The expander is stored in the field before building, so a cancel that
                        // arrives during build reaches this instance.
                        playlistExpander =
                            new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.folder);

                        if (playlistExpander != null) {

                            String[] arFiles = res.getStringArray(resFilesId);
                            String[] arTitles = res.getStringArray(resTitlesId);
                            String[] arDescriptions = res.getStringArray(resDescriptionsId);
                            String[] arTrackTypes = res.getStringArray(resTypesId);

                            // Playback state and origin are copied onto the expander so they are
                            // not lost from the raw playlist.
                            playlistExpander.currentIndex = rawPlaylist.currentIndex;
                            playlistExpander.repeatMode = rawPlaylist.repeatMode;
                            playlistExpander.shuffleMode = rawPlaylist.shuffleMode;
                            playlistExpander.origin = rawPlaylist.origin;

                            expandedPlaylist = playlistExpander.addTracks(arFiles, arTitles, arDescriptions, arTrackTypes)
                                    .build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancel reports
                // CANCELLED_EXPANDING even when build() returned a playlist.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
                else if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the raw playlist, before currentPlaylist is
                    // replaced with the expanded one.
                    AudioService.onPlaylistExpanded(rawPlaylist);

                    if (expandedPlaylist != null) {

                        Intent resultBroadcast = new Intent();
                        resultBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        resultBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(resultBroadcast);
                    }

                    // Saving runs within the same intent, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (shouldSave) {
                        savePlaylist(expandedPlaylist, saveFileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            }
            else {
                // With no current playlist, the error broadcast carries neither a filename nor a
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);
            // Whatever playlist is current gets saved; if none is set, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, fileName);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    // Status kept in the shared preferences

    static PlaylistStatus getStatus(ContextWrapper cw) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME,
                            Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus constant name.
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * These read the persisted value, not the service field, so any component with a context can
     * call them even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {

        PlaylistStatus status = getStatus(cw);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {

        PlaylistStatus status = getStatus(cw);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {

        PlaylistStatus status = getStatus(cw);

        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    //---------- Playlist loading ----------//

    private Playlist loadPlaylist(String fileName, long expiresIn) {

        Playlist playlist = null;

        // A new loader replaces the field on each load, so cancel signals reach the newest one.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader == null) {
            return playlist;
        }

        try {
            // The time is taken before loading, so time spent reading the file does not add to the
            // playlist's age.
            long now = System.currentTimeMillis();

            playlistLoader.load(this, fileName);

            if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A cancelled load returns null without changing status; onHandleIntent then sets
            // CANCELLED_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return playlist;
            }

            long lastModified = playlistLoader.lastModified;
            long age = now - lastModified;

            // Example: with expiresIn 86,400,000 (one day) and a file modified 25 hours ago, age
            // is 90,000,000, which exceeds expiresIn, so the result is STALE and null. A negative
            // age, meaning a modification time after now, is also treated as stale.
            if ((expiresIn > 0) && ((age < 0) || (age > expiresIn))) {

                setStatus(PlaylistStatus.STALE);

                return null;
            }

            // The playlist is only built after the freshness check passes.
            playlist = playlistLoader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService learns of the playlist here, before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            // This catch must come before the IOException one, since FileNotFoundException is a
            // subclass and would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    //---------- Playlist saving ----------//

    private void savePlaylist(Playlist playlist, String fileName) {

        // The same check rejects an empty name as well as a null one, and reports it with
        // ERROR_SAVING.
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Saving reuses the playlistLoader field, which is why onDestroy skips cancelling the
        // loader while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, fileName);

            // SAVED is only set once save returns without an exception.
            setStatus(PlaylistStatus.SAVED);

            Intent resultBroadcast = new Intent();
            resultBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            resultBroadcast.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(resultBroadcast);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    //---------- Utility ----------//

    private void setStatus(PlaylistStatus newStatus) {

        // The field is updated first and commit writes synchronously, so a getStatus call from
        // elsewhere after this returns sees the new value.
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                            Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status comes from the field, and the filename and playlist id extras are only added when
     * non-null.
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent resultBroadcast = new Intent();
        resultBroadcast.setAction(BROADCAST_ERROR);
        resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        resultBroadcast.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            resultBroadcast.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            resultBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(resultBroadcast);
    }
}
