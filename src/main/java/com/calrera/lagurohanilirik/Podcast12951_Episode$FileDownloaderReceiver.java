/*
 * Shows file downloader broadcasts for the shown track on the episode screen. PROGRESS writes an
 * "x of y" or "x" byte status and sizes the download progress bar when the total is known.
 * CANCELLED and ERROR set the status and hide the bar. Each handled branch ends by refreshing the
 * download menu, so its items follow the download state.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Receive broadcasts from the file downloader service.
 */
public class Podcast12951_Episode$FileDownloaderReceiver extends BroadcastReceiver {

   /**
    * The activity whose status text, progress bar and menu each branch updates.
    */
   final Podcast12951_Episode episode;

   public Podcast12951_Episode$FileDownloaderReceiver(final Podcast12951_Episode newEpisode) {
      episode = newEpisode;
   }
   // End FileDownloaderReceiver constructor

   /**
    * This method is invoked when the broadcast message is received by the
    * broadcast receiver.
    */
   @Override
   public void onReceive(final Context context, final Intent intent) {

      // Actions that no branch below handles are ignored.
      final String action = intent.getAction();
      if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.PROGRESS".equals(action)) {

         String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
         // Progress for any item other than the shown one is dropped.
         if (uri != null && uri.length() > 0
                  && uri.equals(episode.getCurrentUri())) {

            // Both sizes default to 0 when absent; a total of 0 is treated as unknown.
            long bytesRead = intent.getLongExtra("com.calrera.lagurohanilirik.extra.PROGRESS_BYTES", 0L);
            long fileSize = intent.getLongExtra("com.calrera.lagurohanilirik.extra.TOTAL_BYTES", 0L);

            // With a known total, the status reads "x of y" and the bar is shown; without it, only
            // the bytes read so far appear.
            if (fileSize > 0) {
               episode.setStatusText(FormatUtils.formatProgress(context, bytesRead, fileSize,
                        context.getString(R.string.downloading_x_of_y_bytesize)));

               // The file size exists and is known, so now show the progress bar
               int progressValue = FormatUtils.toProgressUnits(bytesRead);
               // Both values go through the same toProgressUnits conversion, so progress and max
               // share one scale.
               int maxValue = FormatUtils.toProgressUnits(fileSize);

               if (episode.downloadProgress == null) {
                   // The bar is looked up once and cached in the episode's field for the later
                   // branches.
                   episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
               }
               if (episode.downloadProgress != null) {
                  episode.downloadProgress.setMax(maxValue);
                  episode.downloadProgress.setProgress(progressValue);
                  // The bar disappears once progress reaches max; for example, equal values of 50
                  // and 50 hide it, while 20 of 50 shows it.
                  episode.downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
               }
            }
            else {
               episode.setStatusText(FormatUtils.formatProgress(context, bytesRead,
                        context.getString(R.string.downloading_x_bytesize)));
            }
            // The menu is refreshed on every progress tick, so the cancel item stays in step with
            // the download.
            episode.updateDownloadMenu();
         }
      }
      else if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.CANCELLED".equals(action)) {

         String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
         if (uri != null && uri.length() > 0
                  && uri.equals(episode.getCurrentUri())) {

            // Show cancelled in the status text
            episode.updateStatusText(CacheStatus.CANCELLED);

            // Hide the progress
            if (episode.downloadProgress == null) episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
            // Hiding is skipped if the layout has no progress bar.
            if (episode.downloadProgress != null) episode.downloadProgress.setVisibility(View.GONE);
            episode.updateDownloadMenu();
         }
      }
      else if ("com.calrera.lagurohanilirik.FileDownloader.broadcast.ERROR".equals(action)) {

          String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
          // Errors for other items are ignored, so another track's failure does not overwrite this
          // status.
          if (uri != null && uri.length() > 0
                     && uri.equals(episode.getCurrentUri())) {

             // Display the error message
             String message = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
             // A non-empty message is wrapped in the error_message format; otherwise the generic
             // ERROR label is shown.
             if (message != null && message.length() > 0) {
                episode.setStatusText(context.getString(R.string.error_message, message));
             }
             else {
                episode.updateStatusText(CacheStatus.ERROR);
             }

             // Hide the download progress bar
             if (episode.downloadProgress == null) {
                 episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
             }
             if (episode.downloadProgress != null) {
                 // The bar is hidden even when it was never shown, because setVisibility(GONE) has
                 // no effect on a hidden view.
                 episode.downloadProgress.setVisibility(View.GONE);
             }

             // Update the buttons available
             episode.updateDownloadMenu();
          }
       }
   }
   // End onReceive method
}
// End FileDownloaderReceiver class
