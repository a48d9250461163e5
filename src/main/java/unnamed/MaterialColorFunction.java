/*
 * Function that maps a DynamicScheme to one of the library's dynamic color results, chosen by
 * kind. Kinds 0 through 12 each call a different static MaterialDynamicColors method with the
 * stored colors instance and the scheme; any other kind returns the highest surface color for that
 * scheme.
 */
package unnamed;

import com.google.android.material.color.utilities.DynamicScheme;
import com.google.android.material.color.utilities.MaterialDynamicColors;

import java.util.function.Function;

public final class MaterialColorFunction implements Function {
    /**
     * Fixed at construction; selects which lookup apply performs for every call.
     */
    public final int kind;
    public final MaterialDynamicColors colors;

    public MaterialColorFunction(MaterialDynamicColors colors, int kind) {
        this.kind = kind;
        this.colors = colors;
    }

    @Override
    public final Object apply(Object dynamicScheme) {
        // Input that is not a DynamicScheme fails with ClassCastException before any lookup.
        DynamicScheme scheme = (DynamicScheme) dynamicScheme;
        switch (this.kind) {
            case 0:
                return MaterialDynamicColors.e1(colors, scheme);
            case 1:
                return MaterialDynamicColors.I(colors, scheme);
            case 2:
                return MaterialDynamicColors.p1(colors, scheme);
            case 3:
                return MaterialDynamicColors.u1(colors, scheme);
            case 4:
                return MaterialDynamicColors.h(colors, scheme);
            case 5:
                return MaterialDynamicColors.J1(colors, scheme);
            case 6:
                return MaterialDynamicColors.B0(colors, scheme);
            case 7:
                return MaterialDynamicColors.f1(colors, scheme);
            case 8:
                return MaterialDynamicColors.t0(colors, scheme);
            case 9:
                return MaterialDynamicColors.a(colors, scheme);
            case 10:
                return MaterialDynamicColors.f(colors, scheme);
            case 11:
                return MaterialDynamicColors.Q(colors, scheme);
            case 12:
                return MaterialDynamicColors.z0(colors, scheme);
            default:
                // Every kind outside 0 to 12 lands here, for example 13 or -1.
                return colors.highestSurface(scheme);
        }
    }
}
