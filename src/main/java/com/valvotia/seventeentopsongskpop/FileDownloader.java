/*
 * Runs as an IntentService, so requests queue and onHandleIntent handles them one by one on a
 * worker thread. Cancelling works across threads through the cancelled map: onStartCommand records
 * it on the main thread, and the worker checks it before connecting and after each buffer. Each
 * download streams into a ".part" file and is renamed to TO_PATH only once complete. Every outcome
 * is reported as a local broadcast that copies the request's extras.
 */
package com.valvotia.seventeentopsongskpop;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH for AudioCacheService, one request at a time, and
 * broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES, at most twice a second and
 * once at the end), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE); each carries the
 * request's extras. The file is written next to TO_PATH and renamed to it once complete.
 */
public class FileDownloader extends IntentService {

  private static final String APP = "com.valvotia.seventeentopsongskpop.";
  /**
   * Sent to this same service; only onStartCommand acts on it.
   */
  private static final String ACTION_CANCEL = APP + "FileDownloader.action.CANCEL";

  /**
   * URL to the TIMESTAMP of its latest CANCEL. onStartCommand records it on the main thread while
   * a download runs; a download requested no later than that stops.
   */
  private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled.put(intent.getStringExtra(APP + "extra.FROM_URI"),
          intent.getLongExtra(APP + "extra.TIMESTAMP", 0L));
    }
    // The CANCEL intent is still queued, so the service stops as usual; it does nothing there.
    return super.onStartCommand(intent, flags, startId);
  }

  private boolean isCancelled(Intent request) {
    Long at = cancelled.get(request.getStringExtra(APP + "extra.FROM_URI"));
    // A request counts as cancelled only if it is no newer than the cancel. For example, a cancel
    // stamped 200 stops requests stamped 150 or 200, but not a fresh request stamped 250; a
    // missing TIMESTAMP reads as 0.
    return at != null && at >= request.getLongExtra(APP + "extra.TIMESTAMP", 0L);
  }

  private void send(String result, Intent request, Intent extras) {
    Intent intent = new Intent(APP + "FileDownloader.broadcast." + result)
        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    if (extras != null) {
      intent.putExtras(extras);
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  private void sendProgress(Intent request, long bytes, long total) {
    Intent extras = new Intent();
    extras.putExtra(APP + "extra.PROGRESS_BYTES", bytes);
    extras.putExtra(APP + "extra.TOTAL_BYTES", total);
    send("PROGRESS", request, extras);
  }

  @Override
  protected void onHandleIntent(Intent request) {
    if (ACTION_CANCEL.equals(request.getAction())) {
      return;
    }
    // A request that was cancelled while it waited in the queue is reported without ever
    // connecting.
    if (isCancelled(request)) {
      send("CANCELLED", request, null);
      return;
    }
    send("DOWNLOADING", request, null);
    String toPath = request.getStringExtra(APP + "extra.TO_PATH");
    // The download is written to TO_PATH plus ".part", so TO_PATH itself only ever holds a
    // complete download.
    File part = new File(toPath + ".part");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(request.getStringExtra(APP + "extra.FROM_URI"))
          .openConnection();
      String accept = request.getStringExtra(APP + "extra.ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      // Only 200 counts as success; any other code, 206 or 404 for example, turns into an ERROR
      // with the code and message.
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
      }
      String type = connection.getContentType();
      List<String> refused = request.getStringArrayListExtra(APP + "extra.UNACCEPTABLE_MIME_TYPES");
      if (type != null && refused != null) {
        for (String mimeType : refused) {
          // Matching by prefix means a refused "text/html" also refuses "text/html;
          // charset=utf-8".
          if (type.startsWith(mimeType)) {
            throw new IOException("Unacceptable content type " + type);
          }
        }
      }
      // An unknown length (-1) is sent as a total of 0.
      long total = Math.max(0, connection.getContentLength());
      long bytes = 0;
      boolean stopped = false;
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(part);
      try {
        byte[] buffer = new byte[16384];
        long reported = SystemClock.uptimeMillis();
        // The cancel check runs after each write and stops the loop before the next read, so a
        // cancel takes effect within one buffer of 16 KB.
        for (int n; !stopped && (n = in.read(buffer)) != -1; stopped = isCancelled(request)) {
          out.write(buffer, 0, n);
          bytes += n;
          // At most one PROGRESS every 500 ms, measured on the uptime clock.
          if (SystemClock.uptimeMillis() - reported >= 500) {
            reported = SystemClock.uptimeMillis();
            sendProgress(request, bytes, total);
          }
        }
      } finally {
        in.close();
        out.close();
      }
      if (stopped) {
        // A cancelled download leaves no partial file behind.
        part.delete();
        send("CANCELLED", request, null);
        return;
      }
      // renameTo reports failure by returning false, which becomes an ERROR here and also deletes
      // the part file.
      if (!part.renameTo(new File(toPath))) {
        throw new IOException("Unable to write " + toPath);
      }
      // The final PROGRESS comes after the rename, so its byte count describes the file now at
      // TO_PATH.
      sendProgress(request, bytes, total);
      send("DOWNLOADED", request, null);
    } catch (IOException e) {
      // Covers connection, HTTP, content-type, read, write and rename failures; the message may be
      // null if the exception has none.
      part.delete();
      Intent extras = new Intent();
      extras.putExtra(APP + "extra.ERROR_MESSAGE", e.getMessage());
      send("ERROR", request, extras);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
