/*
 * Shows the file downloader's progress, cancellation and errors for the shown track on the episode
 * screen. Each handled event is matched by its FROM_URI extra against the current file URL. It
 * then updates the status text, the download progress bar and the download menu items.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12952_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	
	public Podcast12952_Episode$FileDownloaderReceiver(Podcast12952_Episode podcast) {
		super();
		episode = podcast;
	}
	
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFileUrl())) {
				long progressBytes = intent.getLongExtra("com.calrera.lagurohanilirik.extra.PROGRESS_BYTES", 0L);
				long totalBytes = intent.getLongExtra("com.calrera.lagurohanilirik.extra.TOTAL_BYTES", 0L);
				// A total of zero or less means the size is unknown: only the byte count is shown,
				// and the bar keeps its last state.
				if (totalBytes > 0L) {
					episode.setStatusText(FormatUtils.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                // Both counts go through the same conversion, so setMax and setProgress receive
                // comparable int values.
                int progress = FormatUtils.toProgressUnits(progressBytes);
                    int total = FormatUtils.toProgressUnits(totalBytes);
                    if (episode.downloadProgress == null) episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setMax(total);
						episode.downloadProgress.setProgress(progress);
						// The bar hides itself once progress reaches the total: 40 of 100 units
						// shows it, 100 of 100 hides it.
						episode.downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
					}
				} else {
					episode.setStatusText(FormatUtils.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
				}
				// Runs on every progress event; updateDownloadMenu rebuilds the menu only when a
				// visibility actually changed.
				episode.updateDownloadMenu();
			}
		} else if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFileUrl())) {
				episode.updateStatusText(CacheStatus.CANCELLED);
				if (episode.downloadProgress == null) episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				// Hidden on cancel, and on error below, so a partly filled bar doesn't stay on
				// screen.
				if (episode.downloadProgress != null) episode.downloadProgress.setVisibility(View.GONE);
				episode.updateDownloadMenu();
			}
		} else if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.ERROR".equals(action)) {
			String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFileUrl())) {
				String errorMessage = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					// A non-empty ERROR_MESSAGE is shown inside the error string; otherwise the
					// generic ERROR label is shown.
					episode.setStatusText(context.getString(R.string.error_message, new Object[] {errorMessage }));
				} else {
					episode.updateStatusText(CacheStatus.ERROR);
				}
				if (episode.downloadProgress == null) episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				if (episode.downloadProgress != null) episode.downloadProgress.setVisibility(View.GONE);
				episode.updateDownloadMenu();
			} 
		}
	}

	final Podcast12952_Episode episode;
}
