/*
 * Zero-argument callbacks for one transition effect. The constructor used fixes kind: container
 * before payload gives 0, payload before container gives 1, so swapping arguments at a call site
 * changes behavior. Kind 0 starts the transition on the container. Kind 1 checks the pending
 * entries and either ends the transition at once through an end listener or animates it back to
 * its start. Both return UnitValue.INSTANCE.
 */
package unnamed;

import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

// Transition callbacks for a fragment transition effect:
//  kind 0: pass the container and the transition to the transition support.
//  kind 1: complete the transition immediately, or animate it back to its start.
public final class FragmentTransitionTask extends LambdaBase implements NoArgFunction {
    public final int kind;
    public final androidx.fragment.app.g fragment;
    public final Object payload;
    public final ViewGroup container;

    public FragmentTransitionTask(androidx.fragment.app.g fragment, ViewGroup container, Object payload) {
        super(0);
        this.kind = 0;
        this.fragment = fragment;
        this.container = container;
        this.payload = payload;
    }

    public FragmentTransitionTask(androidx.fragment.app.g fragment, Object payload, ViewGroup container) {
        super(0);
        this.kind = 1;
        this.fragment = fragment;
        this.payload = payload;
        this.container = container;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0: {
                fragment.f.beginTransition(container, payload);
                return UnitValue.INSTANCE;
            }
            default: {
                ArrayList animations = fragment.c;
                TransitionSupport controller = fragment.f;
                // One entry whose operation is not seeking is enough to complete at once. Only
                // when every entry is seeking, or the list is empty, does the transition animate
                // back to its start.
                boolean completeImmediately = false;
                for (Object entry : animations) {
                    if (!((TransitionEntry) entry).operation.seeking) {
                        completeImmediately = true;
                        break;
                    }
                }
                if (!completeImmediately) {
                    // Level 2 equals Log.VERBOSE, matching the Log.v call.
                    if (FragmentManager.isLoggingEnabled(2)) {
                        Log.v("FragmentManager", "Animating to start");
                    }
                    Object normalState = fragment.q;
                    // getClass() throws NullPointerException on a null state before animateToStart
                    // is reached.
                    normalState.getClass();
                    controller.animateToStart(normalState, new PairedTask(4, fragment, container));
                    return UnitValue.INSTANCE;
                }
                if (FragmentManager.isLoggingEnabled(2)) {
                    Log.v("FragmentManager", "Completing animating immediately");
                }
                // cancel() runs only after setEndListener has registered the completion handler,
                // so the handler is in place when the signal is cancelled.
                CancelSignal elapsedTime = new CancelSignal();
                CallbackTask completionHandler = new CallbackTask(fragment, 11);
                // Reads the first entry, so this path needs a non-empty list; an empty list never
                // gets here because completeImmediately stays false.
                controller.setEndListener(((TransitionEntry) animations.get(0)).operation.fragment, payload, elapsedTime, completionHandler);
                elapsedTime.cancel();
                return UnitValue.INSTANCE;
            }
        }
    }
}
