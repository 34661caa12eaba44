package com.calrera.lagurohanilirik;

/**
 * Progress of a PlaylistStore's read or write. A manager sets CANCELLED from another thread.
 */
public enum CancelState {
	PENDING,
	RUNNING,
	DONE,
	FAILED,
	CANCELLED
}
