package com.calrera.lagurohanilirik;

import android.graphics.Color;

/**
 * Parses colour texts.
 */
public final class ColorParser {

	/**
	 * The colour of a "#rrggbb", "#aarrggbb" or named colour text.
	 *
	 * @throws IllegalArgumentException when the text is no colour
	 */
	public static int parseColor(String color) {
		return Color.parseColor(color);
	}
}
