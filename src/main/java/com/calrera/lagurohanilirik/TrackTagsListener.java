package com.calrera.lagurohanilirik;

/**
 * Receives the tags an AssetInfoTask or RemoteInfoTask read, on its worker thread. A tag the
 * file lacks is null.
 */
public interface TrackTagsListener {

	void onTrackTags(String title, String artist, String album, String year);

	/** The file could not be read. */
	void onTrackTagsFailed();
}
