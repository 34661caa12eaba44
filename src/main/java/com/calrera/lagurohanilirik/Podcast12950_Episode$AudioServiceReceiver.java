/*
 * Reacts to player service broadcasts for the episode screen: state changes, position ticks, track
 * changes and errors. A state change counts only when it comes from this screen's player type and
 * the playlist's current item is the shown track. Then the play buttons, the progress timer and
 * the status label follow the new state; otherwise the screen resets to a stopped look. Position
 * ticks move the seek bar and are also stored as the track's index in the cache service, which
 * restoreSavedProgress reads later. A track change makes the screen show the player's new track.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
* Handles AudioService broadcasts
*/
public class Podcast12950_Episode$AudioServiceReceiver extends BroadcastReceiver {
   /**
    * The screen this receiver updates; set once by the constructor.
    */
   final Podcast12950_Episode episode;

   public Podcast12950_Episode$AudioServiceReceiver(Podcast12950_Episode episode) {
       super();
       this.episode = episode;
   }

   @Override
   public void onReceive(Context context, Intent intent) {

       String intentAction = intent.getAction();

       if ("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED".equals(intentAction)) {
           String playerStateKey = intent.getStringExtra("com.calrera.lagurohanilirik.extra.STATE");
           // A missing extra gives 0, which differs from PLAYER_TYPE 2, so such a broadcast takes
           // the reset branch.
           int playerType = intent.getIntExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 0);
           AudioItem currentAudioItem = (AudioItem) intent.getParcelableExtra("com.calrera.lagurohanilirik.extra.CURRENT_ITEM");

           // All checks must hold; e.g. with currentTrackIndex 3 and the playlist's current index
           // 4, the else branch resets the view even though this playlist is playing.
           if (playerType == Podcast12950_Episode.PLAYER_TYPE && episode.playlist != null && currentAudioItem != null && episode.playlist.getCurrentIndex() == episode.currentTrackIndex
                   && currentAudioItem.isSameAs(episode.playlist.getCurrentItem())) {
               // We are on the correct track on the playlist
               PlayerState playerState = PlayerState.valueOf(playerStateKey);
               // The key must be an exact PlayerState name for valueOf; the pause button shows
               // only for Playing.
               episode.updatePlayButtons(playerState == PlayerState.Playing);

               if (playerState == PlayerState.Playing) {
                   episode.updateProgress();
                   episode.startProgressTimer();
                   // resolveStatus keeps a status the cache reports, such as DOWNLOADING, and uses
                   // PLAYING only when the cache reports NONE or is not bound.
                   episode.setStatusText(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.PLAYING));
               } else if (playerState == PlayerState.Paused) {
                   episode.pauseProgressTimer();
                   episode.setStatusText(CacheStatus.PAUSED);
               } else if (playerState == PlayerState.Stopped) {
                   // Stopped moves the bar back to zero but keeps the timer running.
                   episode.resetProgress();
                   episode.startProgressTimer();
                   episode.setStatusText(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.STOPPED));
               } else if (playerState == PlayerState.Preparing) {
                   episode.startProgressTimer();

                   if (episode.playlist != null) {
                       AudioItem currentAudioPlaylistEntry = episode.playlist.getItem(episode.currentTrackIndex);
                       if (currentAudioPlaylistEntry != null) {
                           // Buffering is shown only for a downloadable item the cache does not
                           // hold, or when there is no cache service to ask.
                           if (currentAudioPlaylistEntry.isDownloadable() && (episode.audioCacheService == null || !episode.audioCacheService.isCached(currentAudioPlaylistEntry.getUri()))) {
                               // Set a special status message to indicate we're buffering content
                               episode.setStatusMessage(episode.getString(R.string.buffering));
                           }
                       }
                   }
               }

               // The state is parsed again here; Playing also refreshes the goto-current-track
               // menu item.
               PlayerState state = PlayerState.valueOf(playerStateKey);
               if (state == PlayerState.Playing) {
                   // Update the goto menu option for the now playing track
                   episode.updateGotoMenu();
               }
           }
           else {
               // Either we're not on tracks from this podcast or the current track's audio
               // does not match the audio item being played.
               episode.resetProgress();
               // The play button shows, since this screen's track is not the one playing, and the
               // timer is still started.
               episode.updatePlayButtons(false);
               episode.startProgressTimer();
           }
       }
       else if ("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED".equals(intentAction)) {
           String currentFile = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILE");
           // isCurrentFile rejects null or empty names and any other track, so only ticks for the
           // shown track are used.
           if (episode.isCurrentFile(currentFile)) {
               // The position is in milliseconds, the scale playTrack gives the seek bar by
               // setting its max to duration times 1000.
               int progress = intent.getIntExtra("com.calrera.lagurohanilirik.extra.SEEK_POSITION", 0);
               // getSeekBar looks the bar up again when onStop has cleared the field.
               if (episode.getSeekBar() != null) {
                   episode.seekBar.setProgress(progress);
                   episode.setCurrentTime(FormatUtils.formatMillis(progress));
               }

               if (episode.audioCacheService != null) {
                   // Saving every tick keeps the latest position in the cache, where
                   // restoreSavedProgress and updateProgress read it back.
                   episode.audioCacheService.setIndex(currentFile, progress);
               }
           }
       }
       else if ("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
           // Nothing to update
       }
       else if ("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED".equals(intentAction)) {
           // Update the current track if the player has moved on to another one
           int trackIndex = intent.getIntExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", -1);
           // An index equal to the shown one is ignored, so repeated broadcasts for the same track
           // do not redraw the screen.
           if (trackIndex != episode.currentTrackIndex) {
               episode.playTrack(trackIndex);
           }
       }
       else if ("com.calrera.lagurohanilirik.broadcast.ERROR".equals(intentAction)) {
           // The error label is set only while the player service is bound.
           if (episode.audioService != null) {
               episode.setStatusText(CacheStatus.ERROR);
           }
       }
   }
}
