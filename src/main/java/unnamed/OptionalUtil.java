/*
 * Returns the value inside an Optional, or null when it is empty.
 */
package unnamed;

import java.util.Optional;

public abstract class OptionalUtil {
    public static Object unwrap(Optional obj) {
        return obj.orElse(null);
    }
}
