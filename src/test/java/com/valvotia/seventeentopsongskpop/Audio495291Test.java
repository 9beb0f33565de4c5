package com.valvotia.seventeentopsongskpop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import com.valvotia.seventeentopsongskpop.stub.ShoutcastStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Audio495291's jobs, started as its own activity, with Host doing the device's part. */
@RunWith(RobolectricTestRunner.class)
public class Audio495291Test {
  private static final String MANAGER = Host.P + "Audio495291.PlaylistManager.broadcast.PLAYLIST_";
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> heard = new ArrayList<String>();
  private ActivityController<Audio495291> controller;
  private Audio495291 screen;

  private final BroadcastReceiver listener = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      heard.add(intent.getAction().substring(MANAGER.length()));
    }
  };

  @Before
  public void listen() {
    IntentFilter filter = new IntentFilter(MANAGER + "LOADED");
    filter.addAction(MANAGER + "EXPANDED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
  }

  /** Nothing of this test stays in the app-wide LocalBroadcastManager. */
  @After
  public void stop() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
    if (controller != null && !controller.get().isDestroyed()) {
      close();
    }
  }

  private void open() {
    Host.start();
    controller = Robolectric.buildActivity(Audio495291.class).setup();
    Host.settle();
    screen = controller.get();
  }

  private void close() {
    controller.pause().stop().destroy();
    Host.settle();
  }

  /** The saved playlist's web file and live stream are then served at port. */
  private void openServedAt(int port) throws Exception {
    open();
    close();
    File saved = new File(app.getFilesDir(), "Audio495291_playlist.json");
    String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
    Files.write(saved.toPath(), json.replace("localhost:8000", "localhost:" + port).getBytes(StandardCharsets.UTF_8));
    open();
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /** Laid out anew, the row shows the adapter's latest data. */
  private View row(int position) {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 2000);
    return list.getLayoutManager().findViewByPosition(position);
  }

  private AudioItem item(int position) {
    return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    Host.settle();
  }

  private void option(int id) {
    screen.onOptionsItemSelected(new RoboMenuItem(id));
    Host.settle();
  }

  private void pick(int position, int title) {
    choose(position, title);
    Host.settle();
  }

  /** Long-presses a row and picks the context-menu item with that title. */
  private void choose(int position, int title) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(position).createContextMenu(menu);
    MenuItem chosen = null;
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
        chosen = menu.getItem(i);
      }
    }
    assertNotNull(screen.getString(title), chosen);
    screen.onContextItemSelected(chosen);
  }

  private AudioCacheService cache() {
    return (AudioCacheService) Host.running.get(AudioCacheService.class);
  }

  private AudioService service() {
    return (AudioService) Host.running.get(AudioService.class);
  }

  /** The text of a view of the track info dialog, or null where it is hidden. */
  private static String info(int id) {
    TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  /**
   * OK closes the track info. Robolectric's showDialog prepares only a dialog it creates, so it is
   * removed too: Android prepares a managed dialog on every showDialog.
   */
  private void dismissInfo() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    screen.removeDialog(2);
  }

  private void canWriteSettings(int mode) {
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
        .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
  }

  private String shared() {
    return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void firstStartExpandsALaterStartLoadsAndRefreshExpandsAgain() {
    open();
    assertEquals("EXPANDED", heard.get(heard.size() - 1));
    assertEquals("Night Drive", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
    assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    close();
    heard.clear();
    open();
    assertEquals("[LOADED]", heard.toString());
    MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    screen.onOptionsItemSelected(refresh);
    assertTrue(refresh.isActionViewExpanded());
    Host.settle();
    assertEquals("[LOADED, EXPANDED]", heard.toString());
    assertFalse(refresh.isActionViewExpanded());
  }

  @Test
  public void aTappedTrackPlaysAndTheControlsFollowTheService() {
    open();
    row(0).performClick();
    Host.settle();
    assertEquals("Morning Light", text(R.id.track_title));
    assertEquals("0:03", text(R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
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
    row(0).performClick();
    Host.settle();
    option(R.id.shuffle_mode_on);
    click(R.id.indicator_repeat);
    assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
    assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat))
        .getDrawable()).getCreatedFromResId());
    close();
    open();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    option(R.id.repeat_mode_all);
    click(R.id.indicator_shuffle);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
  }

  @Test
  public void trackInfoShowsTheTagsOfAnAssetAndTheStatusOfTheLiveStream() throws Exception {
    ShoutcastStubServer radio = new ShoutcastStubServer(0);
    radio.start();
    openServedAt(radio.getPort());
    // Every asset's descriptor is one data source with these tags.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    DataSource asset = DataSource.toDataSource("asset");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
    pick(0, R.string.audio_context_menu_track_info);
    assertEquals("Morning Light Band null 2017 A bundled song", info(R.id.title_text) + " "
        + info(R.id.artist_text) + " " + info(R.id.album_text) + " " + info(R.id.year_text) + " " + info(R.id.description_text));
    dismissInfo();

    pick(3, R.string.audio_context_menu_track_info);
    assertEquals("K-Pop Radio\n\nTest tone - A 440 Hz", info(R.id.title_text));
    assertTrue(info(R.id.shoutcast_text).startsWith("The stream is online."));
    dismissInfo();
    radio.stop();
    pick(3, R.string.audio_context_menu_track_info);
    assertEquals("K-Pop Radio", info(R.id.title_text));
    assertNull(info(R.id.shoutcast_text));
    assertEquals(item(3).uri, screen.lastBadHtml);
  }

  @Test
  public void soundsTakeThePermissionStepsAndALiveStreamIsRefused() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    canWriteSettings(AppOpsManager.MODE_ERRORED);
    open();
    pick(0, R.string.audio_context_menu_ringtone);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.settle();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    assertEquals("package:" + app.getPackageName(), settings.getDataString());
    canWriteSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings, 0, null);
    assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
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
    pick(3, R.string.audio_context_menu_alarm_sound);
    assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aTrackAndTheCurrentTrackAreShared() {
    open();
    option(R.id.share);
    assertEquals("Listening to 17 Top Songs K-Pop", shared());
    pick(3, R.string.audio_context_menu_share);
    assertEquals("Listening to K-Pop Radio " + item(3).uri, shared());
    row(1).performClick();
    Host.settle();
    option(R.id.share);
    assertEquals("Listening to Evening Rain", shared());
  }

  @Test
  public void cacheDownloadsPlaysDeletesAndTheSyncDropsAMissingFile() throws Exception {
    final byte[] song = "a very short song".getBytes(StandardCharsets.UTF_8);
    HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    web.createContext("/Audio495291/track3.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, song.length);
      exchange.getResponseBody().write(song);
      exchange.close();
    });
    web.start();
    try {
      openServedAt(web.getAddress().getPort());
      String uri = item(2).uri;
      pick(2, R.string.audio_context_menu_download_and_play);
      File file = new File(cache().getCachedPath(uri));
      assertArrayEquals(song, Files.readAllBytes(file.toPath()));
      assertEquals("Night Drive", text(R.id.track_title));
      assertTrue(service().isPlaying());
      pick(2, R.string.audio_context_menu_delete_download);
      assertFalse(file.exists() || cache().getCacheItem(uri).pinned);
      pick(2, R.string.audio_context_menu_download);
      assertTrue(file.exists() && cache().getCacheItem(uri).pinned);
      close();
      assertTrue(file.delete());
      open();
      assertFalse(cache().getCacheItem(uri).pinned);
    } finally {
      web.stop(0);
    }
  }

  @Test
  public void upGoesToTheFirstOtherScreen() {
    open();
    option(android.R.id.home);
    Intent up = shadowOf(screen).getNextStartedActivity();
    assertEquals(Audio495276.class.getName(), up.getComponent().getClassName());
    assertTrue(screen.isFinishing());
  }
}
