/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step writes a PlaylistStatus both to a
 * field and to private shared preferences, so other components can poll it through the static
 * getStatus helpers. The loaded or expanded playlist is kept in the static currentPlaylist, which
 * expand and save then read, so one of those must run only after a playlist has been loaded or
 * set. Cancel requests are caught in onStartCommand on the main thread, which sets flags that the
 * running request checks.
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

public class Audio495276_PlaylistManager extends IntentService {

  /**
   * Used both as the shared-preferences file name holding the status and as the prefix of every
   * action and broadcast name.
   */
  private static final String PREFIX = "com.valvotia.seventeentopsongskpop.Audio495276.PlaylistManager";
  private static final String PLAYLIST_SCOPE = "com.valvotia.seventeentopsongskpop.PlaylistManager";
  /**
   * The key under PREFIX's preferences that stores a PlaylistStatus constant name.
   */
  private static final String STATUS_KEY = "STATUS";
  private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
  private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
  private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
  private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
  private static final String EXTRA_FILENAME = PLAYLIST_SCOPE + ".extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_SCOPE + ".extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = PLAYLIST_SCOPE + ".extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = PLAYLIST_SCOPE + ".extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = PLAYLIST_SCOPE + ".extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = PLAYLIST_SCOPE + ".extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_SCOPE + ".extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_SCOPE + ".extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_SCOPE + ".extra.SAVE_AFTER_EXPANDING";
  private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

