/*
 * Parcelable view state that carries three ints after the base state.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class SavedState extends BaseSavedState {

    public static final Parcelable.Creator<SavedState> CREATOR = new ParcelCreator(20);

    public int index;
    public int offset;
    public int size;

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other corrupts the restored values.
     */
    public SavedState(Parcel in) {
        super(in, 0);
        this.index = in.readInt();
        this.offset = in.readInt();
        this.size = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(this.index);
        out.writeInt(this.offset);
        out.writeInt(this.size);
    }

    public SavedState() {}
}
