package com.calrera.lagurohanilirik;

import android.os.Environment;

/**
 * External storage state.
 */
public final class StorageUtils {

	/**
	 * True when external storage is mounted for reading and writing, so downloads can be saved.
	 */
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
