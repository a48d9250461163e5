/*
 * A BaseBehavior built from a parent and options, whose isDismissible always returns true.
 */
package unnamed;

public final class DefaultBehavior extends BaseBehavior {
    public DefaultBehavior(final BehaviorParent behaviorParent,
        final BehaviorOptions options) {
        super(behaviorParent, options);
    }

    @Override
    public final
    boolean isDismissible() {
        return true;
    }
}
