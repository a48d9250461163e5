/*
 * Stores a resumed value and re-enters its SuspendingTask, passing itself; the other fields are
 * left for the task to read and write.
 */
package unnamed;

public final class SuspendingTaskContinuation extends BaseContinuation {
  public Object result;
  public int flags;

  @Override
  public final Object invokeSuspend(Object result) {
    this.result = result;
    // The sign bit of flags is set before the parent is re-entered.
    this.flags |= Integer.MIN_VALUE;
    return this.parent.invoke(null, 0, this);
  }

  public int index;

  public int count;

  public SuspendOwner owner;

  public String[] names;

  public String name;

  public final SuspendingTask parent;

  public SuspendingTaskContinuation(SuspendingTask parent, BaseContinuation continuation) {
    super(continuation);
    this.parent = parent;
  }
}
