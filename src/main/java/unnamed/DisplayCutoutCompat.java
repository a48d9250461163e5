/*
 * Wraps an Android DisplayCutout so that equality, hashing and printing all follow the wrapped
 * cutout.
 */
package unnamed;

import android.view.DisplayCutout;

// Value wrapper around a DisplayCutout.
public final class DisplayCutoutCompat {
    public final DisplayCutout cutout;

    public DisplayCutoutCompat(DisplayCutout cutout) {
        this.cutout = cutout;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (DisplayCutoutCompat.class != obj.getClass()) return false;
        DisplayCutoutCompat other = (DisplayCutoutCompat) obj;
        // equals and hashCode both dereference cutout without a check, so they need a non-null
        // cutout.
        return cutout.equals(other.cutout);
    }

    @Override
    public int hashCode() {
        return cutout.hashCode();
    }

    @Override
    public String toString() {
        return "DisplayCutoutCompat{" + cutout + "}";
    }
}
