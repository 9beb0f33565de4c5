/*
 * Keeps an ordered list of audio items with a current position, shuffle and repeat modes and a
 * player state, and moves that position for next, previous and the end of a track. A Builder, or
 * its PlaylistExpander subclass, collects items from parallel string arrays and hands them to the
 * private constructor, which copies the list and turns an out-of-range starting index into -1.
 * PlaylistLoader writes every field of a playlist to a private JSON file and rebuilds a playlist
 * from that file through a Builder. The expander and the loader each keep a volatile state that
 * another thread may set to CANCELLED; once it is set, their own setState calls no longer
 * overwrite it.
 */
package com.valvotia.seventeentopsongskpop;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with its playing position and modes. Its id is the name of the screen's
 * class; its folder is the assets folder of its asset tracks. A screen builds an empty one with a
 * Builder, and its playlist manager fills it from the resource arrays with a PlaylistExpander and
 * saves and loads it with a PlaylistLoader.
 */
public class Playlist {

  /**
   * Stored and saved with the playlist; shuffle() reorders the items whatever this holds.
   */
  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  /**
   * OFF stops at either end. ONE_TRACK repeats only on a completed track, so a manual advance
   * still moves on. ALL_TRACKS wraps at both ends.
   */
  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  /**
   * load reads a null origin when the saved file has no origin key.
   */
  public enum PlaylistOrigin { AUTOMATIC }

  /**
   * MANUAL is the user's next; COMPLETED is the end of a track, which repeats it in ONE_TRACK mode.
   */
  public enum AdvanceReason { MANUAL, COMPLETED }

  /**
   * The identity that isSamePlaylist compares.
   */
  public final String id;
  public final String folder;
  public final PlaylistOrigin origin;
  /**
   * Mutable, so a screen can change the mode after build.
   */
  public ShuffleMode shuffleMode;
  public RepeatMode repeatMode;
  /**
   * Starts as Stopped. The adapter reads it to pick the row icon and menu, and the loader saves
   * and restores it.
   */
  public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
  /**
   * -1 when no track is current.
   */
  int currentIndex;
  /**
   * Only shuffle reorders this list, and nothing in this class adds or removes items after build.
   */
  private final List<AudioItem> items;

  private Playlist(final Builder builder) {
    this.id = builder.id;
    this.folder = builder.folder;
    this.origin = builder.origin;
    this.shuffleMode = builder.shuffleMode;
    this.repeatMode = builder.repeatMode;
    // Copied, so later additions to the builder do not change a built playlist.
    this.items = new ArrayList<AudioItem>(builder.items);
    // An index the copied list cannot hold, for example 5 with three items or any index with no
    // items, becomes -1.
    this.currentIndex = this.isValidIndex(builder.currentIndex) ? builder.currentIndex : -1;
  }

  /**
   * A screen's arrays can be expanded by its manager when there are tracks and each file has a
   * track type.
   */
  public static boolean isExpandable(final Context context, final int trackTypesResId, final int filesResId) {
    final Resources resources = context.getResources();
    final int files = resources.getStringArray(filesResId).length;
    // For example, 17 files with 17 track types give true, while 17 files with 16 types, or 0
    // files, give false. Titles and descriptions are not counted, because addTrack fills missing
    // ones with null.
    return files > 0 && resources.getStringArray(trackTypesResId).length == files;
  }

  public int size() {
    return this.items.size();
  }

  public boolean isValidIndex(final int index) {
    return index >= 0 && index < this.items.size();
  }

  /**
   * Returns null for an index outside the playlist.
   */
  public AudioItem getItem(final int index) {
    return this.isValidIndex(index) ? this.items.get(index) : null;
  }

  public String getItemUri(final int index) {
    final AudioItem item = this.getItem(index);
    // Null both for an index outside the list and for an item whose uri is null.
    return item != null ? item.uri : null;
  }

  public int getCurrentIndex() {
    return this.currentIndex;
  }

  public void setCurrentIndex(final int index) {
    this.currentIndex = index;
  }

  public boolean isCurrentIndex(final int index) {
    // False for -1 even when currentIndex is -1, because -1 is never a valid index.
    return this.isValidIndex(index) && index == this.currentIndex;
  }

