/*
 * Base for per-screen Robolectric tests: a subclass names its activity as the type argument and
 * inherits two tests plus helpers that drive the screen. open resets Host, sets up the activity
 * and settles, and recreate and close likewise settle after their lifecycle steps. Most helpers
 * act on views, menus or dialogs and then call Host.settle, so that queued service starts and
 * main-looper work are done before a test asserts. listen collects broadcast names into heard, and
 * endScreen undoes it all after each test.
 */
package com.valvotia.seventeentopsongskpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives one screen of the app, started as its own activity with Host doing the device's part:
 * a screen test extends it with its activity as A, and runs the tests below on that screen too.
 * After each test the screen and the services end, and the test's broadcast receivers are
 * unregistered.
 */
abstract class ScreenDriver<A extends Activity> {
  /** The broadcasts heard by listen(), each as its name without the prefix. */
  protected final List<String> heard = new ArrayList<String>();
  /**
   * Every receiver made by listen, so endScreen can unregister each one.
   */
  private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
  private final Class<A> type;
  protected ActivityController<A> controller;
  protected A screen;

  @SuppressWarnings("unchecked")
  protected ScreenDriver() {
    // Reads the direct superclass's type argument, so the test class itself has to extend
    // ScreenDriver with a concrete activity class.
    type = (Class<A>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
  }

  /** Host.app is set by Host.start(): this is the running test's application before that too. */
  protected static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  @After
  public void endScreen() {
    // Receivers are dropped first, then the screen is closed, which settles, and the services are
    // destroyed last.
    for (BroadcastReceiver receiver : receivers) {
      LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
    }
    close();
    Host.stop();
  }

  /** Records the local broadcasts prefix + name, as name. */
  protected void listen(final String prefix, String... names) {
    IntentFilter filter = new IntentFilter();
    for (String name : names) {
      filter.addAction(prefix + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        heard.add(intent.getAction().substring(prefix.length()));
      }
    };
    receivers.add(receiver);
    LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, filter);
  }

  /** Starts the screen; services left by an earlier start end first, as with the app's process. */
  protected void open() {
    open(null);
  }

  /** Starts the screen with the launch intent given, or with a plain one when it is null. */
  protected void open(Intent intent) {
    // Destroys the services left by an earlier open in the same test before Host sets up anew.
    Host.stop();
    Host.start();
    controller = Robolectric.buildActivity(type, intent).setup();
    // Lets the services the screen started, and their broadcasts, run before the test reads
    // screen.
    Host.settle();
    screen = controller.get();
  }

  /** The screen is made anew with its saved state, as on a rotation, and let run. */
  protected void recreate() {
    controller.recreate();
    Host.settle();
    // recreate builds a new activity object, so screen has to be read again.
    screen = controller.get();
  }

  protected void close() {
    // The isDestroyed check lets close run twice, once inside a test and again in endScreen.
    if (screen != null && !screen.isDestroyed()) {
      controller.pause().stop().destroy();
      Host.settle();
    }
  }

  /**
   * The arrays name port 8000: a first start saves the playlist, whose web file and live stream a
   * later start then finds at port of this machine.
   */
  protected void openServedAt(int port) throws IOException {
    open();
    close();
    // The saved file is named after the activity's simple name, as Audio495276_playlist.json.
    File saved = new File(app().getFilesDir(), type.getSimpleName() + "_playlist.json");
    String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
    // Replaces every occurrence, so both the web file and the stream URLs point at the given port.
    Files.write(saved.toPath(), json.replace("localhost:8000", "localhost:" + port).getBytes(StandardCharsets.UTF_8));
    open();
  }

  /**
   * The screen is made anew, as on a rotation, while its playlist manager is still loading on its
   * worker thread, as the manager's saved status then says.
   */
  protected void recreateWhileTheManagerLoads() {
    // Mode 0 is MODE_PRIVATE; the preferences are the ones named after the manager, and STATUS is
    // set to LOADING before the screen is made anew.
    app().getSharedPreferences(Host.P + type.getSimpleName() + ".PlaylistManager", 0).edit()
        .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
    recreate();
  }

  /** Each screen test runs this: a rotation while the manager loads leaves the list in use. */
  @Test
  public void madeAnewWhileItsManagerLoadsTheScreenListsAndPlaysThePlaylistThatTheManagerHolds() {
    open();
    recreateWhileTheManagerLoads();
    assertEquals(4, list().getItemCount());
    row(1).performClick();
    Host.settle();
    assertEquals("Evening Rain", text(R.id.track_title));
  }

  /** Each screen test runs this: a track-info fetch outlives a rotation and shows the tags. */
  @Test
  public void trackInfoAskedForBeforeARotationIsShownAfterIt() {
    // Every file-descriptor source maps to the data source "asset", so the metadata added for
    // "asset" is found for any track read from assets.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset"); // whichever asset is read
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    open();
    rotateWhileFetchingTrackInfo(0);
    assertEquals("Morning Light", info(R.id.title_text));
    assertEquals("Band", info(R.id.artist_text));
  }

