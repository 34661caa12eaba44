/*
 * Listens for broadcasts from the audio cache service and updates the owning episode screen to
 * match. Each action is matched by its string. LOADED is matched against this podcast's cache file
 * name; every other action is acted on only when its FROM_URI or FILE extra equals the URI of the
 * track the episode shows, so events for other tracks are dropped. A finished or already-cached
 * download hides the download bar and writes the track's status, and its position when known, to
 * the cache service. If the broadcast also asks for autoplay, playback starts through the
 * episode's startAndBind. The receiver reads and writes the episode's fields directly; the episode
 * registers it in onStart and unregisters it in onStop.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast12947_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * Activity whose views, fields and bound services this receiver reads and changes; set once in
	 * the constructor.
	 */
	final Podcast12947_Episode episode;

	public Podcast12947_Episode$AudioCacheServiceReceiver(Podcast12947_Episode episode) {
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// LOADED names a cache file rather than a track, and only this podcast's cache file
		// triggers a refresh, since the menu items depend on what that cache reports as cached.
		if ("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED".equals(action)) {
			String name = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");

			if (name != null && name.equals("Podcast12947_cache.dat")) {
				this.episode.updateDownloadMenu();
			}
		} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String from = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");

			// An empty URI never counts as a match, so when the episode shows no track
			// (getCurrentUri gives an empty string) a broadcast with an empty FROM_URI is ignored.
			if (from != null && from.length() > 0 && from.equals(this.episode.getCurrentUri())) {
				this.episode.updateDownloadMenu();
			}
		} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String from = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");

			if (from != null && from.length() > 0 && from.equals(this.episode.getCurrentUri())) {

				// The bar is looked up lazily and stored on the episode, so this receiver and the
				// file downloader receiver share one reference.
				if (this.episode.downloadProgress == null) {
					this.episode.downloadProgress = (ProgressBar) this.episode.findViewById(R.id.download_progress);
				}

				if (this.episode.downloadProgress != null) {
					this.episode.downloadProgress.setVisibility(View.GONE);
				}

				this.episode.updateDownloadMenu();

				// AUTOPLAY defaults to false, so a broadcast without it only marks the track as
				// downloaded.
				final boolean autoplay = intent.getBooleanExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);

				if (autoplay) {
					// startAndBind starts the player with this intent and binds to it if it is not
					// bound yet.
					Intent newIntent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, this.episode.getApplicationContext(), AudioService.class);
					this.episode.updateStatusText(CacheStatus.PLAYING);

					if (from != null && this.episode.audioCacheService != null && this.episode.playlist != null) {
						// The position is taken from the player only when the player's current
						// item has this same URI; otherwise pos stays -1 and only the status is
						// written.
						int pos = -1;
						if (this.episode.audioService != null && from.equals(this.episode.audioService.getCurrentItem().getUri())) {
							pos = this.episode.audioService.getPosition();
						}
						if (pos != -1) {
							this.episode.audioCacheService.setIndexAndStatus(from, pos, CacheStatus.PLAYING);
						} else {
							this.episode.audioCacheService.setStatus(from, CacheStatus.PLAYING);
						}
					}

					// Playback starts at the track the episode shows, not at the player's own
					// current track.
					newIntent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", this.episode.currentIndex);
					newIntent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
					this.episode.startAndBind(newIntent);
				} else {
					// Without autoplay the same status bookkeeping runs with DOWNLOADED in place
					// of PLAYING.
					this.episode.updateStatusText(CacheStatus.DOWNLOADED);

					if (from != null && this.episode.audioCacheService != null && this.episode.playlist != null) {
						int pos = -1;
						if (this.episode.audioService != null && from.equals(this.episode.audioService.getCurrentItem().getUri())) {
							pos = this.episode.audioService.getPosition();
						}
						if (pos != -1) {
							this.episode.audioCacheService.setIndexAndStatus(from, pos, CacheStatus.DOWNLOADED);
						} else {
							this.episode.audioCacheService.setStatus(from, CacheStatus.DOWNLOADED);
						}
					}
				}
			}

		} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED".equals(action)) {
			String from = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");

			if (from != null && from.length() > 0 && from.equals(this.episode.getCurrentUri())) {
				this.episode.setStatusText(context.getString(R.string.status_deleted));

				if (this.episode.handler != null) {
					// After 4500 ms the deleted message gives way to READY, which updateStatusText
					// shows as an empty line.
					this.episode.handler.postDelayed(new StatusResetTask(this), 4500L);
				}

				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}

		} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED".equals(action)) {
			String from = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");

			if (from != null && from.length() > 0 && from.equals(this.episode.getCurrentUri())) {
				this.episode.updateStatusText(CacheStatus.CANCELLED);
				this.episode.updateDownloadMenu();
			}

		} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR".equals(action)) {
			String from = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");

			if (from != null && from.length() > 0 && from.equals(this.episode.getCurrentUri())) {
				String errorMsg = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
				// A non-empty message from the service is shown through the error_message format
				// string; otherwise the generic ERROR label is used.
				if (errorMsg != null && errorMsg.length() > 0) {
					this.episode.setStatusText(context.getString(R.string.error_message, errorMsg));
				} else {
					this.episode.updateStatusText(CacheStatus.ERROR);
				}

				this.episode.updateDownloadMenu();
			}

		} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			String file = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILE");
			if (file != null && file.length() > 0 && file.equals(this.episode.getCurrentUri())) {
				String statusName = intent.getStringExtra("com.calrera.lagurohanilirik.extra.STATUS");
				if (statusName != null) {
					// The STATUS extra must be the exact name of a CacheStatus constant, because
					// valueOf looks it up by name.
					CacheStatus status = CacheStatus.valueOf(statusName);
					this.episode.updateStatusText(status);
					this.episode.updateDownloadMenu();
				}
			}
		}
	}

	/** Clears the "deleted" message from the status line once it has been shown a while. */
	private static class StatusResetTask implements Runnable {
		/**
		 * Held only so the delayed task can reach the episode when it runs.
		 */
		private final Podcast12947_Episode$AudioCacheServiceReceiver receiver;

		StatusResetTask(Podcast12947_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		public void run() {
			this.receiver.episode.updateStatusText(CacheStatus.READY);
		}
	}
}
