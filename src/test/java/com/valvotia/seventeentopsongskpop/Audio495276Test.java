package com.valvotia.seventeentopsongskpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The launcher screen's jobs, from its own start, with Host doing the device's part. */
@RunWith(RobolectricTestRunner.class)
public class Audio495276Test {
  private static final String MANAGER = Host.P + "Audio495276.PlaylistManager.broadcast.";
  private final List<String> heard = new ArrayList<String>();
  private ActivityController<Audio495276> controller;
  private Audio495276 screen;

  @Before
  public void listen() {
    IntentFilter filter = new IntentFilter(MANAGER + "PLAYLIST_LOADED");
    filter.addAction(MANAGER + "PLAYLIST_EXPANDED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(Host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        heard.add(intent.getAction().substring(MANAGER.length()));
      }
    }, filter);
  }

  @After
  public void end() {
    close();
    Host.stop();
  }

  private void open() {
    Host.start();
    controller = Robolectric.buildActivity(Audio495276.class).setup();
    Host.settle();
    screen = controller.get();
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 2000);
  }

  private void close() {
    if (!screen.isDestroyed()) {
      controller.pause().stop().destroy();
      Host.settle();
    }
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private View row(int position) {
    return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    Host.settle();
  }

  private void option(int id) {
    screen.onOptionsItemSelected(new RoboMenuItem(id));
    Host.settle();
  }

  /** Long-presses a row and picks the context-menu item with that title. */
  private void pick(int position, int title) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(position).createContextMenu(menu);
    MenuItem chosen = null;
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
        chosen = menu.getItem(i);
      }
    }
    assertNotNull(screen.getString(title), chosen);
    screen.onContextItemSelected(chosen);
    Host.settle();
  }

  private AudioService service() {
    return (AudioService) Host.running.get(AudioService.class);
  }

  @Test
  public void firstStartExpandsTheArraysAndALaterStartLoadsTheSavedPlaylist() {
    open();
    assertEquals("PLAYLIST_EXPANDED", heard.get(heard.size() - 1));
    RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    assertEquals(4, adapter.getItemCount());
    assertEquals("Night Drive", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
    assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    assertTrue(new File(screen.getFilesDir(), "Audio495276_playlist.json").exists());
    close();
    heard.clear();
    open();
    assertEquals("[PLAYLIST_LOADED]", heard.toString());
    assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }

  @Test
  public void refreshExpandsAgainWithTheSpinnerShownWhileItRuns() {
    open();
    heard.clear();
    MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    screen.onOptionsItemSelected(refresh);
    assertTrue(refresh.isActionViewExpanded());
    Host.settle();
    assertEquals("[PLAYLIST_EXPANDED]", heard.toString());
    assertFalse(refresh.isActionViewExpanded());
  }

  @Test
  public void aTappedTrackPlaysAndTheControlsFollowTheService() {
    open();
    row(0).performClick();
    Host.settle();
    assertEquals("Morning Light", text(R.id.track_title));
    assertEquals("0:03", text(R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    assertEquals("0:01", text(R.id.time_current));
    assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000 * 1000);

    click(R.id.pause);
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    int shown = screen.findViewById(R.id.time_current).getVisibility();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    assertFalse("the time blinks while paused", shown == screen.findViewById(R.id.time_current).getVisibility());
    click(R.id.play);
    assertTrue(service().isPlaying());

    click(R.id.next);
    assertEquals("Evening Rain", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Morning Light", text(R.id.track_title));
    SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
    Host.settle();
    assertEquals(2, service().getPosition() / 1000);

    option(R.id.stop);
    assertFalse(service().isPlaying());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    option(R.id.goto_current_track);
    assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shuffleAndRepeatAreSavedAndReachTheService() {
    open();
    row(0).performClick();
    Host.settle();
    option(R.id.shuffle_mode_on);
    option(R.id.repeat_mode_all);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    close();
    open();
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    option(R.id.repeat_mode_single);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
  }
}
