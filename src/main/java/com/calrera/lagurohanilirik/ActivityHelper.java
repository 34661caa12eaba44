package com.calrera.lagurohanilirik;

import android.app.Activity;

/**
 * Set-up at the end of a list screen's onCreate; the screen's theme comes from the manifest, so
 * there is nothing more to apply.
 */
public final class ActivityHelper {

	public static void applyTheme(Activity activity) {
	}
}
