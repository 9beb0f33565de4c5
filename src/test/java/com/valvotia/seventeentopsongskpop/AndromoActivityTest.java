/*
 * Checks Up navigation in AndromoActivity through Screen, a subclass whose parent class names come
 * from a static field that pressUp sets before building it. Pressing home must start the first
 * listed parent that exists and is not the screen itself, with FLAG_ACTIVITY_CLEAR_TOP, and the
 * screen must finish whether or not such a parent is found.
 */
package com.valvotia.seventeentopsongskpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

  private static final String MISSING = "com.valvotia.seventeentopsongskpop.NoSuchScreen";

  public static class Screen extends AndromoActivity {
    /**
     * Static because Robolectric creates the activity itself, so pressUp has to set it before each
     * build.
     */
    static String[] parents;

    @Override
    protected String getActivityTitleForAnalytics() {
      return "Screen";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
      return "Audio";
    }

    @Override
    protected void setContentView() {
      setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
      return new ParentChecker().isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
      return parents;
    }
  }

  public static class Parent extends Activity {
  }

  /**
   * setup runs the activity to its resumed state so the action bar is configured, then the home
   * item is selected as a tap on Up would.
   */
  private static Screen pressUp(String... parents) {
    Screen.parents = parents;
    Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
    screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    return screen;
  }

  private static boolean showsUp(Screen screen) {
    return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
  }

  @Test
  public void upGoesToTheFirstParentThatExistsOtherThanItself() {
    // The screen's own name and the missing class are both passed over, so Parent, third in line,
    // is expected.
    Screen screen = pressUp(Screen.class.getName(), MISSING, Parent.class.getName());
    assertTrue(showsUp(screen));
    Intent up = shadowOf(screen).getNextStartedActivity();
    assertEquals(Parent.class.getName(), up.getComponent().getClassName());
    assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    assertTrue(screen.isFinishing());
  }

  @Test
  public void withoutAParentUpIsHiddenAndOnlyClosesTheScreen() {
    Screen screen = pressUp(Screen.class.getName(), MISSING);
    assertFalse(showsUp(screen));
    assertNull(shadowOf(screen).getNextStartedActivity());
    assertTrue(screen.isFinishing());
  }
}
