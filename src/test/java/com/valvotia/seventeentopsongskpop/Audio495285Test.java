/*
 * Checks the Audio495285 screen as a user meets it, driving it under Robolectric through the
 * ScreenDriver helpers. Several tests first write a playlist with saved(), so that the screen's
 * next start loads it instead of expanding the built-in list. This lets a test choose each track's
 * uri, such as a missing asset or a web file on a local ShoutcastStubServer. Context-menu actions
 * go through action(), which selects a group and position and then settles the services, and
 * trackInfo() reads the shown dialog and closes it. Playback, the cache, shares, permissions and
 * toasts are then checked.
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
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.SeekBar;
import com.valvotia.seventeentopsongskpop.stub.ShoutcastStubServer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** What Audio495285 does, started as its own activity the way AppStart does. */
@RunWith(RobolectricTestRunner.class)
public class Audio495285Test extends ScreenDriver<Audio495285> {

  private static final String P = Host.P;
  /**
   * These are the uris the built-in playlist gives its web file and its live stream, as the
   * refresh and share tests compare.
   */
  private static final String WEB = "http://localhost:8000/Audio495285/track3.mp3";
  private static final String LIVE = "http://localhost:8000/stream";

  /** The playlist a later start loads: two assets, a web file and a live stream at these files. */
  private static void saved(String... files) throws IOException {
    // The tracks take the given files in order, with fixed titles and kinds; new String[4] passes
    // four nulls for the remaining argument.
    Playlist.Builder builder = new Playlist.Builder(app()).addTracks(files,
        new String[] {"Morning Light", "Evening Rain", "Night Drive", "K-Pop Radio"}, new String[4],
        new String[] {"ASSET", "ASSET", "WEB_FILE", "LIVE_STREAM"});
    // The id and folder match this screen, and Audio495285_playlist.json is the file a later start
    // loads, as the first test shows.
    builder.id = Audio495285.class.getName();
    builder.folder = "Audio495285/playlist_929944_495624_495285";
    new Playlist.PlaylistLoader(builder.build()).save(app(), "Audio495285_playlist.json");
  }

  /** Chooses an action of a track's context menu, then lets the services run. */
  private void action(int group, int position) {
    // select returns whether the item was handled, so an unknown group or position fails here.
    assertTrue(select(group, position));
    Host.settle();
  }

