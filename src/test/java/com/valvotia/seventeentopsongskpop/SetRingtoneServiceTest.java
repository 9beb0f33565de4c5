/*
 * Runs SetRingtoneService's intent handler under Robolectric with an AudioItem, an asset folder
 * and a RingtoneManager type, then checks the outcome. set() registers a local-broadcast receiver
 * for the service's success and error actions, calls onHandleIntent directly and idles the main
 * looper so the broadcasts reach received. defaultSound() follows the type's system default URI
 * into the media store and reads the file the row names, so each test can compare bytes against
 * its source.
 */
package com.valvotia.seventeentopsongskpop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  /**
   * The service's action and extra names are this prefix plus a suffix, such as PREFIX + "ERROR".
   */
  private static final String PREFIX = "com.valvotia.seventeentopsongskpop.SetRingtoneService.";
  /**
   * Sent as the AUDIO_FOLDER extra; an ASSET item's name is opened beneath it, as the expected
   * bytes of the first test are.
   */
  private static final String FOLDER = "Audio495276/playlist_929944_495624_495276";

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Filled in delivery order by the receiver that set() registers; tests read only the first
   * entry.
   */
  private final List<Intent> received = new ArrayList<Intent>();

  @Test
  public void anAssetBecomesTheRingtone() throws Exception {
    // The expected bytes come straight from the same asset, so the copy in the ringtones folder
    // must match it byte for byte.
    this.set(new AudioItem("track1.mp3", "Morning Light", null, AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
    final InputStream asset = this.context.getAssets().open(FOLDER + "/track1.mp3");
    final byte[] bytes = new byte[asset.available()];
    asset.read(bytes);
    assertArrayEquals(bytes, this.defaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE));
    assertEquals(PREFIX + "RINGTONE_SET", this.received.get(0).getAction());
  }

  @Test
  public void aWebFileIsFetchedFromItsUrlAsTheAlarm() throws Exception {
    // A file: URI in the cache folder gives the WEB_FILE item three known bytes to fetch without a
    // network, so the alarm default must hold exactly 1, 2, 3.
    final File source = new File(this.context.getCacheDir(), "track3.mp3");
    Files.write(source.toPath(), new byte[] {1, 2, 3});
    this.set(new AudioItem(source.toURI().toString(), "Night Drive", null, AudioItem.TrackType.WEB_FILE), RingtoneManager.TYPE_ALARM);
    assertArrayEquals(new byte[] {1, 2, 3}, this.defaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM));
  }

  @Test
  public void aMissingAssetIsAnError() throws Exception {
    this.set(new AudioItem("missing.mp3", "Gone", null, AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);
    assertEquals(PREFIX + "ERROR", this.received.get(0).getAction());
    // The message must name the type in words ("notification") and the full asset path, folder
    // included.
    assertEquals("Unable to set the notification sound: " + FOLDER + "/missing.mp3",
        this.received.get(0).getStringExtra("com.valvotia.seventeentopsongskpop.extra.ERROR_MESSAGE"));
    // A failed copy must leave the notification default unset.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_NOTIFICATION));
  }

  private void set(final AudioItem item, final int type) {
    final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
    filter.addAction(PREFIX + "ERROR");
    // IntentFilter matching rejects an intent that carries a category the filter lacks, so listing
    // CATEGORY_DEFAULT lets broadcasts with that category still match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        received.add(intent);
      }
    }, filter);
    final Intent intent = new Intent(this.context, SetRingtoneService.class);
    intent.putExtra(PREFIX + "AUDIO_ITEM", item);
    intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
    intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
    // Calling onHandleIntent directly runs the work on the test thread before set() goes on, not
    // on IntentService's worker thread.
    Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(intent);
    // LocalBroadcastManager delivers sendBroadcast through the main looper, so without this idle
    // received would stay empty.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * The type's default is a media-store entry flagged for that type; its file, in the type's
   * shared folder, is returned.
   */
  private byte[] defaultSound(final int type, final String directory, final String flag) throws Exception {
    final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this.context, type);
    final Cursor cursor = this.context.getContentResolver().query(uri,
        new String[] {MediaStore.MediaColumns.DATA, flag}, null, null, null);
    // The default URI must resolve to a row; a null default would fail before this point.
    assertTrue(cursor.moveToFirst());
    // Column 1 is the requested flag, such as IS_ALARM, and it must be 1.
    assertEquals(1, cursor.getInt(1));
    final File file = new File(cursor.getString(0));
    cursor.close();
    // The file must sit directly in the type's shared folder on external storage, such as
    // Ringtones for TYPE_RINGTONE.
    assertEquals(new File(Environment.getExternalStorageDirectory(), directory), file.getParentFile());
    return Files.readAllBytes(file.toPath());
  }
}