  /** A loopback port free at the time of asking, for a server started later. */
  protected static int freePort() throws IOException {
    // Port 0 asks the system for a free port; the socket closes on return, so the port stays free
    // only until something else takes it.
    try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }

  /** What the running stand-in serves at uri, fetched directly. */
  protected static byte[] served(String uri) throws IOException {
    try (InputStream in = new URL(uri).openStream()) {
      // InputStream.readAllBytes requires Java 9 or later.
      return in.readAllBytes();
    }
  }

  /** On a busy machine, work on other threads may outlast one settle. */
  protected static void await(BooleanSupplier done) {
    // Up to 30 settles, stopping as soon as done is true; nothing fails here when it never is, so
    // the caller's assert reports that.
    for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
      Host.settle();
    }
  }

  protected String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  protected static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  protected boolean visible(int id) {
    return screen.findViewById(id).getVisibility() == View.VISIBLE;
  }

  protected PlaylistAdapter list() {
    return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
  }

  protected AudioItem item(int position) {
    return list().getItem(position);
  }

  /** The list laid out anew, tall enough for every row: the row shows the adapter's latest data. */
  protected View row(int position) {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // A fixed 480 by 2000 exact measure and layout makes the RecyclerView bind rows;
    // findViewByPosition returns null for a row that is not laid out.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 2000);
    return list.getLayoutManager().findViewByPosition(position);
  }

  protected void click(View view) {
    view.performClick();
    Host.settle();
  }

  protected void click(int id) {
    click(screen.findViewById(id));
  }

  protected void option(int id) {
    // The RoboMenuItem carries only the id.
    screen.onOptionsItemSelected(new RoboMenuItem(id));
    Host.settle();
  }

  /** Long-presses a row and picks the context-menu item with that title, then lets all run. */
  protected void pick(int position, int title) {
    choose(position, title);
    Host.settle();
  }

  /** Long-presses a row and picks the context-menu item with that title. */
  protected void choose(int position, int title) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(position).createContextMenu(menu);
    MenuItem chosen = null;
    // When several items share the title, the last one wins; with none, the assert fails with the
    // title text as its message.
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
        chosen = menu.getItem(i);
      }
    }
    assertNotNull(screen.getString(title), chosen);
    screen.onContextItemSelected(chosen);
  }

  /**
   * Asks for a row's track info, and the screen is made anew, as on a rotation, before the fetch
   * has run or the playlist is loaded again. Android then shows the saved progress dialog (3)
   * again, which Robolectric leaves to its caller. Then all runs.
   */
  @SuppressWarnings("deprecation")
  protected void rotateWhileFetchingTrackInfo(int position) {
    final List<Runnable> held = new ArrayList<Runnable>();
    // AsyncTask work is queued in held instead of running, so the fetch is still pending when the
    // screen is made anew.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    choose(position, R.string.audio_context_menu_track_info);
    controller.recreate();
    screen = controller.get();
    screen.showDialog(3);
    // Inline execution is restored before the held work runs, so any task that work starts runs at
    // once.
    ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    for (Runnable work : held) {
      work.run();
    }
    Host.settle();
  }

  /** Picks a row's context-menu entry by its ids: the group is the action, the id the row. */
  protected boolean select(int group, int position) {
    // The RoboMenuItem id carries the row and its group id carries the action.
    RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(group);
    return screen.onContextItemSelected(item);
  }

  protected static void clickDialog(int button) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    Host.settle();
  }

  /** The track-info dialog's text of one field, or null when it is hidden. */
  protected static String info(int id) {
    View view = ShadowDialog.getLatestDialog().findViewById(id);
    // Any visibility other than VISIBLE counts as hidden.
    return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
  }

  /**
   * OK on the track-info dialog. Robolectric prepares a managed dialog only when it creates it
   * (Android on every showDialog), so the dialog is also removed.
   */
  protected void closeInfo() {
    clickDialog(Dialog.BUTTON_POSITIVE);
    // Dialog id 2 is removed, so the next showDialog creates it again and so prepares it.
    screen.removeDialog(2);
  }

  /** Settings.System.canWrite answers from the WRITE_SETTINGS app op. */
  protected static void writeSettings(int mode) {
    shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), mode);
  }

  /** The text of the share intent the screen started last. */
  protected String shared() {
    // getNextStartedActivity takes the intent off the queue, so each call reads a different
    // started activity.
    Intent send = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    return send.getStringExtra(Intent.EXTRA_TEXT);
  }

  protected static AudioService service() {
    // The instance Host.start bound; null before the first open of a test.
    return (AudioService) Host.running.get(AudioService.class);
  }

  protected static AudioCacheService cache() {
    return (AudioCacheService) Host.running.get(AudioCacheService.class);
  }
}
