/*
 * Gives one Function class many finishing steps. apply casts its argument to the type the selected
 * case expects and returns the built, copied or computed value unchanged. Builders finish with
 * build() or buildOrThrow(), and already filled mutable collections go through a Guava copy
 * method.
 */
package unnamed;

import com.google.android.material.color.utilities.DynamicScheme;
import com.google.android.material.color.utilities.MaterialDynamicColors;
import com.google.common.collect.Comparators;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.SetMultimap;

import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;

// kind: 0-13 build or copy Guava immutable collections, 14-15 call Comparators helpers on an Optional,
// 16 and up call MaterialDynamicColors helpers on a DynamicScheme.
public final class CollectionFinisher implements Function {
    /**
     * Final, so one instance always expects the same argument type.
     */
    public final int kind;

    public CollectionFinisher(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object builder) {
        // An argument of the wrong type for the chosen case fails with ClassCastException.
        switch (kind) {
            case 0: return ((ImmutableRangeMap.Builder) builder).build();
            // buildOrThrow throws IllegalArgumentException on duplicate keys rather than keeping
            // one value, as do cases 2 and 9; for the BiMap, duplicate values throw too.
            case 1: return ((ImmutableSortedMap.Builder) builder).buildOrThrow();
            case 2: return ((ImmutableBiMap.Builder) builder).buildOrThrow();
            case 3: return ((ImmutableRangeSet.Builder) builder).build();
            case 4: return ((ImmutableList.Builder) builder).build();
            case 5: return ((ImmutableSet.Builder) builder).build();
            // Cases 6, 7, 8 and 13 take a finished mutable collection, not a builder, and copy it.
            case 6: return ImmutableListMultimap.copyOf((ListMultimap) builder);
            case 7: return ImmutableSetMultimap.copyOf((SetMultimap) builder);
            // copyOfSorted keeps the TreeMap's comparator and iteration order.
            case 8: return ImmutableSortedMap.copyOfSorted((TreeMap) builder);
            case 9: return ((ImmutableMap.Builder) builder).buildOrThrow();
            case 10: return ((ImmutableSortedSet.Builder) builder).build();
            case 11: return ((ImmutableListMultimap.Builder) builder).build();
            case 12: return ((ImmutableSetMultimap.Builder) builder).build();
            // Insertion order of the LinkedHashMap is kept; a null key or value makes Guava throw
            // NullPointerException.
            case 13: return ImmutableMap.copyOf((LinkedHashMap) builder);
            // The Optional is passed on as is, and the helper's result is returned unchanged.
            case 14: return Comparators.a((Optional) builder);
            case 15: return Comparators.b((Optional) builder);
            // From here on, every case hands the same DynamicScheme to a different static helper.
            case 16: return MaterialDynamicColors.m1((DynamicScheme) builder);
            case 17: return MaterialDynamicColors.b2((DynamicScheme) builder);
            case 18: return MaterialDynamicColors.M((DynamicScheme) builder);
            case 19: return MaterialDynamicColors.k((DynamicScheme) builder);
            case 20: return MaterialDynamicColors.m((DynamicScheme) builder);
            case 21: return MaterialDynamicColors.o0((DynamicScheme) builder);
            case 22: return MaterialDynamicColors.r((DynamicScheme) builder);
            case 23: return MaterialDynamicColors.e((DynamicScheme) builder);
            case 24: return MaterialDynamicColors.F((DynamicScheme) builder);
            case 25: return MaterialDynamicColors.c0((DynamicScheme) builder);
            case 26: return MaterialDynamicColors.f0((DynamicScheme) builder);
            case 27: return MaterialDynamicColors.G0((DynamicScheme) builder);
            case 28: return MaterialDynamicColors.i((DynamicScheme) builder);
            // Catches every kind not listed, including negative values and anything above 28.
            default: return MaterialDynamicColors.F0((DynamicScheme) builder);
        }
    }
}
