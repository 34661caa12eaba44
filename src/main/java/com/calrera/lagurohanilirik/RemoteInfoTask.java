package com.calrera.lagurohanilirik;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a remote file (its URL) or a local one (its path) and hands them to the
 * listener.
 */
public class RemoteInfoTask extends TrackLoadTask<String> {

	private final TrackTagsListener listener;

	public RemoteInfoTask(TrackTagsListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(files[0]);
			handTags(retriever, listener);
		}
		catch (RuntimeException e) {
			e.printStackTrace();
			if (!isCancelled()) {
				listener.onTrackTagsFailed();
			}
		}
		finally {
			try {
				retriever.release();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
