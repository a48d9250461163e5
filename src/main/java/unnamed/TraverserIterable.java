/*
 * Defers iteration to a helper chosen by kind: codes 0 to 2 pass the Traverser argument and the
 * source, as an ImmutableSet, to Traverser's a, b or c, and any other code passes the Converter
 * and the source to Converter.a. Each iterator call asks the helper again.
 */
package unnamed;

import com.google.common.base.Converter;
import com.google.common.collect.ImmutableSet;
import com.google.common.graph.Traverser;

import java.util.Iterator;

public final class TraverserIterable implements Iterable {
  public final int kind;
  public final Object argument;
  public final Iterable source;

  public TraverserIterable(Iterable source, int kind, Object argument) {
    this.kind = kind;
    this.argument = argument;
    this.source = source;
  }

  @Override // java.lang.Iterable
  public final Iterator iterator() {
    switch (kind) {
      case 0:
        return Traverser.a((Traverser) argument, (ImmutableSet) source);
      case 1:
        return Traverser.b((Traverser) argument, (ImmutableSet) source);
      case 2:
        return Traverser.c((Traverser) argument, (ImmutableSet) source);
      default:
        return Converter.a((Converter) argument, source);
    }
  }
}
