package com.valvotia.seventeentopsongskpop;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours from the screen's theme and from the toolbar's theme (the style the theme names in
 * R.attr.toolbar_theme), so the player controls can be drawn like the toolbar.
 */
public final class ThemeUtils {

  private ThemeUtils() {
  }

  /** The resource a theme attribute names, such as the toolbar's style; 0 when the theme sets none. */
  public static int getAttributeResourceId(Context context, int attr) {
    TypedArray a = context.obtainStyledAttributes(new int[] {attr});
    try {
      return a.getResourceId(0, 0);
    } finally {
      a.recycle();
    }
  }

  /** A colour attribute of the context's theme, such as R.attr.colorPrimary; 0 when unset. */
  public static int getAttributeColor(Context context, int attr) {
    TypedArray a = context.obtainStyledAttributes(new int[] {attr});
    try {
      return a.getColor(0, 0);
    } finally {
      a.recycle();
    }
  }

  /** The context's theme with the style laid over it, as a view themed with that style sees it. */
  public static Resources.Theme getTheme(Context context, int styleResId) {
    Resources.Theme theme = context.getResources().newTheme();
    theme.setTo(context.getTheme());
    theme.applyStyle(styleResId, true);
    return theme;
  }

  /** The theme's primary text colour, in which its text and icons are drawn. */
  public static int getPrimaryColor(Resources.Theme theme) {
    TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
    try {
      return a.getColor(0, 0);
    } finally {
      a.recycle();
    }
  }

  /**
   * The active colour dimmed as the theme dims its secondary text: the opacity of the theme's
   * secondary text colour is applied to the active colour.
   */
  public static int getInactiveColor(Resources.Theme theme, int activeColor) {
    TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
    int secondary;
    try {
      secondary = a.getColor(0, activeColor);
    } finally {
      a.recycle();
    }
    int alpha = Color.alpha(activeColor) * Color.alpha(secondary) / 255;
    return (alpha << 24) | (activeColor & 0x00FFFFFF);
  }
}
