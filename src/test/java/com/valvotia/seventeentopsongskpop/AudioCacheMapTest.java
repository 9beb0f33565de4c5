/*
 * Tests AudioCacheMap on its own. Setters create entries on demand, and every setStatus call
 * reaches the status listener, repeats included, while setFlag and setProgress calls are never
 * reported. Cache file names come from the URL's last path segment, with a numbered suffix when
 * two URLs would clash. mergeFrom takes another map's entries and deletes files that are no longer
 * used. Both listeners write into told, so each test asserts the exact sequence of callbacks.
 */
package com.valvotia.seventeentopsongskpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

  private final List<String> told = new ArrayList<>();
  private final AudioCacheMap map = new AudioCacheMap(new AudioCacheMap.Listener() {
    @Override
    public void onFileDeleted(String key, String path, boolean success) {
      told.add("deleted " + key + " " + new File(path).getName() + " " + success);
    }
  });

  {
    // statusListener is a plain field, so it is set in an instance initializer after the map
    // exists and before any test body runs.
    map.statusListener = new ConnectionTask.Listener() {
      @Override
      public void onStatusChanged(String key, CacheItem.CacheState status) {
        told.add(key + " " + status);
      }
    };
  }

  @Test
  public void settersCreateEntriesAndOnlyChangesAreTold() {
    map.setProgress("a", 1000);
    assertTrue(map.hasEntry("a"));
    assertFalse(map.isDownloaded("a")); // a position alone is no cache record
    map.setStatus("a", CacheItem.CacheState.QUEUED);
    // Both QUEUED calls are reported, and neither setFlag call appears in told.
    map.setStatus("a", CacheItem.CacheState.QUEUED);
    assertTrue(map.isDownloaded("a"));
    map.setFlag("a", true);
    map.setFlag("a", true);
    // With the status back at NONE the entry still counts as downloaded because it is pinned.
    map.setStatus("a", CacheItem.CacheState.NONE);
    assertTrue(map.isDownloaded("a")); // still pinned
    assertEquals(Arrays.asList("a QUEUED", "a QUEUED", "a NONE"), told);
    // Reading an unknown key gives NONE without creating an entry.
    assertEquals(CacheItem.CacheState.NONE, map.getStatus("b"));
    assertFalse(map.hasEntry("b"));
  }

  @Test
  public void pathsAreNamedAfterTheUrlAndKeptApart() {
    // The query string is dropped, leaving the last path segment as the name.
    assertEquals("song.mp3", map.createPath("http://a/x/song.mp3?v=1"));
    map.setPath("http://a/x/song.mp3", "song.mp3");
    assertEquals("song.mp3", map.createPath("http://a/x/song.mp3"));
    // A different URL ending in the same segment gets _1 before the extension, because song.mp3
    // already belongs to the x entry.
    assertEquals("song_1.mp3", map.createPath("http://a/y/song.mp3"));
    String inCache = new File(map.getCacheDir(), "song.mp3").getPath();
    assertEquals(inCache, map.getPath("http://a/x/song.mp3"));
    assertEquals(inCache, map.getPath("song.mp3")); // a stored file name, as the screens pass it
    map.setStatus("http://a/z", CacheItem.CacheState.PLAYING);
    // An entry with a status but no file name gives an empty path, not a path in the cache
    // directory.
    assertEquals("", map.getPath("http://a/z"));
  }

  @Test
  public void mergeTakesNewerEntriesAndDeletesFilesLeftOver() throws Exception {
    map.setPath("k", "old.mp3");
    map.setPath("j", "j.mp3");
    map.setFlag("j", true);
    File old = new File(map.getPath("k"));
    old.getParentFile().mkdirs();
    assertTrue(old.createNewFile());
    AudioCacheMap newer = new AudioCacheMap(null);
    newer.setPath("k", "new.mp3");
    newer.setStatus("k", CacheItem.CacheState.DOWNLOADING);
    newer.setStatus("j", CacheItem.CacheState.PLAYING);
    newer.setProgress("j", 7);
    told.clear();

    map.mergeFrom(newer);
    // The deletion is reported later through the main looper, so the loop sleeps and idles until
    // told has an entry, giving up after 500 rounds of 10 ms (about five seconds).
    for (int i = 0; i < 500 && told.isEmpty(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(Arrays.asList("deleted k old.mp3 true"), told);
    assertFalse(old.exists());
    assertEquals("new.mp3", map.getItem("k").fileName);
    CacheItem j = map.getItem("j");
    // For j, the file name and pin flag survive from the old map while state and progress come
    // from newer, so fields newer never set are not wiped by the merge.
    assertEquals("j.mp3 true PLAYING 7", j.fileName + " " + j.pinned + " " + j.state + " " + j.progress);
  }
}
