/*
 * Shares one layout-info multicaster per activity among that activity's listeners and registers
 * each multicaster with the window layout component. addListener creates and registers the
 * multicaster for an activity's first listener. removeListener unregisters the multicaster once
 * its last listener is gone. Both maps are read and changed only while lock is held.
 */
package unnamed;

import android.app.Activity;

import androidx.window.extensions.layout.WindowLayoutComponent;

import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class WindowLayoutProvider implements LayoutInfoBackend {
  public final WindowLayoutComponent component;
  public final ReentrantLock lock;
  /**
   * Maps each activity to its multicaster, while listenerActivities maps each listener back to its
   * activity so that removal can find it.
   */
  public final LinkedHashMap activityConsumers;
  public final LinkedHashMap listenerActivities;

  public WindowLayoutProvider(WindowLayoutComponent windowLayoutComponent) {
    component = windowLayoutComponent;
    lock = new ReentrantLock();
    activityConsumers = new LinkedHashMap();
    listenerActivities = new LinkedHashMap();
  }

  @Override
  public final void removeListener(MultiWindowModeListener multiWindowModeListener) {
    // A null listener throws NullPointerException here, before the lock is taken.
    multiWindowModeListener.getClass();
    lock.lock();
    try {
      // A listener that was never added returns here with nothing changed.
      Activity activity = (Activity) listenerActivities.get(multiWindowModeListener);
      if (activity == null) {
        return;
      }
      LayoutInfoMulticaster consumer = (LayoutInfoMulticaster) activityConsumers.get(activity);
      if (consumer == null) {
        return;
      }
      // The multicaster's own lock guards its listener list while the list is changed.
      ReentrantLock consumerLock = consumer.lock;
      consumerLock.lock();
      try {
        consumer.listeners.remove(multiWindowModeListener);
      } finally {
        consumerLock.unlock();
      }
      if (consumer.listeners.isEmpty()) {
        // The component is unregistered only when the last listener of that activity is gone.
        // The multicaster goes too, so the next listener of that activity registers a new one.
        activityConsumers.remove(activity);
        component.removeWindowLayoutInfoListener(consumer);
      }
    } finally {
      lock.unlock();
    }
  }

  @Override
  public final void addListener(Activity activity, ListenerExecutor executor, LayoutInfoListener listener) {
    lock.lock();
    try {
      LayoutInfoMulticaster consumer = (LayoutInfoMulticaster) activityConsumers.get(activity);
      // The first branch runs only when the activity has no multicaster yet.
      if ((consumer != null ? UnitValue.INSTANCE : null) == null) {
        LayoutInfoMulticaster newConsumer = new LayoutInfoMulticaster(activity);
        activityConsumers.put(activity, newConsumer);
        listenerActivities.put(listener, activity);
        newConsumer.addListener(listener);
        // Registered after the listener is added, so the listener is already in the list when the
        // component gets the multicaster.
        component.addWindowLayoutInfoListener(activity, newConsumer);
      } else {
        consumer.addListener(listener);
        listenerActivities.put(listener, activity);
      }
    } finally {
      lock.unlock();
    }
  }
}
