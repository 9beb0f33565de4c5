/*
 * Drives Audio495278 as its own activity through Robolectric: loading or expanding its playlist,
 * playback controls, shuffle and repeat, track info, sounds, sharing, downloads and the up button.
 * Context actions are chosen by number with select(n, row), and what each number does shows only
 * in the results the tests assert: 6 opens track info, 2 and 3 set the notification and alarm
 * sounds, 4 shares, 11 downloads and plays, 12 downloads again and 19 deletes. save() writes a
 * playlist file before open(), so that test starts from a loaded list with its own URLs instead of
 * the expanded arrays.
 */
package com.valvotia.seventeentopsongskpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.SeekBar;
import com.valvotia.seventeentopsongskpop.stub.ShoutcastStubServer;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** What Audio495278 does, started as its own activity. */
@RunWith(RobolectricTestRunner.class)
public class Audio495278Test extends ScreenDriver<Audio495278> {

  private static final String SAVED = "Audio495278_playlist.json";
  private static final String WEB = "http://localhost:8000/Audio495278/track3.mp3";
  private static final String LIVE = "http://localhost:8000/stream";

  /**
   * Saves the screen's tracks as an earlier run would have, with its web file and live stream at
   * these URLs: the screen loads the saved playlist instead of expanding its arrays.
   */
  private static void save(String web, String live) throws IOException {
    Context app = RuntimeEnvironment.getApplication();
    Playlist.Builder builder = new Playlist.Builder(app).addTracks(app,
        R.array.Audio495278_track_files, R.array.Audio495278_track_titles,
        R.array.Audio495278_track_descriptions, R.array.Audio495278_track_types);
    builder.id = Audio495278.class.getName();
    builder.folder = "Audio495278/playlist_929944_495624_495278";
    // Rows 2 and 3 are replaced, so a later open can show that it read the URLs back from the
    // file.
    builder.items.set(2, new AudioItem(web, "Night Drive", "", AudioItem.TrackType.WEB_FILE));
    builder.items.set(3, new AudioItem(live, "K-Pop Radio", "", AudioItem.TrackType.LIVE_STREAM));
    new Playlist.PlaylistLoader(builder.build()).save(app, SAVED);
  }

  /**
   * Asks for a row's track info. Robolectric prepares a managed dialog only when it creates it
   * (Android prepares it on every showDialog), so the info dialog is removed first.
   */
  private void askInfo(int row) {
    screen.removeDialog(2);
    // Context action 6 asks for the row's info; settling lets the lookup finish before the fields
    // are read.
    select(6, row);
    Host.settle();
  }

  /** The track-info dialog's text of one field, "" when the field is hidden. */
  private static String field(int id) {
    String shown = info(id);
    return shown == null ? "" : shown;
  }

  @Test
  public void expandsAndSavesOnFirstStartLoadsTheSavedListLaterAndRefreshes() throws IOException {
    open();
    // First start shows the screen's title and the four expanded rows, and records the playlist as
    // saved.
    assertEquals("More Top Songs", screen.getSupportActionBar().getTitle());
    assertEquals(4, list().getItemCount());
    assertEquals("K-Pop Radio", list().getItem(3).title);
    assertEquals(PlaylistStatus.SAVED, Audio495278_PlaylistManager.getStatus(screen));
    assertTrue(new File(screen.getFilesDir(), SAVED).exists());
    close();
    Host.stop();

    // A file whose web URL differs from the arrays: loading it shows saved.mp3, and refreshing
    // expands the arrays again, replacing it with WEB.
    save("http://localhost:8000/saved.mp3", LIVE);
    open();
    assertEquals("http://localhost:8000/saved.mp3", list().getItem(2).uri);
    option(R.id.refresh);
    assertEquals(WEB, list().getItem(2).uri);
    assertEquals(PlaylistStatus.SAVED, Audio495278_PlaylistManager.getStatus(screen));
  }

