/*
 * Keeps per-URL cache entries in insertion order, guarded by the map's own lock. Setters create
 * entries lazily through entry(), and state or pin changes call statusListener while the lock is
 * held. createPath names files, getPath resolves them against the external cache folder, and
 * mergeFrom deletes them once no entry uses them. write() and read() define the binary form that
 * the loader, saver and updater pass through the app's files.
 */
package com.valvotia.seventeentopsongskpop;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache registry: a CacheItem for each track URL (the key). A setter creates the key's entry
 * if it has none. Entries keep their file's name; the file lies in getCacheDir(). The saver,
 * loader and updater use maps off the main thread, so every access is synchronized.
 */
public class AudioCacheMap {

  /** Told when a file no entry refers to any more was deleted, or could not be. */
  public interface Listener {
    void onFileDeleted(String key, String path, boolean success);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  Listener listener;
  /** Told when an entry's state or flag changes; setting the same value again tells nobody. */
  ConnectionTask.Listener statusListener;
  /**
   * Insertion order is kept, so write() stores and read() restores entries in the order they were
   * first touched.
   */
  private final Map<String, CacheItem> items = new LinkedHashMap<>();

  public AudioCacheMap(Listener listener) {
    this.listener = listener;
  }

  /**
   * Not synchronized: the callers already hold the lock, except read(), whose map is not visible
   * to anyone yet.
   */
  private CacheItem entry(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  public synchronized boolean hasEntry(String key) {
    return items.containsKey(key);
  }

  /** True when the key takes part in caching: its entry is pinned or in a state other than NONE. */
  public synchronized boolean isDownloaded(String key) {
    CacheItem item = items.get(key);
    // An entry that exists but is unpinned and in state NONE counts as not downloaded.
    return item != null && (item.pinned || item.state != CacheItem.CacheState.NONE);
  }

  /** A copy of the key's entry, or CacheItem.empty() when it has none. */
  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.copy() : CacheItem.empty();
  }

  public synchronized CacheItem.CacheState getStatus(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.state : CacheItem.CacheState.NONE;
  }

  public synchronized void setStatus(String key, CacheItem.CacheState state) {
    CacheItem item = entry(key);
    if (item.state != state) {
      item.state = state;
      if (statusListener != null) {
        // Called with the map's lock held, so every other call on this map waits until the
        // listener returns.
        statusListener.onStatusChanged(key, state);
      }
    }
  }

  public synchronized void setFlag(String key, boolean pinned) {
    CacheItem item = entry(key);
    if (item.pinned != pinned) {
      item.pinned = pinned;
      if (statusListener != null) {
        // The unchanged state is reported; a listener sees the flag change only by reading the
        // entry.
        statusListener.onStatusChanged(key, item.state);
      }
    }
  }

  public synchronized void setProgress(String key, int progress) {
    entry(key).progress = progress;
  }

  public synchronized void setPath(String key, String fileName) {
    entry(key).fileName = fileName;
  }

  /**
   * The path of the cache file of a key's entry, or of a file name as stored in an entry; "" when
   * the entry has no file.
   */
  public synchronized String getPath(String name) {
    CacheItem item = items.get(name);
    // With no entry under name, the argument itself is taken as the file name, so
    // getPath("song.mp3") gives the cache folder plus /song.mp3.
    String fileName = item != null ? item.fileName : name;
    return fileName == null || fileName.isEmpty() ? "" : new File(getCacheDir(), fileName).getPath();
  }

  /**
   * A file name for the key's download: the URL's last path segment, numbered ("song_1.mp3") when
   * another key's entry already uses that name.
   */
  public synchronized String createPath(String key) {
    // Query and fragment are not part of the last segment, so a URL ending in /a/song.mp3?x=1
    // gives song.mp3.
    String name = Uri.parse(key).getLastPathSegment();
    if (name == null || name.isEmpty()) {
      name = "audio";
    }
    int dot = name.lastIndexOf('.');
    // dot > 0 keeps a leading dot in the base: ".mp3" has no extension and becomes ".mp3_1" on a
    // clash.
    String base = dot > 0 ? name.substring(0, dot) : name;
    String extension = dot > 0 ? name.substring(dot) : "";
    String fileName = name;
    // The key's own entry is skipped, so asking again for the same key returns its current name.
    // With song.mp3 and song_1.mp3 used by other keys, i runs 1 and 2 and yields song_2.mp3.
    for (int i = 1; isUsed(fileName, key); i++) {
      fileName = base + "_" + i + extension;
    }
    return fileName;
  }

