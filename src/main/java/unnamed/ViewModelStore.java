/*
 * Keeps named view models in insertion order and clears them all together.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class ViewModelStore {
  public final LinkedHashMap<String, ClosableViewModel> mMap = new LinkedHashMap<>();

  public final String toString() {
    // Output is the simple class name, '@', the hex identity hash and the key set, for example
    // ViewModelStore@1a2b(keys=[a, b]).
    String className =
            ClassNames.of(ViewModelStore.class).simpleName();
    if (className == null) className = "ViewModelStore";
    BaseExecutor.checkRadix(16);
    String hashCode = Integer.toString(hashCode(), 16);

    Set<String> keys = CollectionUtils.toSet(this.mMap.keySet());

    StringBuilder sb = new StringBuilder();
    sb.append(className);
    sb.append('@');
    sb.append(hashCode);
    sb.append("(keys=");
    sb.append(keys);
    sb.append(")");
    return sb.toString();
  }

  public final void clear() {
    // Entries are taken through MapUtils.toMap before mMap is emptied, and each taken model is
    // then cleared.
    Map<String, ClosableViewModel> viewModels = MapUtils.toMap(this.mMap);

    this.mMap.clear();
    for (Iterator<ClosableViewModel> i = viewModels.values().iterator(); i.hasNext(); ) {
      ClosableViewModel viewModel = i.next();
      viewModel.clear();
    }
  }
}
