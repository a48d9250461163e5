/*
 * Exposes the shared DefaultScheduler instance as DEFAULT, set once during class initialization.
 */
package unnamed;

public abstract class Defaults {
  public static final DefaultScheduler DEFAULT;

  static {
    DEFAULT = DefaultScheduler.INSTANCE;
    int i = SystemConfig.parallelism;
  }
}
