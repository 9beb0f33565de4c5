/*
 * Host plays Android's part for the app's Robolectric tests. start() resets the shared state and
 * binds each of the two bound services to one created instance. settle() then alternates between
 * delivering queued service starts and idling the main looper until no start is left, and
 * afterwards ends every IntentService. stop() destroys whatever is still in running. The map
 * running is shared by all three and by tests that fetch service instances. A test calls start
 * before settle, and stop once it is done.
 */
package com.valvotia.seventeentopsongskpop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Android's part, which Robolectric leaves to its caller: the app's bound services get one running
 * instance each and hand out its binder, the services the app starts are run, and the media
 * player's tracks last a few seconds. An IntentService's work and an AsyncTask's background work
 * run on the main thread, so a test sees their results in order.
 */
final class Host {
  /**
   * Package name with its trailing dot, so actions are built by appending, as P +
   * "audio.action.START".
   */
  static final String P = "com.valvotia.seventeentopsongskpop.";
  /** The application of the running test: Robolectric makes a new one for each test. */
  static Application app;
  /**
   * One instance per service class. start puts the bound services in and run puts the started ones
   * in. settle takes IntentServices out, and stop empties the whole map.
   */
  static final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
  /**
   * Never reset, so every onStartCommand across all tests gets a new id: 1, 2, 3 and on.
   */
  private static int startId;

  private Host() {
  }

  /**
   * Call before the screen starts: shared storage is there, and each track is 3 s long and
   * prepares at once.
   */
  static void start() {
    // Read again on each start, because the application object differs from test to test.
    app = RuntimeEnvironment.getApplication();
    // Only forgets the instances of an earlier test without destroying them; open() calls stop
    // first for that.
    running.clear();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // AsyncTask background work runs on the calling thread as soon as it is executed.
    ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      @Override
      public ShadowMediaPlayer.MediaInfo get(final DataSource source) {
        // Every data source reports a 3000 ms duration and a 0 ms preparation delay.
        return new ShadowMediaPlayer.MediaInfo(3000, 0);
      }
    });
    bound(AudioService.class, P + "audio.action.START");
    bound(AudioCacheService.class, P + "AudioCache.action.START");
  }

  private static void bound(final Class<? extends Service> type, final String action) {
    // Created first, so that onBind is asked of a service that has run onCreate.
    final Service service = Robolectric.buildService(type).create().get();
    running.put(type, service);
    final Intent intent = new Intent(action, null, app, type);
    // A later bindService with this action and component connects to this instance's binder
    // instead of building another service.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
        new ComponentName(app, type), service.onBind(intent));
  }

  /** Call after the test: the running services end, as when the app's process ends. */
  static void stop() {
    // Destroy order follows HashMap iteration, so no service may rely on another ending first.
    for (Service service : running.values()) {
      service.onDestroy();
    }
    running.clear();
  }

  /**
   * Runs the main looper and every service start until nothing is left. An IntentService lives
   * while it has work, as on a device, and ends when all is done.
   */
  static void settle() {
    do {
      // Every start reaches its service before the main looper runs on, as a start does on a
      // device while the service is busy.
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
        run(intent);
      }
      shadowOf(Looper.getMainLooper()).idle();
    } while (shadowOf(app).peekNextStartedService() != null);
    // Iterates over a copy of the keys, because removing from the map while iterating its key set
    // would throw ConcurrentModificationException.
    for (Class<?> type : new ArrayList<Class<?>>(running.keySet())) {
      // Bound services and started services that are not IntentServices stay until stop().
      if (running.get(type) instanceof IntentService) {
        running.remove(type).onDestroy();
      }
    }
  }

  private static void run(final Intent intent) {
    try {
      final Class<?> type = Class.forName(intent.getComponent().getClassName());
      Service service = running.get(type);
      if (service == null) {
        // Only the first start of a class builds the service, with that intent; later starts reach
        // the same running instance.
        service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
        if (service instanceof IntentService) {
          // Its work goes to the main looper instead of a worker thread.
          final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
          final Field handler = IntentService.class.getDeclaredField("mServiceHandler");
          looper.setAccessible(true);
          handler.setAccessible(true);
          ((Looper) looper.get(service)).quit();
          // ServiceHandler is an inner class of IntentService, so its constructor takes the outer
          // IntentService before the Looper.
          final Constructor<?> main = Class.forName("android.app.IntentService$ServiceHandler")
              .getDeclaredConstructor(IntentService.class, Looper.class);
          main.setAccessible(true);
          handler.set(service, main.newInstance(service, Looper.getMainLooper()));
        }
        running.put(type, service);
      }
      // For an IntentService this posts the intent to the swapped-in handler, so onHandleIntent
      // runs at the next idle of the main looper.
      service.onStartCommand(intent, 0, ++startId);
    } catch (ReflectiveOperationException e) {
      // Reflection failures become unchecked, so settle and its callers need no throws clause.
      throw new IllegalStateException(e);
    }
  }
}