  @Test
  public void playsARowAndFollowsTheControls() {
    open();
    ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0)
        .itemView.performClick();
    Host.settle();
    AudioService service = service();
    assertTrue(service.isPlaying());
    // Title and total time are checked together as one string.
    assertEquals("Morning Light 0:03", text(R.id.track_title) + " " + text(R.id.time_total));
    assertTrue(visible(R.id.pause) && !visible(R.id.play));

    click(R.id.next);
    assertEquals("Evening Rain", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Morning Light", text(R.id.track_title));
    click(R.id.pause);
    assertTrue(service.isPaused() && visible(R.id.play) && !visible(R.id.pause));
    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    // Seeking while paused to 2000 ms sets the exact position, and the current time shows 0:02
    // without playback.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
    Host.settle();
    assertEquals(2000, service.getPosition());
    assertEquals("0:02", text(R.id.time_current));
    click(R.id.play);
    assertTrue(service.isPlaying() && visible(R.id.pause));
    option(R.id.stop);
    // Stop rewinds, so the current time returns to 0:00.
    assertTrue(service.isStopped() && visible(R.id.play));
    assertEquals("0:00", text(R.id.time_current));

    option(R.id.goto_current_track);
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shuffleAndRepeatAreSavedAndReachTheServiceAndIcons() {
    open();
    AudioService service = service();
    // Clicking the shuffle indicator turns shuffle on, announces it in a toast, and tints the icon
    // like the play button.
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
    ImageView play = (ImageView) screen.findViewById(R.id.play);
    assertEquals(play.getColorFilter(), shuffle.getColorFilter());
    option(R.id.shuffle_mode_off);
    // With shuffle off, the indicator's tint no longer matches the play button.
    assertFalse(play.getColorFilter().equals(shuffle.getColorFilter()));

    // One click on the repeat indicator selects one-track repeat and shows the single-repeat icon.
    click(R.id.indicator_repeat);
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
    assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    option(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

    SharedPreferences saved = screen.getSharedPreferences(Host.P + "AudioActivity", Context.MODE_PRIVATE);
    // Both modes are stored as enum names in the shared preferences, so this reads SEQUENTIAL
    // ALL_TRACKS after shuffle was turned off.
    assertEquals("SEQUENTIAL ALL_TRACKS", saved.getString("PLAYLIST_MODE", "") + " " + saved.getString("REPEAT_MODE", ""));
  }

  @Test
  public void showsTagsOfLocalTracksAndTheStatusOfTheLiveStream() throws IOException {
    ShoutcastStubServer server = new ShoutcastStubServer(0);
    server.start();
    // The server starts first so that its port can go into the saved live URL.
    String live = "http://localhost:" + server.getPort() + "/stream";
    save(WEB, live);
    DataSource web = DataSource.toDataSource(WEB, new HashMap<String, String>());
    ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
    open();

    askInfo(0);
    // A bundled track has no artist or year tags, so those fields are empty and the description
    // shows instead.
    assertEquals("Morning Light|||A bundled song", field(R.id.title_text) + "|" + field(R.id.artist_text)
        + "|" + field(R.id.year_text) + "|" + field(R.id.description_text));
    askInfo(2);
    assertEquals("Night Drive|Band|2017", field(R.id.title_text) + "|" + field(R.id.artist_text)
        + "|" + field(R.id.year_text));

    askInfo(3);
    // For the live stream, the server's song title follows the track title after a blank line.
    assertEquals("K-Pop Radio\n\nTest tone - A 440 Hz", field(R.id.title_text));
    assertTrue(field(R.id.shoutcast_text).startsWith("The stream is online.\nListeners: 0 (0 unique)"));

    // Server down: the dialog still opens with the track's own details, and the URL is not asked again.
    server.stop();
    askInfo(3);
    assertEquals("K-Pop Radio|", field(R.id.title_text) + "|" + field(R.id.shoutcast_text));
    // With the server gone, the live URL is recorded as bad.
    assertEquals(live, screen.lastBadHtml);
    screen.removeDialog(2);
    select(6, 3);
    // Asked again, no info task is started for the bad URL, yet the dialog still shows the track's
    // own title.
    assertNull(screen.trackInfoTask);
    Host.settle();
    assertEquals("K-Pop Radio", field(R.id.title_text));
  }

  @Test
  public void setsSoundsAfterThePermissionStepsAndRefusesTheLiveStream() {
    open();
    // Write-settings is left at MODE_DEFAULT with both permissions denied, so the ringtone action
    // begins with the dialog.
    writeSettings(AppOpsManager.MODE_DEFAULT);
    shadowOf(Host.app).denyPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    select(1, 0);
    clickDialog(DialogInterface.BUTTON_POSITIVE);
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    // The settings screen is opened for this package through a package: data URI.
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:" + screen.getPackageName(),
        settings.getAction() + " " + settings.getData());
    shadowOf(Host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
    // Storage is denied, so no ringtone service starts.
    screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertNull(shadowOf(Host.app).getNextStartedService());

    shadowOf(Host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    select(3, 1);
    // With both permissions granted, setting the alarm starts SetRingtoneService with the sound
    // type and the row's item as extras.
    Intent set = shadowOf(Host.app).getNextStartedService();
    assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(Host.P + "SetRingtoneService.RINGTONE_TYPE", 0));
    assertEquals("Evening Rain", ((AudioItem) set.getParcelableExtra(Host.P + "SetRingtoneService.AUDIO_ITEM")).title);
    select(2, 3);
    // The live row is refused before any service starts.
    assertNull(shadowOf(Host.app).getNextStartedService());
    assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void sharesARowAndTheCurrentTrack() {
    open();
    option(R.id.share);
    assertEquals("Listening to 17 Top Songs K-Pop", shared());
    select(4, 3);
    // Sharing a live row adds its URL after the title.
    assertEquals("Listening to K-Pop Radio " + LIVE, shared());
    // Row 1 is started directly through the item-click handler.
    screen.onItemClick(1);
    Host.settle();
    option(R.id.share);
    assertEquals("Listening to Evening Rain", shared());
  }

  @Test
  public void downloadsPlaysKeepsAndDeletesTheWebFile() throws IOException {
    ShoutcastStubServer server = new ShoutcastStubServer(0);
    server.start();
    String web = "http://localhost:" + server.getPort() + "/Audio495278/track3.mp3";
    try {
      AudioCacheService.putCacheMap("audio_cache.dat", null);
      save(web, LIVE);
      open();
      AudioCacheService cache = cache();
      select(11, 2);
      Host.settle();
      File file = new File(cache.getCachedPath(web));
      // Action 11 downloads and plays the web file; the cached copy is pinned.
      assertTrue(file.exists() && cache.getCacheItem(web).pinned);
      assertEquals("Night Drive", text(R.id.track_title));

      // The screen's cache sync on reconnecting unpins a file that has gone.
      assertTrue(file.delete());
      // Running through pause, stop, start and resume makes the screen reconnect, and its cache
      // sync unpins the deleted file.
      controller.pause().stop().start().resume();
      Host.settle();
      assertFalse(cache.getCacheItem(web).pinned);
      // Action 12 downloads again and pins the file; action 19 then removes the file and unpins
      // it.
      select(12, 2);
      Host.settle();
      assertTrue(new File(cache.getCachedPath(web)).exists() && cache.getCacheItem(web).pinned);
      select(19, 2);
      Host.settle();
      assertFalse(new File(cache.getCachedPath(web)).exists() || cache.getCacheItem(web).pinned);
    } finally {
      server.stop();
    }
  }

  @Test
  public void upGoesToTheFirstOtherScreen() {
    open();
    // The action bar shows the up affordance, and pressing it starts Audio495276 and finishes this
    // screen.
    assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    assertEquals(Audio495276.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    assertTrue(screen.isFinishing());
  }
}
