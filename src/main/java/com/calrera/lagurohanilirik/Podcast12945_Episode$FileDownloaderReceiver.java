/*
 * Reflects the file downloader's broadcasts on the episode screen. PROGRESS updates the status
 * text and the download progress bar. CANCELLED and ERROR set a status, hide the bar and refresh
 * the menu items. Each branch acts only when FROM_URI is non-empty and equal to the current URI.
 * DOWNLOADED passes the filter set up in onStart but matches no branch here, so it changes
 * nothing.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12945_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	/**
	 * The screen whose status text, progress bar and menu items this receiver updates.
	 */
	final Podcast12945_Episode episode;
	
	public Podcast12945_Episode$FileDownloaderReceiver(Podcast12945_Episode episode){
		super();
		this.episode = episode;
	}

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(!"com.calrera.lagurohanilirik.FileDownloader.broadcast.PROGRESS".equals(action)) {
            if("com.calrera.lagurohanilirik.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String progress = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
                // The empty-string test keeps a missing URI from matching the "" that
                // getCurrentUri returns when no track is shown.
                if(progress != null && progress.length() > 0 && progress.equals(episode.getCurrentUri())) {
                    episode.updateStatusText(CacheStatus.CANCELLED);
                    if(episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    }

                    if(episode.downloadProgress != null) {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }

                    episode.updateDownloadItems();
                }
            } else if("com.calrera.lagurohanilirik.FileDownloader.broadcast.ERROR".equals(action)) {
                String progress = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
                if(progress != null && progress.length() > 0 && progress.equals(episode.getCurrentUri())) {
                    String progress1 = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
                    // A non-empty message is formatted into error_message. An absent or empty one
                    // shows the generic ERROR label.
                    if(progress1 != null && progress1.length() > 0) {
                        episode.setStatusText(context.getString(R.string.error_message, new Object[]{progress1}));
                    } else {
                        episode.updateStatusText(CacheStatus.ERROR);
                    }

                    if(episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    }

                    if(episode.downloadProgress != null) {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }

                    episode.updateDownloadItems();
                }
            }
        } else {
            String progress2 = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            if(progress2 != null && progress2.length() > 0 && progress2.equals(episode.getCurrentUri())) {
                long progress3 = intent.getLongExtra("com.calrera.lagurohanilirik.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.calrera.lagurohanilirik.extra.TOTAL_BYTES", 0L);
                // A total of 0 or less means the size is unknown. Then only the bytes so far are
                // shown, using downloading_x_bytesize, and the bar is left as it is.
                if(totalBytes > 0L) {
                    episode.setStatusText(FormatUtils.formatProgress(context, progress3, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Both counts are converted by the same function, so their ratio still
                    // reflects the byte progress.
                    int progressKB = FormatUtils.toProgressUnits(progress3);
                    int totalKB = FormatUtils.toProgressUnits(totalBytes);
                    if(episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    }

                    if(episode.downloadProgress != null) {
                        // Max is set before progress because ProgressBar clamps progress to its
                        // current max.
                        episode.downloadProgress.setMax(totalKB);
                        episode.downloadProgress.setProgress(progressKB);
                        // 0 is View.VISIBLE and 8 is View.GONE. The bar hides once progress
                        // reaches the total, e.g. 500 of 500 units.
                        episode.downloadProgress.setVisibility(progressKB < totalKB?0:8);
                    }
                } else {
                    episode.setStatusText(FormatUtils.formatProgress(context, progress3, context.getString(R.string.downloading_x_bytesize)));
                }

                // Menu items are refreshed on every matching progress broadcast, so download and
                // cancel track the cache status as it changes.
                episode.updateDownloadItems();
            }
        }

    }
}
