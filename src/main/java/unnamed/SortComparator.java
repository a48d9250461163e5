/*
 * Orders objects by one of seven rules chosen by the type code: views by elevation, prefetch tasks
 * by priority, ranked items by rank, and map entries or keyed objects by key through
 * Comparisons.compareValues.
 */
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
  public final int compare(Object first, Object second) {
    int order = 1;
    switch (type) {
      case 0:
        View view = (View) first;
        View view2 = (View) second;
        WeakHashMap weakHashMap = ViewPropertyCache.cache;
        float z = view.getZ();
        float z2 = view2.getZ();
        // A higher Z sorts first, so a view at z 8 comes before one at z 2.
        if (z > z2) {
          return -1;
        }
        return z < z2 ? 1 : 0;
      case 1:
        PrefetchTask task = (PrefetchTask) first;
        PrefetchTask task2 = (PrefetchTask) second;
        RecyclerView recyclerView = task.view;
        // Tasks with a view come before tasks without one; the final return 1 covers the case
        // where only the second task has a view.
        if ((recyclerView == null) != (task2.view == null)) {
          if (recyclerView != null) {
            return -1;
          }
        } else {
          boolean immediate = task.immediate;
          // After that, immediate tasks come first, then higher viewVelocity, then smaller
          // distanceToItem; for example, velocities 5 and 3 give 3 - 5 = -2, so the faster task
          // goes first.
          if (immediate != task2.immediate) {
            if (immediate) {
              return -1;
            }
          } else {
            order = task2.viewVelocity - task.viewVelocity;
            if (order != 0) {
              return order;
            }
            int distanceOrder = task.distanceToItem - task2.distanceToItem;
            if (distanceOrder != 0) {
              return distanceOrder;
            }
            return 0;
          }
        }
        return 1;
      case 2:
        RankedItem item = (RankedItem) first;
        RankedItem item2 = (RankedItem) second;
        // Ascending rank; ranks 2 and 7 give -5, so the item of rank 2 comes first.
        return item.rank - item2.rank;
      case 3:
        return Comparisons.compareValues((Integer) ((Map.Entry) first).getKey(), (Integer) ((Map.Entry) second).getKey());
      case 4:
        return Comparisons.compareValues((Integer) ((Map.Entry) first).getKey(), (Integer) ((Map.Entry) second).getKey());
      case 5:
        return Comparisons.compareValues(((KeyedValue) first).key, ((KeyedValue) second).key);
      default:
        return Comparisons.compareValues(((KeyedRecord) first).key, ((KeyedRecord) second).key);
    }
  }
}
