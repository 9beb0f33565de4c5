/*
 * IntentService worker that writes a map already registered with AudioCacheService to the app's
 * private files and reports the result by local broadcast. It reads nothing from disk, so a name
 * with no registered map writes nothing. It also builds the foreground notification that
 * AudioCacheUpdater reuses.
 */
package com.valvotia.seventeentopsongskpop;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files. Answers SAVED, ERROR, or CANCELLED when no map is registered, each with FILENAME.
 * Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

  private static final String APP = "com.valvotia.seventeentopsongskpop.";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /** The notification of a cache worker running in the foreground, on AudioCacheService's channel. */
  static Notification workNotification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.status_downloading))
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setShowWhen(false)
        .build();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // A service started with startForegroundService must call startForeground soon after starting,
    // so this is done once in onCreate rather than for each intent.
    startForeground(R.id.audio_cache_work_notification, workNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent request) {
    String fileName = request.getStringExtra(APP + "extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
    // This is the default when no map is registered; it is replaced by SAVED or ERROR only after a
    // write is attempted.
    String action = APP + "AudioCacheSaver.broadcast.CANCELLED";
    if (map != null) {
      try {
        map.write(getFileStreamPath(fileName));
        action = APP + "AudioCacheSaver.broadcast.SAVED";
      } catch (IOException e) {
        action = APP + "AudioCacheSaver.broadcast.ERROR";
      }
    }
    Intent result = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    // Unlike the loader's reply, this one returns only FILENAME, not the request's other extras.
    result.putExtra(APP + "extra.FILENAME", fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
