/*
 * Exercises AudioCacheService end to end against a loopback HttpServer that answers every path
 * with the same 17-byte body as audio/mpeg. The service, loader, downloader and saver are separate
 * Robolectric services that are never run automatically. Each test takes the intent the service
 * started from the shadow application, hands it to the matching worker's onHandleIntent, then
 * idles the main looper so the local broadcasts are delivered. A recorder reduces each broadcast
 * to its action name plus a key value, so whole sequences can be asserted. The static cache map
 * for audio_cache.dat is cleared before each test, and again to imitate the process ending.
 */
package com.valvotia.seventeentopsongskpop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** What the cache does, with the song served over HTTP from this machine's loopback address. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  private static final String P = "com.valvotia.seventeentopsongskpop.";
  private static final byte[] SONG = "a very short song".getBytes();

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> heard = new ArrayList<>();
  private final BroadcastReceiver recorder = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Removing everything up to "broadcast." leaves only the action name, for both the
      // AudioCache and the FileDownloader prefixes.
      String action = intent.getAction().replaceFirst(".*broadcast\\.", "");
      if (action.equals("STATUS_CHANGE")) {
        action += ":" + intent.getStringExtra(P + "extra.STATUS");
      } else if (action.equals("PROGRESS")) {
        // The notification, not the intent, supplies the progress text and numbers; it holds the
        // new values only because the recorder is registered after the service.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotification(R.id.audio_download_notification);
        action += ":" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
            + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
            + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
      } else if (action.equals("ERROR")) {
        action += ":" + intent.getStringExtra(P + "extra.ERROR_MESSAGE");
      }
      heard.add(action);
    }
  };
  private HttpServer server;
  private String url;
  private ServiceController<AudioCacheService> controller;

  @Before
  public void setUp() throws IOException {
    // Port 0 makes the system choose a free port, which is read back to build url.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // The declared length matches the body, so the download notification ends at 17/17.
        exchange.sendResponseHeaders(200, SONG.length);
        exchange.getResponseBody().write(SONG);
        exchange.close();
      }
    });
    server.start();
    InetSocketAddress address = server.getAddress();
    url = "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/song.mp3";
    // Dropping the stored map keeps a map from an earlier test from being reused.
    AudioCacheService.putCacheMap("audio_cache.dat", null);
  }

  @After
  public void tearDown() {
    server.stop(0);
    LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    controller.destroy();
  }

  /**
   * Starts the service as a screen does (selectFile) and lets the loader answer. The recorder
   * comes after the service, so it hears PROGRESS once the service has updated its notification.
   */
  private AudioCacheService start() {
    controller = Robolectric.buildService(AudioCacheService.class).create();
    IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
    // An IntentFilter only matches intents whose categories it lists, so broadcasts carrying
    // CATEGORY_DEFAULT need it here.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ERROR",
        "DELETED", "LOADED", "CANCELLED", "SAVED", "ALREADY_IN_CACHE"}) {
      filter.addAction(P + "AudioCache.broadcast." + action);
    }
    // Unregistering first keeps a second start in the same test from registering the recorder
    // twice and doubling every entry.
    LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    // selectFile makes the service start AudioCacheLoader, and that intent is run by hand on a
    // freshly built loader.
    controller.get().selectFile("audio_cache.dat");
    Robolectric.buildService(AudioCacheLoader.class).create().get()
        .onHandleIntent(next(AudioCacheLoader.class));
    idle();
    return controller.get();
  }

  private Intent next(Class<?> service) {
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(service.getName(), intent.getComponent().getClassName());
    return intent;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Idles the main looper until a FileDeleteTask has answered. */
  private void awaitHeard(int count) throws InterruptedException {
    // Polls up to 500 times, 10 ms apart, because the file deletion answers from off the main
    // looper.
    for (int i = 0; i < 500 && heard.size() < count; i++) {
      Thread.sleep(10);
      idle();
    }
  }

  @Test
  public void downloadsPlaysSavesAndLoadsAgainAfterRestart() throws Exception {
    AudioCacheService service = start();
    heard.clear();
    Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
    // AUTOPLAY_INTENT wraps AudioService's PLAY action. After the download it is expected to be
    // sent, which shows up as the next started service.
    service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD") // as a screen sends it
        .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.AUTOPLAY", true)
        .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)), 0, 1);
    Robolectric.buildService(FileDownloader.class).create().get()
        .onHandleIntent(next(FileDownloader.class));
    idle();

    // The downloader's PROGRESS (with the service's notification) is heard before the service's
    // own broadcasts, which it sends while handling the downloader's.
    assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "PROGRESS:song.mp3 17/17",
        "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE:DOWNLOADING",
        "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), heard);
    String path = service.getCachedPath(url);
    assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
    // The entry is pinned because the download was asked for explicitly, and the foreground
    // notification is gone once the download has finished.
    assertTrue(service.getCacheItem(url).pinned);
    assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
    assertTrue(shadowOf(service).isForegroundStopped());

    // The saver writes the map, so the loader on the next start can read it back after the
    // in-memory copy has been dropped.
    Robolectric.buildService(AudioCacheSaver.class).create().get()
        .onHandleIntent(next(AudioCacheSaver.class));
    idle();
    controller.destroy();
    AudioCacheService.putCacheMap("audio_cache.dat", null); // the process ends
    heard.clear();
    service = start();

    // After the restart only LOADED is heard, and the entry keeps its downloaded state and its
    // path.
    assertEquals(Arrays.asList("LOADED"), heard);
    assertTrue(service.isDownloaded(url));
    assertEquals(path, service.getCachedPath(url));

    service.downloadIfNeeded(url); // nothing to download, and no download notification stays
    idle();
    assertEquals("ALREADY_IN_CACHE", heard.get(heard.size() - 1));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void deletesACachedFileAndReportsAFileItCannotDelete() throws Exception {
    AudioCacheService service = start();
    // Setting the path and pin flag directly and then writing the file stands in for a finished
    // download without running the downloader.
    service.cacheMap.setPath(url, "song.mp3");
    service.setItemFlag(url, true);
    File file = new File(service.getCachedPath(url));
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), SONG);
    idle();
    heard.clear();

    service.onStartCommand(new Intent(P + "AudioCache.action.DELETE")
        .putExtra(P + "extra.FROM_URI", url), 0, 1);
    awaitHeard(3);
    // The delete reports NONE, then READY, then DELETED, and the file is gone.
    assertEquals(Arrays.asList("STATUS_CHANGE:NONE", "STATUS_CHANGE:READY", "DELETED"), heard);
    assertFalse(file.exists());

    heard.clear();
    new File(file, "inside").mkdirs(); // a folder with content cannot be deleted
    // deleteCached returns true because the request is accepted; the failure arrives later as an
    // ERROR broadcast naming the path.
    assertTrue(service.deleteCached(url));
    awaitHeard(1);
    assertEquals(Arrays.asList("ERROR:Unable to delete file " + file.getPath()), heard);
  }

  @Test
  public void cancelsAQueuedDownload() {
    AudioCacheService service = start();
    // downloadIfNeeded starts a FileDownloader intent, which is taken here but not handled yet.
    service.downloadIfNeeded(url);
    Intent download = next(FileDownloader.class);
    // Cancelling starts the downloader with a second intent. Passing that one to onStartCommand
    // before the queued download is handled makes the download see the cancel, report only
    // CANCELLED and write no file.
    service.cancelDownload(url);
    FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
    downloader.onStartCommand(next(FileDownloader.class), 0, 1);
    heard.clear();
    downloader.onHandleIntent(download);
    idle();

    assertEquals(Arrays.asList("STATUS_CHANGE:CANCELLED"), heard);
    assertFalse(new File(service.getCachedPath(url)).exists());
    assertTrue(shadowOf(service).isForegroundStopped());
  }
}
