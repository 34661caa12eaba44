/*
 * Applies FileDownloader broadcasts for the current episode file to the download views. Progress
 * updates write a byte-count status line and, when the total size is known, fill the download
 * progress bar; cancellation and errors set a status and hide the bar. Every handled action first
 * compares its FROM_URI extra with episode.getCurrentFile(). Each one ends by refreshing the menu
 * items, so download, cancel and delete match the new state.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12954_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast12954_Episode episode;

	public Podcast12954_Episode$FileDownloaderReceiver(
			final Podcast12954_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();

		if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.PROGRESS".equals(action)) {
			final String fromUri = intent
					.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");

			// "" is excluded because getCurrentFile() returns it when no track is shown.
			if (fromUri != null
					&& fromUri.length() > 0
					&& fromUri.equals(episode.getCurrentFile())) {
				final long progressBytes = intent.getLongExtra(
						"com.calrera.lagurohanilirik.extra.PROGRESS_BYTES", 0L);
				final long totalBytes = intent.getLongExtra(
						"com.calrera.lagurohanilirik.extra.TOTAL_BYTES", 0L);

				// The total defaults to 0 when the extra is missing, so an unknown length shows
				// only the bytes received and leaves the bar unchanged.
				if (totalBytes > 0L) {
					episode.setStatusText(FormatUtils.formatProgress(context,
							progressBytes, totalBytes, context
									.getString(R.string.downloading_x_of_y_bytesize)));

					// Both counts go through the same conversion, so progress and max stay on one
					// scale for the int-based ProgressBar.
					final int progress = FormatUtils
							.toProgressUnits(progressBytes);
					final int max = FormatUtils.toProgressUnits(totalBytes);

					// setDownloadProgress hides the bar once progress reaches max.
					episode.setDownloadProgress(progress, max);
				} else {
					episode.setStatusText(FormatUtils.formatProgress(context,
							progressBytes, context
									.getString(R.string.downloading_x_bytesize)));
				}

				episode.updateMenuItems();
			}
		} else if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.CANCELLED".equals(action)) {
			final String fromUri = intent
					.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");

			if (fromUri != null
					&& fromUri.length() > 0
					&& fromUri.equals(episode.getCurrentFile())) {
				episode.setStatus(CacheStatus.CANCELLED);

				episode.hideDownloadProgress();

				episode.updateMenuItems();
			}
		} else if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.ERROR".equals(action)) {
			final String fromUri = intent
					.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");

			if (fromUri != null
					&& fromUri.length() > 0
					&& fromUri.equals(episode.getCurrentFile())) {
				final String errorMessage = intent
						.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");

				// A non-empty message is shown through error_message; otherwise the generic ERROR
				// label is shown.
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText(context.getString(
							R.string.error_message, errorMessage));
				} else {
					episode.setStatus(CacheStatus.ERROR);
				}

				episode.hideDownloadProgress();

				episode.updateMenuItems();
			}
		}
	}
}
