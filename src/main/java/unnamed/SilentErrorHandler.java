/*
 * A BaseHandler that declines every retry and returns false for any throwable.
 */
package unnamed;

public final class SilentErrorHandler extends BaseHandler {
  @Override
  public final boolean shouldRetry(Throwable th) {
    return false;
  }

  public SilentErrorHandler(ParentHandler parent) {
    super(parent);
  }
}
