package com.valvotia.seventeentopsongskpop;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lets the screen set its content view, then makes the layout's
 * Toolbar (R.id.toolbar) the action bar, with Up shown when a parent screen can be reached. Up goes
 * to the first class of getParentClassNamesArray() that exists, other than this screen; without
 * one it closes the screen. Once the screen has been created, its toolbar colours are handed to
 * onToolbarSwatchReady, and onDelayedAdLoad runs when the window has been laid out.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  private final Runnable delayedAdLoad = new Runnable() {
    @Override
    public void run() {
      onDelayedAdLoad();
    }
  };

  /** The screen's title and type, for analytics; the app sends no analytics. */
  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  /** Sets the screen's layout; it holds a Toolbar R.id.toolbar when isToolbarEnabled(). */
  protected abstract void setContentView();

  /** Overridden by every screen; the base has nothing that depends on it. */
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  /** Overridden by every screen; the base has nothing that depends on it. */
  protected boolean isDetailActivity() {
    return false;
  }

  /** Whether Up is shown in the toolbar. */
  protected boolean isParentReachable() {
    return false;
  }

  /** Fully qualified class names of the screens Up may go to, in order of preference. */
  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  /**
   * primaryColor is the toolbar's background colour, overflowColor the colour of its text and
   * icons; -1 is a colour that is not known.
   */
  protected void onToolbarSwatchReady(int primaryColor, int overflowColor) {
  }

  /** Called once the screen's window has been laid out, when ads may load. */
  public void onDelayedAdLoad() {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    if (isToolbarEnabled()) {
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
          actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
      }
    }
    getWindow().getDecorView().post(delayedAdLoad);
  }

  /**
   * Runs after the screen's own onCreate, so the views it set up there take the toolbar colours.
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    int primaryColor = -1;
    int overflowColor = -1;
    Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
    if (toolbar != null) {
      Drawable background = toolbar.getBackground();
      if (background instanceof ColorDrawable) {
        primaryColor = ((ColorDrawable) background).getColor();
      }
      int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        overflowColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, toolbarThemeId));
      }
    }
    onToolbarSwatchReady(primaryColor, overflowColor);
  }

  @Override
  protected void onDestroy() {
    getWindow().getDecorView().removeCallbacks(delayedAdLoad);
    super.onDestroy();
  }

  /**
   * Screens call this after inflating their own menu. The base adds no items of its own; every
   * screen passes false for the flag, and nothing depends on it.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      Class<?> parent = ParentChecker.findParent(this);
      if (parent != null) {
        Intent intent = new Intent(this, parent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      }
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  protected void setToolbarTitle(int resId) {
    setTitle(resId);
  }

  /** Tells whether a screen has a parent to go Up to. */
  public static class ParentChecker {

    /**
     * Every screen passes the style "material", the only navigation style the app has; the answer
     * does not depend on it.
     */
    public boolean isReachable(AndromoActivity activity, String style) {
      return findParent(activity) != null;
    }

    /** The first class of the activity's parent names that exists and is not the activity's own. */
    static Class<?> findParent(AndromoActivity activity) {
      for (String name : activity.getParentClassNamesArray()) {
        if (!name.equals(activity.getClass().getName())) {
          try {
            return Class.forName(name);
          } catch (ClassNotFoundException e) {
            // Not part of this build: the next name is tried.
          }
        }
      }
      return null;
    }
  }
}
