/*
 * Exercises the Audio495287 screen under Robolectric with the ScreenDriver helpers. It covers
 * playlist loading and refresh, playback controls, shuffle and repeat, and track info for bundled
 * tracks and live streams. It also covers ringtone permissions, sharing, downloads and toolbar
 * colours. Only the LOADED and EXPANDED playlist broadcasts are recorded, and close() also stops
 * Host, so every reopen is a new start that must read back what the previous one saved.
 * Live-stream status and web files come from a local ShoutcastStubServer, and the list's uris are
 * read from the adapter behind the rows.
 */
package com.valvotia.seventeentopsongskpop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.valvotia.seventeentopsongskpop.stub.ShoutcastStubServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** What Audio495287 does, started as its own activity, with Host doing the device's part. */
@RunWith(RobolectricTestRunner.class)
public class Audio495287Test extends ScreenDriver<Audio495287> {
  /**
   * This is the value of Manifest.permission.WRITE_EXTERNAL_STORAGE, which the tests grant or deny
   * on the application's shadow.
   */
  private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void listen() {
    // No SAVED suffix is listened for, so heard shows only whether the playlist was loaded or
    // expanded.
    listen(Host.P + "Audio495287.PlaylistManager.broadcast.PLAYLIST_", "LOADED", "EXPANDED");
  }

  /** The screen ends, and with it the app's process: no service outlives it. */
  @Override
  protected void close() {
    super.close();
    // Stopping Host after the screen means no service or its state carries over into the next
    // open().
    Host.stop();
  }

  private Menu menu() {
    return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
  }

  private String uri(int position) {
    // The row's parent is the RecyclerView, and its PlaylistAdapter gives the uri at any position,
    // including ports set by openServedAt.
    return ((PlaylistAdapter) ((RecyclerView) row(0).getParent()).getAdapter()).getItem(position).uri;
  }

  @Test
  public void expandsThenLoadsAndRefreshes() {
    open();
    // A first start has nothing to load, so it expands.
    assertEquals("[EXPANDED]", heard.toString());
    assertEquals("Night Drive A live stream", text(row(2), R.id.row_title) + " " + text(row(3), R.id.row_description));
    close(); // the later start loads what the first one saved
    heard.clear();
    open();
    assertEquals("[LOADED]", heard.toString());
    assertEquals("Evening Rain", text(row(1), R.id.row_title));

    heard.clear();
    MenuItem refresh = menu().findItem(R.id.refresh);
    screen.onOptionsItemSelected(refresh);
    // The refresh action view stays expanded while the list is rebuilt, then collapses.
    assertTrue(refresh.isActionViewExpanded());
    Host.settle();
    assertEquals("[EXPANDED]", heard.toString());
    assertFalse(refresh.isActionViewExpanded());
  }

