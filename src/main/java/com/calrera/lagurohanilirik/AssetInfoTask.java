/*
 * The asset is read on the task's background method, and only the first descriptor passed in is
 * used. Both the retriever and the descriptor are released in every case.
 */
package com.calrera.lagurohanilirik;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset and hands them to the listener. Closes the descriptor.
 */
public class AssetInfoTask extends TrackLoadTask<AssetFileDescriptor> {

	private final TrackTagsListener listener;

	public AssetInfoTask(TrackTagsListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset descriptor points into the packed application file, so the offset and
			// length pick out just this asset.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			handTags(retriever, listener);
		}
		catch (RuntimeException e) {
			e.printStackTrace();
			// Failure is reported only while the task is not cancelled.
			if (!isCancelled()) {
				listener.onTrackTagsFailed();
			}
		}
		finally {
			try {
				retriever.release();
				file.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
