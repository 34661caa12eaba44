package com.calrera.lagurohanilirik;

import android.content.Context;

/**
 * Looks resources up by name.
 */
public class ResourceLookup {

	/**
	 * Id of the drawable with this name in the application's package, 0 when there is none.
	 */
	public int getResourceId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
