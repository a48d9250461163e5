package unnamed;

/**
 * Pairs a stored value with a test for other candidate values.
 */
public interface ValueFilter {

    /** 
     * Returns a value.
     */
    Object getValue();

    /** 
     * Returns {@code true} when the given value is accepted.
     */
    boolean accepts(Object current);
}
