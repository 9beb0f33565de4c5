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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Android's part, which Robolectric leaves to its caller: the app's bound services get one running
 * instance each and hand out its binder, the services the app starts are run, and the media
 * player's tracks last a few seconds. An IntentService's work and an AsyncTask's background work
 * run on the main thread when they are started, so a test sees their results in order.
 */
final class Host {
  static final String P = "com.valvotia.seventeentopsongskpop.";
  static final Application app = RuntimeEnvironment.getApplication();
  static final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
  private static int startId;

  private Host() {
  }

  /** Call before the screen starts: each track is 3 s long and prepares at once. */
  static void start() {
    running.clear();
    ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      @Override
      public ShadowMediaPlayer.MediaInfo get(final DataSource source) {
        return new ShadowMediaPlayer.MediaInfo(3000, 0);
      }
    });
    bound(AudioService.class, P + "audio.action.START");
    bound(AudioCacheService.class, P + "AudioCache.action.START");
  }

  private static void bound(final Class<? extends Service> type, final String action) {
    final Service service = Robolectric.buildService(type).create().get();
    running.put(type, service);
    final Intent intent = new Intent(action, null, app, type);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
        new ComponentName(app, type), service.onBind(intent));
  }

  /** Call after the test: the running services end, as when the app's process ends. */
  static void stop() {
    for (Service service : running.values()) {
      service.onDestroy();
    }
    running.clear();
  }

  /** Runs the main looper and every service start until nothing is left. */
  static void settle() {
    Intent intent;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      intent = shadowOf(app).getNextStartedService();
      if (intent != null) {
        run(intent);
      }
    } while (intent != null || !shadowOf(Looper.getMainLooper()).isIdle());
  }

  private static void run(final Intent intent) {
    try {
      final Class<?> type = Class.forName(intent.getComponent().getClassName());
      Service service = running.get(type);
      if (service == null && IntentService.class.isAssignableFrom(type)) {
        final ServiceController<? extends IntentService> worker =
            Robolectric.buildService(type.asSubclass(IntentService.class), intent).create();
        final Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        work.invoke(worker.get(), intent);
        worker.destroy();
        return;
      }
      if (service == null) {
        service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
        running.put(type, service);
      }
      service.onStartCommand(intent, 0, ++startId);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
