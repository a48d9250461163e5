/*
 * Immutable holder for one boolean flag fixed at construction.
 */
package unnamed;

public final class ToggleState {
    public final boolean enabled;

    public ToggleState(final boolean enabled) {
        this.enabled = enabled;
    }
}
