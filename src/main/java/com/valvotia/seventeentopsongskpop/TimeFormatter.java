package com.valvotia.seventeentopsongskpop;

import java.util.Locale;

/** Track times as the player shows them: "m:ss", or "h:mm:ss" from an hour on. */
public final class TimeFormatter {

  private TimeFormatter() {
  }

  public static String format(int millis) {
    int seconds = millis / 1000;
    int hours = seconds / 3600;
    if (hours > 0) {
      return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
    }
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
