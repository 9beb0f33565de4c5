package com.valvotia.seventeentopsongskpop;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets, from the descriptor the screen opened
 * (which the task closes), and hands them to its listener; null when the file is not readable
 * audio.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

  private final TrackInfoListener listener;

  public AssetInfoTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... files) {
    AssetFileDescriptor file = files[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // An asset is a stretch of the app's package file: start offset and length mark it.
      retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    } catch (RuntimeException e) {
      release(retriever);
      return null;
    } finally {
      try {
        file.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return readTags(retriever);
  }

  @Override
  protected void onPostExecute(TrackInfo trackInfo) {
    listener.onTrackInfo(trackInfo);
  }
}
