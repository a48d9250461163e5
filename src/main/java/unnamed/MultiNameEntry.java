/*
 * Holds a key with one or more name parts and an optional label. Equality compares only the key
 * and the parts in order, and the printed form prefers the label.
 */
package unnamed;

public final class MultiNameEntry {

    public String key;
    public String label;
    public boolean primary;
    public String[] parts;

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof MultiNameEntry)) return false;
        MultiNameEntry other = (MultiNameEntry) obj;
        if (!this.key.equals(other.key)) return false;
        if (this.parts.length != other.parts.length) return false;
        for (int i = 0; i < this.parts.length; i++) {
            if (!this.parts[i].equals(other.parts[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final String toString() {
        // With a null or empty label, shows the first part and appends " ..." when more parts
        // exist, so parts {"a","b"} print as "a ..."; parts must not be empty here.
        if (this.label == null || this.label.length() <= 0) {
            String primaryPart = this.parts[0];
            if (this.parts.length > 1) {
                primaryPart = primaryPart + " ...";
            }
            return primaryPart;
        } else {
            return this.label;
        }
    }
}
