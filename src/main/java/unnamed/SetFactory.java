package unnamed;

import java.util.HashSet;
import java.util.Set;

public abstract class SetFactory {
    /**
     * A plain HashSet, so int[] elements compare by identity.
     */
    public static Set<int[]> createIntArraySet() {
        return new HashSet<>();
    }
}
