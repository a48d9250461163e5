/*
 * Adapts StatsAccumulator.add to ObjLongConsumer, so LongStream.collect can feed values into a
 * Guava StatsAccumulator.
 */
package unnamed;

import com.google.common.math.StatsAccumulator;

import java.util.function.ObjLongConsumer;

public final class StatsAccumulatorAdder implements ObjLongConsumer {
    @Override
    public void accept(Object accumulator, long x) {
        ((StatsAccumulator) accumulator).add(x);
    }
}
