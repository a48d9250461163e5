/*
 * Transaction modes; ordinal() follows declaration order, with DEFERRED at 0.
 */
package unnamed;

public enum TransactionMode {
    DEFERRED, IMMEDIATE, EXCLUSIVE
}
