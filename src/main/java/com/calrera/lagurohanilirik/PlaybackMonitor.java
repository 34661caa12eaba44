package com.calrera.lagurohanilirik;

/**
 * Something the list adapter reports playback to; the screens only ever clear it.
 */
public interface PlaybackMonitor {
}
