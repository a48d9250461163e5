/*
 * Routes lifecycle events to one of three behaviours chosen by kind. Kind 0 forwards each event to
 * an optional delegate listener; on ON_RESUME it also posts a DelayedTask to the main looper after
 * 500 ms and removes the ResumeObserver from its lifecycle. Kind 1 waits for ON_START, unregisters
 * itself from the LifecycleHost and fires a one-shot StartCallback. Any other kind, including the
 * 2 that the single-argument constructor sets, runs the receiver class's handlers from
 * CallbackInfo for the event and then those registered for ON_ANY.
 */
package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;

public final class LifecycleObserverAdapter implements LifecycleEventListener {

    /**
     * Picks the branch in onStateChanged; receiver and delegate are cast according to it, so a
     * mismatched pair fails with ClassCastException on the first event.
     */
    public final int kind;
    public final Object delegate;

    public final Object receiver;

    public LifecycleObserverAdapter(int kind, Object instance, Object implementation) {
        this.kind = kind;
        this.receiver = instance;
        this.delegate = implementation;
    }

    /**
     * Takes the receiver class's CallbackInfo from the shared cache and asks the cache to build
     * one when the lookup misses.
     */
    public LifecycleObserverAdapter(Object receiver) {
        this.kind = 2;
        this.receiver = receiver;
        CallbackInfoCache cache = CallbackInfoCache.instance;
        Class type = receiver.getClass();
        CallbackInfo info = (CallbackInfo) cache.callbacks.get(type);
        this.delegate = info == null ? cache.createInfo(type, null) : info;
    }

    @Override
    public void onStateChanged(LifecycleSource source, LifecycleEvent event) {
        switch (kind) {
            case 0: {
                ResumeObserver dispatcher = (ResumeObserver) receiver;
                switch (event) {
                    case ON_CREATE: {
                        LifecycleEventListener observer = (LifecycleEventListener) delegate;
                        if (observer != null) {
                            observer.onStateChanged(source, event);
                        }
                        break;
                    }

                    case ON_START: {
                        LifecycleEventListener observer = (LifecycleEventListener) delegate;
                        if (observer != null) {
                            observer.onStateChanged(source, event);
                        }
                        break;
                    }

                    case ON_RESUME: {
                        Handler mHandler;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            mHandler = AsyncHandlers.create(Looper.getMainLooper());
                        } else {
                            mHandler = new Handler(Looper.getMainLooper());
                        }
                        mHandler.postDelayed(new DelayedTask(), 500);
                        // Removing the dispatcher limits the delayed task to the first resume it
                        // observes.
                        dispatcher.lifecycle.removeObserver(dispatcher);
                        // Falls through to forward the event as well
                    }

                    case ON_PAUSE: {
                        LifecycleEventListener observer = (LifecycleEventListener) delegate;
                        if (observer != null) {
                            observer.onStateChanged(source, event);
                        }
                        break;
                    }

                    case ON_STOP: {
                        LifecycleEventListener observer = (LifecycleEventListener) delegate;
                        if (observer != null) {
                            observer.onStateChanged(source, event);
                        }
                        break;
                    }

                    case ON_DESTROY: {
                        LifecycleEventListener observer = (LifecycleEventListener) delegate;
                        if (observer != null) {
                            observer.onStateChanged(source, event);
                        }
                        break;
                    }

                    case ON_ANY: {
                        // ON_ANY is only used as a handler key, so receiving it as an actual event
                        // is reported as a failure.
                        Checks.fail("ON_ANY must not been send by anybody");
                        break;
                    }

                    default:
                        throw new NoMatchingBranchException();
                }
                break;
            }
            case 1: {
                if (event == LifecycleEvent.ON_START) {
                    LifecycleHost dispatcher = (LifecycleHost) receiver;
                    // Unregistered before the callback runs, so later ON_START events no longer
                    // reach it and the callback fires once.
                    dispatcher.removeObserver(this);
                    ((StartCallback) delegate).onStarted();
                }
                break;
            }
            default: {
                CallbackInfo info = (CallbackInfo) delegate;
                HashMap handlers = info.handlersByEvent;
                // Specific-event handlers run before ON_ANY handlers; either lookup may yield null
                // when no handler is registered for that key.
                CallbackInfo.invokeHandlers((List) handlers.get(event), source, event, receiver);
                CallbackInfo.invokeHandlers((List) handlers.get(LifecycleEvent.ON_ANY), source, event, receiver);
                break;
            }
        }
    }
}
