package com.calrera.lagurohanilirik;

/**
 * Receives the result of a StreamInfoTask, on its worker thread.
 */
public interface StreamInfoListener {

	/** The figures of the stream server's status page. */
	void onStreamInfo(ListenerStats stats);

	/** The status page could not be fetched or read. */
	void onStreamInfoFailed();
}
