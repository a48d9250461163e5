/*
 * Runnable that performs one of several unrelated deferred actions, chosen by kind, on the two
 * objects passed to its constructors. The actions cover opening an overflow popup, recording or
 * unregistering recreation callbacks, stopping an activity through a reflected method, delivering
 * a loaded font, draining a bounded task queue, finishing a load task and passing a value to a
 * consumer. Of its own fields only primary changes, as kind 5 replaces it with each next task.
 */
package unnamed;

import android.app.Application;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;

public final class TaskRunner implements Runnable {
    public final int kind;
    public final Object secondary;
    public Object primary;

    /**
     * Note the argument order: secondary comes before primary.
     */
    public TaskRunner(int kind, Object secondary, Object primary) {
        this.kind = kind;
        this.secondary = secondary;
        this.primary = primary;
    }

    /**
     * Here primary comes first and secondary after the kind; flag is not stored.
     */
    public TaskRunner(Object primary, int kind, Object secondary, boolean flag) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void run() {
        // Counts tasks run in one pass of kind 5; other kinds ignore it.
        int count = 0;
        switch (kind) {
            case 0: {
                // opens the overflow popup once the menu view is attached
                OverflowPopup popup = (OverflowPopup) this.primary;
                OverflowMenuPresenter presenter = (OverflowMenuPresenter) this.secondary;
                MenuBuilder menuBuilder = presenter.menu;
                if (menuBuilder != null) {
                    menuBuilder.changeMenuMode();
                }
                View menuView = (View) presenter.menuView;
                // The popup is handled only while the menu view is attached to a window; otherwise
                // nothing is shown.
                if (menuView != null && menuView.getWindowToken() != null) {
                    if (!popup.isShowing()) {
                        if (popup.anchor != null) {
                            // A popup with no anchor is neither shown nor recorded as the
                            // presenter's popup.
                            popup.show(0, 0, false, false);
                            presenter.overflowPopup = popup;
                        }
                    } else {
                        presenter.overflowPopup = popup;
                    }
                }
                // Cleared on every path, whether or not the popup was shown.
                presenter.pendingOpenRunnable = null;
                return;
            }
            case 1:
                ((RecreationCallbacks) this.primary).token = this.secondary;
                return;
            case 2:
                ((Application) this.primary).unregisterActivityLifecycleCallbacks((RecreationCallbacks) this.secondary);
                return;
            case 3: {
                Object token = this.secondary;
                Object thread = this.primary;
                try {
                    // The reflected method taking a reason is preferred; performStop without the
                    // reason is used when it is null.
                    Method method = ActivityRecreation.performStopWithReason;
                    if (method != null) {
                        method.invoke(thread, token, Boolean.FALSE, "AppCompat recreation");
                    } else {
                        ActivityRecreation.performStop.invoke(thread, token, Boolean.FALSE);
                    }
                } catch (RuntimeException e) {
                    // Only a plain RuntimeException whose message starts with Unable to stop is
                    // rethrown; other runtime exceptions are swallowed, and any other throwable is
                    // logged.
                    if (e.getClass() == RuntimeException.class && e.getMessage() != null
                            && e.getMessage().startsWith("Unable to stop")) {
                        throw e;
                    }
                } catch (Throwable e) {
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", e);
                }
                return;
            }
            case 4: {
                FontCallbackHolder holder = (FontCallbackHolder) this.primary;
                Typeface typeface = (Typeface) this.secondary;
                FontCallback callback = (FontCallback) holder.callback;
                // With no callback set, the typeface is dropped.
                if (callback != null) {
                    callback.onFontRetrieved(typeface);
                }
                return;
            }
            case 5: {
                // runs queued tasks, yielding to the dispatcher after every 16
                BoundedDispatcher bounded = (BoundedDispatcher) this.secondary;
                TaskDispatcher dispatcher = bounded.dispatcher;
                // Example: with 20 queued tasks, 16 run, then the loop goes on only if the
                // dispatcher needs no dispatch; otherwise this runner is dispatched again with the
                // 17th task as primary.
                do {
                    try {
                        ((Runnable) this.primary).run();
                    } catch (Throwable e) {
                        // A failing task is reported and does not stop the loop.
                        ExceptionHandling.handleException(EmptyContext.INSTANCE, e);
                    }
                    Runnable next = bounded.nextTask();
                    // An empty queue ends the pass with no re-dispatch.
                    if (next == null) {
                        return;
                    }
                    this.primary = next;
                } while (++count < 16 || !dispatcher.needsDispatch(bounded));
                dispatcher.dispatch(bounded, this);
                return;
            }
            case 6: {
                LoadTask task = (LoadTask) this.secondary;
                Object result = this.primary;
                // Read once, so this value alone picks which of the two dispatch calls runs.
                boolean cancelled = task.cancelled.get();
                BackgroundLoader loader = task.loader;
                if (cancelled) {
                    loader.dispatchOnCancelled(task, result);
                } else {
                    loader.dispatchOnLoadComplete(task, result);
                }
                // Status 3 is set after either dispatch call, cancelled or not.
                task.status = 3;
                return;
            }
            default:
                ((ValueConsumer) this.primary).accept(this.secondary);
                return;
        }
    }
}
