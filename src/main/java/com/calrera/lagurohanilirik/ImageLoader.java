package com.calrera.lagurohanilirik;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Puts images into views.
 */
public final class ImageLoader {

	/**
	 * Shows the drawable with this id in the view.
	 */
	@SuppressWarnings("deprecation")
	public static void load(ImageView view, Resources resources, int drawableId) {
		view.setImageDrawable(resources.getDrawable(drawableId));
	}
}
