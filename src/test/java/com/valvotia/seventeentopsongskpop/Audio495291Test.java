/*
 * Drives the Audio495291 screen through Robolectric the way a user would: tapping rows, menu items
 * and controls, then checking visible text, the playing service's state, toasts, started intents
 * and cache contents. Row indexes follow the playlist's track order. Row 3 is the live stream, and
 * several tests reuse its item uri. Before each test the listener records the playlist manager's
 * LOADED and EXPANDED broadcasts, so the order of expanding and loading can be asserted. The
 * helpers called without a qualifier (open, close, pick, option, click, service, cache and others)
 * are inherited from ScreenDriver.
 */
package com.valvotia.seventeentopsongskpop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvotia.seventeentopsongskpop.stub.ShoutcastStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** What Audio495291 does, started as its own activity, with Host doing the device's part. */
@RunWith(RobolectricTestRunner.class)
public class Audio495291Test extends ScreenDriver<Audio495291> {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void listen() {
    // Both suffixes share the manager's broadcast prefix, and registering before every test means
    // the first open is observed from its start.
    listen(Host.P + "Audio495291.PlaylistManager.broadcast.PLAYLIST_", "LOADED", "EXPANDED");
  }

  @Test
  public void firstStartExpandsALaterStartLoadsAndRefreshExpandsAgain() {
    // On the first open the playlist is expanded, so EXPANDED is the last broadcast heard, and the
    // track title shows no_track because nothing is playing yet.
    open();
    assertEquals("EXPANDED", heard.get(heard.size() - 1));
    assertEquals("Night Drive", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
    assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    close();
    // Clearing heard before reopening lets the next check compare the exact sequence: a later
    // start only loads the saved playlist.
    heard.clear();
    open();
    assertEquals("[LOADED]", heard.toString());
    MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    // Refresh expands its action view while the work runs; once Host.settle lets it finish, a
    // LOADED then EXPANDED pair is heard and the view collapses.
    screen.onOptionsItemSelected(refresh);
    assertTrue(refresh.isActionViewExpanded());
    Host.settle();
    assertEquals("[LOADED, EXPANDED]", heard.toString());
    assertFalse(refresh.isActionViewExpanded());
  }

  @Test
  public void aTappedTrackPlaysAndTheControlsFollowTheService() {
    open();
    // Host.settle lets the service prepare and start the tapped track before the title, total time
    // and pause button are read.
    row(0).performClick();
    Host.settle();
    assertEquals("Morning Light", text(R.id.track_title));
    assertEquals("0:03", text(R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    // Idling the main looper for 1100 ms lets the screen's position updates run past the first
    // second, so the current time reads 0:01.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    assertEquals("0:01", text(R.id.time_current));
    click(R.id.pause);
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    assertTrue(service().isPlaying());
    click(R.id.next);
    assertEquals("Evening Rain", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Morning Light", text(R.id.track_title));
    SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
    // Calling the listener with fromUser true imitates a drag to 2000 ms. The position is then
    // compared in whole seconds (2000 / 1000 = 2), so a few extra milliseconds of play still pass.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
    Host.settle();
    assertEquals(2, service().getPosition() / 1000);
    option(R.id.stop);
    assertFalse(service().isPlaying());
    // After stop there is no current track, so jumping to it only shows the no_current_track
    // toast.
    option(R.id.goto_current_track);
    assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shuffleAndRepeatAreSavedAndReachTheService() {
    open();
    row(0).performClick();
    Host.settle();
    // Shuffle is set from the menu and repeat from its indicator; one tap on the repeat indicator
    // here switches to repeating the current song, as the toast and drawable confirm.
    option(R.id.shuffle_mode_on);
    click(R.id.indicator_repeat);
    assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
    assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat))
        .getDrawable()).getCreatedFromResId());
    close();
    // Reopening checks that the shuffle choice was saved and handed to the service again.
    open();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    option(R.id.repeat_mode_all);
    // Tapping the shuffle indicator while shuffling switches back to sequential.
    click(R.id.indicator_shuffle);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
  }

  @Test
  public void trackInfoShowsTheTagsOfAnAssetAndTheStatusOfTheLiveStream() throws Exception {
    // Port 0 lets the stub server take any free port, and openServedAt points the screen's web
    // items at it.
    ShoutcastStubServer radio = new ShoutcastStubServer(0);
    radio.start();
    openServedAt(radio.getPort());
    // Every asset's descriptor is one data source with these tags.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    DataSource asset = DataSource.toDataSource("asset");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
    pick(0, R.string.audio_context_menu_track_info);
    // No album tag is registered, so that view's text comes back null and appears as "null" in the
    // joined string; the description comes from the playlist's resources.
    assertEquals("Morning Light Band null 2017 A bundled song", info(R.id.title_text) + " "
        + info(R.id.artist_text) + " " + info(R.id.album_text) + " " + info(R.id.year_text) + " " + info(R.id.description_text));
    closeInfo();

    // While the stream server is up, the title gains the current song after a blank line, and the
    // stream status begins with the online text.
    pick(3, R.string.audio_context_menu_track_info);
    assertEquals("K-Pop Radio\n\nTest tone - A 440 Hz", info(R.id.title_text));
    assertTrue(info(R.id.shoutcast_text).startsWith("The stream is online."));
    closeInfo();
    // After the server stops, only the station name is left, the status view has no text, and the
    // screen keeps the stream's uri in lastBadHtml.
    radio.stop();
    pick(3, R.string.audio_context_menu_track_info);
    assertEquals("K-Pop Radio", info(R.id.title_text));
    assertNull(info(R.id.shoutcast_text));
    assertEquals(item(3).uri, screen.lastBadHtml);
  }

  @Test
  public void soundsTakeThePermissionStepsAndALiveStreamIsRefused() {
    // Mounted storage and an errored write-settings op set up the first step: the dialog's
    // positive button sends the user to the system screen that manages write settings for this
    // package.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    writeSettings(AppOpsManager.MODE_ERRORED);
    open();
    pick(0, R.string.audio_context_menu_ringtone);
    clickDialog(DialogInterface.BUTTON_POSITIVE);
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    assertEquals("package:" + app.getPackageName(), settings.getDataString());
    // The op is allowed before the result comes back, so the screen moves on and asks for storage
    // permission with request code 1.
    writeSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings, 0, null);
    assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
    // Denying storage ends the chain, so no service is started.
    screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertNull(shadowOf(app).getNextStartedService());

    // Granted, the sound goes to SetRingtoneService (tested on its own) at once.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    choose(1, R.string.audio_context_menu_notification_sound);
    Intent set = shadowOf(app).getNextStartedService();
    String extra = Host.P + "SetRingtoneService.";
    assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
    assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(extra + "RINGTONE_TYPE", 0));
    assertEquals("Evening Rain", ((AudioItem) set.getParcelableExtra(extra + "AUDIO_ITEM")).title);
    assertEquals("Audio495291/playlist_929944_495624_495291", set.getStringExtra(extra + "AUDIO_FOLDER"));
    // A live stream is refused with a toast rather than going through the permission steps.
    pick(3, R.string.audio_context_menu_alarm_sound);
    assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aTrackAndTheCurrentTrackAreShared() {
    open();
    // With nothing playing, sharing the current track shares the app's title. Sharing the stream
    // row adds its uri after its name.
    option(R.id.share);
    assertEquals("Listening to 17 Top Songs K-Pop", shared());
    pick(3, R.string.audio_context_menu_share);
    assertEquals("Listening to K-Pop Radio " + item(3).uri, shared());
    // Once row 1 plays, sharing the current track uses that track's title.
    row(1).performClick();
    Host.settle();
    option(R.id.share);
    assertEquals("Listening to Evening Rain", shared());
  }

