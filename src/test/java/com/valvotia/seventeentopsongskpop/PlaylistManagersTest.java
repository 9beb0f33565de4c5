/*
 * Runs each screen's playlist manager, an IntentService, by calling its onHandleIntent directly
 * through reflection and collecting the local broadcasts it sends. start picks the manager class
 * by screen name, builds the service, reads the manager's action prefix and registers the
 * receiver. handle then runs one intent and idles the main looper, so the queued broadcasts land
 * in received. The managers' static methods are reached by name through call, and saved playlist
 * files are edited in the files directory to fake their age or content. The last test saves and
 * loads a Playlist with PlaylistLoader alone, without a manager.
 */
package com.valvotia.seventeentopsongskpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each test runs its steps on all six playlist managers, the way their screens drive them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
  /**
   * Suffixes appended to "Audio4952" to form class, resource and file names, as "76" gives
   * Audio495276_PlaylistManager.
   */
  private static final String[] SCREENS = {"76", "78", "83", "85", "87", "91"};
  /**
   * Extras share this one key prefix for every manager, while actions and broadcasts use each
   * manager's own prefix.
   */
  private static final String EXTRA = "com.valvotia.seventeentopsongskpop.PlaylistManager.extra.";
  /**
   * A file saved 2 * DAY ago is older than a plain LOAD accepts, as the first test expects.
   */
  private static final long DAY = 86400000L;

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Broadcasts of the current handle call only, because handle clears the list first.
   */
  private final List<String> received = new ArrayList<String>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      final String status = intent.getStringExtra(EXTRA + "STATUS");
      // Keeps the action's last dotted segment without "PLAYLIST_" and adds the status, so
      // ".broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" gives "NOT_LOADED STALE".
      received.add(action.substring(action.lastIndexOf('.') + 1).replace("PLAYLIST_", "")
          + (status != null ? " " + status : ""));
    }
  };
  /**
   * screen, type, service and prefix describe the manager under test, and each start call sets
   * them again.
   */
  private String screen;
  private Class<?> type;
  private IntentService service;
  private String prefix;

  @After
  public void unregister() {
    // The receiver is registered once per start in a loop, each time with a different prefix;
    // unregistering drops all of those filters at once.
    LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.receiver);
  }

  @Test
  public void expandSavesTheScreensTracksAndLoadReadsThemBack() throws Exception {
    for (final String screen : SCREENS) {
      this.start(screen);
      // EXPAND fills the playlist that setCurrentPlaylist gave the manager with tracks from the
      // screen's array resources.
      this.call("setCurrentPlaylist", this.emptyPlaylist());
      // SAVE_AFTER_EXPANDING is set, so EXPANDED is followed by SAVED, in that order.
      assertEquals(this.screen, Arrays.asList("EXPANDED", "SAVED"), this.handle(this.expandIntent()));
      assertEquals(PlaylistStatus.SAVED, this.call("getStatus", this.context));
      assertTrue(new File(this.context.getFilesDir(), this.filename()).exists());
      final Playlist expanded = (Playlist) this.call("getCurrentPlaylist");
      // The four entries of the files array become the item URIs at positions 0 to 3, in the same
      // order.
      assertEquals(Arrays.asList(this.context.getResources().getStringArray(this.arrayId("files"))),
          Arrays.asList(expanded.getItemUri(0), expanded.getItemUri(1), expanded.getItemUri(2), expanded.getItemUri(3)));
      assertEquals(this.folder(), expanded.folder);

      assertEquals(Arrays.asList("LOADED"), this.handle((Intent) this.call("createLoadIntent", this.context, this.filename())));
      final Playlist loaded = (Playlist) this.call("getCurrentPlaylist");
      // Loading replaces the current playlist with a new object that has the same id and the same
      // tracks.
      assertTrue(loaded != expanded && loaded.isSamePlaylist(expanded) && loaded.hasSameTracks(expanded));

      assertEquals(Arrays.asList("NOT_LOADED NOT_FOUND"), this.handle(this.intent("LOAD", "missing.json")));
      this.setSavedTime(System.currentTimeMillis() - 2 * DAY);
      // Rewriting lastModified to two days back makes a plain LOAD refuse the file as STALE.
      assertEquals(Arrays.asList("NOT_LOADED STALE"), this.handle(this.intent("LOAD", this.filename())));
      // An empty filename is reported as an ERROR broadcast, while a missing file is reported as
      // NOT_LOADED.
      assertEquals(Arrays.asList("ERROR ERROR_LOADING"), this.handle(this.intent("LOAD", "")));
    }
  }

  @Test
  public void maxAgeAcceptsYoungerFilesOnlyAndZeroTurnsItOff() throws Exception {
    for (final String screen : SCREENS) {
      this.saveScreenPlaylist(screen);
      final Intent oneHour = this.intent("LOAD", this.filename()).putExtra(EXTRA + "MAX_AGE_MILLISECS", 3600000L);
      // Saved one minute ago, which is well inside the one-hour MAX_AGE, so the load succeeds.
      this.setSavedTime(System.currentTimeMillis() - 60000L);
      assertEquals(this.screen, Arrays.asList("LOADED"), this.handle(oneHour));
      // A saved time one minute in the future is refused under MAX_AGE as well, so only a past
      // time within the hour loads.
      this.setSavedTime(System.currentTimeMillis() + 60000L);
      assertEquals(Arrays.asList("NOT_LOADED STALE"), this.handle(oneHour));
      this.setSavedTime(0L);
      // The intent from createLoadIntent accepts even a file saved at time 0, unlike the plain
      // LOAD intent with no MAX_AGE.
      assertEquals(Arrays.asList("LOADED"), this.handle((Intent) this.call("createLoadIntent", this.context, this.filename())));
    }
  }

  @Test
  public void cancelWinsOverALaterLoadAndStopsTheExpander() throws Exception {
    for (final String screen : SCREENS) {
      this.saveScreenPlaylist(screen);
      // The cancel arrives as a service start rather than through handle, and the LOAD run
      // directly afterwards is the one reported as cancelled.
      this.service.onStartCommand(this.intent("CANCEL", null), 0, 1);
      assertEquals(this.screen, Arrays.asList("ERROR CANCELLED_LOADING"), this.handle(this.intent("LOAD", this.filename())));
    }
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder");
    expander.cancel();
    final String[] one = {"track1.mp3"};
    // An expander cancelled before addTracks adds none of the given tracks, so the built playlist
    // has size 0.
    assertEquals(0, expander.addTracks(one, one, one, new String[] {"ASSET"}).build().size());
    assertTrue(expander.isCancelled());
  }

  @Test
  public void failuresBroadcastTheirErrorStatus() throws Exception {
    for (final String screen : SCREENS) {
      this.saveScreenPlaylist(screen);
      // SAVE without a FILENAME extra ends in ERROR_SAVING.
      assertEquals(this.screen, Arrays.asList("ERROR ERROR_SAVING"), this.handle(this.intent("SAVE", null)));
      // A JSON array stands where the saved playlist object was.
      Files.write(new File(this.context.getFilesDir(), this.filename()).toPath(), "[]".getBytes("UTF-8"));
      // A file that is no playlist fails the loader without an exception.
      assertEquals(Arrays.asList("NOT_LOADED ERROR_LOADING"), this.handle(this.intent("LOAD", this.filename())));
      // After the failed load, the manager's status is no longer loading or expanding.
      assertEquals(false, this.call("isLoadingOrExpanding", this.context));
      // The cast makes the varargs array hold one null element; a bare null would pass a null
      // array, and args.length in call would throw.
      this.call("setCurrentPlaylist", (Playlist) null);
      // With no current playlist, EXPAND ends in ERROR_EXPANDING.
      assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), this.handle(this.expandIntent()));
    }
  }

  @Test
  public void savedJsonLoadsBackEveryField() throws Exception {
    // Set directly, without start, so that arrayId and folder resolve to the Audio495276
    // resources.
    this.screen = "Audio495276";
    final Playlist.Builder builder = new Playlist.Builder(this.context);
    builder.folder = this.folder();
    builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
    builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    builder.currentIndex = 2;
    final Playlist saved = builder.addTracks(this.context, this.arrayId("files"), this.arrayId("titles"),
        this.arrayId("descriptions"), this.arrayId("types")).build();
    // playerState and the tags are set after build, which shows that save writes them too.
    saved.playerState = AudioService.PlayerState.Paused;
    saved.getItem(0).artist = "Artist";
    saved.getItem(0).album = "Album";
    saved.getItem(0).year = "2019";
    // Lower bound for the lastModified time that save stamps.
    final long before = System.currentTimeMillis();
    new Playlist.PlaylistLoader(saved).save(this.context, "round.json");
    final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(this.context, "round.json");
    final Playlist loaded = loader.getPlaylist(this.context);

    assertTrue(loader.lastModified >= before && loader.lastModified <= System.currentTimeMillis());
    assertEquals(Arrays.asList(saved.id, saved.folder, saved.origin, saved.shuffleMode, saved.repeatMode, 2,
        AudioService.PlayerState.Paused), Arrays.asList(loaded.id, loaded.folder, loaded.origin, loaded.shuffleMode,
        loaded.repeatMode, loaded.getCurrentIndex(), loaded.playerState));
    for (int i = 0; i < saved.size(); i++) {
      final AudioItem a = saved.getItem(i);
      final AudioItem b = loaded.getItem(i);
      assertEquals(Arrays.asList(a.uri, a.title, a.description, a.source, a.artist, a.album, a.year),
          Arrays.asList(b.uri, b.title, b.description, b.source, b.artist, b.album, b.year));
    }
    assertEquals(saved.size(), loaded.size());
  }

  /**
   * For example, "76" sets screen to "Audio495276" and loads the class Audio495276_PlaylistManager
   * from this package.
   */
  private void start(final String screen) throws Exception {
    this.screen = "Audio4952" + screen;
    this.type = Class.forName(getClass().getPackage().getName() + "." + this.screen + "_PlaylistManager");
    // create() runs onCreate only; the tests never go through the IntentService queue and call
    // onHandleIntent themselves.
    this.service = (IntentService) Robolectric.buildIntentService(this.type.asSubclass(IntentService.class)).create().get();
    // The manager's actions are prefix + "action." + name, and its broadcasts are prefix +
    // "broadcast." + name.
    this.prefix = (String) this.call("getPrefix");
    final IntentFilter filter = new IntentFilter();
    for (final String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
        "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(this.prefix + "broadcast." + action);
    }
    // A filter must hold every category an intent carries, so this lets broadcasts that carry
    // CATEGORY_DEFAULT match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this.context).registerReceiver(this.receiver, filter);
  }

  /**
   * Leaves the screen's expanded playlist saved under filename(), with the receiver registered for
   * the next handle.
   */
  private void saveScreenPlaylist(final String screen) throws Exception {
    this.start(screen);
    this.call("setCurrentPlaylist", this.emptyPlaylist());
    this.handle(this.expandIntent());
  }

  /**
   * What a screen hands its manager before EXPAND.
   */
  private Playlist emptyPlaylist() {
    final Playlist.Builder builder = new Playlist.Builder(this.context);
    // Package-qualified screen name, as "com.valvotia.seventeentopsongskpop.Audio495276".
    builder.id = getClass().getPackage().getName() + "." + this.screen;
    builder.folder = this.folder();
    builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
    return builder.build();
  }

  private Intent expandIntent() {
    return this.intent("EXPAND", this.filename())
        .putExtra(EXTRA + "FILES_RES_ID", this.arrayId("files"))
        .putExtra(EXTRA + "TITLES_RES_ID", this.arrayId("titles"))
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", this.arrayId("descriptions"))
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", this.arrayId("types"))
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  private Intent intent(final String action, final String filename) {
    final Intent intent = new Intent(this.prefix + "action." + action);
    // A null filename leaves the FILENAME extra out, as CANCEL and the failing SAVE need.
    return filename != null ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
  }

  /**
   * Runs the intent on the manager and returns the broadcasts it sent, as action and status.
   */
  private List<String> handle(final Intent intent) throws Exception {
    // The broadcasts are queued for the main looper, so the looper is idled before received is
    // copied.
    this.received.clear();
    // getDeclaredMethod finds only a method declared by the manager class itself, not an inherited
    // one.
    final Method onHandleIntent = this.type.getDeclaredMethod("onHandleIntent", Intent.class);
    onHandleIntent.setAccessible(true);
    onHandleIntent.invoke(this.service, intent);
    shadowOf(Looper.getMainLooper()).idle();
    return new ArrayList<String>(this.received);
  }

  private Object call(final String name, final Object... args) throws Exception {
    for (final Method method : this.type.getDeclaredMethods()) {
      // The first declared method with a matching name and argument count wins, so overloads of
      // the same arity are not told apart.
      if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
        method.setAccessible(true);
        // A null receiver works only for static methods.
        return method.invoke(null, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  private void setSavedTime(final long time) throws Exception {
    final File file = new File(this.context.getFilesDir(), this.filename());
    final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    // Only the lastModified field changes; the rest of the saved JSON is written back as it was
    // read.
    Files.write(file.toPath(), json.put("lastModified", time).toString().getBytes("UTF-8"));
  }

  private int arrayId(final String part) {
    // For example, "files" looks up the array named "Audio495276_track_files"; getIdentifier
    // returns 0 when there is none.
    return this.context.getResources().getIdentifier(this.screen + "_track_" + part, "array",
        this.context.getPackageName());
  }

  private String folder() {
    // substring(5) drops "Audio", so "Audio495276" gives
    // "Audio495276/playlist_929944_495624_495276".
    return this.screen + "/playlist_929944_495624_" + this.screen.substring(5);
  }

  private String filename() {
    return this.screen + "_playlist.json";
  }
}
