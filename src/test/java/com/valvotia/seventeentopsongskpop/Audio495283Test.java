/*
 * Drives the Audio495283 screen under Robolectric through the ScreenDriver helpers, the way a user
 * would: it opens and closes the screen, taps rows and controls, and chooses options and
 * context-menu items. It then checks the views, the playback service, the download cache, toasts
 * and started intents. Progress waits on broadcasts: listen() records the playlist and ringtone
 * broadcasts in heard, and open() and close() clear that record and wait for SAVED, so each test
 * starts and ends after the playlist has been written. A local ShoutcastStubServer answers
 * stream-status and web-file requests, and the metadata retriever's shadow supplies tags.
 */
package com.valvotia.seventeentopsongskpop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvotia.seventeentopsongskpop.stub.ShoutcastStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

/** What screen Audio495283 does, started as its own activity with Host doing the device's part. */
@RunWith(RobolectricTestRunner.class)
public class Audio495283Test extends ScreenDriver<Audio495283> {
  @Before
  public void listen() {
    // Each call gives an action prefix and the suffixes to record; heard then holds those suffixes
    // in arrival order, which is why a first start reads as [NOT_LOADED, EXPANDED, SAVED].
    listen(Host.P + "SetRingtoneService.", "RINGTONE_SET");
    listen(Host.P + "Audio495283.PlaylistManager.broadcast.PLAYLIST_", "LOADED", "NOT_LOADED", "EXPANDED", "SAVED");
  }

  /** Local broadcasts outlive a test: so do the data sources' transforms. */
  @After
  public void closeDown() {
    // The track-info test sets a transform that maps every file-descriptor source to one key; if
    // it were not reset, those tags would reach later tests.
    DataSource.reset();
  }

  /** Starts the screen and waits until its playlist, expanded or loaded, has been saved. */
  @Override
  protected void open() {
    // The record is cleared first so that only this start's own SAVED can end the wait, not one
    // still recorded from an earlier open or close.
    heard.clear();
    super.open();
    await(() -> heard.contains("SAVED"));
  }

  @Override
  protected void close() {
    // Closing saves the playlist too, so waiting for its SAVED means a following open() starts
    // only after that save.
    heard.clear();
    super.close();
    await(() -> heard.contains("SAVED"));
  }

  private MenuItem menuItem(int id) {
    // Items come from the toolbar's own menu, so their checked and expanded states are the ones
    // the screen set on it.
    return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
  }

