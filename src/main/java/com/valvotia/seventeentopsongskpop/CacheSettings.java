/*
 * Two static switches that package code may set, read elsewhere through the getters.
 */
package com.valvotia.seventeentopsongskpop;

/**
 * The cache's settings, read by AudioCacheService and by the screens' CacheSyncTask.
 */
public final class CacheSettings {

  /**
   * Off: no download starts, no cached file is deleted, and the screens count every cached file
   * as gone.
   */
  static boolean cacheEnabled = true;
  /** On: the screens download the entries they find QUEUED, say after a restart. */
  static boolean autoDownloadEnabled = true;

  private CacheSettings() {
  }

  public static boolean isCacheEnabled() {
    return cacheEnabled;
  }

  public static boolean isAutoDownloadEnabled() {
    return autoDownloadEnabled;
  }
}
