package unnamed;

public final class SuspendContinuation extends ContinuationBase {
    public final SuspendOwner owner;
    public Object result;
    /**
     * Each resumption sets the sign bit of label. The lower bits are left as they were.
     */
    public int label;
    public Object argument;

    public SuspendContinuation(SuspendOwner owner, ContinuationBase completion) {
        super(completion);
        this.owner = owner;
    }

    // Sets the sign bit of label to mark the resumption, then re-enters the owner.
    @Override
    public Object invokeSuspend(Object obj) {
        argument = obj;
        label |= Integer.MIN_VALUE;
        return owner.execute(null, this);
    }
}