  @Test
  public void cacheDownloadsPlaysDeletesAndTheSyncDropsAMissingFile() throws Exception {
    ShoutcastStubServer web = new ShoutcastStubServer(0);
    web.start();
    try {
      // The web item points at the stub server, so the cached file can be compared byte for byte
      // with what the server sends for that uri.
      openServedAt(web.getPort());
      String uri = item(2).uri;
      pick(2, R.string.audio_context_menu_download_and_play);
      File file = new File(cache().getCachedPath(uri));
      assertArrayEquals(served(uri), Files.readAllBytes(file.toPath()));
      assertEquals("Night Drive", text(R.id.track_title));
      assertTrue(service().isPlaying());
      // Deleting the download removes the file and unpins the entry; a plain download writes the
      // file and pins it again.
      pick(2, R.string.audio_context_menu_delete_download);
      assertFalse(file.exists() || cache().getCacheItem(uri).pinned);
      pick(2, R.string.audio_context_menu_download);
      assertTrue(file.exists() && cache().getCacheItem(uri).pinned);
      close();
      // The file is removed while the screen is closed, leaving a pinned entry with no file, which
      // the sync on the next open finds and unpins.
      assertTrue(file.delete());
      open();
      assertFalse(cache().getCacheItem(uri).pinned);
    } finally {
      // Stopping in finally frees the port even when an assertion fails.
      web.stop();
    }
  }

  @Test
  public void upGoesToTheFirstOtherScreen() {
    open();
    // Up starts Audio495276 and finishes this screen.
    option(android.R.id.home);
    Intent up = shadowOf(screen).getNextStartedActivity();
    assertEquals(Audio495276.class.getName(), up.getComponent().getClassName());
    assertTrue(screen.isFinishing());
  }
}
