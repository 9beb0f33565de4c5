package com.valvotia.seventeentopsongskpop;

import android.content.Context;

/**
 * The app's name for the share text "Listening to …" when there is no track to name. (The screens
 * keep the resolved id in a field they call accentColor: it holds no colour.)
 */
public final class ColorUtils {

  private ColorUtils() {
  }

  /** The string resource of the app's label (android:label in the manifest). */
  public static int resolve(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  public static String getLabel(Context context, int labelRes) {
    return context.getString(labelRes);
  }
}
