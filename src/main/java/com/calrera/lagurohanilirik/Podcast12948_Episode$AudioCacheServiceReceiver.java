/*
 * Turns audio cache service broadcasts into updates on the episode screen that owns it. Each
 * action is matched by its string, and apart from LOADED, which checks a cache file name, only
 * broadcasts whose uri extra equals the activity's current track uri are acted on. The handlers
 * reach straight into the activity's package-private fields (downloadProgress, audioCacheService,
 * audioService, playlist, handler) and call its status and menu helpers, so they assume the
 * activity's layout is already set. The activity registers this receiver in onStart and
 * unregisters it in onStop, so nothing arrives while the screen is stopped.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

// Helper class that receives audio cache notices.
public class Podcast12948_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Set once by the constructor; the activity registers the receiver with no handler, so
     * onReceive runs on the main thread and may touch the activity's views directly.
     */
    final Podcast12948_Episode episode;

    public Podcast12948_Episode$AudioCacheServiceReceiver(Podcast12948_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // LOADED is matched on the cache file name rather than a uri: only the name this screen
        // selects on binding and saves in onStop triggers a menu refresh, so loads of other cache
        // files are ignored.
        if ("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");
            if (filename != null && filename.equals("Podcast12948_cache.dat")) {
                episode.updateMenuItems();
            }
        } else
        if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            // getCurrentUri returns an empty string when no track is loaded; the length check
            // keeps a missing or empty extra from matching that case.
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                episode.updateMenuItems();
            }
        } else
        if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                // The bar is looked up lazily and kept in the activity field; a layout without
                // download_progress leaves it null and the hide step is skipped.
                if (episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }
                episode.updateMenuItems();
                // Defaults to false when the extra is absent, so only senders that ask for it,
                // such as the download-and-play intent built in the activity's context menu
                // handler, make the track start playing here.
                boolean autoplay = intent.getBooleanExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
                if (autoplay) 
                {
                	// Built with the same action, target class and extras that startPlayback uses,
                	// so the service gets the same kind of request as a play button press.
                	Intent play = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
                    episode.showStatus(CacheStatus.PLAYING);
                    if (uri != null && episode.audioCacheService != null && episode.playlist != null) 
                    {
                        // A position of -1 means no audio service is bound or it is on another
                        // item, so only the status is stored and the saved progress is kept.
                        int position = -1;
                        // A position is only taken from the audio service when it is on this same
                        // uri; for example, if the service is on another track, position stays -1
                        // and only the PLAYING status is written, leaving the stored index
                        // untouched.
                        if (episode.audioService != null && uri.equals(episode.audioService.getCurrentItem().getUri()))
                        {
                            position = episode.audioService.getPosition();
                        }
                        if (position != -1)
                        {
                            episode.audioCacheService.setIndexAndStatus(uri, position, CacheStatus.PLAYING);
                        } else
                        {
                            episode.audioCacheService.setStatus(uri, CacheStatus.PLAYING);
                        }
                    }
                    // TRACK_INDEX and PLAYER_TYPE 2 are what AudioServiceReceiver later checks to
                    // tell that a state broadcast belongs to this screen.
                    play.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", episode.currentTrackIndex);
                    play.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
                    // startAudioService starts the service and also binds to it if this activity
                    // is not bound yet.
                    episode.startAudioService(play);
                } else
                {
                    // Without autoplay the same position logic runs, but the status shown and
                    // recorded is DOWNLOADED.
                    episode.showStatus(CacheStatus.DOWNLOADED);
                    if (uri != null && episode.audioCacheService != null && episode.playlist != null) {
                        int position = -1;
                        if (episode.audioService != null && uri.equals(episode.audioService.getCurrentItem().getUri()))
                        {
                            position = episode.audioService.getPosition();
                        }
                        if (position != -1)
                        {
                            episode.audioCacheService.setIndexAndStatus(uri, position, CacheStatus.DOWNLOADED);
                        } else
                        {
                            episode.audioCacheService.setStatus(uri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
        } else
        if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED".equals(action))
        {
            String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri()))
            {
            	// The deleted message is temporary: 4500 ms later ClearStatusTask shows READY,
            	// which showStatus renders as an empty status line.
            	episode.setStatusMessage(context.getString(R.string.status_deleted));
            	if(episode.handler != null) {
            		episode.handler.postDelayed(new ClearStatusTask(this), 4500L);
            	}
                Toast toast = Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
                toast.show();
            }
        } else
        if ("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED".equals(action))
        {
            String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                // Only the status and menus change here; hiding the download bar on cancel is done
                // by the FileDownloaderReceiver's own CANCELLED branch.
                episode.showStatus(CacheStatus.CANCELLED);
                episode.updateMenuItems();
            }
        } else
        if ("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR".equals(action))
        {
            String uri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                String errorMessage = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
                // A non-empty error text from the sender is wrapped in the error_message string; a
                // missing or empty one falls back to the generic ERROR label.
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                } else
                {
                    episode.showStatus(CacheStatus.ERROR);
                }
                episode.updateMenuItems();
            }
        } else
        if ("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            // STATUS_CHANGE carries its uri under the FILE extra, not FROM_URI as the other
            // actions do.
            String file = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILE");
            if (file != null && file.length() > 0 && file.equals(episode.getCurrentUri())) {
                String statusName = intent.getStringExtra("com.calrera.lagurohanilirik.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be the exact name of a CacheStatus constant;
                    // Enum.valueOf throws IllegalArgumentException for any other string.
                    CacheStatus cacheStatus = CacheStatus.valueOf(statusName);
                    episode.showStatus(cacheStatus);
                    episode.updateMenuItems();
                }
            }
        }
    }

    // Clears the "deleted" message from the status line.
    static class ClearStatusTask implements Runnable {
        /**
         * Holds the receiver rather than the activity and reaches the activity through its episode
         * field when the delayed task runs.
         */
        private final Podcast12948_Episode$AudioCacheServiceReceiver receiver;

        ClearStatusTask(Podcast12948_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void run() {
            // READY is one of the two statuses that showStatus renders as blank text, which is how
            // the message disappears.
            receiver.episode.showStatus(CacheStatus.READY);
        }
    }
}
