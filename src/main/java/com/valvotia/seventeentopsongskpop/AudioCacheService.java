/*
 * Keeps an in-memory map of cached audio items for one current cache file, and drives helper
 * services through intents and local broadcasts. Downloads go to FileDownloader, saves to
 * AudioCacheSaver, loads to AudioCacheLoader, and results for a cache file that is not current go
 * to AudioCacheUpdater. Four inner receivers turn those services' result broadcasts back into map
 * changes and AudioCache.broadcast.* broadcasts. The activeDownloads counter and the
 * pendingDownloads set decide when the foreground notification is dropped. The savingFileName,
 * loadingFileName and queuedFileName fields keep one save and one load of a given name in flight
 * at a time. A static registry lets a map be found by file name; onCreate must run first because
 * it sets localBroadcastManager, which every broadcast uses.
 */
package com.valvotia.seventeentopsongskpop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts both as a started service driven by onStartCommand actions and as a bound service whose
 * binder wraps this instance, so callers can use the public methods directly.
 */
public class AudioCacheService extends Service implements ConnectionTask {

  private NotificationManager notificationManager;
  /**
   * Built once on first use and then reused, so each PROGRESS update changes the same builder's
   * text and progress before rebuilding the notification.
   */
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Counts download requests that hold the foreground notification. download raises it and
   * finishDownload lowers it, clamping at 0; the notification is removed only when it reaches 0.
   */
  private int activeDownloads;
  /**
   * Keys whose download result is still awaited. The set is null rather than empty once the last
   * key goes, so every reader checks for null first.
   */
  private Set<String> pendingDownloads;

  /**
   * The empty string means no cache file is selected yet; selectFile treats that case specially
   * and merges into the chosen file.
   */
  private String currentFileName = "";
  /**
   * Name of the save or load now in flight, or "". A second request for the same name is skipped,
   * and a result broadcast is acted on only when its FILENAME matches.
   */
  private String savingFileName;
  private String loadingFileName;
  /**
   * A load waiting for the current save to finish. Each saver result starts it through loadFile
   * and then clears it.
   */
  private String queuedFileName = "";
  /**
   * isChanged compares these two stamps: each status change sets lastChangeMillis, and only a
   * matching SAVED result sets lastSaveMillis.
   */
  private long lastChangeMillis;
  private long lastSaveMillis;
  private Listener externalListener;
  private AudioCacheUpdaterReceiver audioCacheUpdaterReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheSaverReceiver audioCacheSaverReceiver;
  private AudioCacheLoaderReceiver audioCacheLoaderReceiver;
  /**
   * Static, so it is shared by every instance and outlives this service. It is created lazily by
   * putCacheMap. ConcurrentHashMap rejects null values, so a null map is stored as a removal
   * instead.
   */
  private static Map<String, AudioCacheMap> mapRegistry;

