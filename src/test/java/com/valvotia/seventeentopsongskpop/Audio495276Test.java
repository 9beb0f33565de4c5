/*
 * Drives the Audio495276 launcher screen through Robolectric, one scenario per test, and checks
 * what a user would see along with the state that reaches AudioService, the audio cache, the saved
 * playlist file and the system sound settings. Every test starts with open(), and most call
 * Host.settle() after a click so that queued work finishes before anything is asserted. Before
 * each test, listen() registers for the playlist manager's two broadcasts, which then collect in
 * heard. Tests that need web tracks open the screen with its URLs pointing at a chosen port, and
 * start a ShoutcastStubServer on that port only for the steps that should reach it.
 */
package com.valvotia.seventeentopsongskpop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvotia.seventeentopsongskpop.stub.ShoutcastStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/** What the launcher screen does, from its own start, with Host doing the device's part. */
@RunWith(RobolectricTestRunner.class)
public class Audio495276Test extends ScreenDriver<Audio495276> {
  /**
   * Prefix of the playlist manager's broadcast actions; heard holds the bare names given to
   * listen, as the assertions below compare them.
   */
  private static final String MANAGER = Host.P + "Audio495276.PlaylistManager.broadcast.";

  @Before
  public void listen() {
    // Runs before every test, so the broadcasts sent by the first open() are already caught.
    listen(MANAGER, "PLAYLIST_LOADED", "PLAYLIST_EXPANDED");
  }

