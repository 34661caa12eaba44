package com.calrera.lagurohanilirik;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the date and year texts of tracks.
 */
public final class DateParser {

	/** Accepted forms: RFC 822 (as in RSS pubDate), ISO date, year alone. */
	private static final String[] PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z", "yyyy-MM-dd", "yyyy"
	};

	/**
	 * The date the whole text gives in one of the accepted forms, or null.
	 */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.trim();
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(trimmed, position);
			if (date != null && position.getIndex() == trimmed.length()) {
				return date;
			}
		}
		return null;
	}
}