  /**
   * The texts the track-info dialog shows, "|" between sections; then OK closes it. (Robolectric
   * prepares a managed dialog only when it creates it, Android at every show: so it is removed.)
   */
  private String trackInfo() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    String shown = "";
    for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
        R.id.genre_text, R.id.shoutcast_text, R.id.description_text, R.id.source_text}) {
      // Only views that show text are joined, so a local track without tags reads Morning
      // Light|Bundled with the app.
      if (info(id) != null) {
        shown += (shown.isEmpty() ? "" : "|") + info(id);
      }
    }
    closeInfo();
    // trackInfoLoaded drops back to false once OK closes the dialog.
    assertFalse(screen.trackInfoLoaded);
    return shown;
  }

  @Test
  public void expandsAndSavesOnFirstStartLoadsTheSavedListLaterAndRefreshes() throws Exception {
    open();
    assertEquals(4, list().getItemCount());
    assertEquals("Night Drive", list().getItem(2).title);
    // Expanding on a first start also saves, so the manager reports SAVED.
    assertEquals(PlaylistStatus.SAVED, Audio495285_PlaylistManager.getStatus(screen));
    close();
    // Host.stop ends the first start's services before the file is replaced, so the next start
    // reads the new list.
    Host.stop();
    saved("track1.mp3", "track2.mp3", "http://127.0.0.1:1/saved.mp3", LIVE);
    open();
    // The loaded list keeps the saved uri for item 2; refresh rebuilds it from the built-in list
    // and puts WEB back.
    assertEquals("http://127.0.0.1:1/saved.mp3", list().getItem(2).uri);
    option(R.id.refresh);
    assertEquals(WEB, list().getItem(2).uri);
  }

  @Test
  public void playsATrackAndFollowsTheControls() {
    open();
    // onItemClick(0) plays the first track, and settling lets the service start it.
    screen.onItemClick(0);
    Host.settle();
    assertTrue(service().isPlaying());
    assertEquals("Morning Light", text(R.id.track_title));
    assertEquals("0:03", text(R.id.time_total));
    assertTrue(visible(R.id.pause) && !visible(R.id.play));
    click(R.id.pause);
    assertTrue(service().isPaused() && visible(R.id.play) && !visible(R.id.pause));
    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    // A seek to 2000 ms while paused shows as 0:02 and becomes the service's exact position.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
    Host.settle();
    assertEquals("0:02", text(R.id.time_current));
    assertEquals(2000, service().getPosition());
    // Next from Morning Light gives Evening Rain, and prev returns to it.
    click(R.id.next);
    assertEquals("Evening Rain", service().getCurrentItem().title);
    click(R.id.prev);
    assertEquals("Morning Light", service().getCurrentItem().title);
    // Once stopped there is no current track to go to, hence the toast.
    option(R.id.stop);
    assertTrue(service().isStopped() && visible(R.id.play));
    option(R.id.goto_current_track);
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shuffleAndRepeatAreSavedAndFollowedByIconsMenuAndService() {
    open();
    screen.onItemClick(0);
    Host.settle();
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    // One press of repeat from the start gives ONE_TRACK and the repeat-one icon.
    click(R.id.indicator_repeat);
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
    ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
    assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    // The menu choice overrides that mode and is saved by name under REPEAT_MODE.
    option(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    assertEquals("ALL_TRACKS", screen.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
    Menu menu = shadowOf(screen).getOptionsMenu();
    // Preparing the options menu again checks the items for the current modes.
    screen.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_all).isChecked());
  }

  @Test
  public void localTrackInfoShowsTheTagsThroughItsHelpers() throws Exception {
    // The tags are keyed by the web uri's data source, so only the web track has them; the bundled
    // tracks show just their title and source.
    DataSource web = DataSource.toDataSource(WEB);
    ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Best");
    ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_GENRE, "K-Pop");
    // gone.mp3 names an asset that does not exist; its info still shows the title and source.
    saved("track1.mp3", "gone.mp3", WEB, LIVE);
    open();
    // Group Menu.FIRST + 5 opens track info in these menus, as the results show.
    action(Menu.FIRST + 5, 2);
    assertEquals("Night Drive|Band|Best|K-Pop|File on the web", trackInfo());
    action(Menu.FIRST + 5, 0); // tags unreadable
    assertEquals("Morning Light|Bundled with the app", trackInfo());
    action(Menu.FIRST + 5, 1); // no such asset
    assertEquals("Evening Rain|Bundled with the app", trackInfo());
    screen.showDialog(3); // no track asked for
    Host.settle();
    assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void liveTrackInfoShowsTheStatusThenOnlyTheTrackOnceTheServerIsDown() throws Exception {
    ShoutcastStubServer server = new ShoutcastStubServer(0);
    // The song title is set before the server starts, so the first status request already carries
    // it.
    server.setSongTitle("Band - Song");
    server.start();
    String live = "http://localhost:" + server.getPort() + "/stream";
    saved("track1.mp3", "track2.mp3", WEB, live);
    open();
    action(Menu.FIRST + 5, 3);
    // The live status gives the title, a blank line and the song; then the listener, peak, maximum
    // and bitrate lines from the stub; then the source.
    assertEquals("K-Pop Radio\n\nBand - Song|The stream is online.\nListeners: 0 (0 unique)\n"
        + "Peak listeners: 0\nMaximum listeners: 32\nBitrate: 64 kbps|Live stream", trackInfo());
    // With the server gone the status request fails, so only the title and source remain, and the
    // stream url is kept in lastBadHtml.
    server.stop();
    action(Menu.FIRST + 5, 3);
    assertEquals("K-Pop Radio|Live stream", trackInfo());
    assertEquals(live, screen.lastBadHtml);
  }

  @Test
  public void setsASoundAfterThePermissionStepsAndRefusesALiveStream() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Writing settings is refused and storage is denied, so the first ringtone choice starts at
    // the explaining dialog.
    writeSettings(AppOpsManager.MODE_ERRORED);
    shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    open();
    action(2, 0);
    // OK starts the system screen for managing write settings.
    clickDialog(Dialog.BUTTON_POSITIVE);
    Intent writeSettings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
    writeSettings(AppOpsManager.MODE_ALLOWED);
    // The result code 0 does not stop the steps: writing is now allowed, so the screen asks for
    // storage with request code 2.
    shadowOf(screen).receiveResult(writeSettings, 0, null);
    assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
    screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    // With storage granted the screen starts SetRingtoneService; group 2 reaches it as
    // RINGTONE_TYPE 2, together with the first track's item.
    Intent set = shadowOf(Host.app).getNextStartedService();
    assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
    assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    assertEquals("track1.mp3", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
    shadowOf(Host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Position 3 is the live stream, so no service is started and a toast refuses it.
    action(3, 3);
    assertNull(shadowOf(Host.app).getNextStartedService());
    assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void sharesATrackAndTheCurrentOne() {
    open();
    action(Menu.FIRST + 3, 3);
    // Sharing the live stream adds its uri after the title; the share option gives the app name
    // until a track plays.
    assertEquals("Listening to K-Pop Radio " + LIVE, shared());
    option(R.id.share);
    assertEquals("Listening to 17 Top Songs K-Pop", shared());
    screen.onItemClick(1);
    Host.settle();
    option(R.id.share);
    assertEquals("Listening to Evening Rain", shared());
  }

  @Test
  public void downloadsAndPlaysFromTheCacheThenDeletes() throws Exception {
    ShoutcastStubServer server = new ShoutcastStubServer(0);
    server.start();
    // The saved list points the web track at the stub, so the download has real bytes to compare.
    String web = "http://127.0.0.1:" + server.getPort() + "/track3.mp3";
    saved("track1.mp3", "track2.mp3", web, LIVE);
    open();
    // In this test group 11 downloads and plays the track and group 19 deletes the download, as
    // the checks after each show.
    action(11, 2);
    AudioCacheService cache = cache();
    File file = new File(cache.getCachedPath(web));
    assertArrayEquals(served(web), Files.readAllBytes(file.toPath()));
    // The server is stopped before playback is checked, so the player must be reading the cached
    // file, as its data source confirms.
    server.stop();
    assertTrue(cache.getCacheItem(web).pinned);
    assertTrue(service().isPlaying());
    assertEquals(web, service().getCurrentItem().uri);
    assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(service().player).getDataSource());
    action(19, 2);
    assertFalse(file.exists());
  }

  @Test
  public void showsItsTitleAndGoesUpToTheFirstOtherScreen() {
    open();
    assertEquals("Seventeen Favourites", screen.getSupportActionBar().getTitle());
    assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    // Up starts Audio495276 and finishes this screen.
    option(android.R.id.home);
    assertEquals(Audio495276.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    assertTrue(screen.isFinishing());
  }
}
