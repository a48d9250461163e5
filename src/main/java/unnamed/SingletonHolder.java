/*
 * Holds a single instance, created eagerly when the class is first initialized.
 */
package unnamed;

import java.util.LinkedHashMap;

public final class SingletonHolder {
    public static final
    SingletonHolder INSTANCE;

    static {
        INSTANCE = new SingletonHolder();
        new LinkedHashMap<>();
    }
}
