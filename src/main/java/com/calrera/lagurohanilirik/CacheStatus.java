package com.calrera.lagurohanilirik;

import android.content.Context;

/**
 * Status of a URL in the audio cache, mixing its download and playback state. NONE means the URL
 * is not in the cache. Broadcast by name.
 */
public enum CacheStatus {
	NONE(R.string.cache_status_none),
	READY(R.string.cache_status_ready),
	QUEUED(R.string.cache_status_queued),
	DOWNLOADING(R.string.cache_status_downloading),
	DOWNLOADED(R.string.cache_status_downloaded),
	CANCELLED(R.string.cache_status_cancelled),
	ERROR(R.string.cache_status_error),
	PLAYING(R.string.cache_status_playing),
	PAUSED(R.string.cache_status_paused),
	STOPPED(R.string.cache_status_stopped),
	STREAMING(R.string.cache_status_streaming);

	private final int labelId;

	CacheStatus(int labelId) {
		this.labelId = labelId;
	}

	/**
	 * Text shown for this status on an episode screen's status line.
	 */
	public CharSequence getLabel(Context context) {
		return context.getText(labelId);
	}
}
