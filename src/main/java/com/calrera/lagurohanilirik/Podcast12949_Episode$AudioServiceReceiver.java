package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes AudioService broadcasts to the episode screen.
 */
public class Podcast12949_Episode$AudioServiceReceiver extends BroadcastReceiver {

    final Podcast12949_Episode episode;

    public Podcast12949_Episode$AudioServiceReceiver(Podcast12949_Episode episode) {
        super();
        this.episode = episode;
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
			if ("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED".equals(action)) {
				
				// Get the status string.
				String status = intent.getStringExtra("com.calrera.lagurohanilirik.extra.STATE");
				int playerType = intent.getIntExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 0);
				AudioItem broadcastItem = intent.getParcelableExtra("com.calrera.lagurohanilirik.extra.CURRENT_ITEM");
				
				// A state change is mirrored only when PLAYER_TYPE is 2, the broadcast item is the
				// playlist's current item, and that item is the one shown. Anything else resets
				// this screen to idle.
				if (playerType != 2 || 
						episode.playlist == null ||
						broadcastItem == null || 
						episode.playlist.getCurrentIndex() != episode.currentTrack || 
						!broadcastItem.isSameAs(episode.playlist.getCurrentItem())) {

					// Reset the progress.
					episode.resetProgress();
					
					// Enable the play button.
					episode.updatePlayButtons(false);
					
					// Start the timer.
					episode.startTimer();
				} else {
					
					// Note the new state.
					PlayerState playerState = PlayerState.valueOf(status);
					
					// Update the play buttons.
					episode.updatePlayButtons(playerState == PlayerState.Playing);
					
					if (playerState == PlayerState.Playing) {
						
						// Update the progress.
						episode.updateProgress();
						
						// Start the timer.
						episode.startTimer();
						
						// Note the current status.
						episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.PLAYING));						
					} else if (playerState == PlayerState.Paused) {
						
						// Pause the timer.
						episode.pauseTimer();
						
						// Note the current status.
						episode.showStatus(CacheStatus.PAUSED);
					} else if (playerState == PlayerState.Stopped) {
						
						// Reset the progress.
						episode.resetProgress();
						
						// Start the timer.
						episode.startTimer();
						
						// Note the current status.
						episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.STOPPED));
					} else if (playerState == PlayerState.Preparing) {
						
						// Start the timer.
						episode.startTimer();
						
						// Display the buffering text if this is a streaming download.
						if (episode.playlist != null) {
							AudioItem item = episode.playlist.getItem(episode.currentTrack);
							if (item != null && item.isDownloadable() && (episode.audioCacheService == null || !episode.audioCacheService.isCached(item.getUri()))) {
								episode.setStatusText(episode.getString(R.string.buffering));
							}
						}
					}
					
					// Update the goto current track option.
					if (PlayerState.valueOf(status) == PlayerState.Playing) {
						episode.updateGotoItem();
					}	
				}
			} else if ("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED".equals(action)) {
				String filePath = (intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILE"));
				// A missing or empty FILE never matches, so the broadcast is ignored.
				if (episode.isCurrentFile(filePath)) {
					
					// Update the seek position.
					int offset = (intent.getIntExtra("com.calrera.lagurohanilirik.extra.SEEK_POSITION", 0));
					if (episode.getSeekBar() != null) {

						// Display the position.
						episode.seekBar.setProgress(offset);
						episode.setCurrentTime(FormatUtils.formatMillis(offset));
					}
					
					// Update the audio cache.
					if (episode.audioCacheService != null) {
						episode.audioCacheService.setIndex(filePath, offset); 
					}
				}										
			} else if ("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// Now playing text changes are ignored.
			} else if ("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED".equals(action)) {
				int index = (intent.getIntExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", -1));
				// Reloads only when the broadcast index differs from the displayed track.
				if (index != episode.currentTrack) {
					
					// Load the track.
					episode.loadTrack(index);
				}
			} else if ("com.calrera.lagurohanilirik.broadcast.ERROR".equals(action)) {
				
				// Note the current status as an error.
				if (episode.audioService != null) {
					episode.showStatus(CacheStatus.ERROR);
				}
			}
        }
}