  /**
   * Static, so every service instance and every caller of getCurrentPlaylist share one slot. Load,
   * expand and setCurrentPlaylist write it; expand and save read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and read these while the
   * worker thread replaces them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Mirrors the last value persisted by setStatus; broadcastError and the not-loaded broadcast
   * read it as EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Nothing in this class clears it, so once a cancel arrives it stays true for the life of this
   * service instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  /**
   * The max age of 0 turns off the staleness check in loadPlaylist, because STALE is set only when
   * maxAgeMillis is above zero.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audio495276_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when cancelled, failed, stale, not found or on an I/O error. Cancel leaves the
   * status at LOADING, and a failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    // A new loader is made for each load and stored in the field, so a cancel from onStartCommand
    // can mark this one.
    this.loader = new Playlist.PlaylistLoader();

    Playlist playlist = null;

    if (this.loader == null) {
      return null;
    }

    try {
      final long beginLoad = System.currentTimeMillis();
      this.loader.load(this, filename);
      // A failure is recorded as ERROR_LOADING before the return, so the caller finds that status
      // and not LOADING.
      if (this.loader.hasFailed()) {
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
      if (this.loader.isCancelled() || this.loader.hasFailed()) {
        return null;
      }
      // This is the file's age when the load began. Example: with the default one-day limit, a
      // file last modified two days earlier gives 172800000 > 86400000, so the result is STALE and
      // null. A modification time later than the load start gives a negative age, which also
      // counts as STALE.
      final long millis = beginLoad - this.loader.lastModified;
      if (maxAgeMillis > 0L && (millis < 0L || millis > maxAgeMillis)) {
        this.setStatus(PlaylistStatus.STALE);
      } else {
        playlist = this.loader.getPlaylist(this);
        this.setStatus(PlaylistStatus.FRESH);
        // AudioService is told about the playlist only on a fresh load.
        AudioService.onPlaylistLoaded(playlist);
      }
    } catch (FileNotFoundException ex) {
      this.setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ex) {
      ex.printStackTrace();
      this.setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * Reads the status persisted by setStatus and returns UNKNOWN when no key is stored. valueOf
   * throws if the stored name no longer matches a constant, so renaming a PlaylistStatus value
   * affects any status already saved.
   */
  static PlaylistStatus getStatus(final ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = cw.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_KEY)) {
      status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Returns PREFIX with a trailing dot, for callers that build names under the same scope.
   */
  public static String getPrefix() {
    return PREFIX + ".";
  }

  /**
   * Lets other code supply the playlist that a later expand or save request will read, without
   * loading one.
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    Audio495276_PlaylistManager.currentPlaylist = playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    // A missing or empty filename ends the save with ERROR_SAVING and an error broadcast that
    // carries no filename extra.
    if (playlist == null || filename == null || "".equals(filename)) {
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
      return;
    }

    // The status is set again here because the save-after-expand path reaches this method while
    // the status is still EXPANDED.
    this.setStatus(PlaylistStatus.SAVING);

    this.loader = new Playlist.PlaylistLoader(playlist);

    if (this.loader == null) {
      return;
    }

    try {
      this.loader.save(this, filename);
      this.setStatus(PlaylistStatus.SAVED);

      // The saved broadcast carries only the filename; receivers read the playlist itself through
      // getCurrentPlaylist.
      final Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);

      broadcastManager.sendBroadcast(broadcast);
    } catch (IOException ex) {
      ex.printStackTrace();

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
    }
  }

  /**
   * The field is written first, for this instance's broadcasts. commit then persists the name
   * synchronously on the worker thread, so getStatus in other components returns the new value
   * once this returns.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = this.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS_KEY, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads the status field for EXTRA_STATUS, so every caller sets the status before calling it.
   * Null filename or id values are left out of the intent.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist() {
    return Audio495276_PlaylistManager.currentPlaylist;
  }

  static boolean isExpanding(final ContextWrapper cw) {
    return getStatus(cw) == PlaylistStatus.EXPANDING;
  }

  /**
   * These helpers read only the persisted status, so they can be called without a reference to the
   * running service.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper cw) {
    final PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper cw) {
    final PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  public Audio495276_PlaylistManager() {
    super("Audio495276_PlaylistManager");
  }

  /**
   * Cancel is handled here because onHandleIntent works through queued intents in order, so a
   * cancel there would be seen only after the running load or expand had finished. The flag, the
   * loader state and expander.cancel() are all set before stopSelf.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        this.stopSelf();
      }
    }
    // The cancel intent is still passed to super, which queues it; onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING, the loader is not marked cancelled.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {

    if (intent == null) {
      return;
    }

    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {

      // LOADING is persisted before the filename is checked, so pollers see it even for a request
      // that fails at once.
      setStatus(PlaylistStatus.LOADING);

      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Defaults to one day.
      final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

      // The max age applies only when the extra is absent; createLoadIntent always supplies 0.
      if (filename == null || "".equals(filename)) {
        this.setStatus(PlaylistStatus.ERROR_LOADING);
        this.broadcastError(filename, null);
        return;
      }

      final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // The expander may be left over from an earlier expand handled by this instance, so its
      // cancelled state also turns this load into CANCELLED_LOADING.
      if (this.cancelled
          || (this.loader != null && this.loader.isCancelled()
            || (this.expander != null && this.expander.isCancelled()))) {
        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
        this.broadcastError(filename, null);
      } else if (playlist != null) {
        if (playlist != null) {
          final Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is set before sendBroadcast is called, so receivers can read it
          // through getCurrentPlaylist.
          Audio495276_PlaylistManager.currentPlaylist = playlist;
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcast);
        }
      } else {
        // The status here is STALE, NOT_FOUND or ERROR_LOADING, and it is passed on as
        // EXTRA_STATUS.
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      // Expansion starts from whatever currentPlaylist holds, which is set by an earlier load or
      // by setCurrentPlaylist.
      setStatus(PlaylistStatus.EXPANDING);
      final Playlist uncompressedPlaylist = Audio495276_PlaylistManager.currentPlaylist;
      String uncompressedPlaylistId = null;

      int filesResId = 0;
      int titlesResId = 0;
      int descriptionsResId = 0;
      int trackTypesResId = 0;
      String filename = null;
      boolean saveAfterExpanding = false;

      if (uncompressedPlaylist != null) {
        uncompressedPlaylistId = uncompressedPlaylist.id;
        // Each of these ids must name a string array resource; with the default 0, getStringArray
        // throws Resources.NotFoundException.
        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        titlesResId =  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        descriptionsResId =  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        trackTypesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        filename =  intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns off the later save; the flag itself defaults to false.
        saveAfterExpanding = (!"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
      }

      Playlist expandedPlaylist = null;

      if (uncompressedPlaylist == null) {
        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        this.broadcastError(null, null);
        return;
      }

      // A cancel that arrived before this request started stops it before any work is done.
      if (this.cancelled) {
        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        this.broadcastError(null, uncompressedPlaylist.id);
        return;
      } else {
        final Resources resources = this.getResources();

        if (resources != null) {
          expander = new Playlist.PlaylistExpander(uncompressedPlaylist.id, uncompressedPlaylist.folder);
          if (expander != null) {

            String files[] = resources.getStringArray(filesResId);
            String titles[] = resources.getStringArray(titlesResId);
            String descriptions[] = resources.getStringArray(descriptionsResId);
            String trackTypes[] = resources.getStringArray(trackTypesResId);

            // Shuffle, repeat, origin and the current index are copied over, so the expanded
            // playlist keeps the playback position of the one it replaces.
            expander.shuffleMode = uncompressedPlaylist.shuffleMode;
            expander.origin = uncompressedPlaylist.origin;
            expander.repeatMode = uncompressedPlaylist.repeatMode;
            expander.currentIndex = uncompressedPlaylist.currentIndex;

            // The four arrays are passed in the order files, titles, descriptions and track types,
            // and build returns the expanded playlist.
            expandedPlaylist = expander.addTracks(
              files,
              titles,
              descriptions,
              trackTypes).build();
          }
        }
      }

      // Cancellation is checked before success, so a playlist built after a cancel arrived is
      // reported as CANCELLED_EXPANDING and is not stored.
      if (expander != null && expander.isCancelled()) {
        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        this.broadcastError(null, uncompressedPlaylistId);
      } else if (expandedPlaylist != null) {
        this.setStatus(PlaylistStatus.EXPANDED);
        // AudioService is given the playlist as it was before expansion; currentPlaylist is
        // replaced only afterwards.
        AudioService.onPlaylistExpanded(uncompressedPlaylist);
        if (expandedPlaylist != null) {
          final Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // As with a load, the slot is filled before the broadcast goes out, so receivers can
          // read it through getCurrentPlaylist.
          Audio495276_PlaylistManager.currentPlaylist = expandedPlaylist;
          broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(broadcast);
        }
        // With the save, the status moves from EXPANDED to SAVING and then to SAVED or
        // ERROR_SAVING, and the saved broadcast follows the expanded one.
        if (saveAfterExpanding) {
          this.savePlaylist(expandedPlaylist, filename);
        }
      } else {
        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        this.broadcastError(null, uncompressedPlaylistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports ERROR_SAVING.
      final Playlist playlist = Audio495276_PlaylistManager.currentPlaylist;
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand.
    }
  }
}
