/*
 * Declares the callback a screen gets from a cache connection.
 */
package com.valvotia.seventeentopsongskpop;

/**
 * A bound service a screen keeps a connection to; AudioCacheService is one. Its Listener hears of
 * every change of a cache entry's state or flag.
 */
public interface ConnectionTask {

  interface Listener {
    /**
     * fileName identifies the entry whose state or flag changed, and status is its state after the
     * change.
     */
    void onStatusChanged(String fileName, CacheItem.CacheState status);
  }
}
