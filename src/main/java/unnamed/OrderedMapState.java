/*
 * A ViewModel holding a map that keeps its keys in insertion order.
 */
package unnamed;

import java.util.LinkedHashMap;

public final class OrderedMapState extends androidx.lifecycle.ViewModel {
    public final LinkedHashMap entries = new LinkedHashMap();
}
