/*
 * Applies AudioService broadcasts to the episode screen. A state change is applied only when the
 * service plays the shown track of the shown playlist; otherwise the screen falls back to a reset
 * seek bar and the play button. Position changes move the seek bar and are stored in the cache. A
 * track change redraws the screen for the new index, and an error shows the ERROR status while the
 * service is bound.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12954_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12954_Episode episode;

	public Podcast12954_Episode$AudioServiceReceiver(
			final Podcast12954_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();

		if ("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED".equals(action)) {
			final String stateId = intent.getStringExtra("com.calrera.lagurohanilirik.extra.STATE");

			final int playerType = intent
					.getIntExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 0);
			final AudioItem item = (AudioItem) intent
					.getParcelableExtra("com.calrera.lagurohanilirik.extra.CURRENT_ITEM");
			boolean onSameTrack = false;

			// Example: if the playlist's current index is 4 while the screen shows track 2,
			// onSameTrack stays false and the state is not applied.
			if (playerType == 2 && episode.playlist != null && item != null) {
				onSameTrack = (episode.playlist.getCurrentIndex() == episode.trackIndex);

				if (onSameTrack) {
					onSameTrack = item.isSameAs(episode.playlist
							.getCurrentItem());
				}
			}

			if (!onSameTrack) {
				episode.resetProgress();
				episode.updatePlaybackButtons(false);
				episode.startTimer();

				return;
			}

			// A null STATE extra makes valueOf throw NullPointerException, and an unknown name
			// makes it throw IllegalArgumentException.
			final PlayerState state = PlayerState.valueOf(stateId);

			episode.onPlayerStateChanged(state);

			if (state == PlayerState.Playing) {
				episode.updateStopMenuItem();
			}
		} else if ("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED".equals(action)) {
			final String fromUri = intent
					.getStringExtra("com.calrera.lagurohanilirik.extra.FILE");

			if (episode.isCurrentFile(fromUri)) {
				final int progress = intent.getIntExtra(
						"com.calrera.lagurohanilirik.extra.SEEK_POSITION", 0);

				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(progress);
					episode.setCurrentTime(FormatUtils.formatMillis(progress));
				}

				if (episode.audioCache != null) {
					// The stored position is what restoreProgress and updateSeekBar show when the
					// track is opened again while the service is not on it.
					episode.audioCache.setIndex(fromUri, progress);
				}
			}
		} else if ("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action)) {
			// nothing to update for the now-playing text
		} else if ("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED".equals(action)) {
			final int newTrackIndex = intent.getIntExtra(
					"com.calrera.lagurohanilirik.extra.TRACK_INDEX", -1);

			// showTrack redraws all text, status and buttons, so it runs only when the index
			// actually differs.
			if (newTrackIndex != episode.trackIndex)
				episode.showTrack(newTrackIndex);
		} else if ("com.calrera.lagurohanilirik.broadcast.ERROR".equals(action)) {
			if (episode.audioService != null) {
				episode.setStatus(CacheStatus.ERROR);
			}
		}
	}
}
