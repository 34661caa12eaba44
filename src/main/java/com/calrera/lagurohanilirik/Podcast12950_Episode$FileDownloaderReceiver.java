/*
 * Turns file downloader broadcasts about the shown track into status text and the download
 * progress bar. Progress messages show bytes done of the total, or only bytes done when the total
 * is unknown, and size the bar after converting both counts with FormatUtils.toProgressUnits.
 * Cancel and error hide the bar. Each handled action ends by refreshing the options menu items
 * through the screen's updateMenuItems.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Handles FileDownloaderService broadcasts
 */
public class Podcast12950_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * The screen this receiver updates; set once by the constructor.
     */
    final Podcast12950_Episode episode;

    public Podcast12950_Episode$FileDownloaderReceiver(Podcast12950_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
            String fromUri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            // Empty URIs are dropped, because getCurrentUri returns an empty string when no track
            // is shown and would otherwise match.
            if (fromUri != null && fromUri.length() > 0) {
                if (fromUri.equals(episode.getCurrentUri())) {
                    // Both sizes default to 0 when missing; a total of 0 or less takes the branch
                    // that prints bytes without a total.
                    long progress = intent.getLongExtra("com.calrera.lagurohanilirik.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.calrera.lagurohanilirik.extra.TOTAL_BYTES", 0);
                    if (total > 0) {
                        episode.setStatusMessage(FormatUtils.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both counts go through the same conversion before reaching the bar,
                        // whose max and progress take int values while the byte counts are long.
                        int currentProgress = FormatUtils.toProgressUnits(progress);
                        int totalProgress = FormatUtils.toProgressUnits(total);
                        if (episode.downloadProgress == null) {
                            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                        }
                        if (episode.downloadProgress != null) {
                            episode.downloadProgress.setMax(totalProgress);
                            episode.downloadProgress.setProgress(currentProgress);
                            // The bar hides itself once the converted progress reaches the
                            // converted total, e.g. when the last bytes arrive.
                            episode.downloadProgress.setVisibility(currentProgress < totalProgress ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Set the progress text without a total
                        episode.setStatusMessage(FormatUtils.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Refreshing here lets the download and cancel items follow the cache status
                    // while the download runs.
                    episode.updateMenuItems();
                }
            }
        } else if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
            String fromUri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (fromUri.equals(episode.getCurrentUri())) {
                    // The status is set first; the bar then shares the same lazy lookup as the
                    // progress branch.
                    episode.setStatusText(CacheStatus.CANCELLED);

                    // Reset the download progress
                    if (episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgress != null) {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }

                    episode.updateMenuItems();
                }
            }
        } else if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.ERROR".equals(intentAction)) {
            String fromUri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (fromUri.equals(episode.getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is shown in preference to the
                    // generic ERROR label.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Display the error in the status label
                        episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        episode.setStatusText(CacheStatus.ERROR);
                    }

                    // Reset the download progress
                    if (episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgress != null) {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }

                    // Menu items are refreshed so their visibility follows the cache status after
                    // the failure.
                    episode.updateMenuItems();
                }
            }
        }
    }
}
