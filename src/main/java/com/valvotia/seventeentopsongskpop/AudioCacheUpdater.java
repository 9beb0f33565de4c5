/*
 * IntentService worker that marks one key as downloaded in a named cache file, saves the file and
 * broadcasts the result. It prefers the map registered with AudioCacheService, so the map in
 * memory and its file get the same change. Otherwise it reads the file, or starts a new map when
 * the file does not exist.
 */
package com.valvotia.seventeentopsongskpop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in a cache file that is not the current
 * one (AUDIO_CACHE_FILENAME): in its registered map if there is one, else in the file's content,
 * and saves the file. Answers SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT...). Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

  private static final String APP = "com.valvotia.seventeentopsongskpop.";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    startForeground(R.id.audio_cache_work_notification, AudioCacheSaver.workNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent request) {
    // Any other action is ignored and gets no broadcast.
    if (!(APP + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(request.getAction())) {
      return;
    }
    String fileName = request.getStringExtra(APP + "extra.AUDIO_CACHE_FILENAME");
    String key = request.getStringExtra(APP + "extra.KEY");
    String path = request.getStringExtra(APP + "extra.PATH");
    Intent result = new Intent(APP + "AudioCacheUpdater.broadcast.SAVED")
        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    try {
      File file = getFileStreamPath(fileName);
      AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
      if (map == null) {
        // A map read or created here is not registered, so the change reaches only the file.
        map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
      }
      // Only the file's name is stored; getPath later joins it with the cache folder.
      map.setPath(key, new File(path).getName());
      // The pin is set before the state, and each change calls statusListener, if the registered
      // map has one, in that order.
      map.setFlag(key, true);
      map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
      map.write(file);
    } catch (IOException e) {
      result.setAction(APP + "AudioCacheUpdater.broadcast.ERROR");
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
