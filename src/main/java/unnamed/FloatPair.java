/*
 * Immutable float pair; the flags constructor derives x from bit 0 and always sets y to 0.
 */
package unnamed;

public final class FloatPair {
    public final float x;
    public final float y;

    public FloatPair(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public FloatPair(int flags) {
        this((flags & 1) != 0 ? 0.0f : 1.0f, 0.0f);
    }

    /**
     * 3 has bit 0 set, so DEFAULT is (0, 0).
     */
    public static final FloatPair DEFAULT = new FloatPair(3);
}
