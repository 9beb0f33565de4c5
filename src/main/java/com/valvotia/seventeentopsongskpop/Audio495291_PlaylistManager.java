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
 * Handles all things playlist-related for {@link AudioService}: loading, expanding and saving
 * the audio {@link Playlist}.
 */
public class Audio495291_PlaylistManager extends IntentService {
  // Name of the SharedPreferences file holding the current status
  private static final String PREFS_NAME = "com.valvotia.seventeentopsongskpop" +
      ".Audio495291.PlaylistManager";
  // Key of the current status within the SharedPreferences
  private static final String PREF_STATUS = "STATUS";
  // Actions:
  // - Load
  private static final String ACTION_LOAD = "com.valvotia.seventeentopsongskpop" +
      ".Audio495291.PlaylistManager.action.LOAD";
  // - Expand (using last playlist used - the currentPlaylist)
  private static final String ACTION_EXPAND = "com.valvotia.seventeentopsongskpop" +
      ".Audio495291.PlaylistManager.action.EXPAND";
  // - Save (the currentPlaylist)
  private static final String ACTION_SAVE = "com.valvotia.seventeentopsongskpop" +
      ".Audio495291.PlaylistManager.action.SAVE";
  // - Cancel intent
  private static final String ACTION_CANCEL = "com.valvotia.seventeentopsongskpop" +
      ".Audio495291.PlaylistManager.action.CANCEL";
  // -------------
  // Extra keys for the playlist to be loaded and expanded:
  // - The maximum age (in milliseconds) of a playlist file that is still accepted when loading
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.valvotia.seventeentopsongskpop" +
      ".PlaylistManager.extra.MAX_AGE_MILLISECS";
  // - The name of the file to load/save the playlist from/to
  private static final String EXTRA_FILENAME = "com.valvotia.seventeentopsongskpop" +
      ".PlaylistManager.extra.FILENAME";
  // - The current status (in broadcasts)
  private static final String EXTRA_STATUS = "com.valvotia.seventeentopsongskpop" +
      ".PlaylistManager.extra.STATUS";
  // - The id of the playlist (in broadcasts)
  private static final String EXTRA_PLAYLIST_ID = "com.valvotia.seventeentopsongskpop" +
      ".PlaylistManager.extra.PLAYLIST_ID";
  // - Expand: The type char/String for each track in the playlist[]
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valvotia.seventeentopsongskpop" +
      ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
  // - Expand: The titles for each track in the playlist[]
  private static final String EXTRA_TITLES_RES_ID = "com.valvotia.seventeentopsongskpop" +
      ".PlaylistManager.extra.TITLES_RES_ID";
  // - Expand: The descriptions for each track in the playlist[]
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valvotia.seventeentopsongskpop" +
      ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  // - Expand: The (audio resource) files for each track in the playlist[]
  private static final String EXTRA_FILES_RES_ID = "com.valvotia.seventeentopsongskpop" +
      ".PlaylistManager.extra.FILES_RES_ID";
  // - Expand: The extra key for whether to save the playlist after expanding it
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valvotia.seventeentopsongskpop" +
      ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  // -------------------------------------------------------------------------------------------
  // When we attempt to load a playlist (from the app's private local storage),
  // the playlist is "stale" if it was modified (written to file) more than MAX_PLAYLIST_AGE
  // milliseconds ago. Note we use milliseconds since the epoch when comparing.
  // NB: If we pass MAX_AGE <= 0 to the intent, we don't check for stale playlists at all.
  // This is the default used when the intent carries no maximum age.
  private static final long MAX_PLAYLIST_AGE = 60 * 60 * 24 * 1000;
  /**
   * Static, so the playlist is shared by every instance of this service and outlives a stopped
   * service while the process lives. ACTION_EXPAND and ACTION_SAVE work only on this value.
   */
  private static Playlist currentPlaylist;
  // In order to interrupt the loading process, we'll need references to the
  // PlaylistLoader and PlaylistExpander that were created earlier
  // in the current thread.
  private volatile Playlist.PlaylistLoader store;
  /**
   * The loader, the expander and the flags are volatile because onStartCommand and onDestroy
   * change them on the main thread while onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  // State variable for this IntentService, so that clients can ask for it's current state (state
  // data in the resulting {@link Intent} broadcasts might not be up to date: for example, question
  // whether the playlist[] has been loaded and expanded in an onResume()). Note: default status =
  // UNKNOWN. The setStatus() method keeps this current, and also saves the current status
  // to persistent {@link SharedPreferences}.
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;

  /**
   * The name is used for the worker thread.
   */
  public Audio495291_PlaylistManager() {
    super("Audio495291_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio495291_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 turns off the stale check, so loads started from this helper accept a
    // file of any age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist returnedPlaylist = null;

    // Attempt to load in the given playlist (from file), and if it isn't
    // stale hand it over to the AudioService
    store = new Playlist.PlaylistLoader();
    if (store != null) {
      try {
        // The time is taken before loading, so time spent reading the file does not count toward
        // the playlist's age.
        long now = System.currentTimeMillis();
        store.load(this, filename);
        // A failure sets ERROR_LOADING and a cancel leaves LOADING; onHandleIntent then reports
        // either the cancellation or PLAYLIST_NOT_LOADED.
        if (store.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if (store.isCancelled() || store.hasFailed()) {
          return null;
        }
        long age = now - store.lastModified;
        // With maxAge <= 0 every playlist is accepted. Otherwise, with 86,400,000 ms (24 h) and a
        // file written 25 h ago, age is 90,000,000 and the playlist is STALE. A negative age (a
        // modification time in the future) is also STALE.
        if (maxAge > 0 && (age < 0 || age > maxAge)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          returnedPlaylist = store.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(returnedPlaylist);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return returnedPlaylist;
  }

  /**
   * Reads the persisted status, so it works even when the service is not running. valueOf throws
   * IllegalArgumentException if the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper activity) {
    PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences savedValues = activity.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    if (savedValues != null && savedValues.contains(PREF_STATUS)) {
      currentStatus =
          PlaylistStatus.valueOf(savedValues.getString(PREF_STATUS,
              PlaylistStatus.UNKNOWN.name()));
    }
    return currentStatus;
  }

  /**
   * Matches the start of this class's action and broadcast action names, not of its extra keys.
   */
  public static String getPrefix() {
    return "com.valvotia.seventeentopsongskpop.Audio495291.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // Null or empty input produces an error broadcast instead of a save attempt.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // The save replaces the load reference, so a cancel arriving now targets this loader.
    store = new Playlist.PlaylistLoader(playlist);
    if (store == null) {
      return;
    }

    try {
      store.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      // Broadcast the name of the file the playlist was saved to
      Intent savedPLIntent = new Intent();
      savedPLIntent.setAction(
          "com.valvotia.seventeentopsongskpop.Audio495291.PlaylistManager.broadcast.PLAYLIST_SAVED");
      savedPLIntent.addCategory(Intent.CATEGORY_DEFAULT);
      savedPLIntent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(savedPLIntent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus; // Save state
    SharedPreferences savedValues = getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE);
    if (savedValues != null) {
      SharedPreferences.Editor valuesEditor = savedValues.edit();
      if (valuesEditor != null) {
        valuesEditor.putString(PREF_STATUS, newStatus.name());
        // commit() writes synchronously, so a getStatus() call made right after sees the new
        // value. This runs on the worker thread, where blocking is acceptable.
        valuesEditor.commit();
      }
    }
  }

  /**
   * The status extra is read from the field, so callers set the status before calling this.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(
        "com.valvotia.seventeentopsongskpop.Audio495291.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    broadcaster.sendBroadcast(errorIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper activity) {
    return getStatus(activity) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper activity) {
    PlaylistStatus currentStatus =
        getStatus(activity);
    return currentStatus == PlaylistStatus.LOADING
        || currentStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper activity) {
    PlaylistStatus currentStatus =
        getStatus(activity);
    return currentStatus == PlaylistStatus.SAVING
        || currentStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // NOTE: we don't cancel saving because we don't want to interrupt the playlist save
    if (status != PlaylistStatus.SAVING) {
      // But if loading is still going on, cancel it
      if (store != null) {
        if (store.isLoading() || store.isSaving()) {
          store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    // Cancel any expanding that is still going on
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist loadedPlaylist;
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {

        // Set status
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, the default is 60*60*24*1000 = 86,400,000 ms (24 h), which still fits
        // in an int before widening to long.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        loadedPlaylist = loadPlaylist(filename, maxAge);
        if (cancelled || (store != null && store.isCancelled()) ||
            (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (loadedPlaylist != null) {

          // Broadcast the playlist that was loaded
          if (loadedPlaylist != null) {
            Intent loadedPLIntent = new Intent();
            loadedPLIntent.setAction(
                "com.valvotia.seventeentopsongskpop.Audio495291.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedPLIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before broadcasting so receivers calling getCurrentPlaylist() get the playlist
            // just loaded.
            currentPlaylist = loadedPlaylist;
            loadedPLIntent.putExtra(EXTRA_FILENAME, filename);
            loadedPLIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcaster.sendBroadcast(loadedPLIntent);
          }
        } else {

          // Broadcast the failed load of the playlist
          Intent loadedPLIntent = new Intent();
          loadedPLIntent.setAction(
              "com.valvotia.seventeentopsongskpop.Audio495291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          loadedPLIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
          loadedPLIntent.putExtra(EXTRA_STATUS, status.name());
          loadedPLIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(loadedPLIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {

        // Set status
        setStatus(PlaylistStatus.EXPANDING);
        Playlist restoredPlaylist = null;

        // Fetching the current (last used) playlist
        restoredPlaylist = currentPlaylist;
        // Expanding needs a playlist loaded earlier or set through setCurrentPlaylist() in this
        // process.
        if (restoredPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String restoredPlaylistId = restoredPlaylist.id;

        // A missing id defaults to 0, which is never a valid resource id, so getStringArray throws
        // Resources.NotFoundException. All four ids must be supplied.
        int filesResourceID =
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResourceID =
            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResourceID =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int typesResourceID =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saveAfterExpand = false;
        // A null filename passes this test, so saving may still be requested. savePlaylist then
        // reports ERROR_SAVING.
        if (!("".equals(filename))) {
          saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }

        Playlist expandedPlaylist = null;

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, restoredPlaylistId);
          return;
        } else {
          // Expand the current playlist with the track data from the given resources
          Resources resources = this.getResources();
          if (resources != null) {

            expander =
                new Playlist.PlaylistExpander(restoredPlaylist.id,
                    restoredPlaylist.folder);
            if (expander != null) {
              String[] files = resources.getStringArray(filesResourceID);
              String[] titles = resources.getStringArray(titlesResourceID);
              String[] descriptions = resources.getStringArray(descriptionsResourceID);
              String[] types = resources.getStringArray(typesResourceID);

              // Carries the playback state and origin across, so the expanded playlist resumes at
              // the same track in the same modes.
              expander.currentIndex =
                  restoredPlaylist.currentIndex;
              expander.repeatMode =
                  restoredPlaylist.repeatMode;
              expander.shuffleMode =
                  restoredPlaylist.shuffleMode;
              expander.origin =
                  restoredPlaylist.origin;
              expandedPlaylist = expander.addTracks(files,
                  titles,
                  descriptions,
                  types).build();
            }
          }
        }

        // If the expanding was cancelled, report it
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, restoredPlaylistId);
          return;
        }

        // Broadcast the playlist that was expanded
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          // Let the AudioService know about the playlist that was expanded
          AudioService.onPlaylistExpanded(restoredPlaylist);

          if (expandedPlaylist != null) {
            Intent loadedPLIntent = new Intent();
            loadedPLIntent.setAction(
                "com.valvotia.seventeentopsongskpop.Audio495291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            loadedPLIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast and before saving, so a later ACTION_SAVE writes the
            // expanded playlist.
            currentPlaylist = expandedPlaylist;
            loadedPLIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcaster.sendBroadcast(loadedPLIntent);
          }

          // Save the expanded playlist if requested
          if (saveAfterExpand) {

            // savePlaylist() broadcasts its own state changes
            savePlaylist(expandedPlaylist, filename);
          }
        } else {

          // Broadcast the failed expand of the playlist
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, restoredPlaylistId);
        }
      } else if (ACTION_SAVE.equals(action)) {

        // Set status
        setStatus(PlaylistStatus.SAVING);

        // Attempt to save playlist, and broadcast the result
        savePlaylist(currentPlaylist,
            intent.getStringExtra(EXTRA_FILENAME));
      }
      // Cancel intents are handled in onStartCommand()
    }
  }

  /**
   * Runs on the main thread when each intent arrives, before it is queued, while onHandleIntent
   * works through intents one at a time on the worker thread. A cancel has to be acted on here to
   * reach the operation already running. The cancel intent is still passed to super, so it is
   * queued too, but no branch of onHandleIntent matches it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // We want to interrupt the loading process as soon as possible, so
    // once intents come in, if there's a cancel intent, cancel the current
    // operation.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (store != null) {
          store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
