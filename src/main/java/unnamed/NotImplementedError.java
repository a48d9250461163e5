/*
 * An unchecked Error whose message is always the same fixed text.
 */
package unnamed;

public final class NotImplementedError extends Error {
    public NotImplementedError(
    ) {
        super("An operation is not implemented.");
    }
}
