/*
 * A shared SpanContext with no fields of its own: equality, hash and text are all built from the
 * default trace id, span id and trace options.
 */
package unnamed;

import java.util.Arrays;

public final class SpanContext {
  public static final SpanContext INSTANCE;

  static {
    // The built trace state is not kept.
    new TraceState(TraceState.DEFAULT);
    INSTANCE = new SpanContext();
  }

  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof SpanContext) {
      // Each check compares a default constant with itself, so the outcome does not depend on obj
      // beyond its type.
      return TraceId.DEFAULT.equals(TraceId.DEFAULT)
          && SpanId.DEFAULT.equals(SpanId.DEFAULT)
          && TraceOptions.DEFAULT.equals(TraceOptions.DEFAULT);
    }
    return false;
  }

  public final int hashCode() {
    return Arrays.hashCode(new Object[] {TraceId.DEFAULT, SpanId.DEFAULT, TraceOptions.DEFAULT});
  }

  public final String toString() {
    return "SpanContext{traceId="
        + TraceId.DEFAULT
        + ", spanId="
        + SpanId.DEFAULT
        + ", traceOptions="
        + TraceOptions.DEFAULT
        + "}";
  }
}
