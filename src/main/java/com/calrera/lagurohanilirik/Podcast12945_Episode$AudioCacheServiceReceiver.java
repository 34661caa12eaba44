/*
 * Turns broadcasts from the audio cache service into updates of the episode screen it was built
 * with. Actions are matched by exact string. LOADED is accepted only for the cache file name this
 * screen uses. Every other handled action compares a URI extra with the episode's current URI:
 * FROM_URI for most actions, FILE for STATUS_CHANGE. News about other tracks is therefore dropped.
 * Results flow back into the episode's status text, progress bar and menu items. For a finished
 * download marked AUTOPLAY, they also become a PLAY intent to the audio service.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast12945_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The screen whose views, services and current URI every branch reads and updates.
	 */
	final Podcast12945_Episode episode;
	
	public Podcast12945_Episode$AudioCacheServiceReceiver(Podcast12945_Episode episode){
		super();
		this.episode = episode;
	}

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // LOADED means a cache file was read. Only the one named Podcast12945_cache.dat matters
        // here, and the menu items are then refreshed to reflect what is now cached.
        if("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED".equals(action)) {
            String progress = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");
            if(progress != null && progress.equals("Podcast12945_cache.dat")) {
                episode.updateDownloadItems();
            }
        } else if("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String progress1 = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            // The length test matters because getCurrentUri returns "" when no track is shown, so
            // an empty extra would otherwise match.
            if(progress1 != null && progress1.length() > 0 && progress1.equals(episode.getCurrentUri())) {
                episode.updateDownloadItems();
            }
        } else if(!"com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            if("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED".equals(action)) {
                String progress2 = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
                if(progress2 != null && progress2.length() > 0 && progress2.equals(episode.getCurrentUri())) {
                    episode.setStatusText(context.getString(R.string.status_deleted));
                    if(episode.handler != null) {
                        // The deleted notice stays for 4500 ms before ResetStatusRunnable runs on
                        // the episode's handler.
                        episode.handler.postDelayed(new ResetStatusRunnable(this), 4500L);
                    }

                    Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED".equals(action)) {
                String progress3 = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
                if(progress3 != null && progress3.length() > 0 && progress3.equals(episode.getCurrentUri())) {
                    episode.updateStatusText(CacheStatus.CANCELLED);
                    episode.updateDownloadItems();
                }
            } else if("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR".equals(action)) {
                String progress4 = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
                if(progress4 != null && progress4.length() > 0 && progress4.equals(episode.getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
                    // A non-empty message from the service is shown through the error_message
                    // format. An absent or empty one falls back to the generic ERROR label.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        episode.setStatusText(context.getString(R.string.error_message, new Object[]{errorMessage}));
                    } else {
                        episode.updateStatusText(CacheStatus.ERROR);
                    }

                    episode.updateDownloadItems();
                }
            } else if("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the URI in FILE rather than FROM_URI.
                String progress5 = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILE");
                if(progress5 != null && progress5.length() > 0 && progress5.equals(episode.getCurrentUri())) {
                    String statusName = intent.getStringExtra("com.calrera.lagurohanilirik.extra.STATUS");
                    if(statusName != null) {
                        CacheStatus status;
                        // valueOf throws on a name that is not a CacheStatus constant. That case
                        // becomes null, and the broadcast is ignored, as it is when the STATUS
                        // extra is missing.
                        try {
                            status = CacheStatus.valueOf(statusName);
                        } catch (IllegalArgumentException e) {
                            status = null;
                        }

                        if(status != null) {
                            episode.updateStatusText(status);
                            episode.updateDownloadItems();
                        }
                    }
                }
            }
        } else {
            String downloadedFile = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            if(downloadedFile != null && downloadedFile.length() > 0 && downloadedFile.equals(episode.getCurrentUri())) {
                // The progress bar is looked up lazily and stays null in a layout without it.
                if(episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                }

                if(episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }

                episode.updateDownloadItems();
                // AUTOPLAY, false when absent, chooses between playing the file now and only
                // marking it DOWNLOADED.
                boolean startPlayback = intent.getBooleanExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
                if(startPlayback) {
                    Intent intent2 = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
                    episode.updateStatusText(CacheStatus.PLAYING);
                    if(downloadedFile != null && episode.audioCacheService != null && episode.playlist != null) {
                        int position;
                        // When the service's current item is this same file, its playback position
                        // is stored along with the status. Otherwise -1 marks that no position
                        // applies, and only the status is set.
                        if(episode.audioService != null && downloadedFile.equals(episode.audioService.getCurrentItem().getUri())) {
                            position = episode.audioService.getPosition();
                        } else {
                            position = -1;
                        }

                        if(position != -1) {
                            episode.audioCacheService.setIndexAndStatus(downloadedFile, position, CacheStatus.PLAYING);
                        } else {
                            episode.audioCacheService.setStatus(downloadedFile, CacheStatus.PLAYING);
                        }
                    }

                    // Player type 2 is the value this screen puts in every PLAY and START intent.
                    // It is also the only type AudioServiceReceiver accepts state from.
                    intent2.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", episode.currentTrackIndex);
                    intent2.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
                    episode.startAudioService(intent2);
                } else {
                    // Without autoplay the status becomes DOWNLOADED. The same position rule as
                    // above decides whether the index is stored with it.
                    episode.updateStatusText(CacheStatus.DOWNLOADED);
                    if(downloadedFile != null && episode.audioCacheService != null && episode.playlist != null) {
                        int position;
                        if(episode.audioService != null && downloadedFile.equals(episode.audioService.getCurrentItem().getUri())) {
                            position = episode.audioService.getPosition();
                        } else {
                            position = -1;
                        }

                        if(position != -1) {
                            episode.audioCacheService.setIndexAndStatus(downloadedFile, position, CacheStatus.DOWNLOADED);
                        } else {
                            episode.audioCacheService.setStatus(downloadedFile, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
        }

    }
}
