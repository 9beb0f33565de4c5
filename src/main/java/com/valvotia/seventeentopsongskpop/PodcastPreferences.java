/*
 * Reads the playback mode from the app's private shared preferences file. The class has only
 * static methods and a private constructor, so it is never instantiated.
 */
package com.valvotia.seventeentopsongskpop;

import android.content.Context;

/** The player's settings, read again on every start of a screen. */
public final class PodcastPreferences {

  private static final String PREFERENCES = "com.valvotia.seventeentopsongskpop.PodcastPreferences";

  private PodcastPreferences() {
  }

  /** The saved PLAYBACK_MODE, STREAM when none is saved. */
  public static PlaybackMode getPlaybackMode(Context context) {
    String mode = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        .getString("PLAYBACK_MODE", PlaybackMode.STREAM.name());
    // valueOf throws IllegalArgumentException when the stored name is no PlaybackMode constant.
    return PlaybackMode.valueOf(mode);
  }
}
