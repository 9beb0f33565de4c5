package com.valvotia.seventeentopsongskpop;

/** The tags of a track's file, as AssetInfoTask and FileInfoTask read them; null where a tag is missing. */
public class TrackInfo {

  public final String title;
  public final String artist;
  public final String album;
  public final String year;
  public final String genre;

  public TrackInfo(String title, String artist, String album, String year, String genre) {
    this.title = title;
    this.artist = artist;
    this.album = album;
    this.year = year;
    this.genre = genre;
  }
}
