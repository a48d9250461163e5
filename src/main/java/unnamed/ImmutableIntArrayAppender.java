/*
 * Adapts an ImmutableIntArray.Builder to IntConsumer, so each int passed to accept is appended to
 * the builder in order.
 */
package unnamed;

import com.google.common.primitives.ImmutableIntArray;

import java.util.function.IntConsumer;

public final class ImmutableIntArrayAppender
        implements IntConsumer {
    public final ImmutableIntArray.Builder builder;

    public ImmutableIntArrayAppender(ImmutableIntArray.Builder builder) {
        this.builder = builder;
    }

    @Override
    public final void accept(int value) {
        this.builder.add(value);
    }
}
