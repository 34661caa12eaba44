/*
 * Turns the audio cache service's broadcasts into updates of the episode screen held in episode.
 * Most actions carry a file URI and take effect only when it equals episode.getCurrentFile(), so
 * events for other episodes are ignored; LOADED instead matches this podcast's cache file name. A
 * download that finishes, or a file already in the cache, either starts AudioService when AUTOPLAY
 * is set or marks the file DOWNLOADED. A deletion shows a message that StatusResetTask clears 4.5
 * seconds later.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Podcast12954_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast12954_Episode episode;

	public Podcast12954_Episode$AudioCacheServiceReceiver(
			final Podcast12954_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();

		// LOADED names the cache file in the FILENAME extra rather than a URI, so only the load of
		// "Podcast12954_cache.dat" refreshes the menu items.
		if ("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED".equals(action)) {
			final String fromUri = intent
					.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");

			if (fromUri != null && fromUri.equals("Podcast12954_cache.dat")) {
				episode.updateMenuItems();
			}
		} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			final String fromUri = intent
					.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");

			if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(episode.getCurrentFile())) {
				episode.updateMenuItems();
			}
		} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE"
				.equals(action)) {

			final String fromUri = intent
					.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");

			// The length check matters because getCurrentFile() returns "" when no track is shown,
			// and an empty extra would otherwise match it.
			if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(episode.getCurrentFile())) {
				episode.hideDownloadProgress();

				episode.updateMenuItems();

				final boolean autoPlay = intent.getBooleanExtra(
						"com.calrera.lagurohanilirik.extra.AUTOPLAY", false);

				if (autoPlay) {
					final Intent launchIntent = new Intent(
							"com.calrera.lagurohanilirik.audio.action.PLAY", null,
							episode.getApplicationContext(), AudioService.class);

					// The status becomes PLAYING both on screen and in the cache before the
					// service starts; updateCacheStatus also stores the playback position when the
					// service is already on this URI.
					episode.setStatus(CacheStatus.PLAYING);
					episode.updateCacheStatus(fromUri, CacheStatus.PLAYING);

					// The index comes from the screen, not from the broadcast, so the service
					// plays the shown track; PLAYER_TYPE 2 is the value AudioServiceReceiver
					// checks before it applies state changes.
					final int playIndex = episode.trackIndex;
					launchIntent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", playIndex);
					launchIntent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);

					episode.startPlaybackService(launchIntent);
				} else {
					episode.setStatus(CacheStatus.DOWNLOADED);
					episode.updateCacheStatus(fromUri, CacheStatus.DOWNLOADED);
				}
			}
		} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED".equals(action)) {
			final String fromUri = intent
					.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");

			if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(episode.getCurrentFile())) {
				episode.setStatusText(context
						.getString(R.string.status_deleted));

				if (episode.uiHandler != null) {
					// After 4500 ms the task sets READY, which setStatus shows as empty text, so
					// the "deleted" line clears without user action.
					episode.uiHandler.postDelayed(new StatusResetTask(this), 4500L);
				}

				Toast.makeText(
						episode,
						context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG).show();
			}
		} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED".equals(action)) {
			final String fromUri = intent
					.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");

			if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(episode.getCurrentFile())) {
				episode.setStatus(CacheStatus.CANCELLED);
				episode.updateMenuItems();
			}
		} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR".equals(action)) {
			final String fromUri = intent
					.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");

			if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(episode.getCurrentFile())) {
				final String errorMessage = intent
						.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");

				// A non-empty message is formatted into the error_message string; without one the
				// plain ERROR label is shown.
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText(context.getString(
							R.string.error_message, errorMessage));
				} else {
					episode.setStatus(CacheStatus.ERROR);
				}

				episode.updateMenuItems();
			}
		} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE"
				.equals(action)) {
			// This action carries the path under the FILE key rather than FROM_URI.
			final String fromUri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILE");

			if (fromUri != null && fromUri.length() > 0
					&& fromUri.equals(episode.getCurrentFile())) {
				final String stateId = intent
						.getStringExtra("com.calrera.lagurohanilirik.extra.STATUS");

				if (stateId != null) {
					// The STATUS extra must be the name of a CacheStatus constant; valueOf throws
					// IllegalArgumentException for any other string.
					final CacheStatus state = CacheStatus.valueOf(stateId);

					episode.setStatus(state);
					episode.updateMenuItems();
				}
			}
		}
	}

	/**
	 * Clears the "deleted" message from the status line.
	 */
	static class StatusResetTask implements Runnable {
		/**
		 * Held only so that the delayed task can reach receiver.episode when it runs.
		 */
		final Podcast12954_Episode$AudioCacheServiceReceiver receiver;

		StatusResetTask(final Podcast12954_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		@Override
		public void run() {
			receiver.episode.setStatus(CacheStatus.READY);
		}
	}
}
