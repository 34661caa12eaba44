package com.calrera.lagurohanilirik;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background load of a track's details for the list screens' track info dialog; the screens
 * hold it to cancel it. Its listener is called on the worker thread, and not once cancelled.
 */
public abstract class TrackLoadTask<P> extends AsyncTask<P, Void, Void> {

	/** Hands the title, artist, album and year the retriever reads to the listener. */
	void handTags(MediaMetadataRetriever retriever, TrackTagsListener listener) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (!isCancelled()) {
			listener.onTrackTags(title, artist, album, year);
		}
	}
}
