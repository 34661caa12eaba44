/*
 * Keeps the episode's playback controls in step with broadcasts from the audio service.
 * STATE_CHANGED sets the play/pause buttons, the position timer and the status text when the
 * broadcast concerns the shown track. Any other state broadcast resets the display to a stopped
 * state. POSITION_CHANGED moves the seek bar and saves the position in the cache service,
 * TRACK_CHANGED shows the new track, and ERROR sets the error status while an audio service is
 * bound.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receive broadcasts from the audio service.
 */
public class Podcast12951_Episode$AudioServiceReceiver extends BroadcastReceiver {

   /**
    * The activity whose controls are updated; every branch reads and writes its fields directly.
    */
   final Podcast12951_Episode episode;

   public Podcast12951_Episode$AudioServiceReceiver(final Podcast12951_Episode newEpisode) {
      episode = newEpisode;
   }
   // End AudioServiceReceiver constructor

   /**
    * This method is invoked when the broadcast message is received by the
    * broadcast receiver.
    */
   @Override
   public void onReceive(final Context context, final Intent intent) {

      final String action = intent.getAction();
      if ("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED".equals(action)) {

         String stateName = intent.getStringExtra("com.calrera.lagurohanilirik.extra.STATE");
         // A missing PLAYER_TYPE reads as 0, which fails the type-2 test below and so resets the
         // display.
         int playerType = intent.getIntExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 0);
         AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.calrera.lagurohanilirik.extra.CURRENT_ITEM");
         // A broadcast without a current item counts as nothing playing and takes the reset
         // branch.
         boolean isCurrentlyPlaying = currentItem != null;

         // The state is applied only for player type 2 and when the broadcast's item matches this
         // playlist's current item. The playlist's current index must also be the shown track. Any
         // other broadcast resets the display to stopped.
         if (playerType == 2 && isCurrentlyPlaying
                  && episode.playlist != null
                  && episode.playlist.getCurrentIndex() == episode.trackIndex
                  && currentItem.isSameAs(episode.playlist.getCurrentItem())) {

            // stateName must name a PlayerState constant; valueOf throws on null or unknown text.
            PlayerState currentState = PlayerState.valueOf(stateName);

           // Update the buttons
           episode.setPlayPauseState(currentState == PlayerState.Playing);

           if (currentState == PlayerState.Playing) {
              // While playing, the seek bar is synced from the service, and the status comes from
              // the cache service, falling back to PLAYING.
              episode.syncProgressUi();
              episode.startPositionTimer();
              episode.updateStatusText(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.PLAYING));
           }
           else if (currentState == PlayerState.Paused) {
              episode.stopPositionTimer();
              episode.updateStatusText(CacheStatus.PAUSED);
           }
           else if (currentState == PlayerState.Stopped) {
              // Stopped returns progress to 0:00, and the STOPPED fallback shows as empty text in
              // updateStatusText.
              episode.resetProgress();
              episode.startPositionTimer();
              episode.updateStatusText(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.STOPPED));
           }
           else if (currentState == PlayerState.Preparing) {
              episode.startPositionTimer();
              // "Buffering" appears only for a downloadable item that is not cached, or when no
              // cache service is bound.
              if (episode.playlist != null) {
                  AudioItem item = episode.playlist.getItem(episode.trackIndex);
                  if (item != null && item.isDownloadable()) {
                     if (episode.cacheService == null || !episode.cacheService.isCached(item.getUri())) {
                        episode.setStatusText(episode.getString(R.string.buffering));
                     }
                  }
              }
           }

           // The goto-current-track menu item is rechecked only when the state is Playing.
           if (PlayerState.valueOf(stateName) == PlayerState.Playing) {
              episode.updateGotoCurrentItem();
           }
         }
         else {
           // The broadcast concerns another player or track, so the play button and a zero
           // position are shown.
           episode.resetProgress();
           episode.setPlayPauseState(false);
           episode.startPositionTimer();
         }
      }
      else if ("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED".equals(action)) {

         String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILE");
         // isCurrentFile rejects a null or empty URI, as well as any URI other than the shown
         // item's.
         if (episode.isCurrentFile(uri)) {

            int seekPosition = intent.getIntExtra("com.calrera.lagurohanilirik.extra.SEEK_POSITION", 0);
            if (episode.getSeekBar() != null) {
               // The position is in milliseconds, the unit formatMillis and the seek bar both use;
               // storing it lets restoreProgress resume there later.
               episode.seekBar.setProgress(seekPosition);
               episode.setCurrentTime(FormatUtils.formatMillis(seekPosition));
            }
            if (episode.cacheService != null) {
               episode.cacheService.setIndex(uri, seekPosition);
            }
         }
      }
      else if ("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
         // Nothing to update for this broadcast
      }
      else if ("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED".equals(action)) {

         // Only a change of index redraws the screen; a repeat broadcast for the shown track does
         // nothing.
         int newIndex = intent.getIntExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", -1);
         if (newIndex != episode.trackIndex) {
            episode.showTrack(newIndex);
         }
      }
      else if ("com.calrera.lagurohanilirik.broadcast.ERROR".equals(action)) {

         // Errors are shown only while the activity holds a bound audio service.
         if (episode.audioService != null) {
            episode.updateStatusText(CacheStatus.ERROR);
         }
      }
   }
   // End onReceive method
}
// End Podcast12951_Episode$AudioServiceReceiver class
