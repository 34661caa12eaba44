/*
 * Mirrors the audio player's broadcasts onto the episode screen. State changes drive the
 * play/pause buttons, the progress timer and the status text. Position updates move the seek bar
 * and are stored in the cache as the resume point. Track changes switch the shown track. The
 * nested negated checks form one chain on the action name, and NOW_PLAYING_TEXT_CHANGED reaches no
 * branch, so it has no effect.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12946_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12946_Episode episode;

	public Podcast12946_Episode$AudioServiceReceiver(Podcast12946_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(!"com.calrera.lagurohanilirik.broadcast.STATE_CHANGED".equals(action)) {
			if(!"com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED".equals(action)) {
				if(!"com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					if("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED".equals(action)) {
						// The default is -1 when the extra is absent. The comparison avoids
						// redrawing a track that is already shown. showTrack does nothing if the
						// playlist has no item at that index.
						int trackIndex = intent.getIntExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", -1);
						if(trackIndex != this.episode.currentTrackIndex) {
							this.episode.showTrack(trackIndex);
						}
					} else if("com.calrera.lagurohanilirik.broadcast.ERROR".equals(action) && this.episode.audioService != null) {
						this.episode.updateStatusText(CacheStatus.ERROR);
					}
				}
			} else {
				String file = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILE");
				// Positions for other files are dropped. A matching position is also passed to
				// setIndex, which is the resume point that refreshProgress and syncSeekBar read
				// back later.
				if(this.episode.isCurrentFile(file)) {
					int position = intent.getIntExtra("com.calrera.lagurohanilirik.extra.SEEK_POSITION", 0);
					// getSeekBar looks the view up again after onStop has cleared the field.
					if(this.episode.getSeekBar() != null) {
						this.episode.seekBar.setProgress(position);
						this.episode.setCurrentTimeText(FormatUtils.formatMillis(position));
					}

					if(this.episode.audioCacheService != null) {
						this.episode.audioCacheService.setIndex(file, position);
					}
				}
			}
		} else {
			String stateName = intent.getStringExtra("com.calrera.lagurohanilirik.extra.STATE");
			int playerType = intent.getIntExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.calrera.lagurohanilirik.extra.CURRENT_ITEM");
			// State is applied only for player type 2, and only when the playlist's current index
			// is the shown track and the broadcast item is the same as the playlist's current
			// item. Anything else resets the screen to a stopped look.
			if(playerType == 2 && this.episode.playlist != null && currentItem != null && this.episode.playlist.getCurrentIndex() == this.episode.currentTrackIndex
					&& currentItem.isSameAs(this.episode.playlist.getCurrentItem())) {
				// valueOf throws if STATE is missing or is not a PlayerState name.
				PlayerState state = PlayerState.valueOf(stateName);
				this.episode.updatePlayPauseButtons(state == PlayerState.Playing);
				if(state == PlayerState.Playing) {
					this.episode.syncSeekBar();
					this.episode.startTimer();
					this.episode.updateStatusText(this.episode.resolveStatus(this.episode.getCurrentUrl(), CacheStatus.PLAYING));
				} else if(state == PlayerState.Paused) {
					this.episode.stopTimer();
					this.episode.updateStatusText(CacheStatus.PAUSED);
				} else if(state == PlayerState.Stopped) {
					this.episode.resetSeekBar();
					this.episode.startTimer();
					this.episode.updateStatusText(this.episode.resolveStatus(this.episode.getCurrentUrl(), CacheStatus.STOPPED));
				} else if(state == PlayerState.Preparing) {
					this.episode.startTimer();
					if(this.episode.playlist != null) {
						AudioItem item = this.episode.playlist.getItem(this.episode.currentTrackIndex);
						// Buffering is shown only for a downloadable item that is not cached, or
						// when no cache service is bound to tell.
						if(item != null && item.isDownloadable() && (this.episode.audioCacheService == null || !this.episode.audioCacheService.isCached(item.getUri()))) {
							this.episode.setStatusText(this.episode.getString(R.string.buffering));
						}
					}
				}

				// The goto-current-track menu item is recomputed only when the state is Playing.
				if(PlayerState.valueOf(stateName) == PlayerState.Playing) {
					this.episode.updateGotoItem();
				}
			} else {
				// Another player type or another track resets the seek bar to 0:00 and shows the
				// play button.
				this.episode.resetSeekBar();
				this.episode.updatePlayPauseButtons(false);
				this.episode.startTimer();
			}
		}
	}
}
