/*
 * Gives the track-info tasks a common AsyncTask base plus two helpers for MediaMetadataRetriever.
 * readTags copies five metadata keys into a TrackInfo, and every path that opened a retriever ends
 * by calling release.
 */
package com.valvotia.seventeentopsongskpop;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/**
 * Base of the track-info tasks that run behind a screen's progress dialog: ShoutcastInfoTask asks a
 * live stream's server for its status, AssetInfoTask and FileInfoTask read the tags of a track's
 * own file. The screen holds the running task to cancel it with the dialog; a cancelled task
 * delivers nothing. Results reach the task's listener on the main thread.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

  /**
   * The tags of the track the retriever's data source was set to; the retriever is released.
   */
  static TrackInfo readTags(MediaMetadataRetriever retriever) {
    // extractMetadata gives null for a tag the file lacks, so any TrackInfo field may be null.
    try {
      return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
    } finally {
      // The finally block releases the retriever even when an extraction throws, so the caller
      // must not use it afterwards.
      release(retriever);
    }
  }

  static void release(MediaMetadataRetriever retriever) {
    try {
      // The IOException that release() declares is caught and printed here, so release never
      // throws and callers need not handle it.
      retriever.release();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
