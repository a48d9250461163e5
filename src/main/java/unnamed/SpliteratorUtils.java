/*
 * Reports whether a spliterator declares that the parts it splits into also know their exact
 * sizes.
 */
package unnamed;

import java.util.Spliterator;

public abstract class SpliteratorUtils {
  // 16384 is the SUBSIZED characteristic.
  public static boolean isSubsized(Spliterator spliterator) {
    return spliterator.hasCharacteristics(Spliterator.SUBSIZED);
  }
}
