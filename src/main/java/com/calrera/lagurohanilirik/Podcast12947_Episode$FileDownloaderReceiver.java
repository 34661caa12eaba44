/*
 * Turns file downloader broadcasts for the episode's current track into status text and updates to
 * the download progress bar. PROGRESS shows the byte count; when the total is known it also fills
 * the bar and hides it once progress reaches the total. CANCELLED and ERROR show their status and
 * hide the bar. Broadcasts whose FROM_URI does not match the shown track are dropped, and every
 * handled broadcast ends by refreshing the download menu items.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12947_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast12947_Episode episode;

	public Podcast12947_Episode$FileDownloaderReceiver(Podcast12947_Episode episode) {
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String from = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");

			if (from != null && from.length() > 0 && from.equals(this.episode.getCurrentUri())) {
				long curSize = intent.getLongExtra("com.calrera.lagurohanilirik.extra.PROGRESS_BYTES", 0L);
				long totalSize = intent.getLongExtra("com.calrera.lagurohanilirik.extra.TOTAL_BYTES", 0L);

				// TOTAL_BYTES defaults to 0 when absent, so a total of zero or less means the size
				// is unknown and only the downloaded byte count is shown.
				if (totalSize > 0L) {
					this.episode.setStatusText(FormatUtils.formatProgress(context, curSize, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));

					// Both sizes go through the same conversion, so the maximum and the progress
					// stay in one unit for the int-based ProgressBar.
					int progress = FormatUtils.toProgressUnits(curSize);
					int total = FormatUtils.toProgressUnits(totalSize);

					// The bar is looked up lazily and stored on the episode, where the cache
					// receiver reads the same reference.
					if (this.episode.downloadProgress == null) {
						this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
					}

					if (this.episode.downloadProgress != null) {
						this.episode.downloadProgress.setMax(total);
						this.episode.downloadProgress.setProgress(progress);
						// 0 is View.VISIBLE and 8 is View.GONE, so progress 40 of 100 keeps the
						// bar visible and 100 of 100 hides it.
						this.episode.downloadProgress.setVisibility(progress < total ? 0 : 8);
					}
				} else {
					// No total size reported
					this.episode.setStatusText(FormatUtils.formatProgress(context, curSize, context.getString(R.string.downloading_x_bytesize)));
				}

				// Runs even when the total is unknown, so the menu follows the download as it
				// starts.
				this.episode.updateDownloadMenu();
			}
		} else if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String from = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");

			if (from != null && from.length() > 0 && from.equals(this.episode.getCurrentUri())) {
				this.episode.updateStatusText(CacheStatus.CANCELLED);

				if (this.episode.downloadProgress == null) {
					this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
				}

				if (this.episode.downloadProgress != null) {
					this.episode.downloadProgress.setVisibility(View.GONE);
				}

				this.episode.updateDownloadMenu();
			}
		} else if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.ERROR".equals(action)) {
			String from = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");

			if (from != null && from.length() > 0 && from.equals(this.episode.getCurrentUri())) {
				String errorMsg = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");

				// The service's message is shown when it is non-empty; otherwise the generic ERROR
				// label is used, the same rule as in the cache receiver.
				if (errorMsg != null && errorMsg.length() > 0) {
					this.episode.setStatusText(context.getString(R.string.error_message, errorMsg));
				} else {
					this.episode.updateStatusText(CacheStatus.ERROR);
				}

				if (this.episode.downloadProgress == null) {
					this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
				}
				if (this.episode.downloadProgress != null) {
					this.episode.downloadProgress.setVisibility(View.GONE);
				}
				this.episode.updateDownloadMenu();
			}
		}
	}
}
