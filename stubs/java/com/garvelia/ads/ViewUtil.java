// Plain stand-in of the ad SDK (com.garvelia.ads): resource package and dp conversion.
package com.garvelia.ads;

import android.content.Context;

public class ViewUtil {
    public static String RESOURCE_PACKAGE_NAME;

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
