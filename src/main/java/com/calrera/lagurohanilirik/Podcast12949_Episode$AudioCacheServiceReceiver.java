/*
 * Keeps the episode screen in step with broadcasts from the audio cache service, which the
 * activity registers in onStart and unregisters in onStop. Each branch of onReceive picks on the
 * action. Except for LOADED, a branch acts only when the broadcast's path equals the episode's
 * current URI, then updates the status line, the download progress bar and the download menu
 * through the episode. A finished or already cached download also records the new status in the
 * cache service and starts playback when the broadcast asks for autoplay. A deleted notice is
 * cleared later by a runnable posted on the episode's handler.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast12949_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	
    /**
     * The activity this receiver drives; all the state it reads and writes lives there.
     */
    final Podcast12949_Episode episode;

    public Podcast12949_Episode$AudioCacheServiceReceiver(Podcast12949_Episode episode) {
        super();
        this.episode = episode;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
			if ("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED".equals(action)) {
				
				// Only react if the filename matches what we cached.
				String fileName = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");
				// LOADED carries a file name rather than a URI, and only the cache file that the
				// activity selects on binding and saves in onStop triggers a menu refresh.
				if (fileName != null && fileName.equals("Podcast12949_cache.dat")) {
					episode.updateDownloadMenu();
				}
			} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String path = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
				// Empty paths are skipped because getCurrentUri returns an empty string when no
				// item is shown, and that must not count as a match.
				if (path != null && path.length() > 0) {
					
					// Update the status if this is the current item.
					if (path.equals(episode.getCurrentUri())) {
						episode.updateDownloadMenu();
					}
				}
			} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String path = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
				if (path != null && 
						path.length() > 0 && 
						path.equals(episode.getCurrentUri())) {
					
					// Hide the download progress bar.
					if (episode.downloadProgress == null) {
						// The progress bar is looked up lazily and kept in the episode's field,
						// which FileDownloaderReceiver shares; it stays null if the layout lacks
						// the view.
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}

					// Update the download menu.
					episode.updateDownloadMenu();
					
					// Check if the track should start playing.
					boolean autoplay = intent.getBooleanExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
					if (autoplay) {

						// Player type 2 is the value AudioServiceReceiver requires before it
						// treats a state broadcast as this screen's own, so playback started here
						// is tracked there.
						Intent playIntent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null,  episode.getApplicationContext(), AudioService.class);
						episode.showStatus(CacheStatus.PLAYING);
						
						// Update the audio cache.
						if (path != null && episode.audioCacheService != null) {
							if (episode.playlist != null) {
								// The position comes from the playing service only when its
								// current item is this path; otherwise -1 selects setStatus, which
								// stores no index. For example, a service on another track gives
								// -1, so only the status becomes PLAYING.
								int position = (episode.audioService != null && path.equals(episode.audioService.getCurrentItem().getUri()) ? episode.audioService.getPosition() : -1);
								if (position != -1) {
									episode.audioCacheService.setIndexAndStatus(path, position, CacheStatus.PLAYING);
								} else {
									episode.audioCacheService.setStatus(path, CacheStatus.PLAYING);
								}
							}
						}
						
						// Autoplay this track.
						playIntent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", episode.currentTrack);
						playIntent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
						
						// Start the audio playback service.
						episode.startAndBind(playIntent);
					} else {
						// Without autoplay the item is marked DOWNLOADED, using the same position
						// rule as above.
						episode.showStatus(CacheStatus.DOWNLOADED);
						
						// Update the audio cache.
						if (path != null && episode.audioCacheService != null) {
							if (episode.playlist != null) {
								int position = (episode.audioService != null && path.equals(episode.audioService.getCurrentItem().getUri()) ? episode.audioService.getPosition() : -1);
								if (position != -1) {
									episode.audioCacheService.setIndexAndStatus(path, position, CacheStatus.DOWNLOADED);
								} else {
									episode.audioCacheService.setStatus(path, CacheStatus.DOWNLOADED);
								}
							}
						}						
					}							
				}
			} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED".equals(action)) {
				String path = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
				if (path != null && path.length() > 0 &&
						path.equals(episode.getCurrentUri())) {

					// Update the status.
					episode.setStatusText(context.getString(R.string.status_deleted));
					
					// Post a delayed status update.
					if (episode.handler != null) {
						// After 4500 ms the runnable shows READY, which replaces the deleted text
						// with a blank line.
						episode.handler.postDelayed(new ClearStatusRunnable(this), 4500);
					}

					// Show a message.
					Toast toast = Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
					toast.show();
				}
			} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED".equals(action)) {
				String path = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
				if (path != null && path.length() > 0 &&
						path.equals(episode.getCurrentUri())) {
					
					// Update the status.
					episode.showStatus(CacheStatus.CANCELLED);
					
					// Update the download menu
					episode.updateDownloadMenu();
				}
			} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR".equals(action)) {
				String path = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
				if (path != null && path.length() > 0 &&
						path.equals(episode.getCurrentUri())) {

					// Get the error message.
					String message = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						// A non-empty message from the service is formatted into the error string;
						// otherwise the generic ERROR label is shown.
						episode.setStatusText(context.getString(R.string.error_message, message));
					} else {
						episode.showStatus(CacheStatus.ERROR);						
					}
					
					// Update the download menu.
					episode.updateDownloadMenu();
				}
			} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String path = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILE");
				if (path != null && path.length() > 0 &&
						path.equals(episode.getCurrentUri())) {
						
					// Get the new download status.					
					String statusName = intent.getStringExtra("com.calrera.lagurohanilirik.extra.STATUS");
					if (statusName != null) {
						// The extra must be the exact name of a CacheStatus constant, because
						// valueOf throws IllegalArgumentException for any other text.
						CacheStatus status = CacheStatus.valueOf(statusName);
						
						// Update the status.
						episode.showStatus(status);
						
						// Update the download menu.
						episode.updateDownloadMenu();
					}
				}
			}
        }
	
	/** Clears the "deleted" message: READY blanks the status line. */
	static class ClearStatusRunnable implements Runnable {
		final Podcast12949_Episode$AudioCacheServiceReceiver receiver;

		ClearStatusRunnable(Podcast12949_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		public void run() {
			receiver.episode.showStatus(CacheStatus.READY);
		}
	}
}
