/*
 * Tests AudioService on a playlist built from Audio495276's resource arrays, with every media
 * source given a one-second duration through Robolectric's MediaPlayer shadow. Commands arrive as
 * intents through onStartCommand. The shadow player's completion and error listeners are invoked
 * directly to end or fail a track, and the main looper is idled afterwards so the service's local
 * broadcasts arrive. A receiver records each broadcast as its last action word plus its one
 * remaining extra, and take drains that list, so tests compare exact sequences of state, text,
 * position and error broadcasts.
 */
package com.valvotia.seventeentopsongskpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * AudioService on screen 76's tracks (two assets, a web file, a live stream), each a second long
 * on Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> received = new ArrayList<String>();
  private AudioService service;
  private Playlist playlist;

  @Before
  public void setUp() {
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      @Override
      public ShadowMediaPlayer.MediaInfo get(final DataSource source) {
        // MediaInfo takes a duration and a preparation delay: 1000 ms long and prepared with no
        // delay, so a track reaches Playing on the next idle.
        return new ShadowMediaPlayer.MediaInfo(1000, 0);
      }
    });
    final IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
    filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
    filter.addAction(AudioService.BROADCAST_ERROR);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        // The action's last word and its extra, the state for a state change.
        final String action = intent.getAction();
        final Bundle extras = intent.getExtras();
        // Once the player type is removed, exactly one extra is left, and it is read through the
        // bundle's first key.
        extras.remove(AudioService.EXTRA_PLAYER_TYPE);
        received.add(action.substring(action.lastIndexOf('.') + 1) + " " + extras.get(extras.keySet().iterator().next()));
      }
    }, filter);
    this.service = Robolectric.buildService(AudioService.class).create().get();
    final Playlist.Builder builder = new Playlist.Builder();
    // The id and folder name Audio495276's playlist, and addTracks reads its four parallel arrays
    // of files, titles, descriptions and types.
    builder.id = "com.valvotia.seventeentopsongskpop.Audio495276";
    builder.folder = "Audio495276/playlist_929944_495624_495276";
    this.playlist = builder.addTracks(this.context, R.array.Audio495276_track_files, R.array.Audio495276_track_titles,
        R.array.Audio495276_track_descriptions, R.array.Audio495276_track_types).build();
  }

  @Test
  public void playsPausesResumesSeeksMovesAndStops() {
    this.service.setPlaylist(this.playlist);
    // Playing index 0 first announces the title, then Preparing, then Playing once the source is
    // prepared.
    this.start(AudioService.ACTION_PLAY, 0);
    assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Morning Light", "STATE_CHANGED Preparing",
        "STATE_CHANGED Playing"), this.take());
    assertTrue(this.service.isPlaying() && this.service.hasTrack());
    assertEquals(1000, this.service.getDuration());
    assertEquals("Morning Light", this.service.getNowPlayingText());
    assertEquals(AudioService.PlayerState.Playing, this.playlist.playerState);
    assertEquals("Morning Light", shadowOf(this.service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

    // The seek is broadcast as POSITION_CHANGED 400, and pausing then playing again resumes at 400
    // rather than restarting.
    this.service.seekTo(400);
    this.idle();
    // An index of -1 is passed for actions that work on the current track.
    this.start(AudioService.ACTION_PAUSE, -1);
    this.start(AudioService.ACTION_PLAY, 0);
    assertEquals(Arrays.asList("POSITION_CHANGED 400", "STATE_CHANGED Paused", "STATE_CHANGED Playing"), this.take());
    assertEquals(400, this.service.getPosition());

    this.start(AudioService.ACTION_NEXT, -1);
    this.start(AudioService.ACTION_PREVIOUS, -1);
    assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Evening Rain", "STATE_CHANGED Preparing", "STATE_CHANGED Playing",
        "NOW_PLAYING_TEXT_CHANGED Morning Light", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), this.take());

    this.start(AudioService.ACTION_STOP, -1);
    assertEquals(Arrays.asList("STATE_CHANGED Stopped"), this.take());
    // After stop the position reads -1 and the service has left the foreground.
    assertTrue(this.service.isStopped() && this.service.getPosition() == -1);
    assertTrue(shadowOf(this.service).isForegroundStopped());
  }

  @Test
  public void endOfListStopsWrapsOrRepeatsByRepeatMode() {
    this.service.setPlaylist(this.playlist);
    // For each mode the last of the four tracks (index 3) is played and completed: OFF stops on 3,
    // ONE_TRACK plays 3 again, ALL_TRACKS wraps round to 0.
    for (final Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
      this.service.setRepeatMode(mode);
      this.start(AudioService.ACTION_PLAY, 3);
      this.complete();
      final AudioService.PlayerState expected =
          mode == Playlist.RepeatMode.OFF ? AudioService.PlayerState.Stopped : AudioService.PlayerState.Playing;
      assertEquals(mode.name(), expected, this.service.getState());
      assertEquals(mode.name(), mode == Playlist.RepeatMode.ALL_TRACKS ? 0 : 3, this.playlist.getCurrentIndex());
    }
  }

  @Test
  public void shuffledListPlaysEveryTrackOnceThenStops() {
    // The order is shuffled before the playlist is handed over. The loop then runs until the
    // service stops, so without repeat each of the four tracks must be played exactly once.
    this.playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    this.playlist.shuffle();
    this.service.setPlaylist(this.playlist);
    this.start(AudioService.ACTION_PLAY, 0);
    final List<String> played = new ArrayList<String>();
    while (this.service.isPlaying()) {
      played.add(this.service.getCurrentItem().uri);
      this.complete();
    }
    assertEquals(new HashSet<String>(Arrays.asList(this.context.getResources().getStringArray(R.array.Audio495276_track_files))),
        new HashSet<String>(played));
    assertEquals(4, played.size());
  }

  @Test
  public void errorsSkipTracksUntilEveryTrackFailedInARow() {
    // ALL_TRACKS keeps the end of the list from stopping playback, so only consecutive failures
    // can stop it.
    this.playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    this.service.setPlaylist(this.playlist);
    this.start(AudioService.ACTION_PLAY, 0);
    this.take();
    this.fail(1);
    assertEquals(Arrays.asList("ERROR Unable to play Morning Light", "NOW_PLAYING_TEXT_CHANGED Evening Rain",
        "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), this.take());
    // Evening Rain played, so the count starts again: three more failures wrap round to the first
    // track, and its failure is the fourth in a row.
    this.fail(4);
    assertTrue(this.service.isStopped());
    final List<String> last = this.take();
    // The stop is broadcast before the error message for the failure that caused it.
    assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Morning Light"),
        last.subList(last.size() - 2, last.size()));
  }

  @Test
  public void playRequestForAnotherPlaylistWaitsForItsManagerToLoadIt() throws Exception {
    // An expansion releases what was kept of the playlist, so the request has to load it.
    AudioService.onPlaylistExpanded(this.playlist);
    // The prefix is passed with the request, and the service waits for prefix +
    // "broadcast.PLAYLIST_LOADED" before playing.
    final String prefix = Audio495276_PlaylistManager.getPrefix();
    final Intent intent = new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
        .putExtra(AudioService.EXTRA_PLAYLIST_ID, this.playlist.id).putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, prefix)
        .putExtra(AudioService.EXTRA_TITLE, "Evening Rain").putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
            PendingIntent.getService(this.context, 0, Audio495276_PlaylistManager.createLoadIntent(this.context, "f.json"), 0));
    // The service holds no playlist with this id, so it sends the load intent, which starts
    // Audio495276_PlaylistManager, and waits in Preparing showing the requested title.
    this.service.onStartCommand(intent, 0, 1);
    assertEquals(Audio495276_PlaylistManager.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    assertEquals(AudioService.PlayerState.Preparing, this.service.getState());
    assertEquals("Evening Rain", this.service.getNowPlayingText());

    // onPlaylistLoaded makes the playlist available, and the broadcast under the manager's prefix
    // wakes the waiting service, which plays index 1.
    AudioService.onPlaylistLoaded(this.playlist);
    LocalBroadcastManager.getInstance(this.context).sendBroadcast(
        new Intent(prefix + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
    this.idle();
    assertTrue(this.service.getPlaylist() == this.playlist && this.service.isPlaying());
    assertEquals(1, this.playlist.getCurrentIndex());
  }

  /**
   * The broadcasts received since the last call.
   */
  private List<String> take() {
    final List<String> taken = new ArrayList<String>(this.received);
    this.received.clear();
    return taken;
  }

  private void start(final String action, final int index) {
    this.service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
    this.idle();
  }

  private void complete() {
    // Invoking the completion listener on the service's own player ends the current track at once,
    // as if the one second had run out.
    shadowOf(this.service.player).invokeCompletionListener();
    this.idle();
  }

  private void fail(final int times) {
    for (int i = 0; i < times; i++) {
      // All errors are raised before a single idle, so the broadcasts they cause are delivered
      // together.
      shadowOf(this.service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    }
    this.idle();
  }

  private void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
