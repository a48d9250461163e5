/*
 * Two-argument callback taking a value and a continuation, returning an Object.
 */
package unnamed;

public interface SuspendFunction {
  Object invoke(Object argument, Object continuation);
}
