/*
 * Turns the cache service's broadcasts into changes on the episode screen: the status text, the
 * download progress bar, the download menu items and, after an autoplay download, playback. Each
 * branch first checks that the event concerns this screen. LOADED is matched by cache file name,
 * STATUS_CHANGE by its FILE extra and the rest by FROM_URI, each against the shown track's URL. A
 * finished download with AUTOPLAY records PLAYING in the cache service before starting the audio
 * service. A DELETED event shows a message that a posted StatusClearRunnable clears 4.5 seconds
 * later.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast12952_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
  
  /**
   * Ties the receiver to one episode screen for its lifetime; the screen creates it in onStart and
   * unregisters it in onStop.
   */
  public Podcast12952_Episode$AudioCacheServiceReceiver(Podcast12952_Episode podcast) {
    super();
    episode = podcast;
  }
  
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // LOADED names a cache file, not a track, so only this podcast's cache file refreshes the
    // menu, whose items depend on cached state.
    if ("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED".equals(action)) {
      String filename = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");
      if (filename != null && filename.equals("Podcast12952_cache.dat")) {
        episode.updateDownloadMenu();
      }
    } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADING".equals(action)) {
      String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
      // An empty URI is rejected so it can't match the empty result that getCurrentFileUrl gives
      // when no track is shown.
      if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFileUrl())) {
        episode.updateDownloadMenu();
      }
    } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
      String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
      if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFileUrl())) {
        // The progress bar is found lazily and kept on the episode; it is hidden because the
        // download is over.
        if (episode.downloadProgress == null) episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
        if (episode.downloadProgress != null) episode.downloadProgress.setVisibility(android.view.View.GONE);
        episode.updateDownloadMenu();
        // A missing AUTOPLAY extra counts as false, so the file is then only marked DOWNLOADED.
        if (intent.getBooleanExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false)) {
          // The intent is built here but sent last, once TRACK_INDEX and player type 2 are added
          // and the cache status has been stored.
          Intent j = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
          episode.updateStatusText(CacheStatus.PLAYING);
          // Status is recorded only while the cache service is bound and a playlist is loaded.
          if (uri != null && episode.cacheService != null && episode.playlist != null) {
            // -1 when no audio service is bound or it is on another item; then only the status is
            // stored and the saved position is kept.
            int progress = -1;
            if (episode.audioService != null && uri.equals(episode.audioService.getCurrentItem().getUri())) {
              progress = episode.audioService.getPosition();
            }
            if (progress != -1) {
              episode.cacheService.setIndexAndStatus(uri, progress, CacheStatus.PLAYING);
            } else {
              episode.cacheService.setStatus(uri, CacheStatus.PLAYING);
            }
          }
          j.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", episode.trackIndex);
          j.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
          // startAudioService binds to the audio service when not yet bound, or only refreshes the
          // seek bar when it already is.
          episode.startAudioService(j);
        } else {
          // Without autoplay the same position-or-status update runs with DOWNLOADED, and no
          // playback starts.
          episode.updateStatusText(CacheStatus.DOWNLOADED);
          if (uri != null && episode.cacheService != null && episode.playlist != null) {
            int progress = -1;
            if (episode.audioService != null && uri.equals(episode.audioService.getCurrentItem().getUri())) {
              progress = episode.audioService.getPosition();
            }
            if (progress != -1) {
              episode.cacheService.setIndexAndStatus(uri, progress, CacheStatus.DOWNLOADED);
            } else {
              episode.cacheService.setStatus(uri, CacheStatus.DOWNLOADED);
            }
          }
        }
      }
    } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED".equals(action)) {
      String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
      if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFileUrl())) {
        episode.setStatusText(context.getString(R.string.status_deleted));
        if (episode.handler != null) {
          // After 4500 ms StatusClearRunnable sets READY, which updateStatusText shows as empty
          // text.
          episode.handler.postDelayed(new StatusClearRunnable(this), 4500L);
        }
        Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
      }
    } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED".equals(action)) {
      String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
      if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFileUrl())) {
        episode.updateStatusText(CacheStatus.CANCELLED);
        episode.updateDownloadMenu();
      }
    } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR".equals(action)) {
      String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
      if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFileUrl())) {
        String errorMessage = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0) {
          // A non-empty ERROR_MESSAGE is formatted into the error string; an empty or missing one
          // falls back to the generic ERROR label.
          episode.setStatusText(context.getString(R.string.error_message, new Object[] {errorMessage }));
        } else {
          episode.updateStatusText(CacheStatus.ERROR);
        }
        episode.updateDownloadMenu();
      }
    } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
      String file = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILE");
      // STATUS_CHANGE names the track in its FILE extra rather than in FROM_URI.
      if (file != null && file.length() > 0 && file.equals(episode.getCurrentFileUrl())) {
        String status = intent.getStringExtra("com.calrera.lagurohanilirik.extra.STATUS");
        if (status != null) {
          // The STATUS extra must be the exact name of a CacheStatus constant; valueOf throws
          // IllegalArgumentException for any other string.
          CacheStatus status2 = CacheStatus.valueOf(status);
          episode.updateStatusText(status2);
          episode.updateDownloadMenu();
        }
      }
    }
  }

	/**
	 * Screen that every branch updates; StatusClearRunnable reaches it through this field.
	 */
	final Podcast12952_Episode episode;

	/** Clears the "deleted" message from the status line. */
	static class StatusClearRunnable implements Runnable {
		private final Podcast12952_Episode$AudioCacheServiceReceiver receiver;

		StatusClearRunnable(Podcast12952_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		/**
		 * Runs on the handler's thread without checking the current status, so any status shown
		 * during the 4.5 seconds after the deletion is cleared as well.
		 */
		public void run() {
			receiver.episode.updateStatusText(CacheStatus.READY);
		}
	}
}
