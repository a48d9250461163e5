package com.zalvevik.gba;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Service that keeps an ongoing notification while the emulator is running.
 */
public class EmulatorService extends Service {

  /**
   * Matches the single boolean parameter of setForeground so getMethod can find it by reflection.
   */
  private static final Class[] setForegroundParamTypes = new Class[] {
    Boolean.TYPE,
  };

  /**
   * Matches startForeground(int, Notification); the lookup fails with NoSuchMethodException where
   * the method is absent.
   */
  private static final Class[] startForegroundParamTypes = new Class[] {
    Integer.TYPE, Notification.class,
  };

  private static final Class[] stopForegroundParamTypes = new Class[] {
    Boolean.TYPE,
  };

  private NotificationManager notificationManager;
  private Method setForegroundMethod;
  private Method startForegroundMethod;
  private Method stopForegroundMethod;
  /**
   * Argument arrays are reused on each call rather than allocated, so calls from different threads
   * would share them.
   */
  private Object[] setForegroundArgs = new Object[1];
  private Object[] startForegroundArgs = new Object[2];
  private Object[] stopForegroundArgs = new Object[1];

  /**
   * Reflection failures are swallowed, so a missing foreground call leaves the service running
   * without error.
   */
  private void invokeQuietly(Method method, Object[] args) {
    try {
      method.invoke(this, args);

    } catch (InvocationTargetException e) {
      // Ignored.
    } catch (IllegalAccessException e) {
      // Ignored.
    }
  }

  /** Calls startForeground() utilizing reflection, or an approximation. */
  private void startForegroundCompat(int id, Notification notification) {
    if (startForegroundMethod != null) {
      startForegroundArgs[0] = Integer.valueOf(id);
      startForegroundArgs[1] = notification;
      invokeQuietly(startForegroundMethod, startForegroundArgs);

    } else {
      // Fall back on the old API
      setForegroundArgs[0] = Boolean.TRUE;
      // Only reached when startForeground was not found; if setForeground was not found either
      // this method is null and invoke throws.
      invokeQuietly(setForegroundMethod, setForegroundArgs);
      notificationManager.notify(id, notification);

    }
  }

  /** Calls stopForeground() utilizing reflection, or an approximation. */
  private void stopForegroundCompat(int id) {
    // Passing true to stopForeground also removes the notification, so no separate cancel is
    // needed on this path.
    if (stopForegroundMethod != null) {
      stopForegroundArgs[0] = Boolean.TRUE;
      invokeQuietly(stopForegroundMethod, stopForegroundArgs);

    } else {
      // Fall back on the old API; the notification is cancelled before leaving the foreground.
      notificationManager.cancel(id);
      setForegroundArgs[0] = Boolean.FALSE;
      invokeQuietly(setForegroundMethod, setForegroundArgs);

    }
  }

  @Override
  public void onCreate() {
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    try {
      // Both methods are looked up together; if either is missing both are reset to null so start
      // and stop always take the same path.
      startForegroundMethod =
          getClass().getMethod("startForeground", startForegroundParamTypes);
      stopForegroundMethod =
          getClass().getMethod("stopForeground", stopForegroundParamTypes);

    } catch (NoSuchMethodException e) {
      // Running on an older platform.
      startForegroundMethod = stopForegroundMethod = null;
    }
    // Looked up independently of the first pair, so it may stay null when startForeground exists.
    try {
      setForegroundMethod =
          getClass().getMethod("setForeground", setForegroundParamTypes);

    } catch (NoSuchMethodException e) {
      // Not available on this platform.
    }
  }

  @Override
  public void onDestroy() {
    // Make sure our notification is gone.
    stopForegroundCompat(R.string.app_running);
  }

  @Override
  public void onStart(Intent intent, int startId) {
    // Older platforms call onStart instead of onStartCommand, so both show the notification.
    showNotification(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    showNotification(intent);

    // The service is not restarted by the system if it gets killed.
    return START_NOT_STICKY;
  }

  /** Show a notification while this service is running. */
  private void showNotification(Intent intent) {
    CharSequence text = getText(R.string.app_running);
    Notification notification = new Notification(R.drawable.app_icon, text, System.currentTimeMillis());
    // Tapping the notification reopens EmulatorActivity.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmulatorActivity.class), 0);
    notification.setLatestEventInfo(this, getText(R.string.app_name), text, pendingIntent);
    // The string resource id doubles as the notification id; onDestroy uses the same id to remove
    // it.
    startForegroundCompat(R.string.app_running, notification);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
