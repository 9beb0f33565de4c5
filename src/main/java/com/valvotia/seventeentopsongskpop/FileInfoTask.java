/*
 * Runs a MetadataTask that reads tags in the background. A path starting with "/" is treated as a
 * local file and anything else as a URL; failure to open the source gives null, and the result
 * goes to the listener on the main thread.
 */
package com.valvotia.seventeentopsongskpop;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset, from its file path or its URL (a web file),
 * and hands them to its listener; null when it cannot be read.
 */
public class FileInfoTask extends MetadataTask<String, TrackInfo> {

  private final TrackInfoListener listener;

  public FileInfoTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(String... uris) {
    String uri = uris[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // A leading "/" marks a local file; anything else is opened as a URL with an empty header
      // map.
      if (uri.startsWith("/")) {
        retriever.setDataSource(uri);
      } else {
        retriever.setDataSource(uri, new HashMap<String, String>());
      }
    } catch (RuntimeException e) {
      // The retriever is released here because readTags, which releases it otherwise, is never
      // reached on this path.
      release(retriever);
      return null;
    }
    return readTags(retriever);
  }

  @Override
  protected void onPostExecute(TrackInfo trackInfo) {
    // The listener must handle a null result.
    listener.onTrackInfo(trackInfo);
  }
}
