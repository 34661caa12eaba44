package com.calrera.lagurohanilirik;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Display pixels metrics
 */
public final class DisplayUtils {
    /**
     * Returns true if the display is taller than 500 pixels, or if no context
     * or metrics are available.
     */
    public static boolean isTallDisplay(Context ctx) {
        DisplayMetrics metrics = new DisplayMetrics();
        if (ctx != null) {
            // Activities report their window's display; other contexts fall back to resource
            // metrics.
            if (ctx instanceof Activity) {
               ((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            } else {
               Resources r = ctx.getResources();
               metrics = new DisplayMetrics();
               // Without resources the empty metrics keep height 0, so the display counts as not
               // tall.
               if (r != null) {
                  metrics = r.getDisplayMetrics();
               }
            }
        }
        return (ctx != null && metrics != null) ? metrics.heightPixels > 500 : true;
    }
}
