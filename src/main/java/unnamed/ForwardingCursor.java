/*
 * Presents a DbStatement by handing each call to the wrapped statement. Only close and bindText
 * add steps of their own: close keeps the wrapped statement in use, and bindText rejects null text
 * before forwarding it.
 */
package unnamed;

public final class ForwardingCursor implements DbStatement {
  /**
   * This is the only state the wrapper keeps; every result comes straight from this statement.
   */
  public final DbStatement delegate;

  public ForwardingCursor(DbStatement delegate) {
    this.delegate = delegate;
  }

  @Override
  public final void bindNull(int index) {
    delegate.bindNull(index);
  }

  @Override
  public final void clearBindings() {
    delegate.clearBindings();
  }

  @Override
  public final String getText(int index) {
    return delegate.getText(index);
  }

  // Closing only resets the wrapped statement and clears its bindings.
  @Override
  public final void close() {
    DbStatement statement = delegate;
    // The statement is reset before its bindings are cleared.
    statement.reset();
    statement.clearBindings();
  }

  @Override
  public final int getColumnCount() {
    return delegate.getColumnCount();
  }

  @Override
  public final String getColumnName(int index) {
    return delegate.getColumnName(index);
  }

  @Override
  public final long getLong(int index) {
    return delegate.getLong(index);
  }

  @Override
  public final boolean isNull(int index) {
    return delegate.isNull(index);
  }

  @Override
  public final void bindText(int index, String value) {
    // A null value throws NullPointerException here, so nothing reaches the delegate.
    value.getClass();
    delegate.bindText(index, value);
  }

  @Override
  public final boolean step() {
    return delegate.step();
  }

  @Override
  public final boolean isDone() {
    return delegate.isDone();
  }

  @Override
  public final void reset() {
    delegate.reset();
  }
}
