package com.valvotia.seventeentopsongskpop;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its launcher would, with Robolectric as the device, and prints what the
 * screen shows. Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() {
    Host.start();
    ActivityController<Audio495276> controller = Robolectric.buildActivity(Audio495276.class).setup();
    Host.settle();
    Audio495276 screen = controller.get();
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