  public AudioItem getCurrentItem() {
    return this.getItem(this.currentIndex);
  }

  /**
   * Finds this very item object; -1 when it is not in the playlist.
   */
  public int indexOf(final AudioItem item) {
    for (int i = 0; i < this.items.size(); i++) {
      // Compares references rather than isSameTrack, so shuffle finds the current object itself
      // even when another item holds the same track.
      if (this.items.get(i) == item) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Finds the first item with this uri; -1 when there is none.
   */
  public int indexOf(final String uri) {
    for (int i = 0; i < this.items.size(); i++) {
      // A null uri matches nothing, not even an item whose uri is null.
      if (uri != null && uri.equals(this.items.get(i).uri)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * The same playlist, possibly loaded or expanded again into another object: the same id.
   */
  public boolean isSamePlaylist(final Playlist other) {
    // Two null ids count as the same playlist.
    return other != null && (this.id == null ? other.id == null : this.id.equals(other.id));
  }

  public boolean isSameInstance(final Object other) {
    return this == other;
  }

  /**
   * The same tracks in the same order.
   */
  public boolean hasSameTracks(final Playlist other) {
    if (other == null || other.size() != this.size()) {
      return false;
    }
    for (int i = 0; i < this.items.size(); i++) {
      // Pairs items by position, so the same tracks in a shuffled order give false.
      if (!this.items.get(i).isSameTrack(other.items.get(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Puts the tracks in a random order; the current track stays current.
   */
  public void shuffle() {
    // Taken before shuffling because the old index would point at another item afterwards. For
    // example, the current item at 2 may move to 0, and indexOf by reference finds it there.
    final AudioItem current = this.getCurrentItem();
    Collections.shuffle(this.items);
    // With no current item, the index is left as it was.
    if (current != null) {
      this.currentIndex = this.indexOf(current);
    }
  }

  /**
   * Moves to the next track. Past the last track it wraps round in ALL_TRACKS mode and otherwise
   * stays there, returning false.
   */
  public boolean advance(final AdvanceReason reason) {
    // An empty list returns false without touching the index.
    if (this.items.isEmpty()) {
      return false;
    }
    // A completed track in ONE_TRACK mode keeps its index and returns true, so the caller plays it
    // again. With no current track, the method falls through and starts at 0.
    if (reason == AdvanceReason.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK && this.currentIndex != -1) {
      return true;
    }
    // From -1 this moves to 0, so advancing a playlist with no current track starts it. For
    // example, with 3 items at index 2: OFF or ONE_TRACK returns false and stays at 2, while
    // ALL_TRACKS goes to 0.
    if (this.currentIndex + 1 < this.items.size()) {
      this.currentIndex++;
    } else if (this.repeatMode == RepeatMode.ALL_TRACKS) {
      this.currentIndex = 0;
    } else {
      return false;
    }
    return true;
  }

  /**
   * Moves to the track before; before the first it wraps round to the last in ALL_TRACKS mode.
   */
  public void previous() {
    // At 0 or -1 in OFF or ONE_TRACK mode nothing changes. From -1 in ALL_TRACKS mode it jumps to
    // the last item.
    if (this.currentIndex > 0) {
      this.currentIndex--;
    } else if (this.repeatMode == RepeatMode.ALL_TRACKS && !this.items.isEmpty()) {
      this.currentIndex = this.items.size() - 1;
    }
  }

  /**
   * Public fields may be set directly before build, as the loader does. build may be called more
   * than once, since the constructor copies items.
   */
  public static class Builder {
    public String id;
    public String folder;
    public PlaylistOrigin origin;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int currentIndex = -1;
    final List<AudioItem> items = new ArrayList<AudioItem>();

    /**
     * Leaves id null; PlaylistExpander sets id and folder itself.
     */
    Builder() {
    }

    /**
     * The id starts as the name of the context's class, the name screens give their playlists.
     */
    public Builder(final Context context) {
      this.id = context.getClass().getName();
    }

    /**
     * Adds the tracks of a screen's four resource arrays.
     */
    public Builder addTracks(final Context context, final int filesResId, final int titlesResId,
        final int descriptionsResId, final int trackTypesResId) {
      // All four arrays are read before any track is added, so a bad resource id throws with
      // nothing added.
      final Resources resources = context.getResources();
      return this.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
          resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
    }

    /**
     * One track for each file that has a track type; a missing title or description is null.
     */
    public Builder addTracks(final String[] files, final String[] titles, final String[] descriptions,
        final String[] trackTypes) {
      // For example, 5 files, 3 types and 2 titles add tracks 0 to 2, and track 2 gets a null
      // title.
      for (int i = 0; i < files.length && i < trackTypes.length; i++) {
        this.addTrack(files, titles, descriptions, trackTypes, i);
      }
      return this;
    }

    void addTrack(final String[] files, final String[] titles, final String[] descriptions,
        final String[] trackTypes, final int index) {
      // valueOf throws IllegalArgumentException for a type name that is no AudioItem.TrackType
      // constant; the tracks before it stay added.
      this.items.add(new AudioItem(files[index], index < titles.length ? titles[index] : null,
          index < descriptions.length ? descriptions[index] : null, AudioItem.TrackType.valueOf(trackTypes[index])));
    }

    public Playlist build() {
      return new Playlist(this);
    }
  }

  /**
   * Builds a playlist from a screen's resource arrays on a manager's worker thread. cancel may be
   * called from another thread; the tracks not yet added are then left out.
   */
  public static class PlaylistExpander extends Builder {
    /**
     * PENDING until addTracks starts. CANCELLED is final, because setState never replaces it.
     */
    enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

    /**
     * Volatile, so a cancel from another thread is seen by the loop before the next track.
     */
    private volatile ExpanderState state = ExpanderState.PENDING;

    PlaylistExpander(final String id, final String folder) {
      this.id = id;
      this.folder = folder;
    }

    @Override
    public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
        final String[] trackTypes) {
      // On a cancelled expander the state stays CANCELLED and the loop below adds nothing.
      this.setState(ExpanderState.RUNNING);
      // Cancellation is checked before each track, so a cancel part way keeps the tracks already
      // added.
      for (int i = 0; i < files.length && i < trackTypes.length && !this.isCancelled(); i++) {
        this.addTrack(files, titles, descriptions, trackTypes, i);
      }
      // After a cancel the state stays CANCELLED, which is how isCancelled shows that the list is
      // partial.
      this.setState(ExpanderState.FINISHED);
      return this;
    }

    void cancel() {
      this.state = ExpanderState.CANCELLED;
    }

    private void setState(final ExpanderState state) {
      if (this.state != ExpanderState.CANCELLED) {
        this.state = state;
      }
    }

    boolean isPending() {
      return this.state == ExpanderState.PENDING;
    }

    boolean isRunning() {
      return this.state == ExpanderState.RUNNING;
    }

    boolean isCancelled() {
      return this.state == ExpanderState.CANCELLED;
    }
  }

  /**
   * Saves a playlist as JSON to a file in the app's files, with the time it was saved, and loads
   * it again. A manager may set state to CANCELLED from another thread while it works.
   */
  public static class PlaylistLoader {
    /**
     * CANCELLED is final here too. DONE or FAILED marks the end of a load or save.
     */
    enum LoaderState { READY, LOADING, SAVING, DONE, FAILED, CANCELLED }

    /**
     * Package-private and volatile, because a manager writes CANCELLED directly from another
     * thread and the read loop checks it for each buffer.
     */
    volatile LoaderState state = LoaderState.READY;
    /**
     * The time the file was saved, in milliseconds since the epoch.
     */
    long lastModified;
    /**
     * Set by the constructor for save, or by a successful load.
     */
    private Playlist playlist;

    PlaylistLoader() {
    }

    PlaylistLoader(final Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * Throws FileNotFoundException when there is no such file. A file that is no playlist leaves
     * the loader FAILED.
     */
    void load(final Context context, final String filename) throws IOException {
      // When openFileInput throws for a missing file, the state stays LOADING.
      this.setState(LoaderState.LOADING);
      final InputStream in = context.openFileInput(filename);
      final ByteArrayOutputStream text = new ByteArrayOutputStream();
      try {
        final byte[] buffer = new byte[4096];
        // Reads 4096 bytes at a time and stops early once cancelled; the partial text is then
        // dropped by the return below.
        for (int n = in.read(buffer); n != -1 && !this.isCancelled(); n = in.read(buffer)) {
          text.write(buffer, 0, n);
        }
      } finally {
        in.close();
      }
      // A cancelled load leaves playlist and lastModified as they were and sets neither DONE nor
      // FAILED.
      if (this.isCancelled()) {
        return;
      }
      try {
        // The whole file is decoded as UTF-8, the encoding save writes.
        final JSONObject json = new JSONObject(text.toString("UTF-8"));
        // Required keys (lastModified, shuffleMode, repeatMode, currentIndex, items, playerState
        // and each item's source) throw JSONException when absent, while optional ones read as
        // null. lastModified is set before the rest is parsed, so it may change even when the load
        // fails.
        this.lastModified = json.getLong("lastModified");
        // The class-name id from Builder(Context) is overwritten on the next line, so a file
        // without an id gives a null id.
        final Builder builder = new Builder(context);
        builder.id = json.optString("id", null);
        builder.folder = json.optString("folder", null);
        // save leaves the key out when origin is null, and has() tells the two cases apart. An
        // unknown name throws IllegalArgumentException.
        builder.origin = json.has("origin") ? PlaylistOrigin.valueOf(json.getString("origin")) : null;
        builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        // The constructor turns a saved index past the saved items into -1.
        builder.currentIndex = json.getInt("currentIndex");
        final JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
          final JSONObject o = items.getJSONObject(i);
          final AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
              o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("source")));
          item.artist = o.optString("artist", null);
          item.album = o.optString("album", null);
          item.year = o.optString("year", null);
          builder.items.add(item);
        }
        this.playlist = builder.build();
        // Set after build, because Builder has no playerState field.
        this.playlist.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
        this.setState(LoaderState.DONE);
      } catch (JSONException | IllegalArgumentException ex) {
        this.setState(LoaderState.FAILED);
      }
    }

    /**
     * The playlist read by load.
     */
    Playlist getPlaylist(final Context context) {
      // Null after a failed or cancelled load on a loader built without a playlist.
      return this.playlist;
    }

    void save(final Context context, final String filename) throws IOException {
      this.setState(LoaderState.SAVING);
      final JSONObject json = new JSONObject();
      try {
        // Taken while the JSON is built, so it holds the save time even if writing the file then
        // fails.
        this.lastModified = System.currentTimeMillis();
        json.put("lastModified", this.lastModified);
        // org.json removes a key whose value is put as null, so a null id, folder or origin, and
        // null item fields, are absent from the file; load reads them back as null.
        json.put("id", this.playlist.id);
        json.put("folder", this.playlist.folder);
        json.put("origin", this.playlist.origin != null ? this.playlist.origin.name() : null);
        json.put("shuffleMode", this.playlist.shuffleMode.name());
        json.put("repeatMode", this.playlist.repeatMode.name());
        json.put("currentIndex", this.playlist.currentIndex);
        json.put("playerState", this.playlist.playerState.name());
        final JSONArray items = new JSONArray();
        // Reads the enclosing class's private items list directly.
        for (final AudioItem item : this.playlist.items) {
          items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
              .put("description", item.description).put("source", item.source.name())
              .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        json.put("items", items);
      } catch (JSONException ex) {
        // Wraps JSON errors so callers handle one exception type. The state then stays SAVING.
        throw new IOException(ex);
      }
      // MODE_PRIVATE replaces any existing file of that name.
      final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
      try {
        out.write(json.toString().getBytes("UTF-8"));
      } finally {
        out.close();
      }
      // A save is not stopped by cancel, and a cancelled loader stays CANCELLED after writing.
      this.setState(LoaderState.DONE);
    }

    private void setState(final LoaderState state) {
      if (this.state != LoaderState.CANCELLED) {
        this.state = state;
      }
    }

    boolean isLoading() {
      return this.state == LoaderState.LOADING;
    }

    boolean isSaving() {
      return this.state == LoaderState.SAVING;
    }

    boolean hasFailed() {
      return this.state == LoaderState.FAILED;
    }

    boolean isCancelled() {
      return this.state == LoaderState.CANCELLED;
    }
  }
}
