package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;

public final class SortComparator implements Comparator {
  public final int type;

  public SortComparator(int type) {
    this.type = type;
  }

  @Override // java.util.Comparator
  public final int compare(Object obj, Object obj2) {
    int i2 = 1;
    switch (type) {
      case 0:
        View view = (View) obj;
        View view2 = (View) obj2;
        WeakHashMap weakHashMap = ViewPropertyCache.cache;
        // Type 0 sorts views by Z, highest first. Equal Z values compare as equal.
        float z = view.getZ();
        float z2 = view2.getZ();
        if (z > z2) {
          return -1;
        }
        return z < z2 ? 1 : 0;
      case 1:
        PrefetchTask task = (PrefetchTask) obj;
        PrefetchTask task2 = (PrefetchTask) obj2;
        RecyclerView recyclerView = task.view;
        // Tasks that have a view come first, then immediate ones, then higher viewVelocity, then
        // smaller distanceToItem.
        if ((recyclerView == null) != (task2.view == null)) {
          if (recyclerView != null) {
            return -1;
          }
        } else {
          boolean z3 = task.immediate;
          if (z3 != task2.immediate) {
            if (z3) {
              return -1;
            }
          } else {
            i2 = task2.viewVelocity - task.viewVelocity;
            if (i2 != 0) {
              return i2;
            }
            int i3 = task.distanceToItem - task2.distanceToItem;
            if (i3 != 0) {
              return i3;
            }
            return 0;
          }
        }
        return 1;
      case 2:
        RankedItem item = (RankedItem) obj;
        RankedItem item2 = (RankedItem) obj2;
        // Type 2 sorts by ascending rank. Types 3 to 5 and the default sort by ascending key.
        return item.rank - item2.rank;
      case 3:
        return Comparisons.compareValues((Integer) ((Map.Entry) obj).getKey(), (Integer) ((Map.Entry) obj2).getKey());
      case 4:
        return Comparisons.compareValues((Integer) ((Map.Entry) obj).getKey(), (Integer) ((Map.Entry) obj2).getKey());
      case 5:
        return Comparisons.compareValues(((KeyedValue) obj).key, ((KeyedValue) obj2).key);
      default:
        return Comparisons.compareValues(((KeyedRecord) obj).key, ((KeyedRecord) obj2).key);
    }
  }
}
