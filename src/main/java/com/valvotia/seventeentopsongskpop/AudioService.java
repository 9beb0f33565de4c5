package com.valvotia.seventeentopsongskpop;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist. The playlist managers tell it of each playlist they load or
 * expand, from their worker threads.
 */
public class AudioService extends Service {

  public enum PlayerState { Stopped, Playing, Paused }

  /**
   * The playlist a manager loaded last, kept ready for a play request that names its id. Volatile
   * because the managers set it on their worker threads.
   */
  static volatile Playlist loadedPlaylist;

  /**
   * Called after a fresh load, before the manager's PLAYLIST_LOADED broadcast goes out.
   */
  static void onPlaylistLoaded(final Playlist playlist) {
    AudioService.loadedPlaylist = playlist;
  }

  /**
   * Called with the playlist as it was before expansion: what was kept of that playlist is
   * released, since its expanded form replaces it.
   */
  static void onPlaylistExpanded(final Playlist playlist) {
    final Playlist loaded = AudioService.loadedPlaylist;
    if (loaded != null && loaded.isSamePlaylist(playlist)) {
      AudioService.loadedPlaylist = null;
    }
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return null;
  }
}
