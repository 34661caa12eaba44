package com.calrera.lagurohanilirik;

/**
 * State of the audio player. The names travel in the STATE extra of AudioService's broadcasts and
 * are read back with valueOf, so they are spelled as the receivers expect.
 */
public enum PlayerState {
	Stopped,
	Preparing,
	Playing,
	Paused
}
