/*
 * Treats a screen as small exactly when it is not tall; a null context gives false.
 */
package com.calrera.lagurohanilirik;

import android.content.Context;

/**
* Detect screen size
*/
public final class ScreenUtils {
    public static boolean isSmallScreen(Context ctx) {
        return !DisplayUtils.isTallDisplay(ctx);
    }
}
