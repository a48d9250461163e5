/*
 * Creates saved-state objects from a Parcel, with the constructor's kind picking the class: 1 to 4
 * map to state classes A to D, 0 to the shared empty state, and any other value to E. The
 * two-argument create passes its class loader through, while the one-argument form passes null;
 * class D never receives a loader. newArray follows the same mapping, so arrays match the created
 * type.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableCreator
    implements Parcelable.ClassLoaderCreator {
    public final
    int kind;

    public ParcelableCreator(
        final int kind
    ) {
        this.kind = kind;
    }

    @Override
    public final
    Object createFromParcel(final Parcel source) {
        switch (kind) {
            case 3:
                return new ParcelableStateC(source, null);
            case 1:
                return new ParcelableStateA(source, null);
            case 4:
                return new ParcelableStateD(source);
            case 2:
                return new ParcelableStateB(source, null);
            default:
                return new ParcelableStateE(source, null);
            case 0: {
                // A null loader makes readParcelable fall back to the default class loader.
                final Parcelable superState = source.readParcelable(null);
                final EmptySavedState result;
                // Kind 0 accepts only a parcel whose stored super state is null and returns the
                // one shared EMPTY_STATE; a non-null super state raises IllegalStateException.
                if (superState == null) {
                    result = EmptySavedState.EMPTY_STATE;
                } else {
                    Dispatcher.throwIllegalStateText("superState must be null");
                    // Never reached because the helper always throws; the assignment only
                    // satisfies Java's definite-assignment rule for result.
                    result = null;
                }
                return result;
            }
        }
    }

    @Override
    public final
    Object createFromParcel(final Parcel source,
        final ClassLoader classLoader) {
        switch (kind) {
            case 3:
                return new ParcelableStateC(source, classLoader);
            case 1:
                return new ParcelableStateA(source, classLoader);
            case 4:
                return new ParcelableStateD(source);
            case 2:
                return new ParcelableStateB(source, classLoader);
            default:
                return new ParcelableStateE(source, classLoader);
            case 0: {
                final Parcelable superState = source.readParcelable(classLoader);
                final EmptySavedState result;
                if (superState == null) {
                    result = EmptySavedState.EMPTY_STATE;
                } else {
                    Dispatcher.throwIllegalStateText("superState must be null");
                    result = null;
                }
                return result;
            }
        }
    }

    @Override
    public final Object[] newArray(final int size) {
        switch (kind) {
            case 4:
                return new ParcelableStateD[size];
            case 2:
                return new ParcelableStateB[size];
            case 1:
                return new ParcelableStateA[size];
            case 3:
                return new ParcelableStateC[size];
            default:
                return new ParcelableStateE[size];
            case 0:
                return new EmptySavedState[size];
        }
    }
}
