package com.calrera.lagurohanilirik;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download progress.
 */
public final class FormatUtils {

	/**
	 * A time in milliseconds as m:ss, or h:mm:ss from one hour on.
	 */
	public static String formatMillis(int millis) {
		return formatSeconds(millis / 1000);
	}

	/**
	 * A time in seconds as m:ss, or h:mm:ss from one hour on.
	 */
	public static String formatSeconds(int seconds) {
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}

	/**
	 * Fills format (placeholders %1$s and %2$s) with the readable sizes of done and total bytes.
	 */
	public static String formatProgress(Context context, long done, long total, String format) {
		return String.format(format, Formatter.formatFileSize(context, done),
				Formatter.formatFileSize(context, total));
	}

	/**
	 * Fills format (placeholder %1$s) with the readable size of done bytes, when the total is not known.
	 */
	public static String formatProgress(Context context, long done, String format) {
		return String.format(format, Formatter.formatFileSize(context, done));
	}

	/**
	 * Bytes in the units of a download ProgressBar (kilobytes), which takes int values.
	 */
	public static int toProgressUnits(long bytes) {
		return (int) (bytes / 1024);
	}
}
