/*
 * Keeps the episode screen's play controls, seek bar and status line in step with broadcasts from
 * the audio player service. A STATE_CHANGED broadcast is applied only when the player type is 2,
 * an item is present, and the playlist's current index and item match the track this screen shows;
 * in every other case the screen returns to its idle look. POSITION_CHANGED moves the seek bar and
 * saves the position in the cache service. TRACK_CHANGED switches the screen to the new track, and
 * NOW_PLAYING_TEXT_CHANGED is ignored.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12947_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12947_Episode episode;

	public Podcast12947_Episode$AudioServiceReceiver(Podcast12947_Episode episode) {
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED".equals(action)) {
			String stateName = intent.getStringExtra("com.calrera.lagurohanilirik.extra.STATE");
			int type = intent.getIntExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 0);
			AudioItem item = intent.getParcelableExtra("com.calrera.lagurohanilirik.extra.CURRENT_ITEM");

			// A mismatch means the state belongs to another track or player type, so the bar is
			// reset to 0 and the play button is shown instead of pause.
			if (type != 2 || this.episode.playlist == null || item == null ||
					this.episode.playlist.getCurrentIndex() != this.episode.currentIndex ||
					!item.isSameAs(this.episode.playlist.getCurrentItem())) {
				this.episode.resetProgress();
				this.episode.setPlayPauseVisibility(false);
				this.episode.startTicker();
				return;
			}

			// STATE must name a PlayerState constant; it is looked up by name here and again
			// below.
			PlayerState state = PlayerState.valueOf(stateName);
			this.episode.setPlayPauseVisibility(state == PlayerState.Playing);

			if (state == PlayerState.Playing) {
				this.episode.refreshProgressDisplay();
				this.episode.startTicker();
				this.episode.updateStatusText(this.episode.resolveStatus(this.episode.getCurrentUri(), CacheStatus.PLAYING));
			} else if (state == PlayerState.Paused) {
				this.episode.pauseTicker();
				this.episode.updateStatusText(CacheStatus.PAUSED);
			} else if (state == PlayerState.Stopped) {
				this.episode.resetProgress();
				this.episode.startTicker();
				this.episode.updateStatusText(this.episode.resolveStatus(this.episode.getCurrentUri(), CacheStatus.STOPPED));
			} else if (state == PlayerState.Preparing) {
				this.episode.startTicker();

				AudioItem item2;
				if (this.episode.playlist != null) {
					item2 = this.episode.playlist.getItem(this.episode.currentIndex);
					if (item2 != null) {
						// Buffering is shown only for a downloadable item that the cache service
						// does not report as cached, or when no cache service is bound.
						if (item2.isDownloadable() && (this.episode.audioCacheService == null || !this.episode.audioCacheService.isCached(item2.getUri()))) {
							this.episode.setStatusText(this.episode.getString(R.string.buffering));
						}
					}
				}
			}

			// The go-to-current-track item is rechecked only when playback is running.
			if (PlayerState.valueOf(stateName) == PlayerState.Playing) {
				this.episode.updateMenuVisibility();
			}

		} else if ("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED".equals(action)) {
			String currentUri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILE");
			if (this.episode.isCurrentTrack(currentUri)) {
				int position = intent.getIntExtra("com.calrera.lagurohanilirik.extra.SEEK_POSITION", 0);

				if (this.episode.getSeekBar() != null) {
					// The position is in milliseconds, the same unit as the bar maximum that
					// refreshProgressDisplay sets from the player's duration.
					this.episode.seekBar.setProgress(position);
					this.episode.setCurrentTime(FormatUtils.formatMillis(position));
				}

				if (this.episode.audioCacheService != null) {
					// The saved position lets refreshProgressDisplay restore the bar from the
					// cache later, when the player is not on this track.
					this.episode.audioCacheService.setIndex(currentUri, position);
				}
			}

		} else if (!"com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			if ("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", -1);

				// showTrack runs only when the player has moved to a track other than the one
				// shown.
				if (trackIndex != this.episode.currentIndex) {
					this.episode.showTrack(trackIndex);
				}

			} else if ("com.calrera.lagurohanilirik.broadcast.ERROR".equals(action) && this.episode.audioService != null) {
				// Player errors are shown only while the player service is bound.
				this.episode.updateStatusText(CacheStatus.ERROR);
			}
		}
	}
}
