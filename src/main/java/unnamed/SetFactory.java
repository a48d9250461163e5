package unnamed;

import java.util.Set;

public abstract class SetFactory {
    /**
     * The set type and its element rules come from Utils.newIntArraySet.
     */
    public static Set<int[]> createIntArraySet() {
        return Utils.newIntArraySet();
    }
}
