package com.calrera.lagurohanilirik;

/**
 * Why a playlist moves to its next track: the user asked for it, or the current track ended.
 */
public enum AdvanceTrigger {
	MANUAL,
	AUTOMATIC
}
