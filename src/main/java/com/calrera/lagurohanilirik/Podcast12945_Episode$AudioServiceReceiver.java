/*
 * Applies the audio service's broadcasts to the episode screen. The nested negations sort actions
 * in this order: STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, then TRACK_CHANGED and
 * ERROR. NOW_PLAYING_TEXT_CHANGED is received but changes nothing. State names arrive as strings
 * and go through parseState before they reach the screen.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12945_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12945_Episode episode;
	
	public Podcast12945_Episode$AudioServiceReceiver(Podcast12945_Episode episode){
		super();
		this.episode = episode;
	}

    /**
     * Maps a state name to PlayerState. Null or an unknown name gives null, which onReceive treats
     * as no change.
     */
    private static PlayerState parseState(String name) {
        if(name == null) {
            return null;
        }

        try {
            return PlayerState.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(!"com.calrera.lagurohanilirik.broadcast.STATE_CHANGED".equals(action)) {
            if(!"com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED".equals(action)) {
                if(!"com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    if("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED".equals(action)) {
                        // A missing extra reads as -1. The screen is redrawn only when the index
                        // differs from the track on show.
                        int trackIndex = intent.getIntExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", -1);
                        if(trackIndex != episode.currentTrackIndex) {
                            episode.showTrack(trackIndex);
                        }
                    } else if("com.calrera.lagurohanilirik.broadcast.ERROR".equals(action) && episode.audioService != null) {
                        episode.updateStatusText(CacheStatus.ERROR);
                    }
                }
            } else {
                String fileName = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILE");
                // isCurrentTrack rejects null and empty names, so a position for another track
                // never moves this seek bar.
                if(episode.isCurrentTrack(fileName)) {
                    int progress = intent.getIntExtra("com.calrera.lagurohanilirik.extra.SEEK_POSITION", 0);
                    if(episode.getSeekBar() != null) {
                        episode.seekBar.setProgress(progress);
                        episode.setCurrentTime(FormatUtils.formatMillis(progress));
                    }

                    if(episode.audioCacheService != null) {
                        // The position is also stored as the track's cache index, which
                        // updateProgressFor and updateSeekBar later restore.
                        episode.audioCacheService.setIndex(fileName, progress);
                    }
                }
            }
        } else {
            String stateName = intent.getStringExtra("com.calrera.lagurohanilirik.extra.STATE");
            int playerType = intent.getIntExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.calrera.lagurohanilirik.extra.CURRENT_ITEM");
            // State applies only when it comes from player type 2 and the playlist's current item
            // is the shown track. Any other state resets the bar to 0:00, shows the play button
            // and starts the timer.
            if(playerType == 2 && episode.playlist != null && currentItem != null && episode.playlist.getCurrentIndex() == episode.currentTrackIndex && currentItem.isSameAs(episode.playlist.getCurrentItem())) {
                PlayerState state = parseState(stateName);
                if(state != null) {
                    episode.updatePlayerState(state);
                    if(state == PlayerState.Playing) {
                        episode.updateGoToTrackItem();
                    }
                }
            } else {
                episode.resetProgress();
                episode.updateButtons(false);
                episode.startProgressTimer();
            }
        }

    }
}
