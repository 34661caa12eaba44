package com.calrera.lagurohanilirik;

/**
 * How a remote track is played: streamed while it downloads, or downloaded to the cache first and
 * played from there. Stored by name in the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
