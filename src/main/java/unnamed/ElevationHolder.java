/*
 * Holds one mutable float translation value and has no behaviour of its own.
 */
package unnamed;

public final class ElevationHolder {
  public float translation;
}
