package unnamed;

/**
 * Provides a value.
 */
public interface ValueHolder {

  /**
   * Returns the value.
   *
   * @return The value.
   */
  Object getValue();
}
