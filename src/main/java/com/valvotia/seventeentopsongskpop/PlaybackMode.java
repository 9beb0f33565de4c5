/*
 * Holds the one playback mode that preferences can name, STREAM.
 */
package com.valvotia.seventeentopsongskpop;

/** How the player gets its tracks: the app streams them. */
public enum PlaybackMode {
  STREAM
}
