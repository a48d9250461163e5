/*
 * Reacts to lifecycle events in one of four ways chosen by mode at construction. Modes 0 to 2 act
 * on the host activity: teardown on destroy, cancelling pending input on stop, and view-model
 * setup followed by a call on its lifecycle. Any other mode, including the 3 set by the
 * no-argument constructor, uses reflection on InputMethodManager during destroy to clear its next
 * served view when the served view is no longer attached. The reflected fields and the lookup
 * state are static, so the lookup is tried once per process and its result is shared by all
 * instances.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

public final class InputMethodLeakFixer implements LifecycleCallback {
    /**
     * 0 means the lookup has not run, 2 means it started or failed, and 1 means all three fields
     * were found and made accessible.
     */
    public static int reflectionState;
    public static Field servedViewField;
    public static Field nextServedViewField;
    public static Field handlerField;
    public final int mode;

    /**
     * The default branch reads host, so after the no-argument constructor it must be assigned
     * before an ON_DESTROY arrives.
     */
    public androidx.fragment.app.FragmentActivity host;

    public InputMethodLeakFixer(androidx.fragment.app.FragmentActivity host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    public InputMethodLeakFixer() {
        this.mode = 3;
    }

    @Override
    public final void onLifecycleEvent(LifecycleSource source, LifecycleEvent event) {
        switch (mode) {
            case 0: {
                // Mode 0 acts only on ON_DESTROY, and it skips the view model store's a() while
                // the activity is changing configurations.
                if (event == LifecycleEvent.ON_DESTROY) {
                    host.mContextAwareHelper.b = null;
                    if (!host.isChangingConfigurations()) {
                        host.getViewModelStore().a();
                    }
                    // Detaches the executor from the decor view both as a pending callback and as
                    // a draw listener.
                    DrawnReportExecutor executor = (DrawnReportExecutor) host.mReportFullyDrawnExecutor;
                    Activity activity = executor.activity;
                    Window window = activity.getWindow();
                    View decor = window.getDecorView();
                    decor.removeCallbacks(executor);
                    decor.getViewTreeObserver().removeOnDrawListener(executor);
                }
                break;
            }
            case 1: {
                if (event == LifecycleEvent.ON_STOP) {
                    final Window window = host.getWindow();
                    // peekDecorView returns null instead of creating a decor view when none
                    // exists, and then nothing is cancelled.
                    final View view = window == null ? null : window.peekDecorView();
                    if (view != null) view.cancelPendingInputEvents();
                }
                break;
            }
            case 2: {
                // Mode 2 runs on every event, whatever its kind.
                androidx.fragment.app.FragmentActivity activity = host;
                activity.ensureViewModelStore();
                activity.getLifecycle().b(InputMethodLeakFixer.this);
                break;
            }
            // Clears the input method manager's next served view once its served view is detached
            default: if (event == LifecycleEvent.ON_DESTROY) {
                if (reflectionState == 0) {
                    try {
                        // The state is set to 2 before the lookups, so a missing field leaves it
                        // at 2 and the lookup is never tried again.
                        reflectionState = 2;
                        servedViewField = InputMethodManager.class
                                .getDeclaredField("mServedView");
                        servedViewField.setAccessible(true);
                        nextServedViewField = InputMethodManager.class
                                .getDeclaredField("mNextServedView");
                        nextServedViewField.setAccessible(true);
                        handlerField = InputMethodManager.class.getDeclaredField("mH");
                        handlerField.setAccessible(true);
                        reflectionState = 1;
                    } catch (NoSuchFieldException ignored) {
                    }
                }

                if (reflectionState == 1) {
                    final InputMethodManager inputMethodManager = (InputMethodManager) host
                            .getSystemService(Activity.INPUT_METHOD_SERVICE);
                    final Object lock;
                    try {
                        // The value of mH serves as the monitor; if it is null or cannot be read,
                        // the method returns without changes.
                        lock = handlerField.get(inputMethodManager);
                        if (lock == null) {
                            return;
                        }
                    } catch (IllegalAccessException ignored) {
                        return;
                    }
                    // Hold the handler's lock while touching the served-view fields
                    synchronized (lock) {
                        final View servedView;
                        try {
                            servedView = (View) servedViewField.get(inputMethodManager);
                        } catch (IllegalAccessException ignored) {
                            return;
                        } catch (ClassCastException ignored) {
                            return;
                        }

                        if (servedView == null) {
                            return; // No need to fix
                        }

                        final boolean servedViewAttached = servedView.isAttachedToWindow();
                        if (servedViewAttached) {
                            return; // No need to fix
                        }

                        try {
                            nextServedViewField.set(inputMethodManager, null);
                        } catch (IllegalAccessException ignored) {
                            return; // Failed, can't do anymore
                        }
                    }

                    // Reached only after the next served view was cleared, since every other path
                    // returns earlier; it runs once the lock is released.
                    inputMethodManager.isActive();
                }
            }
        }
    }
}
