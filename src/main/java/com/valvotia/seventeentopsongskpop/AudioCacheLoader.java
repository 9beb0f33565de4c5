/*
 * IntentService worker that reads one cache map from the app's private files on its worker thread.
 * It hands the map to AudioCacheService's registry and reports the outcome by local broadcast. The
 * reply carries every extra of the request so the receiver can match it; MERGE_AND_DELETE is only
 * passed along and never read here.
 */
package com.valvotia.seventeentopsongskpop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads a cache file (FILENAME, in the app's files) for AudioCacheService and registers the map
 * under that name with AudioCacheService.putCacheMap. Answers LOADED, FILE_NOT_FOUND or ERROR,
 * each with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

  private static final String APP = "com.valvotia.seventeentopsongskpop.";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent request) {
    String fileName = request.getStringExtra(APP + "extra.FILENAME");
    // The action is chosen below, and the reply is always sent, whichever branch runs.
    Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    File file = getFileStreamPath(fileName);
    if (!file.exists()) {
      result.setAction(APP + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    } else {
      try {
        // The map is registered only when reading succeeds, so a damaged file leaves any map
        // already registered under that name unchanged.
        AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(file));
        result.setAction(APP + "AudioCacheLoader.broadcast.LOADED");
      } catch (IOException e) {
        result.setAction(APP + "AudioCacheLoader.broadcast.ERROR");
      }
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
