package com.calrera.lagurohanilirik;

import android.os.Parcel;

/**
 * What the audio cache knows of one URL: the saved play position in ms (-1 for none), its status,
 * the path of the cached file and whether the download completed.
 */
public class CacheItem {

	/** A neutral item for a URL the cache does not hold; not to be changed. */
	public static CacheItem empty() {
		return new CacheItem();
	}

	int index = -1;
	CacheStatus status = CacheStatus.NONE;
	String path = "";
	boolean completed;

	CacheItem() {
	}

	CacheItem(Parcel in) {
		index = in.readInt();
		status = CacheStatus.valueOf(in.readString());
		path = in.readString();
		completed = in.readInt() != 0;
	}

	void writeToParcel(Parcel out) {
		out.writeInt(index);
		out.writeString(status.name());
		out.writeString(path);
		out.writeInt(completed ? 1 : 0);
	}
}
