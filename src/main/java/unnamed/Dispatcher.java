/*
 * Gathers static helpers that each build a message and throw an unchecked exception, and
 * implements a window-insets listener whose mode, fixed at construction, picks which inset types
 * become a view's padding. Every helper is declared void yet never returns normally, so the
 * compiler does not treat a call as ending a code path. The listener overwrites all four padding
 * values on each dispatch and returns CONSUMED, so it passes no insets on to child views.
 */
package unnamed;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.common.base.VerifyException;

import java.util.NoSuchElementException;

public final class Dispatcher implements OnApplyWindowInsetsListener {
    /**
     * Only 0 selects inset mask 128; every other value, including 6 and 12, selects mask 519.
     */
    public final
    int mode;

    public Dispatcher(final int mode) {
        this.mode = mode;
    }

    public static void throwNoSuchElement() {
        throw new NoSuchElementException();
    }

    /**
     * value must be non-null, since its toString is the message; a null raises
     * NullPointerException instead.
     */
    public static void throwIllegalArgument(final Object value) {
        throw new IllegalArgumentException(value.toString());
    }

    /**
     * The message is prefix then argument, e.g. "bad id: " and 7 give "bad id: 7", with the cause
     * chained.
     */
    public static void throwRuntimeWithCause(String prefix, Object argument, Throwable cause) {
        String message = new StringBuilder(prefix).append(argument).toString();
        throw new RuntimeException(message, cause);
    }

    public static void throwIllegalArgumentCause(Throwable cause) {
        throw new IllegalArgumentException(cause);
    }

    /**
     * value is the first parameter but lands between prefix and suffix, e.g. (5, "got ", " items")
     * gives "got 5 items".
     */
    public static void throwIllegalArgumentPair(Object value, String prefix, Object suffix) {
        throw new IllegalArgumentException(new StringBuilder(prefix)
            .append(value)
            .append(suffix)
            .toString());
    }

    public static void throwClassCast() {
        throw new ClassCastException();
    }

    /**
     * String concatenation writes a null argument as the text null instead of failing.
     */
    public static void throwIllegalArgumentAll(Object first, Object second, Object third) {
        throw new IllegalArgumentException("" + first + second + third);
    }

    public static void throwIllegalStateWithCause(Object first, Object second, Object third, Throwable cause) {
        throw new IllegalStateException("" + first + second + third, cause);
    }

    /**
     * As in the pair form, value follows prefix and the remaining parts come after it in order.
     */
    public static void throwIllegalArgumentTriple(Object value, String prefix, Object second, Object third) {
        throw new IllegalArgumentException(new StringBuilder(prefix)
            .append(value)
            .append(second)
            .append(third)
            .toString());
    }

    /**
     * The message is prefix then index, e.g. prefix "slot " and index 4 give "slot 4".
     */
    public static void throwIllegalArgumentAt(final int size, final int index, final Object prefix) {
        final String message = new StringBuilder(size)
            .append(prefix)
            .append(index)
            .toString();
        throw new IllegalArgumentException(message);
    }

    public static void throwIllegalArgumentWithMessage(final Object value, final String prefix) {
        final String message = new StringBuilder(prefix)
            .append(value)
            .toString();
        throw new IllegalArgumentException(message);
    }

    public static void throwIllegalArgumentQuad(Object value, String prefix, Object second, Object third, Object fourth) {
        throw new IllegalArgumentException(new StringBuilder(prefix)
            .append(value)
            .append(second)
            .append(third)
            .append(fourth)
            .toString());
    }

    public static void throwIllegalArgumentText(final String message) {
        throw new IllegalArgumentException(message);
    }

    public static void throwRuntimeCause(final Throwable cause) {
        throw new RuntimeException(cause);
    }

    public static void throwIllegalStateText(final String message) {
        throw new IllegalStateException(message);
    }

    public static void throwRuntimeText(final String message) {
        throw new RuntimeException(message);
    }

    public static void throwIllegalStateWithMessage(final Object value, final String prefix) {
        throw new IllegalStateException(new StringBuilder(prefix)
            .append(value)
            .toString());
    }

    public static void throwIllegalStateTriple(Object value, String prefix, Object second, Object third) {
        throw new IllegalStateException(new StringBuilder(prefix)
            .append(value)
            .append(second)
            .append(third)
            .toString());
    }

    /**
     * VerifyException is Guava's unchecked exception, so callers need no throws clause.
     */
    public static void throwVerifyText(final String message) {
        throw new VerifyException(message);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(
        final View v, final WindowInsetsCompat insets) {
        switch (mode) {
        case 6: {
            final Insets sideInsets = insets.getInsets(519);
            // Padding is replaced rather than added, so padding from layout is lost; e.g. insets
            // left 0, top 63 give padding 0, 63, 0, 0.
            v.setPadding(sideInsets.left, sideInsets.top, sideInsets.right, sideInsets.bottom);
            return WindowInsetsCompat.CONSUMED;
        }case 0: {
            final Insets cutoutInsets = insets.getInsets(128);
            v.setPadding(cutoutInsets.left, cutoutInsets.top, cutoutInsets.right, cutoutInsets.bottom);
            return WindowInsetsCompat.CONSUMED;
        }default:
            final Insets pickerInsets = insets.getInsets(519);
            v.setPadding(pickerInsets.left, pickerInsets.top, pickerInsets.right, pickerInsets.bottom);
            return WindowInsetsCompat.CONSUMED;
        case 12:
            final Insets listInsets = insets.getInsets(519);
            v.setPadding(listInsets.left, listInsets.top, listInsets.right, listInsets.bottom);
            return WindowInsetsCompat.CONSUMED;
        }
    }
}
