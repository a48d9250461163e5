package unnamed;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast when run, so other threads can post one to the UI thread.
 */
public final class ToastRunnable implements Runnable {
    private final int message;
    private final int duration;
    private final Context context;

    public ToastRunnable(int message, int duration, Context context) {
        this.message = message;
        this.duration = duration;
        this.context = context;
    }

    @Override
    public void run() {
        // message is a string resource id, not text. Run this on a thread with a Looper, normally
        // the UI thread, since Toast needs one.
        Toast.makeText(context, message, duration).show();
    }
}
