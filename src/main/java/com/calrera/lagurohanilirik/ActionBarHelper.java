package com.calrera.lagurohanilirik;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar set-up shared by the screens. A section is one list screen; list screens find their
 * section by their own class, episode screens by the class name of their list screen.
 */
public final class ActionBarHelper {

	/** Class names of the list screens, in section order. */
	private static final String[] SECTION_CLASSES = {
		"com.calrera.lagurohanilirik.Podcast12945",
		"com.calrera.lagurohanilirik.Podcast12947",
		"com.calrera.lagurohanilirik.Podcast12948",
		"com.calrera.lagurohanilirik.Podcast12951",
		"com.calrera.lagurohanilirik.Podcast12952",
		"com.calrera.lagurohanilirik.Podcast12953",
		"com.calrera.lagurohanilirik.Podcast12954"
	};

	/** Section titles, parallel to SECTION_CLASSES. */
	private static final int[] SECTION_TITLES = {
		R.string.title_podcast12945,
		R.string.title_podcast12947,
		R.string.title_podcast12948,
		R.string.title_podcast12951,
		R.string.title_podcast12952,
		R.string.title_podcast12953,
		R.string.title_podcast12954
	};

	/**
	 * Section index of the list screen that context is, or -1 when it is none.
	 */
	public static int resolveThemeId(Context context) {
		return getTitleId(context, context.getClass().getName());
	}

	/**
	 * Section index of the list screen with this class name, or -1 when there is none.
	 */
	public static int getTitleId(Context context, String className) {
		for (int i = 0; i < SECTION_CLASSES.length; i++) {
			if (SECTION_CLASSES[i].equals(className)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Title of a section; the application name for an index that names no section.
	 */
	public static String getTitle(Context context, int index) {
		boolean known = index >= 0 && index < SECTION_TITLES.length;
		return context.getString(known ? SECTION_TITLES[index] : R.string.app_name);
	}

	/**
	 * Turns the home button (and its up affordance) on or off and sets its icon when one is given.
	 */
	public static void setupActionBar(ActionBar actionBar, boolean homeEnabled, int iconResId) {
		actionBar.setHomeButtonEnabled(homeEnabled);
		actionBar.setDisplayHomeAsUpEnabled(homeEnabled);
		if (iconResId != 0) {
			actionBar.setIcon(iconResId);
		}
	}

	public static void setTitle(ActionBar actionBar, CharSequence title) {
		actionBar.setTitle(title);
	}

	/**
	 * Whether the bar shows its title and whether home shows as up.
	 */
	public static void setDisplayOptions(ActionBar actionBar, boolean showTitle, boolean homeAsUp) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	/**
	 * A list screen's bar, set up in onCreate: it shows the section title.
	 */
	public static void applyTheme(Context context, ActionBar actionBar, int index) {
		setTitle(actionBar, getTitle(context, index));
	}

	/**
	 * A list screen's bar again in onStart, e.g. after the preferences were shown.
	 */
	public static void setActionBarTheme(ActionBar actionBar, int index) {
		if (actionBar != null) {
			applyTheme(actionBar.getThemedContext(), actionBar, index);
		}
	}

	/**
	 * Adds the items every screen shares to its menu. There are none besides home, which the bar
	 * itself shows.
	 */
	public static void inflateCommonMenu(MenuInflater inflater, Menu menu, boolean enabled) {
	}

	/**
	 * Handles the shared items: home (up) finishes the screen, back to the one below it.
	 *
	 * @return true when the item was handled here
	 */
	public static boolean handleMenuItem(Activity activity, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}
}
