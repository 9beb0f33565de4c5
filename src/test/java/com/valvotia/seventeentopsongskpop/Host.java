package com.valvotia.seventeentopsongskpop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Android's part, which Robolectric leaves to its caller: the app's bound services get one running
 * instance each and hand out its binder, the services the app starts are run (an IntentService's
 * work on the calling thread), and the media player's tracks last a few seconds.
 */
final class Host {
  static final String P = "com.valvotia.seventeentopsongskpop.";
  /** The application of the running test: start() takes it anew, as each test has its own. */
  static Application app = RuntimeEnvironment.getApplication();
  static final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
  private static int startId;

  private Host() {
  }

  /** Call before the screen starts: each track is 3 s long and prepares at once. */
  static void start() {
    app = RuntimeEnvironment.getApplication();
    running.clear();
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      @Override
      public ShadowMediaPlayer.MediaInfo get(final DataSource source) {
        return new ShadowMediaPlayer.MediaInfo(3000, 0);
      }
    });
    bound(AudioService.class, P + "audio.action.START");
    bound(AudioCacheService.class, P + "AudioCache.action.START");
  }

  /**
   * Call when the screen is gone: the running services end, so that none of them goes on hearing
   * the broadcasts of a later start or test.
   */
  static void stop() {
    for (Service service : running.values()) {
      service.onDestroy();
    }
    running.clear();
  }

  private static void bound(final Class<? extends Service> type, final String action) {
    final Service service = Robolectric.buildService(type).create().get();
    running.put(type, service);
    final Intent intent = new Intent(action, null, app, type);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
        new ComponentName(app, type), service.onBind(intent));
  }

  /**
   * Runs the main looper and every service start until nothing is left, waiting up to a second
   * for work on other threads (downloads, tag and status tasks) to post back.
   */
  static void settle() {
    int quiet = 0;
    while (quiet < 20) {
      shadowOf(Looper.getMainLooper()).idle();
      final Intent intent = shadowOf(app).getNextStartedService();
      if (intent != null) {
        quiet = 0;
        run(intent);
      } else {
        quiet++;
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  private static void run(final Intent intent) {
    final Class<?> type;
    try {
      type = Class.forName(intent.getComponent().getClassName());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
    Service service = running.get(type);
    if (service == null && !IntentService.class.isAssignableFrom(type)) {
      service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
      running.put(type, service);
    }
    if (service == null) {
      service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
    }
    service.onStartCommand(intent, 0, ++startId);
  }
}
