package com.valvotia.seventeentopsongskpop;

/** Receives, on the main thread, what AssetInfoTask or FileInfoTask read from a track's file. */
public interface TrackInfoListener {

  /** The track's tags, or null when its file could not be read. */
  void onTrackInfo(TrackInfo trackInfo);
}
