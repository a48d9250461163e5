package com.zalvevik.gba;

/**
 * Data class representing a single cheat, including the
 * cheat's name, type and codes.
 */
public final class Cheat {
    boolean enabled;  // whether the cheat is enabled
    String type;      // cheat code type
    String name;      // optional name
    String[] codes;   // one or more lines per cheat

    /**
     * The name if set, or the first code otherwise, used
     * when presenting in the cheat UI.
     *
     * @return The cheat name or first code.
     */
    @Override
    public String toString() {
        String str = null;
        if (name != null && name.length() > 0) {
            str = name;
        } else {
            str = codes[0];
            if (codes.length > 1) {
                str += " ...";  // multiple codes, shown first followed by ellipsis
            }
        }
        return str;
    }

    /**
     * Check whether this cheat is equal to the specified cheat.
     * The name and enabled status are not considered here.
     *
     * @param other The other cheat.
     * @return True if type and codes match.
     */
    @Override
    public boolean equals(Object other) {
        // Throws ClassCastException for non-Cheat arguments. Name and enabled state are
        // deliberately ignored.
        Cheat otherCheat = (Cheat) other;
        if (!type.equals(otherCheat.type)) {
            return false;
        } else if (codes.length != otherCheat.codes.length) {
            return false;
        }
        for (int i = 0; i < codes.length; ++i) {
            if (!codes[i].equals(otherCheat.codes[i])) {
                return false;
            }
        }
        return true;
    }
}