  @Test
  public void playsATappedTrackAndTheControlsFollow() {
    open();
    click(row(0));
    // Clicking row 0 starts Morning Light, whose length is 0:03.
    assertEquals("Morning Light 0:03", text(R.id.track_title) + " " + text(R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    // 1100 ms of main-looper time crosses the first second, so the current time reads 0:01.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    assertEquals("0:01", text(R.id.time_current));

    click(R.id.pause);
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    int shown = screen.findViewById(R.id.time_current).getVisibility();
    // While paused the time blinks, so after 600 ms its visibility must have changed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    assertFalse("the time blinks while paused", shown == screen.findViewById(R.id.time_current).getVisibility());
    click(R.id.play);
    assertTrue(service().isPlaying());
    click(R.id.next);
    assertEquals("Evening Rain", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Morning Light", text(R.id.track_title));
    SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
    // A user change to 2000 seeks the service to 2000 ms, and 2000 / 1000 = 2 seconds.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
    Host.settle();
    assertEquals(2, service().getPosition() / 1000);

    option(R.id.stop);
    assertFalse(service().isPlaying());
    option(R.id.goto_current_track);
    assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shuffleAndRepeatAreSavedAndReachTheService() {
    open();
    click(row(0));
    // Shuffle followed by one repeat press, with a track playing, gives SHUFFLE and ONE_TRACK in
    // the service.
    click(R.id.indicator_shuffle);
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    assertEquals("SHUFFLE ONE_TRACK", service().getShuffleMode() + " " + service().getRepeatMode());
    // The menu choice replaces ONE_TRACK with ALL_TRACKS, and the reopened screen shows both saved
    // modes checked.
    option(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    close();

    open();
    Menu menu = menu();
    screen.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_all).isChecked());
  }

  @Test
  public void trackInfoShowsTheTagsOfABundledTrack() {
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset"); // whichever asset is read
    DataSource asset = DataSource.toDataSource("asset");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
    open();
    pick(1, R.string.audio_context_menu_track_info);
    // Row 1's own description follows the tags read from the asset.
    assertEquals("Evening Rain Band 2017 Another bundled song", info(R.id.title_text) + " "
        + info(R.id.artist_text) + " " + info(R.id.year_text) + " " + info(R.id.description_text));
    // No album tag was added, so the album view shows nothing.
    assertNull(info(R.id.album_text));
  }

  @Test
  public void trackInfoShowsTheLiveStreamsStatusOrWithTheServerDownOnlyItsTitle() throws Exception {
    ShoutcastStubServer radio = new ShoutcastStubServer(0);
    radio.setSongTitle("Band - Song");
    radio.start();
    try {
      openServedAt(radio.getPort());
      pick(3, R.string.audio_context_menu_track_info);
    } finally {
      // The first pick has already fetched the status, so the server can stop before the checks.
      radio.stop();
    }
    // The title and status lines are joined with the platform line separator, so the expected text
    // uses it too.
    String eol = System.getProperty("line.separator");
    assertEquals("K-Pop Radio" + eol + eol + "Band - Song", info(R.id.title_text));
    assertTrue(info(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online) + eol));
    closeInfo();

    pick(3, R.string.audio_context_menu_track_info);
    assertEquals("K-Pop Radio A live stream", info(R.id.title_text) + " " + info(R.id.description_text));
    // The second pick cannot reach the stream, so it shows the title and description but no
    // status.
    assertNull(info(R.id.shoutcast_text));
    assertEquals(uri(3), screen.lastBadHtml); // not asked again
  }

  @Test
  public void setsSoundsAfterThePermissionStepsButNotTheLiveStream() {
    open();
    // Writing settings is refused after the screen is up, so the ringtone choice first goes
    // through the dialog.
    writeSettings(AppOpsManager.MODE_ERRORED);
    pick(0, R.string.audio_context_menu_ringtone);
    clickDialog(AlertDialog.BUTTON_POSITIVE);
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    writeSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(app).denyPermissions(STORAGE);
    // Storage is denied before the result arrives, so the screen goes on to request it with code
    // 1.
    shadowOf(screen).receiveResult(settings, 0, null);
    Host.settle();
    assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(STORAGE);
    // Granting storage completes the ringtone step, so the default ringtone uri is set.
    screen.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
    Host.settle();
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

    pick(1, R.string.audio_context_menu_notification_sound); // access is granted now
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    // The live stream is refused with a toast that names the alarm sound, and no alarm is set.
    pick(3, R.string.audio_context_menu_alarm_sound);
    assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
        ShadowToast.getTextOfLatestToast());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
  }

  @Test
  public void sharesATrackAndTheOnePlaying() {
    open();
    pick(3, R.string.audio_context_menu_share);
    Intent share = shadowOf(screen).getNextStartedActivity();
    // The share is ACTION_SEND, with the title followed by the stream's uri as its text.
    assertEquals(Intent.ACTION_SEND + " Listening to K-Pop Radio " + uri(3),
        share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
    click(row(1));
    // Once a track plays, the share option names it.
    option(R.id.share);
    assertEquals("Listening to Evening Rain",
        shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void downloadsPlaysDeletesAndTheSyncDropsAMissingFile() throws Exception {
    ShoutcastStubServer web = new ShoutcastStubServer(0);
    web.start();
    try {
      openServedAt(web.getPort());
      // The web track's uri is read from the list, so it carries the stub's port.
      String uri = uri(2);
      pick(2, R.string.audio_context_menu_download_and_play);
      File file = new File(cache().getCachedPath(uri));
      assertArrayEquals(served(uri), Files.readAllBytes(file.toPath()));
      assertTrue(cache().getCacheItem(uri).pinned && service().isPlaying());
      assertEquals("Night Drive", text(R.id.track_title));
      // Deleting removes the file and unpins the item; a plain download then pins it again.
      pick(2, R.string.audio_context_menu_delete_download);
      assertFalse(file.exists() || cache().getCacheItem(uri).pinned);
      pick(2, R.string.audio_context_menu_download);
      assertTrue(file.exists() && cache().getCacheItem(uri).pinned);
      close();
      // The file is removed while the app is down, so the next start finds it missing and unpins
      // its cache item.
      assertTrue(file.delete());
      open();
      assertFalse(cache().getCacheItem(uri).pinned);
    } finally {
      web.stop();
    }
  }

  @Test
  public void upAndToolbarColours() {
    open();
    // The first colour becomes the controls' background and the second the track title's text
    // colour.
    screen.onToolbarSwatchReady(0xff112233, 0xff445566);
    assertEquals(0xff112233, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
    assertEquals(0xff445566, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
    option(android.R.id.home);
    // Up starts Audio495276 and finishes this screen.
    assertEquals(Audio495276.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    assertTrue(screen.isFinishing());
  }
}
