/*
 * Reflects FileDownloader broadcasts about the episode's current item on its screen. Progress
 * updates the status text and a download progress bar, while cancel and error reset the status and
 * hide the bar. Every branch first requires a non-empty path equal to the episode's current URI.
 * It then refreshes the download menu so the menu's items follow the new state. The progress bar
 * field is shared with the audio cache receiver and looked up on first use.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12949_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	
	final Podcast12949_Episode episode;

	public Podcast12949_Episode$FileDownloaderReceiver(Podcast12949_Episode episode) {
		super();
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
			if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String path = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
				if (path != null && path.length() > 0) {
					
					// Update the status if this is the current item.
					if (path.equals(episode.getCurrentUri())) {
						long progress = intent.getLongExtra("com.calrera.lagurohanilirik.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.calrera.lagurohanilirik.extra.TOTAL_BYTES", 0);
						// A total of 0, the extra's default, is treated as an unknown size, so
						// only the bytes so far are shown and the bar is left as it was.
						if (total > 0) {

							// Display the progress.
							episode.setStatusText(FormatUtils.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
							// Both counts go through the same conversion, so the bar's max and
							// progress are in matching units.
							int scaledProgress = FormatUtils.toProgressUnits(progress);
							int scaledTotal = FormatUtils.toProgressUnits(total);
							
							// Update the status progress view.
							if (episode.downloadProgress == null) {
								episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
							}
							if (episode.downloadProgress != null) {
								episode.downloadProgress.setMax(scaledTotal);
								episode.downloadProgress.setProgress(scaledProgress);
								
								// Hide the download progress bar after the download has completed.
								episode.downloadProgress.setVisibility(scaledProgress < scaledTotal ? View.VISIBLE : View.GONE);
							}
						} else {
	
							// Display the progress.
							episode.setStatusText(FormatUtils.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}									

						// Update the download menu.
						episode.updateDownloadMenu();
					}
				}
			} else if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String path = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
				if (path != null && path.length() > 0 &&
						path.equals(episode.getCurrentUri())) {
					
					// Update the status.
					episode.showStatus(CacheStatus.CANCELLED);

					// Hide the download progress bar.
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						// A cancelled download leaves no progress to show, so the bar is hidden
						// along with the CANCELLED status.
						episode.downloadProgress.setVisibility(View.GONE);
					}
					
					// Update the download menu
					episode.updateDownloadMenu();
				}
			} else if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.ERROR".equals(action)) {
				String path = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
				if (path != null && path.length() > 0 &&
						path.equals(episode.getCurrentUri())) {

					// Get the error message.
					String message = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						// The service's message, when present, replaces the generic ERROR label.
						episode.setStatusText(context.getString(R.string.error_message, message));
					} else {
						episode.showStatus(CacheStatus.ERROR);						
					}
					
					// Hide the download progress bar.
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					
					// Update the download menu.
					episode.updateDownloadMenu();
				}
			}
	}
	
}
