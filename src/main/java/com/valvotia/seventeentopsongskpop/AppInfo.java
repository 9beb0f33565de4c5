package com.valvotia.seventeentopsongskpop;

import android.content.Context;

/**
 * The app's name for the share text "Listening to …" when there is no track to name. The screens
 * keep the resolved id in their field appTitleId.
 */
public final class AppInfo {

  private AppInfo() {
  }

  /** The string resource of the app's label (android:label in the manifest). */
  public static int getAppNameId(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  public static String getAppName(Context context, int labelRes) {
    return context.getString(labelRes);
  }
}
