/*
 * Turns broadcasts from the audio cache service into updates on the episode screen it was built
 * with. onReceive branches on the intent action. Apart from LOADED, which checks the cache file
 * name, each branch acts only when the broadcast's URI matches the episode's current URI. It then
 * updates the status text, the download progress bar and the download menu through the episode's
 * fields and methods. After a finished or already-cached download, the AUTOPLAY extra decides
 * whether the track is only marked downloaded or handed to the audio service to play.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Receive broadcasts from the audio cache service.
 */
public class Podcast12951_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

   /**
    * The activity whose views, services, playlist and handler every branch reads and writes;
    * StatusResetTask reaches it through this field.
    */
   final Podcast12951_Episode episode;

   public Podcast12951_Episode$AudioCacheServiceReceiver(final Podcast12951_Episode newEpisode) {
      episode = newEpisode;
   }
   // End AudioCacheServiceReceiver constructor

   /**
    * This method is invoked when the broadcast message is received by the
    * broadcast receiver.
    */
   @Override
   public void onReceive(final Context context, final Intent intent) {

      // An action that matches none of the branches below is ignored.
      final String action = intent.getAction();
      if ("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED".equals(action)) {

         // Extract the name of the file that was loaded
         String filename = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");
         // Only this podcast's cache file counts, so a LOADED broadcast for any other cache file
         // leaves the menu unchanged.
         if (filename != null && filename.equals("Podcast12951_cache.dat")) {
            episode.updateDownloadMenu();
         }
      }
      else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADING".equals(action)) {

         String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
         // A broadcast with no URI, or for an item other than the shown one, is dropped; the later
         // branches repeat this check.
         if (uri != null && uri.length() > 0
                  && uri.equals(episode.getCurrentUri())) {

            episode.updateDownloadMenu();
         }
      }
      else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED".equals(action)
               || "com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

         String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
         if (uri != null && uri.length() > 0
                  && uri.equals(episode.getCurrentUri())) {

            // Hide the download progress bar
            if (episode.downloadProgress == null) episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
            // The bar is looked up once and kept in the episode's field; if the layout has no such
            // view, hiding is skipped.
            if (episode.downloadProgress != null) episode.downloadProgress.setVisibility(View.GONE);

            episode.updateDownloadMenu();

            // AUTOPLAY is false when the extra is missing, so such a broadcast only marks the
            // track as downloaded.
            boolean autoplay = intent.getBooleanExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
            if (!autoplay) {
               episode.updateStatusText(CacheStatus.DOWNLOADED);
               // The status is recorded only while the cache service is bound and a playlist is
               // loaded.
               if (uri != null && episode.cacheService != null && episode.playlist != null) {
                  // -1 stands for "no bound audio service, or one on another item". The status is
                  // then stored without a position, so any saved position is not overwritten.
                  int progress = episode.audioService != null && uri.equals(episode.audioService.getCurrentItem().getUri())
                           ? episode.audioService.getPosition() : -1;
                  // For example, if the bound service is on this URI at 73000 ms,
                  // setIndexAndStatus stores 73000 together with DOWNLOADED.
                  if (progress != -1) {
                     episode.cacheService.setIndexAndStatus(uri, progress, CacheStatus.DOWNLOADED);
                  }
                  else {
                     episode.cacheService.setStatus(uri, CacheStatus.DOWNLOADED);
                  }
               }
            }
            else {

               // The play intent names AudioService explicitly and is built on the application
               // context.
               final Intent serviceIntent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null,
                        episode.getApplicationContext(), AudioService.class);

               // PLAYING is shown before the service confirms it; later STATE_CHANGED broadcasts
               // handled by AudioServiceReceiver adjust the display.
               episode.updateStatusText(CacheStatus.PLAYING);
               if (uri != null && episode.cacheService != null && episode.playlist != null) {
                  // This uses the same position rule as the non-autoplay branch, but records
                  // PLAYING.
                  int progress = episode.audioService != null && uri.equals(episode.audioService.getCurrentItem().getUri())
                           ? episode.audioService.getPosition() : -1;
                  if (progress != -1) {
                     episode.cacheService.setIndexAndStatus(uri, progress, CacheStatus.PLAYING);
                  }
                  else {
                     episode.cacheService.setStatus(uri, CacheStatus.PLAYING);
                  }
               }

               // Play the current track
               serviceIntent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", episode.trackIndex);
               // Type 2 is the only player type whose STATE_CHANGED broadcasts
               // AudioServiceReceiver applies to this screen.
               serviceIntent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
               // startPlaybackService starts the service and binds to it when it is not yet bound;
               // otherwise it resyncs the progress display.
               episode.startPlaybackService(serviceIntent);
            }
         }
      }
      else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED".equals(action)) {

         String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
         if (uri != null && uri.length() > 0
                  && uri.equals(episode.getCurrentUri())) {

            // Display the status for a certain length of time
            String message = context.getString(R.string.status_deleted);
            // The localized text is set directly instead of through updateStatusText.
            episode.setStatusText(message);
            if (episode.handler != null) {
                // The deleted message is replaced after 4.5 seconds by StatusResetTask.
                episode.handler.postDelayed(new StatusResetTask(this), 4500L);
            }

            String toast = context.getString(R.string.downloaded_file_deleted);
            // The toast uses the episode as its context, and it stays on screen after the status
            // line is reset.
            Toast.makeText(episode, toast, Toast.LENGTH_LONG).show();
         }
      }
      else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED".equals(action)) {

         String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
         if (uri != null && uri.length() > 0
                  && uri.equals(episode.getCurrentUri())) {

            // A cancelled download also refreshes the menu, so the cancel item can hide and the
            // download item can reappear.
            episode.updateStatusText(CacheStatus.CANCELLED);
            episode.updateDownloadMenu();
         }
      }
      else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR".equals(action)) {

         String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
         if (uri != null && uri.length() > 0
                  && uri.equals(episode.getCurrentUri())) {

            // Update status
            String message = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
            // A non-empty ERROR_MESSAGE is shown through the error_message format string;
            // otherwise the generic ERROR label is shown.
            if (message != null && message.length() > 0) {
               episode.setStatusText(context.getString(R.string.error_message, message));
            }
            else {
               episode.updateStatusText(CacheStatus.ERROR);
            }
            // Update the buttons available
            episode.updateDownloadMenu();
         }
      }
      else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

         // This branch matches on the FILE extra instead of FROM_URI.
         String file = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILE");
         if (file != null && file.length() > 0
                  && file.equals(episode.getCurrentUri())) {

            String statusText = intent.getStringExtra("com.calrera.lagurohanilirik.extra.STATUS");
            if (statusText != null) {
               // statusText must be the exact name of a CacheStatus constant; otherwise valueOf
               // throws IllegalArgumentException.
               CacheStatus status = CacheStatus.valueOf(statusText);
               episode.updateStatusText(status);
               episode.updateDownloadMenu();
            }
         }
      }
   }
   // End onReceive method

   /**
    * Posted after the "deleted" message: the status line is blanked again.
    */
   private static class StatusResetTask implements Runnable {
      /**
       * The receiver is held only so that run can reach its episode.
       */
      final Podcast12951_Episode$AudioCacheServiceReceiver receiver;

      StatusResetTask(final Podcast12951_Episode$AudioCacheServiceReceiver receiver) {
         this.receiver = receiver;
      }

      public void run() {
         // updateStatusText shows empty text for READY, so this clears the "deleted" message.
         receiver.episode.updateStatusText(CacheStatus.READY);
      }
   }
   // End StatusResetTask class
}
// End Podcast12951_Episode$AudioCacheServiceReceiver class
