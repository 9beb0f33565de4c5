package com.valvotia.seventeentopsongskpop;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad library, which is not rebuilt: the screens call it where an ad would load
 * into their contentAdLayout, and nothing is shown.
 */
public final class AdManager {

  private AdManager() {
  }

  /** The container may be null. */
  public static void loadInto(Activity activity, LinearLayout container) {
  }

  /** Called when a screen restarts. */
  public static void resume() {
  }
}