  /**
   * A linear scan of every entry; with exceptKey null, no entry is skipped.
   */
  private boolean isUsed(String fileName, String exceptKey) {
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      if (!entry.getKey().equals(exceptKey) && fileName.equals(entry.getValue().fileName)) {
        return true;
      }
    }
    return false;
  }

  /** The app's cache folder on external storage, where the downloads go. */
  public String getCacheDir() {
    // Not synchronized because it reads no entry state; the folder is the same for every instance.
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/com.valvotia.seventeentopsongskpop/cache/audio").getPath();
  }

  /**
   * Takes in the other map's entries, which are newer than ours. One with a file replaces ours;
   * one without a file leaves ours its file and flag and brings its state and position. A file of
   * ours that no entry uses any more is deleted, and the listener told.
   */
  public synchronized void mergeFrom(AudioCacheMap other) {
    Map<String, CacheItem> theirs;
    // A snapshot is taken under other's lock, so later changes to other are not seen by this
    // merge.
    synchronized (other) {
      theirs = new LinkedHashMap<>(other.items);
    }
    for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
      String key = entry.getKey();
      CacheItem item = entry.getValue().copy();
      CacheItem ours = items.get(key);
      // Example: if ours names a.mp3 and theirs names b.mp3, theirs replaces ours whole. If theirs
      // has the name "", ours keeps a.mp3 and its pin and only takes state and progress.
      if (ours == null || !item.fileName.isEmpty()) {
        items.put(key, item);
        if (ours != null) {
          // Checked after the put, so the new entry's file counts as used: when both entries name
          // the same file, nothing is deleted.
          deleteIfUnused(key, ours.fileName);
        }
      } else {
        ours.state = item.state;
        ours.progress = item.progress;
      }
    }
  }

  private void deleteIfUnused(final String key, String fileName) {
    // Passing null means any entry, this key's included, keeps the file alive.
    if (!fileName.isEmpty() && !isUsed(fileName, null)) {
      final String path = new File(getCacheDir(), fileName).getPath();
      if (new File(path).exists()) {
        // Only files that exist are handed to the task, so a missing file produces no callback;
        // listener is read when the task reports, not now.
        new FileDeleteTask(new FileDeleteTask.Callback() {
          @Override
          public void onComplete(boolean success) {
            if (listener != null) {
              listener.onFileDeleted(key, path, success);
            }
          }
        }).execute(path);
      }
    }
  }

  /** Writes the entries: their count, then each one's key, file name, flag, state and position. */
  public synchronized void write(File file) throws IOException {
    DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
    try {
      // The count comes first so read() knows how many records follow; writeUTF limits each string
      // to 65535 encoded bytes.
      out.writeInt(items.size());
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        out.writeUTF(entry.getKey());
        out.writeUTF(item.fileName);
        out.writeBoolean(item.pinned);
        // The state is stored by enum name, so renaming a constant makes earlier files fail in
        // read().
        out.writeUTF(item.state.name());
        out.writeInt(item.progress);
      }
    } finally {
      out.close();
    }
  }

  /** Reads a map that write() wrote; the map has no listeners yet. */
  public static AudioCacheMap read(File file) throws IOException {
    AudioCacheMap map = new AudioCacheMap(null);
    DataInputStream in = new DataInputStream(new FileInputStream(file));
    try {
      // Records are read in write()'s field order. A count of zero or less yields an empty map,
      // and a truncated file throws EOFException, which is an IOException.
      for (int n = in.readInt(); n > 0; n--) {
        // A repeated key lands on the same entry, so the later record overwrites the earlier one.
        CacheItem item = map.entry(in.readUTF());
        item.fileName = in.readUTF();
        item.pinned = in.readBoolean();
        item.state = CacheItem.CacheState.valueOf(in.readUTF());
        item.progress = in.readInt();
      }
    } catch (IllegalArgumentException e) {
      // valueOf rejects an unknown name with IllegalArgumentException; it is rethrown as
      // IOException so callers handle a single failure type.
      throw new IOException("Unknown cache state in " + file, e);
    } finally {
      in.close();
    }
    return map;
  }
}
