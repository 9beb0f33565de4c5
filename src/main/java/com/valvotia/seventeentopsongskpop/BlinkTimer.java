/*
 * Schedules a repeating tick on the main looper. loop runs the tick and re-posts itself every 500
 * ms, and the running flag keeps a second start from adding a second chain.
 */
package com.valvotia.seventeentopsongskpop;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at once and then every half second, from start() until stop().
 * The screens toggle the current-time label with it while a track is paused.
 */
public class BlinkTimer {

  private static final long INTERVAL_MILLIS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private boolean running;
  private final Runnable loop = new Runnable() {
    @Override
    public void run() {
      tick.run();
      // Re-posting after the tick means the interval is measured from each tick's start on the
      // main thread.
      handler.postDelayed(this, INTERVAL_MILLIS);
    }
  };

  public BlinkTimer(Runnable tick) {
    this.tick = tick;
  }

  /** Starting a running timer changes nothing. */
  public void start() {
    if (!running) {
      running = true;
      // Posted with no delay, so the first tick comes on the next main-loop pass.
      handler.post(loop);
    }
  }

  public void stop() {
    running = false;
    // Removing the pending loop ends the chain, and clearing running lets a later start() begin
    // again.
    handler.removeCallbacks(loop);
  }
}
