package com.calrera.lagurohanilirik;

/**
 * What started the building of a playlist.
 */
public enum PlaylistTrigger {
	MANUAL
}
