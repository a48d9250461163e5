/*
 * Wraps one element value as a context entry under the shared KEY; fold hands this entry to the
 * operation, while plus, get and minusKey defer to UriResolver helpers and pass this entry along.
 */
package unnamed;

public final class ContextElement implements ContextEntry {
  public static final TypedKey KEY = new TypedKey(13);
  public final ElementValue element;

  public ContextElement(ElementValue element) {
    this.element = element;
  }

  @Override
  public final Object fold(Object obj, FoldOperation operation) {
    return operation.apply(obj, this);
  }

  @Override
  public final ContextKey getKey() {
    return KEY;
  }

  @Override
  public final ContextSet plus(ContextSet context) {
    return UriResolver.plusContext(this, context);
  }

  @Override
  public final ContextEntry get(ContextKey key) {
    return UriResolver.getElement(this, key);
  }

  @Override
  public final ContextSet minusKey(ContextKey key) {
    return UriResolver.minusElement(this, key);
  }
}
