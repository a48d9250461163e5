/*
 * Puts several unrelated deferred steps behind one NoArgFunction. kind, fixed at construction,
 * chooses how target is cast and what runs. Results include null, UnitValue.INSTANCE, an opened
 * database, a configured SQLiteOpenHelper, a Boolean, or another function's result.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

// Deferred zero-argument task; kind selects which work runs on the target.
public final class LazyInitTask implements NoArgFunction {
    public final int kind;
    public final Object target;

    public LazyInitTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0: {
                ((androidx.fragment.app.t) target).reportFullyDrawn();
                return null;
            }
            case 1: {
                return ((DatabaseDriver) target).open(":memory:");
            }
            case 2: {
                LazyOpenHelper config = (LazyOpenHelper) target;
                Context context = config.context;
                String name = config.name;
                // The holder's value is null when it is passed into the helper's constructor.
                RefHolder callback = new RefHolder((byte) 0, 15);
                callback.value = null;
                OpenCallback listener = config.callback;
                SQLiteOpenHelper helper = new DatabaseOpenHelper(context, name, callback, listener);
                // Applied right after construction, before any database is opened through this new
                // helper.
                helper.setWriteAheadLoggingEnabled(config.writeAheadLoggingEnabled);
                return helper;
            }
            case 3: {
                StateSource tracker = ((StateHolder) target).source;
                // An active, unfinished source gives false; an inactive one, or an active but
                // finished one, gives true.
                return !tracker.isActive() || tracker.isFinished();
            }
            case 4: {
                BoundCall call = (BoundCall) target;
                // Applies the stored function to its stored argument and returns that result as
                // is.
                return call.function.apply(call.argument);
            }
            case 5: {
                return WorkRunner.run((PendingWork) target);
            }
            // Every kind from 6 upward, and any negative kind, runs here.
            default: {
                LifecycleSource owner = (StateOwner) target;
                owner.getLifecycle().addObserver(new LifecycleAttacher(owner, 0));
                return UnitValue.INSTANCE;
            }
        }
    }
}
