/*
 * Supplies a fresh mutable collector on each get call, choosing its kind by the type code fixed at
 * construction: a Guava immutable-collection builder, a LinkedHashMultiset, a LinkedHashMap or a
 * StatsAccumulator.
 */
package unnamed;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.LinkedHashMultiset;
import com.google.common.math.StatsAccumulator;

import java.util.LinkedHashMap;
import java.util.function.Supplier;

public final class BuilderSupplier implements Supplier {
  /**
   * Fixed for the life of the instance; each get call with the same code returns a new, separate
   * object of the same kind.
   */
  public final int type;

  public BuilderSupplier(int type) {
    this.type = type;
  }

  @Override
  public final Object get() {
    switch (type) {
      case 0:
        return ImmutableRangeMap.builder();
      case 1:
        return new ImmutableBiMap.Builder();
      case 2:
        return new ImmutableList.Builder();
      case 3:
        return new ImmutableRangeSet.Builder();
      case 4:
        return new ImmutableSet.Builder();
      case 5:
        return LinkedHashMultiset.create();
      case 6:
        return new ImmutableMap.Builder();
      case 7:
        return ImmutableListMultimap.builder();
      case 8:
        return new ImmutableSetMultimap.Builder();
      case 9:
        return new LinkedHashMap();
      case 10:
        return new StatsAccumulator();
      // Any code outside 0 to 10, negatives included, lands here and yields an ImmutableTable
      // builder.
      default:
        return new ImmutableTable.Builder();
    }
  }
}
