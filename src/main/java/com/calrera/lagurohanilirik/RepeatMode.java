package com.calrera.lagurohanilirik;

/**
 * Repeat setting of a playlist; stored by name under "REPEAT_MODE".
 */
public enum RepeatMode {
	OFF,
	ONE_TRACK,
	ALL_TRACKS
}
