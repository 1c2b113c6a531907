/*
 * Acts as the Android host for services: it keeps one controller per service class, hands out
 * start ids that rise across all services, and, in each runOnce() turn, starts queued service
 * intents, destroys services that stopped themselves after their latest start, then idles the main
 * looper. runUntil() repeats these turns until a condition holds or ten seconds pass. record()
 * collects local broadcasts, which arrive only when the main looper is idled. The constructor
 * clears static state, so a host must be built before any test code touches the app.
 */
package com.ixlerel.dev6716.app753441;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android host in the tests: it runs the services that the app starts, one instance of
 * each at a time, and destroys one that stops itself after its last start, as Android does.
 */
final class TestHost {

  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Holds at most one live controller per class; a destroyed service is removed, so the next start
   * creates a new instance.
   */
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * The start id of each class's most recent start, compared with its stop id in runOnce().
   */
  private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
  /* Robolectric lists a bind among the started services; the host knows binds by their intent. */
  private final List<Intent> bindIntents = new ArrayList<>();
  /**
   * Pre-incremented, so the first start id is 1 and 0 never matches a real start.
   */
  private int startId;

  TestHost() {
    // Statics outlive a test under Robolectric: each test starts with none of the app's state.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
  }

  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> type) {
    ServiceController<? extends Service> controller = services.get(type);
    if (controller == null) {
      // The service is created but receives no start command here; start() sends those.
      controller = Robolectric.buildService(type).create();
      services.put(type, controller);
      // Clears the shadow's stop flags so a new instance begins unstopped.
      resetStop(controller.get());
    }
    return (T) controller.get();
  }

  /* Lets the app bind its services, as Android does: an intent naming one gets its binder. */
  void serveBindings() {
    bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    bindable(AudioService.class, new Intent(
        "com.ixlerel.dev6716.app753441.audio.action.START", null, app, AudioService.class));
  }

  private void bindable(Class<? extends Service> type, Intent intent) {
    bindIntents.add(intent);
    // A later bindService() with an intent equal to this one receives the binder of the instance
    // that exists now.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        intent, intent.getComponent(), service(type).onBind(intent));
  }

  /* Binds the service as a client does and returns what its binder hands out. */
  Object bind(Class<? extends Service> type) {
    // Assumes the service's binder is a ServiceBinder; any other binder throws ClassCastException.
    return ((ServiceBinder<?>) service(type).onBind(new Intent(app, type))).serviceRef.get();
  }

  void start(Intent intent) {
    try {
      Class<? extends Service> type =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      // The start id is shared over all services, so ids rise across classes too.
      service(type).onStartCommand(intent, 0, ++startId);
      lastStartIds.put(type, startId);
    } catch (ClassNotFoundException e) {
      // An intent whose component class is missing fails the test.
      throw new AssertionError(e);
    }
  }

  /* One turn of the host: started services run, stopped ones go, the main thread catches up. */
  void runOnce() {
    Intent started;
    // Starting a service can queue further intents, and the loop drains those too before going on.
    while ((started = shadowOf(app).getNextStartedService()) != null) {
      if (!isBind(started)) {
        // Binds also show up in this queue; they are skipped so a bind never counts as a start.
        start(started);
      }
    }
    // Iterates a copy of the keys because services are removed inside the loop.
    for (Class<?> type : new ArrayList<>(services.keySet())) {
      Service service = services.get(type).get();
      ShadowService shadow = shadowOf(service);
      if (shadow.isStoppedBySelf()) {
        int id = shadow.getStopSelfId();
        // Reset first so the same stop is not acted on in a later turn.
        resetStop(service);
        // An id of -1 is stopSelf() with no id and always destroys the service. A stopSelf(id)
        // destroys it only when id is the latest start: after starts 3 and 4, stopSelf(3) leaves
        // it running.
        if (id == -1 || id == lastStartIds.getOrDefault(type, 0)) {
          services.remove(type).destroy();
        }
      }
    }
    // Runs main-thread work the services have posted, including local broadcast delivery.
    ShadowLooper.idleMainLooper();
  }

  private boolean isBind(Intent intent) {
    for (Intent bind : bindIntents) {
      if (bind.filterEquals(intent)) {
        return true;
      }
    }
    return false;
  }

  private static void resetStop(Service service) {
    ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
    ReflectionHelpers.setField(shadowOf(service), "stopSelfId", -1);
  }

  /* Runs the host until the condition holds, for at most ten seconds. */
  void runUntil(BooleanSupplier condition) {
    // The condition is tested only after a turn, so even a condition that already holds costs one
    // runOnce().
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      runOnce();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        fail("timed out");
      }
      try {
        // The short sleep gives background threads time to progress between turns.
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /* Records the local broadcasts of these actions, in order. */
  List<Intent> record(String... actions) {
    List<Intent> received = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    // Broadcasts that carry no category still match this filter; one that carries any other
    // category would not.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // LocalBroadcastManager delivers on the main looper, so this list grows only when the
        // looper is idled, as in runOnce().
        received.add(intent);
      }
    }, filter);
    return received;
  }

  static boolean has(List<Intent> intents, String action) {
    for (Intent intent : intents) {
      // Compares the exact action string; a null action never matches.
      if (action.equals(intent.getAction())) {
        return true;
      }
    }
    return false;
  }
}
