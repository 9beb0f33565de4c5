/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent picks the
 * folder and label from the type, opens the source through open, builds the media store values and
 * writes the bytes through copy, with a different write path depending on the API level. Any
 * IOException turns the broadcast into ERROR in place of RINGTONE_SET. The result goes out through
 * LocalBroadcastManager, so only receivers in this process hear it.
 */
package com.valvotia.seventeentopsongskpop;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The screens start it with the
 * track, its playlist's asset folder and a RingtoneManager type, after they have refused live
 * streams. An asset track is read from the folder in the app's assets, any other track from its
 * URL. The copy goes to the shared folder of its type (Ringtones, Notifications, Alarms) and into
 * the media store, flagged for that type; its entry becomes the type's default sound. RINGTONE_SET,
 * or ERROR with the message, reports the end.
 */
public class SetRingtoneService extends IntentService {

  private static final String PREFIX = "com.valvotia.seventeentopsongskpop.SetRingtoneService";
  private static final String EXTRA_AUDIO_ITEM = PREFIX + ".AUDIO_ITEM";
  private static final String EXTRA_AUDIO_FOLDER = PREFIX + ".AUDIO_FOLDER";
  private static final String EXTRA_RINGTONE_TYPE = PREFIX + ".RINGTONE_TYPE";
  private static final String BROADCAST_RINGTONE_SET = PREFIX + ".RINGTONE_SET";
  private static final String BROADCAST_ERROR = PREFIX + ".ERROR";
  /**
   * The name the screens read the message by in AudioService's ERROR broadcast.
   */
  private static final String EXTRA_ERROR_MESSAGE = "com.valvotia.seventeentopsongskpop.extra.ERROR_MESSAGE";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // A missing type counts as a ringtone, and any value other than notification or alarm keeps
    // the ringtone folder and label.
    final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    String directory = Environment.DIRECTORY_RINGTONES;
    int label = R.string.ringtone;
    if (type == RingtoneManager.TYPE_NOTIFICATION) {
      directory = Environment.DIRECTORY_NOTIFICATIONS;
      label = R.string.notification_sound;
    } else if (type == RingtoneManager.TYPE_ALARM) {
      directory = Environment.DIRECTORY_ALARMS;
      label = R.string.alarm_sound;
    }

    // Starts as the success broadcast; the catch switches its action to ERROR, so exactly one
    // broadcast goes out.
    final Intent result = new Intent(BROADCAST_RINGTONE_SET);
    try {
      // The file name is the uri's last path segment, for example a.mp3 for music/a.mp3.
      final String name = Uri.parse(item.uri).getLastPathSegment();
      final InputStream in = this.open(item, folder);
      final ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(MediaStore.MediaColumns.MIME_TYPE,
          MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
      values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
      // At most one of the three flags is true: the one matching type, or none for any other
      // value.
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
      final ContentResolver resolver = this.getContentResolver();
      Uri uri;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Scoped storage: the media store places the file in the type's shared folder (a name
        // taken there gets a number) and hands out the stream to write it.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The input stream was opened above, so it is closed before the throw.
        if (uri == null) {
          in.close();
          throw new IOException(name);
        }
        // copy closes both streams.
        this.copy(in, resolver.openOutputStream(uri));
      } else {
        // Before it, the file is written there first and then entered with its path.
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is ignored; a folder that could not be made shows up as an
        // IOException from the FileOutputStream.
        dir.mkdirs();
        final File file = new File(dir, name);
        // Any existing file of the same name is overwritten.
        this.copy(in, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
          throw new IOException(file.getAbsolutePath());
        }
      }
      // Reached only after the copy and the insert have succeeded.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    } catch (IOException e) {
      result.setAction(BROADCAST_ERROR);
      // The message combines the type's label with the exception's message.
      result.putExtra(EXTRA_ERROR_MESSAGE, this.getString(R.string.unable_to_set_sound,
          this.getString(label), e.getMessage()));
    }
    // A receiver's filter must list CATEGORY_DEFAULT to match, because every category of an intent
    // has to be in the filter.
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  /**
   * An asset's uri names a file below the playlist's folder, e.g. folder "music" and uri "a.mp3"
   * open "music/a.mp3"; a web file is fetched from its URL.
   */
  private InputStream open(final AudioItem item, final String folder) throws IOException {
    if (!item.isAsset()) {
      // A track that is no asset is fetched with URL.openStream, so a network failure arrives as
      // an IOException and ends in the ERROR broadcast.
      return new URL(item.uri).openStream();
    }
    // A null or empty folder opens the uri at the root of the assets.
    if (folder != null && !"".equals(folder)) {
      return this.getAssets().open(folder + "/" + item.uri);
    }
    return this.getAssets().open(item.uri);
  }

  /**
   * Closes both streams even when a read or write fails; the exception still reaches the caller.
   */
  private void copy(final InputStream in, final OutputStream out) throws IOException {
    try {
      final byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
    } finally {
      in.close();
      out.close();
    }
  }
}
