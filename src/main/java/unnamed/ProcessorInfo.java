/*
 * Caches the processor count that the JVM reports, read once during class initialization.
 */
package unnamed;

public abstract class ProcessorInfo {
  public static final int PROCESSOR_COUNT = Runtime.getRuntime().availableProcessors();
}
