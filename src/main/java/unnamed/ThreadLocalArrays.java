/*
 * Holds the constant NONE, equal to 0, set during static initialisation.
 */
package unnamed;

public abstract class ThreadLocalArrays {
  public static final int NONE;

  static {
    NONE = 0;
    ThreadLocal[] locals = new ThreadLocal[4];
    for (int i = 0; i < 4; i++) {
      locals[i] = new ThreadLocal<>();
    }
  }
}
