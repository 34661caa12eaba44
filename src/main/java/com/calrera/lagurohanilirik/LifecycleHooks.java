package com.calrera.lagurohanilirik;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Hooks the screens call at each step of their lifecycle. Nothing is tracked across screens, so
 * most do nothing; a row tap's action is run at once.
 */
public final class LifecycleHooks {

	public static void onCreate(Activity activity) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static void onBackPressed(Activity activity) {
	}

	public static void onRestart() {
	}

	/**
	 * Called with a list screen's content layout at the end of its onCreate; it keeps its own
	 * content.
	 */
	public static void setupLayout(Activity activity, LinearLayout layout) {
	}

	/**
	 * Runs the action of a tapped row, e.g. opening the episode screen.
	 */
	public static void runAction(Activity activity, Runnable action) {
		action.run();
	}
}
