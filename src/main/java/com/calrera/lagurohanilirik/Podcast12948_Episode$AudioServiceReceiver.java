/*
 * Mirrors audio service broadcasts on the episode screen: player state changes drive the play
 * buttons, seek bar, progress ticker and status line; position changes move the seek bar and are
 * saved into the cache; track changes load the new track; errors set the ERROR status while the
 * service is bound. A state change only counts when it comes from the player type this screen uses
 * and names the track on display; otherwise the screen is reset to an idle look.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Helper class that receives audio service notices.
public class Podcast12948_Episode$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The owning activity, whose package-private fields and helpers each branch uses directly.
     */
    final Podcast12948_Episode episode;

    public Podcast12948_Episode$AudioServiceReceiver(Podcast12948_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.calrera.lagurohanilirik.extra.STATE");
            int playerType = intent.getIntExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.calrera.lagurohanilirik.extra.CURRENT_ITEM");
            // All five conditions must hold: player type 2 is the value this screen puts in its
            // PLAY intents, and the playlist's current index and item must both be the displayed
            // track. For example, if the service moves to track 4 while track 3 is shown, the else
            // branch resets progress and shows the play button.
            if (playerType == 2 && episode.playlist != null && currentItem != null && episode.playlist.getCurrentIndex() == episode.currentTrackIndex && currentItem.isSameAs(episode.playlist.getCurrentItem())) {
                // STATE must be present and name a PlayerState constant exactly, or valueOf
                // throws.
                PlayerState playerState = PlayerState.valueOf(state);
                episode.updatePlayButtons(playerState == PlayerState.Playing);
                if (playerState == PlayerState.Playing) {
                    episode.updateSeekBar();
                    episode.startProgressTicker();
                    episode.showStatus(episode.resolveCacheStatus(episode.getCurrentUri(), CacheStatus.PLAYING));
                } else
                if (playerState == PlayerState.Paused) {
                    episode.stopProgressTicker();
                    episode.showStatus(CacheStatus.PAUSED);
                } else
                if (playerState == PlayerState.Stopped) {
                    episode.resetProgress();
                    episode.startProgressTicker();
                    // A cache status other than NONE, such as DOWNLOADED, replaces STOPPED in the
                    // status line.
                    episode.showStatus(episode.resolveCacheStatus(episode.getCurrentUri(), CacheStatus.STOPPED));
                } else
                if (playerState == PlayerState.Preparing) {
                    episode.startProgressTicker();
                    if (episode.playlist != null) {
                        AudioItem audioItem = episode.playlist.getItem(episode.currentTrackIndex);
                        // Buffering is only announced for downloadable items that are not cached,
                        // or when no cache service is bound to ask.
                        if (audioItem != null && audioItem.isDownloadable() && (episode.audioCacheService == null || !episode.audioCacheService.isCached(audioItem.getUri()))) {
                            episode.setStatusMessage(episode.getString(R.string.buffering));
                        }
                    }
                }
                if (PlayerState.valueOf(state) == PlayerState.Playing) {
                    episode.updateGotoMenu();
                }
            } else {
                episode.resetProgress();
                episode.updatePlayButtons(false);
                episode.startProgressTicker();
            }
        } else
        if ("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED".equals(action)) {
            String file = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILE");
            // isCurrentUri rejects null and empty names, so a broadcast without FILE is ignored.
            if (episode.isCurrentUri(file)) {
                int position = intent.getIntExtra("com.calrera.lagurohanilirik.extra.SEEK_POSITION", 0);
                if (episode.getSeekBar() != null) {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTime(FormatUtils.formatMillis(position));
                }
                if (episode.audioCacheService != null) {
                    // The cache keeps the last position per file, so restoreProgress and
                    // updateSeekBar can show it when the track is opened again.
                    episode.audioCacheService.setIndex(file, position);
                }
            }
        } else
        if (!"com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            if ("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", -1);
                // A repeated broadcast for the track already shown does not reload the views.
                if (trackIndex != episode.currentTrackIndex) {
                    episode.loadTrack(trackIndex);
                }
            } else
            if ("com.calrera.lagurohanilirik.broadcast.ERROR".equals(action) && episode.audioService != null) {
                episode.showStatus(CacheStatus.ERROR);
            }
        }
    }
}