  @Test
  public void firstStartExpandsTheArraysAndALaterStartLoadsTheSavedPlaylist() {
    open();
    // With no saved file, the first start ends by expanding the resource arrays.
    assertEquals("PLAYLIST_EXPANDED", heard.get(heard.size() - 1));
    RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    // Four rows come from the arrays; row 2, "Night Drive", is the web file used by the later
    // tests.
    assertEquals(4, adapter.getItemCount());
    assertEquals("Night Drive", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
    assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    // The expanded list is written here on first start, which is why the second open() below only
    // loads it.
    assertTrue(new File(screen.getFilesDir(), "Audio495276_playlist.json").exists());
    close();
    // Cleared so the second open's broadcasts are checked on their own: exactly one
    // PLAYLIST_LOADED and no expansion.
    heard.clear();
    open();
    assertEquals("[PLAYLIST_LOADED]", heard.toString());
    assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }

  @Test
  public void refreshExpandsAgainWithTheSpinnerShownWhileItRuns() {
    open();
    heard.clear();
    MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    screen.onOptionsItemSelected(refresh);
    // While the expansion runs, the refresh item shows a spinner as its expanded action view;
    // settling lets the work finish and collapse it again.
    assertTrue(refresh.isActionViewExpanded());
    Host.settle();
    assertEquals("[PLAYLIST_EXPANDED]", heard.toString());
    assertFalse(refresh.isActionViewExpanded());
  }

  @Test
  public void aTappedTrackPlaysAndTheControlsFollowTheService() {
    open();
    row(0).performClick();
    Host.settle();
    assertEquals("Morning Light", text(R.id.track_title));
    // Times are shown as m:ss, so this track's total length reads 0:03.
    assertEquals("0:03", text(R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    // Advancing the main looper by 1100 ms moves playback past one second, so the current time
    // reads 0:01.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    assertEquals("0:01", text(R.id.time_current));
    // Progress is in milliseconds; integer division and multiplication drop the sub-second part,
    // so 1100 becomes 1000.
    assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000 * 1000);

    click(R.id.pause);
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    // The visibility is recorded, then 600 ms pass; while paused the current time blinks, so the
    // visibility must have changed.
    int shown = screen.findViewById(R.id.time_current).getVisibility();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    assertFalse("the time blinks while paused", shown == screen.findViewById(R.id.time_current).getVisibility());
    click(R.id.play);
    assertTrue(service().isPlaying());

    click(R.id.next);
    assertEquals("Evening Rain", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Morning Light", text(R.id.track_title));
    SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
    // Calling the listener with fromUser true stands for a user drag to 2000 ms; settling lets the
    // seek reach the service.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
    Host.settle();
    assertEquals(2, service().getPosition() / 1000);

    option(R.id.stop);
    assertFalse(service().isPlaying());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    // After stop there is no current track, so going to it only shows a toast.
    option(R.id.goto_current_track);
    assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void theTrackOfTheLaunchIntentPlaysOnceAndNotAgainAfterARotation() {
    // AutoPlayTrack names row 1, which starts playing as soon as the screen opens.
    open(new Intent(app(), Audio495276.class).putExtra("AutoPlayTrack", 1));
    assertEquals("Evening Rain", text(R.id.track_title));
    assertTrue(service().isPlaying());
    option(R.id.stop);
    // After a stop, recreating the activity must not start the launch track again, so the extra is
    // acted on only once.
    recreate();
    assertFalse(service().isPlaying());
  }

  @Test
  public void shuffleAndRepeatAreSavedAndReachTheService() {
    open();
    row(0).performClick();
    Host.settle();
    // A track is played first so the modes can be read back from the running service.
    option(R.id.shuffle_mode_on);
    option(R.id.repeat_mode_all);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    close();
    // Closing and reopening keeps ALL_TRACKS, which shows the mode is saved rather than held only
    // in memory.
    open();
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    option(R.id.repeat_mode_single);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
  }

  /**
   * Address of the live stream in the default arrays, which a shared row 3 ends with.
   */
  private static final String LIVE = "http://localhost:8000/stream";

  @Test
  public void trackInfoShowsTheTagsOfAFileAndTheStatusOfALiveStream() throws IOException {
    int port = freePort();
    openServedAt(port);
    // The metadata is keyed by the web row's URI with empty headers, so the shadow retriever
    // answers for that exact source.
    DataSource web = DataSource.toDataSource(item(2).uri, new java.util.HashMap<String, String>());
    ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
    pick(0, R.string.audio_context_menu_track_info);
    assertEquals("Morning Light", info(R.id.title_text));
    assertEquals("A bundled song", info(R.id.description_text));
    closeInfo();
    pick(2, R.string.audio_context_menu_track_info);
    assertEquals("Band", info(R.id.artist_text));
    assertEquals("2017", info(R.id.year_text));
    // The album tag was never added, so its field is hidden and info returns null.
    assertEquals(null, info(R.id.album_text));
    closeInfo();

    // The server runs only during the lookup, and finally stops it even if pick throws.
    ShoutcastStubServer server = new ShoutcastStubServer(port);
    server.setSongTitle("Band - Song");
    server.start();
    try {
      pick(3, R.string.audio_context_menu_track_info);
    } finally {
      server.stop();
    }
    // The title ends with the song title the server reports, and the status text opens with the
    // online message.
    assertTrue(info(R.id.title_text).endsWith("Band - Song"));
    assertTrue(info(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
  }

  @Test
  public void withTheStreamServerDownTrackInfoShowsTheBasicInfoAndDoesNotAskThatUrlAgain() throws IOException {
    int port = freePort();
    openServedAt(port);
    // Nothing listens on the port yet, so the lookup fails.
    pick(3, R.string.audio_context_menu_track_info);
    assertEquals("K-Pop Radio", info(R.id.title_text));
    assertEquals(null, info(R.id.shoutcast_text));
    // The failed URI is recorded in lastBadHtml.
    assertEquals(item(3).uri, screen.lastBadHtml);
    closeInfo();
    ShoutcastStubServer server = new ShoutcastStubServer(port);
    server.start();
    try {
      pick(3, R.string.audio_context_menu_track_info);
    } finally {
      server.stop();
    }
    // Even with the server up, the recorded URI is not asked again, so no stream status appears.
    assertEquals(null, info(R.id.shoutcast_text));
  }

  private static void allowWriteSettings(boolean allowed) {
    // Maps yes or no onto the app-op mode that writeSettings applies: MODE_ALLOWED or
    // MODE_ERRORED.
    writeSettings(allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  private String defaultSound(int type) {
    // The system's current default for a sound type, or null when none is set, so tests can
    // compare it with null.
    android.net.Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
    return uri == null ? null : uri.toString();
  }

  @Test
  public void aTrackBecomesTheRingtoneNotificationAndAlarmSoundThroughThePermissionSteps() {
    open();
    // With write-settings refused, choosing ringtone first shows a dialog; its positive button
    // opens the system write-settings screen for a result.
    allowWriteSettings(false);
    pick(0, R.string.audio_context_menu_ringtone);
    clickDialog(Dialog.BUTTON_POSITIVE);
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    allowWriteSettings(true);
    // Returning RESULT_OK once the setting is allowed moves on to asking for external storage.
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(Host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Request code 1 answers the ringtone request; settling lets the sound be written.
    screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
    Host.settle();
    assertNotNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
    // Both permissions are now held, so notification and alarm sounds are set without any dialog.
    pick(1, R.string.audio_context_menu_notification_sound);
    pick(1, R.string.audio_context_menu_alarm_sound);
    assertNotNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    assertNotNull(defaultSound(RingtoneManager.TYPE_ALARM));
  }

  @Test
  public void soundsAreRefusedForALiveStreamOrWithoutStorageAndTheRationaleAsksFirst() {
    open();
    allowWriteSettings(true);
    // With a rationale due, choosing alarm shows the explanation dialog before any permission
    // request; its positive button then asks with request code 3.
    shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    pick(0, R.string.audio_context_menu_alarm_sound);
    assertEquals(null, shadowOf(screen).getLastRequestedPermission());
    clickDialog(Dialog.BUTTON_POSITIVE);
    assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
    shadowOf(Host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // A live stream can't become a sound file, so it is refused with a toast naming the sound
    // type.
    pick(3, R.string.audio_context_menu_alarm_sound);
    assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
        ShadowToast.getTextOfLatestToast());
    // With storage unmounted, even a local track is refused, and the alarm default stays unset.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    pick(0, R.string.audio_context_menu_alarm_sound);
    assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
        ShadowToast.getTextOfLatestToast());
    assertEquals(null, defaultSound(RingtoneManager.TYPE_ALARM));
  }

  @Test
  public void shareSendsTheChosenTrackOrTheCurrentOneOrTheAppLabel() {
    open();
    option(R.id.share);
    // With nothing playing, the shared text names the app itself.
    assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), shared());
    pick(3, R.string.audio_context_menu_share);
    assertTrue(shared().endsWith(LIVE));
    // Once row 1 is playing, sharing from the menu names that track.
    row(1).performClick();
    Host.settle();
    option(R.id.share);
    assertEquals(screen.getString(R.string.listening_to, "Evening Rain"), shared());
  }

  @Test
  public void aWebTrackIsDownloadedPlaysFromTheCacheStaysCachedAfterARestartAndIsDeleted() throws IOException {
    // Port 0 lets the server take any free port, which openServedAt then puts into the web track's
    // URL.
    ShoutcastStubServer web = new ShoutcastStubServer(0);
    web.start();
    String uri;
    String path;
    try {
      openServedAt(web.getPort());
      uri = item(2).uri;
      choose(2, R.string.audio_context_menu_download);
      pick(2, R.string.audio_context_menu_cancel_download);
      // Cancelling straight after the download starts leaves the cache entry CANCELLED.
      assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(uri).state);
      pick(2, R.string.audio_context_menu_download_and_play);
      path = cache().getCachedPath(uri);
      // The cached file must match the served bytes exactly.
      assertArrayEquals(served(uri), Files.readAllBytes(new File(path).toPath()));
    } finally {
      web.stop();
    }
    assertEquals("Night Drive", text(R.id.track_title));
    // The server is stopped by now, yet the player's source is the cached path, so playback comes
    // from the cache.
    assertEquals(DataSource.toDataSource(path), shadowOf(service().player).getDataSource());
    close();
    // The host is stopped and the screen reopened, so pinned must come from saved cache state.
    Host.stop();
    open();
    assertTrue(cache().getCacheItem(uri).pinned);
    pick(2, R.string.audio_context_menu_delete_download);
    assertFalse(new File(path).exists());
  }

  @Test
  public void upGoesToAnotherScreenOfTheParentList() {
    open();
    screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    String parent = shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    // The up target is one of the screen's parent class names but never the screen itself, and the
    // screen finishes.
    assertTrue(java.util.Arrays.asList(screen.getParentClassNamesArray()).contains(parent));
    assertFalse(parent.equals(Audio495276.class.getName()));
    assertTrue(screen.isFinishing());
  }
}
