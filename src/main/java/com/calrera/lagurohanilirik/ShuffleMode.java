package com.calrera.lagurohanilirik;

/**
 * Order in which a playlist is played.
 */
public enum ShuffleMode {
	SEQUENTIAL,
	SHUFFLE
}
