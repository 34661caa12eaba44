/*
 * Mirrors the file downloader's progress, cancellation and error broadcasts onto the episode
 * screen. It acts only on broadcasts whose URI extra equals the episode's current track. Progress
 * with a known total updates the status text and the download progress bar; progress without a
 * total updates only the text. Cancel and error hide the bar, and each handled action ends by
 * refreshing the download-related menu items.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast12953_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * The screen whose status text, progress bar and menu items this receiver changes.
     */
    final Podcast12953_Episode episode;

    public Podcast12953_Episode$FileDownloaderReceiver(final Podcast12953_Episode episode) {
        this.episode = episode;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
       String action = intent.getAction();
       
        if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.PROGRESS".equals(action)) {
           String uri = intent
                   .getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            
            // Null or empty URIs are dropped. getCurrentUri returns an empty string when nothing
            // is loaded, so an empty extra would otherwise match it.
            if (uri != null && uri.length() > 0 &&
                    uri.equals(this.episode.getCurrentUri())) {
               long downloaded = intent.getLongExtra(
                       "com.calrera.lagurohanilirik.extra.PROGRESS_BYTES", 0);
               long length = intent.getLongExtra(
                       "com.calrera.lagurohanilirik.extra.TOTAL_BYTES", 0);
                
                // A TOTAL_BYTES of 0, which is also the default when the extra is absent, means
                // the size is unknown. In that case the bar is left alone and only the downloaded
                // byte count is shown.
                if (length > 0) {
                    this.episode.setStatusText(FormatUtils.formatProgress(context, downloaded,
                            length,
                            context.getString(R.string.downloading_x_of_y_bytesize)));

                   // Both counts go through toProgressUnits, so progress and max share one scale.
                   int progress = FormatUtils.toProgressUnits(downloaded);
                   int max = FormatUtils.toProgressUnits(length);

                    // Looked up once and cached in the episode field shared with the cache
                    // receiver, which hides the bar when the download completes.
                    if (this.episode.downloadProgress == null) {
                        this.episode.downloadProgress = ((ProgressBar) this.episode
                                .findViewById(R.id.download_progress));
                    }
                    
                    if (this.episode.downloadProgress != null) {
                        this.episode.downloadProgress.setMax(max);
                        this.episode.downloadProgress.setProgress(progress);
                        
                        // The bar hides itself once progress reaches max, which happens when the
                        // downloaded count equals the total. Below that, it stays visible.
                        this.episode.downloadProgress
                                .setVisibility((progress < max) ? View.VISIBLE 
                                        : View.GONE);
                    }
                } else {
                    this.episode.setStatusText(FormatUtils.formatProgress(context, downloaded,
                            context.getString(R.string.downloading_x_bytesize)));
                }
                
                // Menu visibility depends on the URI's cache status, which a download in progress
                // keeps changing.
                this.episode.updateMenuItems();
            }
        } else if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.CANCELLED"
               .equals(action)) {
           String uri = intent
                   .getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            
            if (uri != null && uri.length() > 0 &&
                    uri.equals(this.episode.getCurrentUri())) {
                // Shows the CANCELLED label, then hides the bar so no partial progress remains on
                // screen.
                this.episode.showStatus(CacheStatus.CANCELLED);

                if (this.episode.downloadProgress == null) {
                    this.episode.downloadProgress = ((ProgressBar) this.episode
                            .findViewById(R.id.download_progress));
                }

                if (this.episode.downloadProgress != null) {
                    this.episode.downloadProgress.setVisibility(View.GONE);
                }

                this.episode.updateMenuItems();
            }
        } else if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.ERROR".equals(action)) {
           String uri = intent
                   .getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");

            if (uri != null && uri.length() > 0 &&
                    uri.equals(this.episode.getCurrentUri())) {
               String error = intent
                       .getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
                
                // A non-empty message is shown through error_message; otherwise the generic ERROR
                // label appears.
                if (error != null && error.length() > 0) {
                    this.episode.setStatusText(context.getString(
                            R.string.error_message, new Object[] { error }));
                } else {
                    this.episode.showStatus(CacheStatus.ERROR);
                }
                
                // The same lazy lookup as in the progress branch, so the bar can be hidden even if
                // no progress broadcast arrived first.
                if (this.episode.downloadProgress == null) {
                    this.episode.downloadProgress = ((ProgressBar) this.episode
                            .findViewById(R.id.download_progress));
                }

                if (this.episode.downloadProgress != null) {
                    this.episode.downloadProgress.setVisibility(View.GONE);
                }

                this.episode.updateMenuItems();
            }
        }
    }
}
