/*
 * Holds one playlist track and carries it between components through a Parcel. Its identity for
 * playback is its uri alone. Its source type decides whether it is read from the assets, can be
 * cached and has its URL shared. createFromParcel reads the strings back in the exact order
 * writeToParcel writes them, with the source travelling as its constant name.
 */
package com.valvotia.seventeentopsongskpop;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's uri is a file name below the playlist's folder in the app's
 * assets; a web file's or live stream's uri is its URL. Parcelable, so a screen can keep it in its
 * saved state and hand it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

  /**
   * The track types named in the screens' _track_types arrays, spelled as these constants.
   */
  public enum TrackType {
    /**
     * The constant names go into parcels through name() and come back through valueOf, so renaming
     * a constant makes older parcels with the old name fail to read.
     */
    ASSET, WEB_FILE, LIVE_STREAM;

    public boolean isLiveStream() {
      return this == LIVE_STREAM;
    }
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(final Parcel in) {
      // The four constructor values come first, then the three tags, matching writeToParcel;
      // swapping any two reads or writes would silently swap fields.
      final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
          TrackType.valueOf(in.readString()));
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(final int size) {
      return new AudioItem[size];
    }
  };

  /**
   * Its uri is null, so isSameTrack returns false even when it is compared with itself.
   */
  private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

  public final String uri;
  public final String title;
  public final String description;
  public final TrackType source;
  /**
   * Tags of the track, null until something fills them in.
   */
  public String artist;
  public String album;
  public String year;

  public AudioItem(final String uri, final String title, final String description, final TrackType source) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.source = source;
  }

  /**
   * The one empty item: it has no uri, so it is the same track as no other item.
   */
  public static AudioItem empty() {
    return EMPTY;
  }

  /**
   * Null-safe form of the instance method: false when either item is null.
   */
  public static boolean isSameTrack(final AudioItem a, final AudioItem b) {
    return a != null && a.isSameTrack(b);
  }

  /**
   * Two items are the same track when they have the same uri, even if they are different objects,
   * as after a reload.
   */
  public boolean isSameTrack(final AudioItem other) {
    // A null uri never matches, and two items with the same uri but different titles or sources
    // still count as the same track.
    return other != null && this.uri != null && this.uri.equals(other.uri);
  }

  public boolean isAsset() {
    return this.source == TrackType.ASSET;
  }

  /**
   * Whatever is not an asset has a URL that the cache service can fetch and keep track of.
   */
  public boolean isCacheable() {
    return !this.isAsset();
  }

  /**
   * A live stream's URL is worth sharing with its title, since others can tune in to it.
   */
  public boolean shouldShareUri() {
    // Requires a non-null source, as do isAsset and writeToParcel.
    return this.source.isLiveStream();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel out, final int flags) {
    out.writeString(this.uri);
    out.writeString(this.title);
    out.writeString(this.description);
    // name() requires a non-null source; the reader rebuilds the constant with TrackType.valueOf.
    out.writeString(this.source.name());
    out.writeString(this.artist);
    out.writeString(this.album);
    out.writeString(this.year);
  }
}