  /**
   * Turns a map's file-deletion result into a DELETED broadcast, or into an ERROR broadcast whose
   * message names the path.
   */
  private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
    @Override
    public final void onFileDeleted(String key, String path, boolean success) {
      if (success) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorMessage(
            key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  LocalBroadcastManager localBroadcastManager;

  /**
   * Made before onCreate; onCreate replaces it only when it is null or AudioCacheMap.EMPTY, and it
   * attaches statusListener there.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

  /**
   * Each item status change stamps lastChangeMillis, which makes isChanged true until the next
   * matching SAVED result. The change is then published as STATUS_CHANGE, carrying the enum name,
   * and forwarded to externalListener when one is set.
   */
  private Listener statusListener = new Listener() {
    @Override
    public final void onStatusChanged(String fileName, CacheItem.CacheState status) {
      lastChangeMillis = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.valvotia.seventeentopsongskpop.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.valvotia.seventeentopsongskpop.extra.STATUS", status.name());
      intent.putExtra("com.valvotia.seventeentopsongskpop.extra.FILE", fileName);
      localBroadcastManager.sendBroadcast(intent);
      if (externalListener != null) {
        externalListener.onStatusChanged(fileName, status);
      }
    }
  };

  /**
   * Hands a finished download that belongs to another cache file over to AudioCacheUpdater, so
   * that file records it. Nothing is sent unless all three strings are non-empty.
   */
  private void sendDownloadedUpdate(
      String loadingFileName, String fromUrl, String toPath, Intent intent) {
    if (loadingFileName != null && !loadingFileName.isEmpty()) {
      if (fromUrl != null && !fromUrl.isEmpty()) {
        if (toPath != null && !toPath.isEmpty()) {
          Intent launchIntent =
              new Intent(
                  "com.valvotia.seventeentopsongskpop.AudioCacheUpdater.action.SET_DOWNLOADED",
                  null,
                  AudioCacheService.this.getApplicationContext(),
                  AudioCacheUpdater.class);
          if (intent != null) {
            // The original downloader extras are copied first, so the three explicit extras below
            // override any keys of the same name.
            launchIntent.putExtras(intent.getExtras());
          }

          launchIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.AUDIO_CACHE_FILENAME", loadingFileName);
          launchIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.KEY", fromUrl);
          launchIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.PATH", toPath);
          // The result comes back as an AudioCacheUpdater broadcast, handled by
          // AudioCacheUpdaterReceiver.
          ContextCompat.startForegroundService(AudioCacheService.this, launchIntent);
        }
      }
    }
  }

  /**
   * A null or empty name is ignored. A null map removes the name's entry, for example
   * putCacheMap("a", null) forgets "a".
   */
  public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
    if (fileName != null && fileName.length() > 0) {
      if (AudioCacheService.mapRegistry == null) {
        AudioCacheService.mapRegistry = new ConcurrentHashMap<>();
      }

      if (AudioCacheService.mapRegistry != null) {
        if (cacheMap != null) {
          AudioCacheService.mapRegistry.put(fileName, cacheMap);
        } else {
          AudioCacheService.mapRegistry.remove(fileName);
        }
      }
    }
  }

  public static AudioCacheMap getCacheMap(String fileName) {
    // Returns null for an empty name and before any map has been registered.
    return fileName != null
            && fileName.length() > 0
            && AudioCacheService.mapRegistry != null
        ? AudioCacheService.mapRegistry.get(fileName)
        : null;
  }

  /**
   * Starts a save of the current map only when a status change is newer than the last confirmed
   * save.
   */
  private void saveIfChanged() {
    if (this.isChanged()) {
      System.currentTimeMillis();
      this.startSaver(this.currentFileName, this.cacheMap);
    }
  }

  /**
   * Stores the flag "notfound_" + fileName in private preferences; for "old" that is
   * "notfound_old". loadAndMerge reads this flag and stops asking to merge that file. The flag is
   * never cleared here. apply() writes it to disk asynchronously.
   */
  private static void markNotFound(Context context, String fileName) {
    if (fileName != null && fileName.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + fileName, true);
          editor.apply();
        }
      }
    }
  }

  private void startSaver(String fileName, AudioCacheMap cacheMap) {
    // Only the name travels in the intent. The map is published in the static registry under that
    // name first, so it can be looked up by the name.
    if (fileName != null && fileName.length() > 0 && cacheMap != null) {
      // Skips a repeat request for the name already saving. A different name replaces
      // savingFileName, so a later result for the earlier name no longer matches and is ignored by
      // AudioCacheSaverReceiver.
      if (!fileName.equals(this.savingFileName)) {
        Intent intent = new Intent(this, AudioCacheSaver.class);

        putCacheMap(fileName, cacheMap);
        intent.putExtra("com.valvotia.seventeentopsongskpop.extra.FILENAME", fileName);
        this.savingFileName = fileName;
        ContextCompat.startForegroundService(this, intent);
      }
    }
  }

  /**
   * Makes fileName current. If no map is registered for it, a fresh map is registered and a load
   * is requested. If one is registered, that map is adopted with this service's listeners; when
   * mergePrev is set, the previous map's entries are first merged into it.
   */
  private void setCurrentFile(String fileName, boolean mergePrev) {
    AudioCacheMap cacheMap = getCacheMap(fileName);
    if (cacheMap == null) {
      this.cacheMap = new AudioCacheMap(this.mapListener);
      // A new map gets statusListener here; without it, status changes would not stamp
      // lastChangeMillis or be broadcast.
      this.cacheMap.statusListener = this.statusListener;
      putCacheMap(fileName, this.cacheMap);
      this.loadFile(fileName);
    } else {

      // A registered map may have been made elsewhere, so the listeners are reattached before it
      // becomes current.
      cacheMap.listener = this.mapListener;
      cacheMap.statusListener = this.statusListener;
      if (mergePrev && this.cacheMap != null && cacheMap != this.cacheMap) {
        cacheMap.mergeFrom(this.cacheMap);
      }

      this.cacheMap = cacheMap;
    }

    this.currentFileName = fileName;
  }

  private boolean isChanged() {
    return this.lastChangeMillis > this.lastSaveMillis;
  }

  // Takes over a loaded cache file other than the current one, then deletes that file.
  private boolean mergeAndDelete(final String fileName) {
    // Works only on a name other than the current one that already has a registered map; otherwise
    // it returns false and changes nothing.
    if (fileName != null && fileName.length() > 0 && !fileName.equals(this.currentFileName)) {
      AudioCacheMap cacheToDelete = getCacheMap(fileName);
      if (cacheToDelete != null) {
        if (cacheToDelete != null) {
          cacheToDelete.listener = this.mapListener;
          cacheToDelete.statusListener = this.statusListener;
          // The loaded map takes in the current entries and then replaces the current map. It is
          // re-registered under currentFileName, so the merged result belongs to the current file.
          if (cacheToDelete != this.cacheMap && this.cacheMap != null) {
            cacheToDelete.mergeFrom(this.cacheMap);
          }

          this.cacheMap = cacheToDelete;
          putCacheMap(this.currentFileName, this.cacheMap);
        }

        // getFileStreamPath resolves the name inside the app's private files directory. The delete
        // runs asynchronously and its result is ignored.
        File file = this.getFileStreamPath(fileName);
        final String path = file.getAbsolutePath();
        if (file.exists()) {
          FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public final void onComplete(boolean success) {
            }
          });
          deleteTask.execute(new String[]{path});
        }

        // Marks the file as not found so later loadAndMerge calls skip it, then drops its registry
        // entry.
        markNotFound(this, fileName);
        if (fileName != null && fileName.length() > 0 && mapRegistry != null) {
          AudioCacheService.mapRegistry.remove(fileName);
        }

        return true;
      }
    }

    return false;
  }

  /**
   * Uses the "audio_cache" channel that onCreate creates on Android O and later. setOnlyAlertOnce
   * keeps the frequent progress re-posts from alerting again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (this.notificationBuilder == null) {
      NotificationCompat.Builder builder =
          new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
              .setContentTitle(this.getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
      this.notificationBuilder = builder;
    }

    return this.notificationBuilder;
  }

  /**
   * Removing an absent key is harmless. Emptying the set resets it to null, which isPending treats
   * as no pending keys.
   */
  private void removePending(String fileName) {
    if (this.pendingDownloads != null) {
      this.pendingDownloads.remove(fileName);
      if (this.pendingDownloads.isEmpty()) {
        this.pendingDownloads = null;
      }
    }
  }

  /**
   * Balances one increment made in download. At 0 the latest changes are saved and the foreground
   * notification is removed. Example: with two active downloads, the first call leaves 1 and the
   * notification stays; the second reaches 0. An extra call at 0 goes to -1, is clamped to 0, and
   * saves and stops again.
   */
  private void finishDownload() {
    --this.activeDownloads;
    if (this.activeDownloads <= 0) {
      this.activeDownloads = 0;
      this.saveIfChanged();
      this.stopForeground(true);
    }
  }

  // Returns the part after the last '/' (or '\' if there is no '/').
  private static String getFileName(String url) {
    if (url == null) {
      return "";
    } else {
      int slashIndex = url.lastIndexOf(47);
      if (slashIndex < 0) {
        slashIndex = url.lastIndexOf(92);
      }

      if (slashIndex >= 0) {
        url = url.substring(slashIndex + 1);
      }

      return url;
    }
  }

  /**
   * Always saves the in-memory current map, under whatever name is given; startSaver ignores a
   * null or empty name.
   */
  private void saveCache(String fileName) {
    this.startSaver(fileName, this.cacheMap);
  }

  private void addPending(String fileName) {
    // An ArraySet suits a small set; adding a key already present changes nothing.
    if (this.pendingDownloads == null) {
      this.pendingDownloads = new ArraySet<>();
    }

    this.pendingDownloads.add(fileName);
  }

  /**
   * Generic error with an empty FILE extra and no message. It is used when a loader, saver or
   * downloader failure carries no message.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.valvotia.seventeentopsongskpop.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valvotia.seventeentopsongskpop.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  final void loadFile(String fileName) {
    if (fileName != null && fileName.length() > 0) {
      // A repeat load of the name already loading is skipped. loadingFileName is cleared by the
      // loader receiver once a matching result arrives.
      if (!fileName.equals(this.loadingFileName)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.valvotia.seventeentopsongskpop.extra.FILENAME", fileName);
        this.loadingFileName = fileName;
        this.startService(intent);
        // Loading the queued name directly satisfies the queue, so it is cleared to avoid a second
        // load after the next save.
        if (fileName.equals(this.queuedFileName)) {
          this.queuedFileName = "";
        }
      }
    }
  }

  /**
   * These three setters delegate to the current map and do nothing after onDestroy has nulled it.
   */
  public final void setItemProgress(String fileName, int progress) {
    if (this.cacheMap != null) {
      this.cacheMap.setProgress(fileName, progress);
    }
  }

  public final void setItemStatus(String fileName, CacheItem.CacheState status) {
    if (this.cacheMap != null) {
      this.cacheMap.setStatus(fileName, status);
    }
  }

  final void broadcastDownloaded(String fromUrl, String toPath) {
    Intent downloadedIntent = new Intent();
    downloadedIntent.setAction("com.valvotia.seventeentopsongskpop.AudioCache.broadcast.DOWNLOADED");
    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    downloadedIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI", fromUrl);
    downloadedIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(downloadedIntent);
  }

  public final void setItemFlag(String fileName, boolean flag) {
    if (this.cacheMap != null) {
      this.cacheMap.setFlag(fileName, flag);
    }
  }

  /**
   * Returns true without a new request if the key is already pending. Returns true when the file
   * is already cached, after setting it READY and building an ALREADY_IN_CACHE intent. Returns
   * true when a download is queued, and false when caching is disabled or the map or name is
   * missing. The foreground notification is started and activeDownloads raised before these
   * checks; the paths that start no download lower it again through finishDownload.
   */
  public final boolean download(
      String fileName, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    if (this.isPending(fileName)) {
      return true;
    } else {
      // The notification starts with empty text; FileDownloaderReceiver fills in the file name and
      // progress as PROGRESS broadcasts arrive.
      Notification notification = this.getNotificationBuilder().setContentText("").build();
      ++this.activeDownloads;
      this.startForeground(R.id.audio_download_notification, notification);
      if (this.cacheMap != null && fileName != null && fileName.length() > 0) {
        // The cache-hit path needs both an entry and its file on disk. An entry whose file has
        // vanished falls through and is downloaded again.
        if (!overwrite && this.cacheMap.hasEntry(fileName)) {
          String path = this.cacheMap.getPath(fileName);
          File file = new File(path);
          if (file.exists()) {
            this.cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
            Intent foundIntent = new Intent();
            foundIntent.setAction("com.valvotia.seventeentopsongskpop.AudioCache.broadcast.ALREADY_IN_CACHE");
            foundIntent.addCategory(Intent.CATEGORY_DEFAULT);
            foundIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI", fileName);
            foundIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.TO_PATH", path);
            this.localBroadcastManager.sendBroadcast(foundIntent);
            this.finishDownload();
            return true;
          }
        }

        if (CacheSettings.isCacheEnabled()) {
          this.cacheMap.setStatus(fileName, CacheItem.CacheState.QUEUED);
          // The cache directory is created if it is missing. The path from createPath is stored in
          // the map before the intent is built, so TO_PATH reads back that same path.
          File cacheDir = new File(this.cacheMap.getCacheDir());
          cacheDir.mkdirs();
          String shortFileName = this.cacheMap.createPath(fileName);
          this.cacheMap.setPath(fileName, shortFileName);
          Intent intent = new Intent(this, FileDownloader.class);
          intent.putExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI", fileName);
          intent.putExtra("com.valvotia.seventeentopsongskpop.extra.TO_PATH", this.cacheMap.getPath(fileName));
          intent.putExtra("com.valvotia.seventeentopsongskpop.extra.ACCEPT_HEADER", "audio/*");
          intent.putExtra("com.valvotia.seventeentopsongskpop.extra.AUTOPLAY", autoplay);
          // Records which cache file was current when the request was made. FileDownloaderReceiver
          // compares it with currentFileName to decide whether the result updates this map or goes
          // to AudioCacheUpdater.
          intent.putExtra("com.valvotia.seventeentopsongskpop.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
          intent.putExtra("com.valvotia.seventeentopsongskpop.extra.TIMESTAMP", System.currentTimeMillis());
          if (autoplayIntent != null) {
            intent.putExtra("com.valvotia.seventeentopsongskpop.extra.AUTOPLAY_INTENT", autoplayIntent);
          }

          intent.putExtra("com.valvotia.seventeentopsongskpop.extra.OVERWRITE", false);
          // The downloader receives a list of MIME types to reject; only text/html is listed.
          ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
          unacceptableMimeTypes.add("text/html");
          intent.putStringArrayListExtra(
              "com.valvotia.seventeentopsongskpop.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
          this.startService(intent);
          // The key is marked pending, so a repeat download call for it returns true at the top
          // without raising activeDownloads again.
          this.addPending(fileName);
          return true;
        }
      }

      // Reached when the map or name is missing or caching is off; this undoes the increment made
      // above.
      this.finishDownload();
      return false;
    }
  }

  final void broadcastDeleted(String fromUrl, String toPath) {
    Intent deletedIntent = new Intent();
    deletedIntent.setAction("com.valvotia.seventeentopsongskpop.AudioCache.broadcast.DELETED");
    deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    deletedIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI", fromUrl);
    deletedIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.TO_PATH", toPath);
    this.localBroadcastManager.sendBroadcast(deletedIntent);
  }

  /**
   * fileName must be non-null. A loader is asked to load another cache file with MERGE_AND_DELETE
   * set. AudioCacheLoaderReceiver then runs mergeAndDelete on LOADED, or markNotFound on
   * FILE_NOT_FOUND.
   */
  public final void loadAndMerge(String fileName) {
    if (fileName.length() > 0) {
      boolean previouslyNotFound = false;
      if (fileName.length() > 0) {
        SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
          previouslyNotFound = prefs.getBoolean("notfound_" + fileName, false);
        }
      }

      // Files already marked not found and the current file are never requested.
      if (!previouslyNotFound) {
        if (!fileName.equals(this.currentFileName)) {
          Intent intent = new Intent(this, AudioCacheLoader.class);
          intent.putExtra("com.valvotia.seventeentopsongskpop.extra.FILENAME", fileName);
          intent.putExtra("com.valvotia.seventeentopsongskpop.extra.MERGE_AND_DELETE", true);
          this.startService(intent);
        }
      }
    }
  }

  final void broadcastErrorMessage(String key, String message) {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.valvotia.seventeentopsongskpop.AudioCache.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.ERROR_MESSAGE", message);
    errorIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.FILE", key);
    this.localBroadcastManager.sendBroadcast(errorIntent);
  }

  /**
   * The same name does nothing. With no current name, the chosen file is adopted with mergePrev
   * set, so entries gathered before any file was chosen can carry over. Otherwise the old map is
   * registered and saved under the old name, then the switch happens without merging. fileName
   * must be non-null.
   */
  public final void selectFile(String fileName) {
    if (fileName.length() > 0) {
      if (this.cacheMap != null) {
        if (fileName.equals(this.currentFileName)) {
          return;
        }

        if (this.currentFileName == null || this.currentFileName.length() <= 0) {
          this.setCurrentFile(fileName, true);
          return;
        }

        putCacheMap(this.currentFileName, this.cacheMap);
        this.saveCache(this.currentFileName);
      }

      this.setCurrentFile(fileName, false);
    }
  }

  final boolean isPending(String fileName) {
    // A null fileName counts as not pending.
    return this.pendingDownloads != null
        && fileName != null
        && this.pendingDownloads.contains(fileName);
  }

  /**
   * No overwrite and no autoplay, so an entry whose file exists yields ALREADY_IN_CACHE instead of
   * a new download.
   */
  public final boolean downloadIfNeeded(String fileName) {
    return this.download(fileName, false, false, null);
  }

  public final void cancelDownload(String fileName) {
    // A cancel request goes out only for items that are QUEUED or DOWNLOADING.
    // FileDownloaderReceiver handles the CANCELLED broadcast by marking the item and releasing its
    // count.
    if (this.cacheMap != null && fileName != null && fileName.length() > 0) {
      CacheItem.CacheState status = this.cacheMap.getStatus(fileName);
      if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
        Intent intent =
            new Intent(
                "com.valvotia.seventeentopsongskpop.FileDownloader.action.CANCEL",
                null,
                this.getApplicationContext(),
                FileDownloader.class);
        intent.putExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI", fileName);
        intent.putExtra("com.valvotia.seventeentopsongskpop.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.valvotia.seventeentopsongskpop.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        this.startService(intent);
      }
    }
  }

  /**
   * Returns false when caching is off or there is no entry. An entry with an empty path returns
   * true and is left untouched.
   */
  public final boolean deleteCached(String fileName) {
    if (this.cacheMap != null
        && fileName != null
        && fileName.length() > 0
        && CacheSettings.isCacheEnabled()
        && this.cacheMap.hasEntry(fileName)) {
      final String path = this.cacheMap.getPath(fileName);
      if (path == null || path.length() <= 0) {
        return true;
      }

      // An existing file is deleted asynchronously; the flag and READY status are set in the
      // callback, which also broadcasts DELETED or an error.
      if (new File(path).exists()) {
        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
          @Override
          public final void onComplete(boolean success) {
            if (success) {
              cacheMap.setFlag(fileName, false);
              cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
              broadcastDeleted(fileName, path);
            } else {
              broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
          }
        });
        deleteTask.execute(new String[]{path});
        return true;
      }

      // The file is already gone, so the entry is reset at once and no DELETED broadcast is sent.
      this.cacheMap.setFlag(fileName, false);
      this.cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
      return true;
    }

    return false;
  }

  /**
   * Falls back to CacheItem.empty() when the map is null, for example after onDestroy.
   */
  public final CacheItem getCacheItem(String fileName) {
    if (this.cacheMap != null) {
      return cacheMap.getItem(fileName);
    } else {
      return CacheItem.empty();
    }
  }

  public final boolean isDownloaded(String fileName) {
    return this.cacheMap != null && this.cacheMap.isDownloaded(fileName);
  }

  public final boolean hasCacheEntry(String fileName) {
    return this.cacheMap != null && this.cacheMap.hasEntry(fileName);
  }

  /**
   * Returns "" when there is no map; otherwise returns whatever the map holds for the key.
   */
  public final String getCachedPath(String fileName) {
    return this.cacheMap != null ? this.cacheMap.getPath(fileName) : "";
  }

  final void broadcastLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.valvotia.seventeentopsongskpop.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valvotia.seventeentopsongskpop.extra.FILENAME", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.valvotia.seventeentopsongskpop.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valvotia.seventeentopsongskpop.extra.FILENAME", fileName);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // A fresh binder wraps this service on each bind. onUnbind returns true, so Android calls
    // onRebind for later binds.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set first, because statusListener, every broadcast and every receiver registration below use
    // it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // get the notification manager
    notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Low importance with no lights, vibration or badge keeps the download notification quiet;
      // VISIBILITY_SECRET hides it on the lock screen.
      NotificationChannel notificationChannel =
                  new NotificationChannel(
                          "audio_cache",
                          getString(R.string.audio_manager_notification_channel),
                          NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
    }

    // create a new, empty map
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(this.mapListener);
    }

    // Attached here, because the field initializer builds the map with only mapListener.
    cacheMap.statusListener = this.statusListener;

    // register file downloader receiver
    if (this.fileDownloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.valvotia.seventeentopsongskpop.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.valvotia.seventeentopsongskpop.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.valvotia.seventeentopsongskpop.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.valvotia.seventeentopsongskpop.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.valvotia.seventeentopsongskpop.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.fileDownloaderReceiver = new FileDownloaderReceiver();
      if (this.fileDownloaderReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
      }
    }

    // register saver receiver
    if (this.audioCacheSaverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.valvotia.seventeentopsongskpop.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.valvotia.seventeentopsongskpop.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.valvotia.seventeentopsongskpop.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioCacheSaverReceiver = new AudioCacheSaverReceiver();
      if (this.audioCacheSaverReceiver != null) {
        this.localBroadcastManager.registerReceiver(audioCacheSaverReceiver, filter);
        // The save and load guards start empty, so the first saveCache or loadFile for any name
        // goes ahead.
        this.savingFileName = "";
      }
    }

    // register loader receiver
    if (this.audioCacheLoaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.valvotia.seventeentopsongskpop.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.valvotia.seventeentopsongskpop.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.valvotia.seventeentopsongskpop.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.valvotia.seventeentopsongskpop.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioCacheLoaderReceiver = new AudioCacheLoaderReceiver();
      if (this.audioCacheLoaderReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioCacheLoaderReceiver, filter);
        this.loadingFileName = "";
      }
    }

    if (this.audioCacheUpdaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.valvotia.seventeentopsongskpop.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.valvotia.seventeentopsongskpop.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.valvotia.seventeentopsongskpop.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioCacheUpdaterReceiver = new AudioCacheUpdaterReceiver();
      if (this.audioCacheUpdaterReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioCacheUpdaterReceiver, filter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // The receivers are unregistered first, so no result callbacks reach the service while its
    // state is being torn down.
    if (this.fileDownloaderReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
      this.fileDownloaderReceiver = null;
    }

    if (this.audioCacheSaverReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioCacheSaverReceiver);
      this.audioCacheSaverReceiver = null;
      this.savingFileName = "";
    }

    if (this.audioCacheLoaderReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioCacheLoaderReceiver);
      this.audioCacheLoaderReceiver = null;
      this.loadingFileName = "";
    }

    if (this.audioCacheUpdaterReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioCacheUpdaterReceiver);
      this.audioCacheUpdaterReceiver = null;
    }

    // startSaver publishes the map in the static registry before this.cacheMap is nulled, so the
    // saved map stays reachable by name.
    this.saveIfChanged();
    if (this.cacheMap != null) {
      // The map may stay in the static registry, so its listeners are detached and it no longer
      // calls back into this service.
      this.cacheMap.statusListener = null;
      this.cacheMap.listener = null;
    }

    this.cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.valvotia.seventeentopsongskpop.AudioCache.action.START")) {
    } else {
      String fileName;
      if (action.equals("com.valvotia.seventeentopsongskpop.AudioCache.action.SAVE_CACHE")) {
        fileName = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.FILENAME");
        // A missing or empty FILENAME falls back to the current file name. With ONLY_IF_CHANGED,
        // the save runs only if isChanged is true.
        if ((fileName == null || fileName.length() == 0) && this.currentFileName != null
            && this.currentFileName.length() > 0) {
          fileName = this.currentFileName;
        }

        if (intent.getBooleanExtra("com.valvotia.seventeentopsongskpop.extra.ONLY_IF_CHANGED", false)) {
          if (this.isChanged()) {
            this.saveCache(fileName);
          }
        } else {
          this.saveCache(fileName);
        }
      } else if (action.equals("com.valvotia.seventeentopsongskpop.AudioCache.action.LOAD_CACHE")) {
        fileName = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.FILENAME");
        if ((fileName == null || fileName.length() == 0) && this.currentFileName != null
            && this.currentFileName.length() > 0) {
          fileName = this.currentFileName;
        }

        this.loadFile(fileName);
      } else {
        boolean overwrite;
        String fromUrl;
        boolean autoplay;
        if (action.equals("com.valvotia.seventeentopsongskpop.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.valvotia.seventeentopsongskpop.AudioCache.action.DOWNLOAD")) {
          fromUrl = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI");
          overwrite = intent.getBooleanExtra("com.valvotia.seventeentopsongskpop.extra.OVERWRITE", false);
          autoplay = intent.getBooleanExtra("com.valvotia.seventeentopsongskpop.extra.AUTOPLAY", false);
          PendingIntent autoplayIntent = intent.getParcelableExtra("com.valvotia.seventeentopsongskpop.extra.AUTOPLAY_INTENT");
          this.download(fromUrl, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.valvotia.seventeentopsongskpop.AudioCache.action.DELETE")) {
          fromUrl = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI");
          this.deleteCached(fromUrl);
        }
      }
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  /**
   * Handles AudioCacheUpdater results for downloads that finished while another cache file was
   * current.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.valvotia.seventeentopsongskpop.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromUrl = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.KEY");
        if (fromUrl != null && fromUrl.length() > 0) {
          String toPath = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.PATH");
          // The autoplay PendingIntent fires before the bookkeeping; an intent already cancelled
          // by its creator is ignored.
          if (intent.getBooleanExtra("com.valvotia.seventeentopsongskpop.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intent
                    .getParcelableExtra("com.valvotia.seventeentopsongskpop.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ignore) {
              }
            }
          }

          // DOWNLOADED is broadcast in both cases, but finishDownload runs only for a pending key,
          // so activeDownloads is lowered once per download.
          if (isPending(fromUrl)) {
            removePending(fromUrl);
            broadcastDownloaded(fromUrl, toPath);
            finishDownload();
          } else {
            broadcastDownloaded(fromUrl, toPath);
          }
        }
      } else if ("com.valvotia.seventeentopsongskpop.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fromUrl = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.KEY");
        if (fromUrl != null && fromUrl.length() > 0) {
          // CANCELLED and ERROR send nothing here; they only release a pending key and its count.
          if (isPending(fromUrl)) {
            removePending(fromUrl);
            finishDownload();
          }
        }
      } else if ("com.valvotia.seventeentopsongskpop.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUrl = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.KEY");
        if (fromUrl != null && fromUrl.length() > 0) {
          if (isPending(fromUrl)) {
            removePending(fromUrl);
            finishDownload();
          }
        }
      }
    }
  }

  /**
   * Maps FileDownloader broadcasts onto the map, the notification and AudioCache broadcasts.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      String fileName = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.AUDIO_CACHE_FILENAME");
      // A result applies to this map when it was requested while the same file was current, or
      // when the map reports the key as downloaded.
      boolean current = fileName != null && fileName.equals(currentFileName);

      if ("com.valvotia.seventeentopsongskpop.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUrl = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0) {
          if (current || cacheMap.isDownloaded(fromUrl)) {
            String toPath = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.TO_PATH");
            cacheMap.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);
            // The key is marked pending, so the later DOWNLOADED, CANCELLED or ERROR result lowers
            // activeDownloads. Repeated DOWNLOADING broadcasts add nothing new.
            addPending(fromUrl);
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.valvotia.seventeentopsongskpop.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI", fromUrl);
            downloadingIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      }

      if ("com.valvotia.seventeentopsongskpop.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUrl = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0) {
          boolean pending = false;
          if (current || cacheMap.isDownloaded(fromUrl)) {
            String toPath = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.TO_PATH");
            cacheMap.setFlag(fromUrl, true);
            cacheMap.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);
            if (intent.getBooleanExtra("com.valvotia.seventeentopsongskpop.extra.AUTOPLAY", false)) {
              PendingIntent autoplayIntent = intent
                      .getParcelableExtra("com.valvotia.seventeentopsongskpop.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException ignore) {
                }
              }
            }

            // pending is computed before removePending, since removing the key first would make
            // isPending false and skip finishDownload.
            if (!current && !isPending(fromUrl)) {
              pending = false;
            } else {
              pending = true;
            }

            removePending(fromUrl);
            broadcastDownloaded(fromUrl, toPath);
            if (pending) {
              finishDownload();
            }
          }

          // For another cache file, the result is also handed to AudioCacheUpdater, even when the
          // block above has already applied it here.
          if (!current) {
            sendDownloadedUpdate(fileName, fromUrl, intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.TO_PATH"), intent);
          }
        }

        return;
      }

      if ("com.valvotia.seventeentopsongskpop.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUrl = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0) {
          if (current || cacheMap.isDownloaded(fromUrl)) {
            long progress =
                intent.getLongExtra("com.valvotia.seventeentopsongskpop.extra.PROGRESS_BYTES", 0L);
            long total =
                intent.getLongExtra("com.valvotia.seventeentopsongskpop.extra.TOTAL_BYTES", 0L);
            String toPath = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.TO_PATH");
            String displayName;
            if (toPath != null) {
              displayName = getFileName(toPath);
            } else {
              displayName = "";
            }

            // The notify call uses the same id as startForeground, so it updates the foreground
            // notification. The byte counts are cast to int, so sizes up to 2,147,483,647 bytes
            // fit; a total of 0 with progress 0 shows no progress bar.
            Notification notification =
                      getNotificationBuilder()
                              .setContentText(displayName)
                              .setProgress((int) total, (int) progress, false)
                              .build();
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }

        return;
      }

      if ("com.valvotia.seventeentopsongskpop.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUrl = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0) {
          if (current || cacheMap.isDownloaded(fromUrl)) {
            cacheMap.setStatus(fromUrl, CacheItem.CacheState.CANCELLED);
            // The count is released only for the current file or a pending key, which stops
            // unrelated results from lowering activeDownloads.
            if (current || isPending(fromUrl)) {
              removePending(fromUrl);
              finishDownload();
            }
          }
        }

        return;
      }

      if ("com.valvotia.seventeentopsongskpop.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUrl = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.FROM_URI");
        if (fromUrl != null && fromUrl.length() > 0) {
          if (current || cacheMap.isDownloaded(fromUrl)) {
            cacheMap.setStatus(fromUrl, CacheItem.CacheState.ERROR);
            String errorMessage =
                intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.ERROR_MESSAGE");
            // A message from the downloader is forwarded with the key as FILE; otherwise the
            // generic broadcastError is sent with an empty FILE.
            if (errorMessage != null && errorMessage.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.valvotia.seventeentopsongskpop.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.ERROR_MESSAGE", errorMessage);
              errorIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.FILE", fromUrl);
              localBroadcastManager.sendBroadcast(errorIntent);
            } else {
              broadcastError();
            }

            if (current || isPending(fromUrl)) {
              removePending(fromUrl);
              finishDownload();
            }
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheLoader results for both plain loads and merge loads.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      String fileName;
      if ("com.valvotia.seventeentopsongskpop.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        fileName = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.FILENAME");
        if (fileName != null && fileName.length() > 0) {
          // A merge load folds the loaded file into the current map. Stamping lastChangeMillis
          // makes isChanged true, so the merged entries are saved later.
          if (intent.getBooleanExtra("com.valvotia.seventeentopsongskpop.extra.MERGE_AND_DELETE", false)) {
            if (mergeAndDelete(fileName)) {
              lastChangeMillis = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
          } else if (fileName.equals(currentFileName)) {
            setCurrentFile(fileName, true);
            if (fileName.equals(queuedFileName)) {
              queuedFileName = "";
            }

            lastChangeMillis = System.currentTimeMillis();
            broadcastLoaded(fileName);
            loadingFileName = "";
          }
        }
      } else if ("com.valvotia.seventeentopsongskpop.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        fileName = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.FILENAME");
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      } else if ("com.valvotia.seventeentopsongskpop.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        fileName = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.FILENAME");
        // A merge load whose file is missing is marked not found, so loadAndMerge never requests
        // it again. Errors for merge loads are not reported.
        if (intent.getBooleanExtra("com.valvotia.seventeentopsongskpop.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, fileName);
        } else if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      } else if ("com.valvotia.seventeentopsongskpop.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        fileName = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.FILENAME");
        if (!intent.getBooleanExtra("com.valvotia.seventeentopsongskpop.extra.MERGE_AND_DELETE", false)) {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheSaver results. Only a result whose name matches savingFileName counts, and
   * each outcome clears it and starts the queued load, if any.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.valvotia.seventeentopsongskpop.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.FILENAME");
        if (fileName != null) {
          if (fileName.equals(savingFileName)) {
            // A confirmed save stamps lastSaveMillis, so isChanged stays false until the next
            // status change.
            lastSaveMillis = System.currentTimeMillis();
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.valvotia.seventeentopsongskpop.AudioCache.broadcast.SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.valvotia.seventeentopsongskpop.extra.FILENAME", fileName);
            localBroadcastManager.sendBroadcast(savedIntent);
            savingFileName = "";
            if (queuedFileName != null && queuedFileName.length() > 0) {
              loadFile(queuedFileName);
              queuedFileName = "";
            }
          }
        }
      } else if ("com.valvotia.seventeentopsongskpop.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.FILENAME");
        if (fileName != null) {
          if (fileName.equals(savingFileName)) {
            broadcastCancelled(fileName);
            savingFileName = "";
            if (queuedFileName != null && queuedFileName.length() > 0) {
              loadFile(queuedFileName);
              queuedFileName = "";
            }
          }
        }
      } else if ("com.valvotia.seventeentopsongskpop.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.valvotia.seventeentopsongskpop.extra.FILENAME");
        if (fileName != null) {
          if (fileName.equals(savingFileName)) {
            broadcastError();
            savingFileName = "";
            if (queuedFileName != null && queuedFileName.length() > 0) {
              loadFile(queuedFileName);
              queuedFileName = "";
            }
          }
        }
      }
    }
  }
}
