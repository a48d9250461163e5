/*
 * Executor holding a lock object, a fixed pool of four threads made by ExecutorThreadFactory and a
 * volatile handler field, plus a helper that builds an asynchronous Handler for a given looper.
 */
package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainHandlerExecutor extends BaseExecutor {
  public final Object lock = new Object();
  public final ExecutorService executor =
      Executors.newFixedThreadPool(
          4,
          new ExecutorThreadFactory());

  public static Handler createHandler(Looper looper) {
    if (Build.VERSION.SDK_INT >= 28)
      return HandlerApi28.createAsync(looper);
    try {
      Class<Handler> clazz = Handler.class;
      // Below API 28 the hidden Handler constructor taking an async flag is called reflectively
      // with TRUE; any reflection failure falls back to an ordinary synchronous Handler.
      return clazz.getDeclaredConstructor(new Class[] { Looper.class, Handler.Callback.class, boolean.class })
          .newInstance(new Object[] { looper, null, Boolean.TRUE });
    } catch (IllegalAccessException illegalAccessException) {
      return new Handler(looper);
    } catch (InstantiationException instantiationException) {
      return new Handler(looper);
    } catch (NoSuchMethodException noSuchMethodException) {
      return new Handler(looper);
    } catch (InvocationTargetException invocationTargetException) {
      return new Handler(looper);
    }
  }

  /**
   * Volatile so a handler written by one thread is seen by others without taking lock.
   */
  public volatile Handler handler;
}
