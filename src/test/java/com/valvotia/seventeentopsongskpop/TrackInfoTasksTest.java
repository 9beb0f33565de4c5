/*
 * Runs ShoutcastInfoTask, AssetInfoTask and FileInfoTask under Robolectric and gathers their
 * callbacks in a Heard. finish() blocks on the background work and then idles the main looper so
 * the callbacks run. The Shoutcast task is checked against its static parse, against
 * ShoutcastStubServer on a free loopback port, and against a JDK HttpServer whose status code is
 * switched between requests to provoke each error code. The tag tasks read metadata, or an
 * exception, registered with ShadowMediaMetadataRetriever for their data source.
 */
package com.valvotia.seventeentopsongskpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valvotia.seventeentopsongskpop.stub.ShoutcastStubServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

  /** What a task delivered: errors as "url code", then the status or tags. */
  static class Heard implements ShoutcastInfoTask.Listener, TrackInfoListener {
    /**
     * Starts empty so a run with no failure compares equal to ""; each error is appended without a
     * separator.
     */
    String errors = "";
    ShoutcastStatus status;
    TrackInfo trackInfo;

    @Override
    public void onShoutcastStatus(ShoutcastStatus status) {
      this.status = status;
    }

    @Override
    public void onError(String url, int code) {
      errors += url + " " + code;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
      this.trackInfo = trackInfo;
    }
  }

  /** Waits for the task's background part, then runs the main thread's part. */
  private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
    // Throws TimeoutException if doInBackground takes over ten seconds; the listener calls are
    // posted to the main looper, hence the idle.
    task.get(10, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Heard askStatus(String url) throws Exception {
    Heard heard = new Heard();
    finish(new ShoutcastInfoTask(heard).execute(url));
    return heard;
  }

  private static String figures(ShoutcastStatus s) {
    // Joins the seven fields in the status page's order so one string comparison checks them all.
    return s.currentListeners + " " + s.serverStatus + " " + s.peakListeners + " " + s.maxListeners
        + " " + s.uniqueListeners + " " + s.bitrate + " " + s.getSongTitle();
  }

  @Test
  public void parsesTheSevenFieldsOfAStatusPage() {
    // The seven comma-separated fields come from the body text; the title keeps its own commas,
    // and tag case and the extra meta tag don't matter.
    assertEquals("3 1 5 32 2 128 Band - Song, Live", figures(ShoutcastInfoTask.parse(
        "<HTML><meta><BODY>3,1,5,32,2,128,Band - Song, Live</BODY></HTML>")));
    // parse gives null for six fields, for a non-numeric figure and for text with no body element.
    assertNull(ShoutcastInfoTask.parse("<html><body>3,1,5,32,2,128</body></html>"));
    assertNull(ShoutcastInfoTask.parse("<html><body>3,1,five,32,2,128,Song</body></html>"));
    assertNull(ShoutcastInfoTask.parse("3,1,5,32,2,128,Song"));
  }

  @Test
  public void readsTheStatusOfTheStandInServer() throws Exception {
    // Port 0 binds any free port; getPort() reports the one chosen.
    ShoutcastStubServer server = new ShoutcastStubServer(0);
    server.start();
    try {
      server.setSongTitle("Band - Song");
      // The task gets the stream URL, but the stub serves status only at /7.html, so the parsed
      // status proves the task derives that page from the URL.
      String stream = "http://localhost:" + server.getPort() + "/stream";
      InputStream listener = new URL(stream).openStream();
      // The stub adds a listener before it writes any response, so once this read returns the
      // status counts one listener.
      listener.read();
      Heard heard = askStatus(stream);
      listener.close();
      assertEquals("", heard.errors);
      // Expected: 1 current, status 1, peak 1, max 32, 1 unique, bitrate 64 (8000 bytes/s × 8 /
      // 1000), then the title that was set.
      assertEquals("1 1 1 32 1 64 Band - Song", figures(heard.status));
    } finally {
      server.stop();
    }
  }

  @Test
  public void reportsEachFailureThenTheEmptyStatus() throws Exception {
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // A one-element array lets the handler read the code the test changes between requests.
    final int[] answer = {404};
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        byte[] page = "<html><body>Not a status</body></html>".getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(answer[0], page.length);
        exchange.getResponseBody().write(page);
        exchange.close();
      }
    });
    server.start();
    String url = "http://localhost:" + server.getAddress().getPort() + "/";
    try {
      // The same non-status page gives -2 under a 404 and -3 under a 200, so the task checks the
      // status code before parsing; each call uses a fresh Heard.
      assertEquals(url + " -2", askStatus(url).errors);
      answer[0] = 200;
      assertEquals(url + " -3", askStatus(url).errors);
    } finally {
      server.stop(0);
    }
    // With the server stopped the connection fails, giving -1, and the listener still receives
    // ShoutcastStatus.empty(), the very same shared instance.
    Heard down = askStatus(url);
    assertEquals(url + " -1", down.errors);
    assertSame(ShoutcastStatus.empty(), down.status);
  }

  @Test
  public void assetInfoTaskDeliversTheTags() throws Exception {
    File file = File.createTempFile("track", ".mp3");
    // The shadow retriever looks metadata up by a DataSource built from this descriptor, offset 0
    // and length 100, so the tags arrive only if the task passes the asset's offset and length to
    // setDataSource.
    AssetFileDescriptor asset = new AssetFileDescriptor(
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100);
    DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 100);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
    Heard heard = new Heard();
    finish(new AssetInfoTask(heard).execute(asset));
    TrackInfo tags = heard.trackInfo;
    assertEquals("Song Band Album 2017", tags.title + " " + tags.artist + " " + tags.album + " " + tags.year);
  }

  @Test
  public void fileInfoTaskDeliversNullForAnUnreadableFile() throws Exception {
    // Makes setDataSource on this path throw IllegalArgumentException.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"),
        new IllegalArgumentException());
    Heard heard = new Heard();
    // The non-null start value means assertNull proves the task called onTrackInfo with null
    // rather than never calling it.
    heard.trackInfo = new TrackInfo("", "", "", "", "");
    finish(new FileInfoTask(heard).execute("/music/broken.mp3"));
    assertNull(heard.trackInfo);
  }
}
