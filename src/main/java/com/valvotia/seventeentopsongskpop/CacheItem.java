/*
 * A mutable cache record whose copy() lets AudioCacheMap give out snapshots. Every field a caller
 * may read must be copied there.
 */
package com.valvotia.seventeentopsongskpop;

/**
 * A track's record in the cache registry (AudioCacheMap), keyed there by the track's URL.
 * AudioCacheMap hands out copies, so a record read on one thread does not change under it.
 */
public class CacheItem {

  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
    STOPPED
  }

  /** The cached file was found on disk; the screens' CacheSyncTask sets and clears it. */
  public boolean pinned;
  /** The cached file's name in the cache folder (AudioCacheMap.getCacheDir); "" for none. */
  public String fileName = "";
  public CacheState state = CacheState.NONE;
  /** The saved playback position in ms. */
  public int progress;

  /**
   * Returns a new object on each call, so callers may change it freely.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }

  /**
   * Copies field by field, so a field added to the class must also be added here or copies will
   * lose it.
   */
  CacheItem copy() {
    CacheItem item = new CacheItem();
    item.pinned = pinned;
    item.fileName = fileName;
    item.state = state;
    item.progress = progress;
    return item;
  }
}