  /**
   * Title|artist|album|year|description|stream lines shown ("" when hidden), closed with OK.
   * Android prepares a dialog on each showing, Robolectric on creation only: so it is removed.
   */
  private String trackInfo(int position) {
    pick(position, R.string.audio_context_menu_track_info);
    // Choosing the item does not show the dialog at once; the wait holds until the screen marks
    // the info as showing.
    await(() -> screen.showingTrackInfo);
    String shown = "";
    for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
        R.id.description_text, R.id.shoutcast_text}) {
      // A view with nothing shown adds an empty field, so the result always has six separators.
      // For example, an asset with an artist and a year but no album reads Morning Light|Studio
      // Band||2017|A bundled song||.
      shown += (info(id) == null ? "" : info(id)) + "|";
    }
    closeInfo();
    assertFalse(screen.showingTrackInfo);
    return shown;
  }

  /** Settings.System.canWrite answers from this app op. */
  private static void canWrite(boolean allowed) {
    writeSettings(allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  @Test
  public void firstStartExpandsALaterStartLoadsAndRefreshExpandsAgain() {
    open();
    // A first start has no saved playlist, so loading fails, the built-in list is expanded and
    // then saved.
    assertEquals("[NOT_LOADED, EXPANDED, SAVED]", heard.toString());
    assertEquals("K-Pop Hits", screen.getSupportActionBar().getTitle().toString());
    assertEquals("Evening Rain", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
    close();
    open();
    // The second start finds the saved file, so it loads and saves it without expanding.
    assertEquals("[LOADED, SAVED]", heard.toString());
    assertNotNull(row(3));
    heard.clear();
    MenuItem refresh = menuItem(R.id.refresh);
    screen.onOptionsItemSelected(refresh);
    // The refresh item's action view stays expanded while the playlist is rebuilt and collapses
    // once it is saved.
    assertTrue(refresh.isActionViewExpanded());
    await(() -> heard.contains("SAVED"));
    assertEquals("[EXPANDED, SAVED]", heard.toString());
    assertFalse(refresh.isActionViewExpanded());
  }

  @Test
  public void aTappedTrackPlaysAndTheControlsFollowTheService() {
    open();
    row(1).performClick();
    // Host.settle lets the playback service act on the start request before the views are read.
    Host.settle();
    assertEquals("Evening Rain 0:03", text(R.id.track_title) + " " + text(R.id.time_total));
    assertTrue(visible(R.id.pause));
    // 1100 ms of main-looper time passes the one-second mark, so the current time reads 0:01.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    assertEquals("0:01", text(R.id.time_current));

    click(R.id.pause);
    assertTrue(visible(R.id.play));
    boolean before = visible(R.id.time_current);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    // While paused the current time is toggled on a timer, so 600 ms later its visibility must
    // differ from what it was.
    assertFalse("the time blinks while paused", before == visible(R.id.time_current));
    click(R.id.play);
    assertTrue(service().isPlaying() && visible(R.id.time_current));

    click(R.id.next);
    String next = text(R.id.track_title);
    click(R.id.prev);
    click(R.id.prev);
    // From Evening Rain (row 1), next gives Night Drive; two prevs then step back through Evening
    // Rain to Morning Light.
    assertEquals("Night Drive Morning Light", next + " " + text(R.id.track_title));
    SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
    // A user change to 2000 is a position in milliseconds: the service seeks to 2000, 2000 / 1000
    // = 2, and the label reads 0:02.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
    Host.settle();
    assertEquals("2 0:02", service().getPosition() / 1000 + " " + text(R.id.time_current));

    // Stop resets the time to 0:00 and leaves no current track, so goto_current_track can only
    // show a toast.
    option(R.id.stop);
    assertTrue(service().isStopped() && visible(R.id.play));
    assertEquals("0:00", text(R.id.time_current));
    option(R.id.goto_current_track);
    assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shuffleAndRepeatFromTheControlsAndTheMenuAreSavedAndReachTheService() {
    open();
    click(R.id.indicator_shuffle);
    assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    // After the second press of repeat the toast names repeating all songs, the mode the reopened
    // service later reports as ALL_TRACKS.
    click(R.id.indicator_repeat);
    assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    close();
    open(); // the modes were saved, and a new service gets them
    assertEquals("SHUFFLE ALL_TRACKS", service().getShuffleMode() + " " + service().getRepeatMode());
    // The menu is rebuilt and the looper idled so that the preparation step marks the saved modes
    // as checked.
    screen.invalidateOptionsMenu();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
    option(R.id.shuffle_mode_off);
    option(R.id.repeat_mode_single);
    assertEquals("SEQUENTIAL ONE_TRACK", service().getShuffleMode() + " " + service().getRepeatMode());
    // The repeat mode is stored by its name under REPEAT_MODE in the AudioActivity preferences.
    assertEquals("ONE_TRACK", screen.getSharedPreferences(Host.P + "AudioActivity", 0).getString("REPEAT_MODE", null));
    assertEquals(R.drawable.ic_repeat_one_black_24dp,
        shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
  }

  @Test
  public void trackInfoShowsTheTagsOfAnAssetAndTheStatusOfALiveStreamOrItsOwnDetails() throws IOException {
    // Any source opened from a file descriptor becomes the key asset, so the tags below are found
    // whichever bundled file is read.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Studio Band");
    ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
    // Port 0 lets the server take a free port; getPort returns the port it bound, and the expected
    // stream url below is built from it.
    ShoutcastStubServer radio = new ShoutcastStubServer(0);
    radio.start();
    radio.setSongTitle("Band - Song");
    openServedAt(radio.getPort());
    assertEquals("Morning Light|Studio Band||2017|A bundled song||", trackInfo(0));
    // Only the start is compared, because the status goes on with more lines after the listener
    // count.
    assertTrue(trackInfo(3).startsWith("K-Pop Radio\n\nBand - Song||||A live stream|The stream is online.\nListeners: 0"));

    radio.stop(); // no answer: the track's own details, and the url is kept as a bad one
    assertEquals("K-Pop Radio||||A live stream||", trackInfo(3));
    assertEquals("http://localhost:" + radio.getPort() + "/stream", screen.lastBadHtml);

    screen.showDialog(3); // with no track asked about
    Host.settle();
    assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aTrackBecomesRingtoneNotificationOrAlarmSoundAfterThePermissionSteps() {
    // External storage is reported as mounted before the screen opens, as the ringtone steps
    // expect.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    open();
    heard.clear();
    // Writing system settings is refused, so choosing the ringtone first shows a dialog; its OK
    // button starts the settings screen for this package.
    canWrite(false);
    pick(0, R.string.audio_context_menu_ringtone);
    clickDialog(DialogInterface.BUTTON_POSITIVE);
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals("package:" + app().getPackageName(), settings.getDataString());
    canWrite(true);
    // Writing is allowed before the result comes back, so the screen moves on to ask for external
    // storage.
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    String[] storage = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage[0]);
    shadowOf(app()).grantPermissions(storage);
    // A grant result of 0 is PERMISSION_GRANTED; the ringtone is then set, and its broadcast is
    // the one heard counts.
    screen.onRequestPermissionsResult(1, storage, new int[] {0});
    await(() -> heard.size() == 1);
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

    pick(1, R.string.audio_context_menu_notification_sound); // both permissions held: at once
    await(() -> heard.size() == 2);
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

    shadowOf(app()).denyPermissions(storage);
    pick(0, R.string.audio_context_menu_alarm_sound);
    // A result of -1 is PERMISSION_DENIED, so nothing is set: there is no alarm uri and no third
    // broadcast.
    screen.onRequestPermissionsResult(3, storage, new int[] {-1});
    Host.settle();
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    shadowOf(app()).grantPermissions(storage);
    // Row 3 is the live stream, which is refused with a toast even though storage is granted.
    pick(3, R.string.audio_context_menu_alarm_sound);
    assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
    assertEquals("[RINGTONE_SET, RINGTONE_SET]", heard.toString());
  }

  @Test
  public void sharesATrackAndTheCurrentTrack() {
    open();
    pick(3, R.string.audio_context_menu_share);
    // Sharing a track names it and, for the live stream, adds its url; the share option gives the
    // app's title while nothing plays and the current track's title once one does.
    assertEquals("Listening to K-Pop Radio http://localhost:8000/stream", shared());
    option(R.id.share);
    assertEquals("Listening to 17 Top Songs K-Pop", shared());
    row(0).performClick();
    Host.settle();
    option(R.id.share);
    assertEquals("Listening to Morning Light", shared());
  }

  @Test
  public void downloadsAWebFileToPlayItAndDeletesIt() throws IOException {
    ShoutcastStubServer web = new ShoutcastStubServer(0);
    web.start();
    try {
      // The stub serves the web file, so the downloaded bytes can be compared with what the server
      // sends.
      openServedAt(web.getPort());
      pick(2, R.string.audio_context_menu_download_and_play);
      // Download-and-play ends in playback, so the wait is on the service playing.
      await(() -> service().isPlaying());
      assertEquals("Night Drive", text(R.id.track_title));
      AudioCacheService cache = cache();
      String uri = "http://localhost:" + web.getPort() + "/Audio495283/track3.mp3";
      File file = new File(cache.getCachedPath(uri));
      assertArrayEquals(served(uri), Files.readAllBytes(file.toPath()));
      assertTrue(cache.getCacheItem(uri).pinned);

      pick(2, R.string.audio_context_menu_delete_download);
      // The delete is awaited rather than assumed done when pick returns; the cache item is
      // unpinned as well.
      await(() -> !file.exists());
      assertFalse(file.exists() || cache.getCacheItem(uri).pinned);
    } finally {
      // The server is stopped in finally so that a failed assertion does not leave its port bound.
      web.stop();
    }
  }

  @Test
  public void upGoesToTheFirstOtherScreenAndTheControlsTakeTheToolbarColours() {
    open();
    assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    // The track title takes the primary colour of the theme that the toolbar_theme attribute
    // names.
    int toolbarText = ThemeUtils.getPrimaryColor(
        ThemeUtils.getTheme(screen, ThemeUtils.getAttributeResourceId(screen, R.attr.toolbar_theme)));
    assertEquals(toolbarText, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
    screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    // Up starts Audio495276.
    assertEquals(Audio495276.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }
}
