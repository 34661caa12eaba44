/*
 * Turns the audio service's playback broadcasts into updates on the episode screen. A state change
 * drives the buttons, timer and status only when it comes from player type 2 and concerns the
 * track this screen shows; any other change puts the screen in a reset, not-playing look. Position
 * changes move the seek bar and store the position in the cache, and a track change loads the new
 * track.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12953_Episode$AudioServiceReceiver extends BroadcastReceiver {
     /**
      * The screen this receiver updates; it is registered in the episode's onStart and
      * unregistered in onStop.
      */
     final Podcast12953_Episode episode;

    public Podcast12953_Episode$AudioServiceReceiver(final Podcast12953_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        
        if ("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED".equals(action)) {
            final String stateStr = intent
                    .getStringExtra("com.calrera.lagurohanilirik.extra.STATE");
            final int playerType = intent.getIntExtra(
                    "com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 0);
            
            AudioItem current = (AudioItem) intent
                    .getParcelableExtra("com.calrera.lagurohanilirik.extra.CURRENT_ITEM");

            // uiChanged stays true only if all of these hold: player type is 2, a playlist exists,
            // a current item came with the broadcast, the playlist's current index equals the
            // shown trackIndex, and the broadcast item matches the playlist's current item.
            boolean uiChanged = true;

            if (playerType != 2 || this.episode.playlist == null
                    || current == null
                    || this.episode.playlist.getCurrentIndex() != this.episode.trackIndex
                    || !current.isSameAs(this.episode.playlist.getCurrentItem())) {
                uiChanged = false;
            }

            if (uiChanged) {
                // stateStr must name a PlayerState constant. Playing, Paused, Stopped and
                // Preparing each get their own mix of timer and status calls; any other state only
                // updates the buttons.
                PlayerState state = PlayerState.valueOf(stateStr);
                this.episode.updateButtons(state == PlayerState.Playing);

                if (state == PlayerState.Playing) {
                    episode.syncPlayerUi();
                    episode.startTimer();
                    // A cached status other than NONE wins over PLAYING, so, for example, a
                    // STREAMING entry stays shown.
                    episode.showStatus(episode.getStateOrDefault(episode.getCurrentUri(),
                            CacheStatus.PLAYING));
                } else if (state == PlayerState.Paused) {
                    episode.pauseTimer();
                    episode.showStatus(CacheStatus.PAUSED);
                } else if (state == PlayerState.Stopped) {
                    episode.resetProgress();
                    episode.startTimer();
                    episode.showStatus(episode.getStateOrDefault(episode.getCurrentUri(),
                            CacheStatus.STOPPED));

                } else if (state == PlayerState.Preparing) {
                    episode.startTimer();

                    if (episode.playlist != null) {
                       AudioItem track = episode.playlist
                                .getItem(episode.trackIndex);
                        // Buffering text appears only for a downloadable track that is not yet
                        // cached, or when no cache is bound.
                        if ((track != null) && (track.isDownloadable()) &&
                                (episode.audioCache == null || 
                                (!episode.audioCache.isCached(track.getUri())))) {
                            episode.setStatusText(episode.getString(R.string.buffering));
                        }
                    }
                }
                if (PlayerState.valueOf(stateStr) == PlayerState.Playing) {
                    this.episode.updateGotoMenu();
                }
            } else {
                // The broadcast was for another player or track, so this track is shown stopped at
                // zero with the play button.
                this.episode.resetProgress();
                this.episode.updateButtons(false);
                this.episode.startTimer();
            }
        } else if ("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED".equals(action)) {
           String uri = intent
                    .getStringExtra("com.calrera.lagurohanilirik.extra.FILE");
            
            // isCurrentFile rejects null and empty URIs, as well as any URI that differs from the
            // shown track's.
            if (episode.isCurrentFile(uri)) {
               int position = intent.getIntExtra(
                        "com.calrera.lagurohanilirik.extra.SEEK_POSITION", 0);

                if (this.episode.getSeekBar() != null) {
                    this.episode.seekBar.setProgress(position);

                    this.episode.setCurrentTimeText(FormatUtils.formatMillis(position));
                }

                if (this.episode.audioCache != null) {
                    // Stores the position so that restoreProgress and syncPlayerUi can show it
                    // when the track is shown again.
                    this.episode.audioCache.setIndex(uri, position);
                }
            }
        } else if (!"com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            if ("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED".equals(action)) {
               // Defaults to -1 when absent. loadTrack changes nothing when the playlist has no
               // item at that index.
               int currentTrack = intent.getIntExtra(
                        "com.calrera.lagurohanilirik.extra.TRACK_INDEX", -1);

                if (currentTrack != this.episode.trackIndex) {
                    this.episode.loadTrack(currentTrack);
                }
            } else if ("com.calrera.lagurohanilirik.broadcast.ERROR".equals(action)) {
                // ERROR is shown only while an audio service is bound.
                if (this.episode.audioService != null) {
                    this.episode.showStatus(CacheStatus.ERROR);
                }
            }
        }
    }

}
