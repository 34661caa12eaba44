/*
 * Reflects download progress, cancellation and errors for the displayed track on the episode
 * screen. Each branch only acts when the broadcast's FROM_URI equals the activity's current uri,
 * then writes the status line, shows or hides the shared download progress bar and refreshes the
 * options menu items. Actions without a branch here, such as DOWNLOADED, which the activity's
 * filter also includes, are ignored.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

// Helper class that receives file download notices.
public class Podcast12948_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    final Podcast12948_Episode episode;

    public Podcast12948_Episode$FileDownloaderReceiver(Podcast12948_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                long progressBytes = intent.getLongExtra("com.calrera.lagurohanilirik.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.calrera.lagurohanilirik.extra.TOTAL_BYTES", 0L);
                // A known total gives an "x of y" message and a determinate bar; a zero or missing
                // total (both extras default to 0) reports only the bytes received so far and
                // leaves the bar as it was.
                if (totalBytes > 0L) {
                    episode.setStatusMessage(FormatUtils.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Both byte counts go through the same conversion, so the bar's max and
                    // progress are in the same units.
                    int progress = FormatUtils.toProgressUnits(progressBytes);
                    int max = FormatUtils.toProgressUnits(totalBytes);
                    if (episode.downloadProgress == null) {
                    	episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgress != null) {
                        episode.downloadProgress.setMax(max);
                        episode.downloadProgress.setProgress(progress);
                        ProgressBar progressBar = episode.downloadProgress;
                        int visibility;
                        // The bar hides itself once the download completes: with 1000 of 1000
                        // bytes both values convert alike, progress equals max, and the bar is set
                        // to GONE.
                        if (progress < max) {
                            visibility = View.VISIBLE;
                        } else {
                            visibility = View.GONE;
                        }
                        progressBar.setVisibility(visibility);
                    }
                } else {
                    episode.setStatusMessage(FormatUtils.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                }
                episode.updateMenuItems();
            }
        } else if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                episode.showStatus(CacheStatus.CANCELLED);
                // Found lazily and kept on the activity, the same field the cache receiver uses
                // when it hides the bar.
                if (episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }
                episode.updateMenuItems();
            }
        } else if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                String errorMessage = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
                // An error text is wrapped in the error_message format; without one the generic
                // ERROR label is shown.
                if (errorMessage != null && errorMessage.length() > 0) {
                	episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                } else {
                	episode.showStatus(CacheStatus.ERROR);
                }
                if (episode.downloadProgress == null) {
                	episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }
                episode.updateMenuItems();
            }
        }
    }
}
