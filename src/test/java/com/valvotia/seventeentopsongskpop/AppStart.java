package com.valvotia.seventeentopsongskpop;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts a screen of the app as its launcher entry would, with Robolectric as the device, and
 * prints what the screen shows: the screen named by the system property {@code screen}, or
 * Audio495276. Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws ClassNotFoundException {
    Class<? extends AndromoActivity> type = Class.forName(AppStart.class.getPackage().getName() + "."
        + System.getProperty("screen", "Audio495276")).asSubclass(AndromoActivity.class);
    Host.start();
    ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(type).setup();
    Host.settle();
    AndromoActivity screen = controller.get();
    System.out.println("Screen: " + screen.getSupportActionBar().getTitle());
    PlaylistAdapter list = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    for (int i = 0; i < list.getItemCount(); i++) {
      System.out.println("  " + (i + 1) + ". " + list.getItem(i).title);
    }
    System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
    controller.pause().stop().destroy();
    Host.settle();
  }
}
