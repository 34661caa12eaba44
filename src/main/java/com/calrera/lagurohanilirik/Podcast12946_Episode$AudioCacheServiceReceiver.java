/*
 * Handles audio-cache broadcasts for the episode screen. For each action whose URI extra matches
 * the track on screen, it updates the status line, the menu items and the download bar. A finished
 * or already-cached download can also start playback. The receiver reads and writes the episode's
 * package-visible fields (downloadProgress, audioCacheService, audioService, playlist, handler)
 * directly, so it runs on the main thread and acts on the activity's views. The episode registers
 * it in onStart and unregisters it in onStop, so broadcasts sent while the screen is stopped are
 * not seen.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast12946_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast12946_Episode episode;

	public Podcast12946_Episode$AudioCacheServiceReceiver(Podcast12946_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String url;
		// LOADED reports that a whole cache file was read, so it is matched by file name rather
		// than by URI. Only the file that the episode saves in onStop and selects on connect
		// refreshes the menu.
		if("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");
			if(fileName != null && fileName.equals("Podcast12946_cache.dat")) {
				this.episode.updateMenuItems();
			}
		} else if("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			url = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
			// Every URI branch uses this guard: a null or empty extra, or the URI of another
			// track, is ignored. getCurrentUrl returns an empty string when nothing is shown, and
			// the length check stops an empty extra from matching it.
			if(url != null && url.length() > 0 && url.equals(this.episode.getCurrentUrl())) {
				this.episode.updateMenuItems();
			}
		} else if("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			url = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
			if(url != null && url.length() > 0 && url.equals(this.episode.getCurrentUrl())) {
				// The bar is looked up lazily and kept in the episode field that
				// FileDownloaderReceiver shares. It stays null if the layout lacks the view, hence
				// the second check.
				if(this.episode.downloadProgress == null) {
					this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
				}

				if(this.episode.downloadProgress != null) {
					this.episode.downloadProgress.setVisibility(View.GONE);
				}

				this.episode.updateMenuItems();
				// AUTOPLAY is set by the download-and-play path, so playback starts as soon as the
				// file is cached. Without it the status only changes to DOWNLOADED.
				if(intent.getBooleanExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false)) {
					// The PLAY intent carries the episode's shown track index and player type 2,
					// the only type AudioServiceReceiver accepts for state changes.
					// startAudioService starts the service and binds it if it is not bound yet.
					Intent playIntent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, this.episode.getApplicationContext(), AudioService.class);
					this.episode.updateStatusText(CacheStatus.PLAYING);
					// Remember the status, with the player position when it is known
					if(url != null && this.episode.audioCacheService != null && this.episode.playlist != null) {
						// -1 stands for no bound player or one on another item, in which case only
						// the status is stored and the saved position is left alone.
						int position = this.episode.audioService != null && url.equals(this.episode.audioService.getCurrentItem().getUri())?this.episode.audioService.getPosition():-1;
						// Example: a bound player on this URI at 42000 ms stores index 42000
						// together with PLAYING.
						if(position != -1) {
							this.episode.audioCacheService.setIndexAndStatus(url, position, CacheStatus.PLAYING);
						} else {
							this.episode.audioCacheService.setStatus(url, CacheStatus.PLAYING);
						}
					}

					playIntent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", this.episode.currentTrackIndex);
					playIntent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
					this.episode.startAudioService(playIntent);
				} else {
					this.episode.updateStatusText(CacheStatus.DOWNLOADED);
					// Same bookkeeping as the autoplay branch, but DOWNLOADED is recorded as the
					// status.
					if(url != null && this.episode.audioCacheService != null && this.episode.playlist != null) {
						int position = this.episode.audioService != null && url.equals(this.episode.audioService.getCurrentItem().getUri())?this.episode.audioService.getPosition():-1;
						if(position != -1) {
							this.episode.audioCacheService.setIndexAndStatus(url, position, CacheStatus.DOWNLOADED);
						} else {
							this.episode.audioCacheService.setStatus(url, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
		} else if("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED".equals(action)) {
			url = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
			if(url != null && url.length() > 0 && url.equals(this.episode.getCurrentUrl())) {
				// The deleted message stays for 4500 ms before ClearStatusTask replaces it.
				this.episode.setStatusText(context.getString(R.string.status_deleted));
				if(this.episode.handler != null) {
					// handler is final and built with the activity, so the null check never skips
					// the clearing task.
					this.episode.handler.postDelayed(new ClearStatusTask(this), 4500L);
				}

				Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED".equals(action)) {
			url = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
			if(url != null && url.length() > 0 && url.equals(this.episode.getCurrentUrl())) {
				this.episode.updateStatusText(CacheStatus.CANCELLED);
				this.episode.updateMenuItems();
			}
		} else if("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR".equals(action)) {
			url = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
			if(url != null && url.length() > 0 && url.equals(this.episode.getCurrentUrl())) {
				String errorMessage = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
				// A non-empty ERROR_MESSAGE is shown through the error_message format string. A
				// missing or empty one falls back to the generic ERROR label.
				if(errorMessage != null && errorMessage.length() > 0) {
					this.episode.setStatusText(context.getString(R.string.error_message, new Object[]{errorMessage}));
				} else {
					this.episode.updateStatusText(CacheStatus.ERROR);
				}

				this.episode.updateMenuItems();
			}
		} else if("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			url = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILE");
			if(url != null && url.length() > 0 && url.equals(this.episode.getCurrentUrl())) {
				String statusName = intent.getStringExtra("com.calrera.lagurohanilirik.extra.STATUS");
				if(statusName != null) {
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// CacheStatus constant, so senders must pass the exact enum name.
					CacheStatus status = CacheStatus.valueOf(statusName);
					this.episode.updateStatusText(status);
					this.episode.updateMenuItems();
				}
			}
		}
	}

	/** Clears the "deleted" message: READY blanks the status line. */
	static class ClearStatusTask implements Runnable {
		/**
		 * Held only so that the delayed task can reach the episode when it runs.
		 */
		final Podcast12946_Episode$AudioCacheServiceReceiver receiver;

		ClearStatusTask(Podcast12946_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		public void run() {
			this.receiver.episode.updateStatusText(CacheStatus.READY);
		}
	}
}
