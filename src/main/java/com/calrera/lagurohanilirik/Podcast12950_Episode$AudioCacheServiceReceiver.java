package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Handles AudioCacheService broadcasts
 */
public class Podcast12950_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The screen whose views, fields and services the branches below read and update; set once by
     * the constructor.
     */
    final Podcast12950_Episode episode;

    public Podcast12950_Episode$AudioCacheServiceReceiver(Podcast12950_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches no branch, because each test calls equals on the literal, so such
        // an intent does nothing.
        String intentAction = intent.getAction();

        if ("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED".equals(intentAction)) {
            String filename = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");
            // LOADED names a cache file rather than a track; only a file equal to the screen's
            // CACHE_FILENAME refreshes the menus, and loads of any other file name are ignored.
            if (filename != null && filename.equals(Podcast12950_Episode.CACHE_FILENAME)) {
                // Refresh the view
                episode.updateMenuItems();
            }
        } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
            String fromUri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            // Empty or missing URIs are dropped before comparing, because getCurrentUri returns an
            // empty string when no track is shown and would otherwise match it.
            if (fromUri != null && fromUri.length() > 0) {
                if (fromUri.equals(episode.getCurrentUri())) {
                    episode.updateMenuItems();
                }
            }
        } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED".equals(intentAction) || "com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
            String fromUri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (fromUri.equals(episode.getCurrentUri())) {
                    // The bar is looked up lazily and stored in the screen's field, so this
                    // receiver and the file downloader receiver work on the same reference.
                    if (episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgress != null) {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }
                    episode.updateMenuItems();

                    // Defaults to false, so a broadcast without the flag only marks the track as
                    // downloaded.
                    boolean autoplay = intent.getBooleanExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);

                    if (autoplay) {
                        // Start playing audio from the cached file
                        Intent playLocalIntent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);

                        // The label is set before the PLAY intent is sent, so it reads PLAYING
                        // while the service starts.
                        episode.setStatusText(CacheStatus.PLAYING);

                        // The status is stored only with a bound cache service and a loaded
                        // playlist; otherwise only the label changes.
                        if (fromUri != null && episode.audioCacheService != null && episode.playlist != null) {
                            // -1 stands for no bound player or one on another item, and then the
                            // status is stored without a position.
                            int seekPosition = -1;
                            // The player's position belongs to this URI only when the player's
                            // current item is the same file; e.g. a player 42000 ms into this file
                            // stores index 42000 together with PLAYING.
                            if (episode.audioService != null && fromUri.equals(episode.audioService.getCurrentItem().getUri())) {
                                seekPosition = episode.audioService.getPosition();
                            }
                            if (seekPosition != -1) {
                                episode.audioCacheService.setIndexAndStatus(fromUri, seekPosition, CacheStatus.PLAYING);
                            } else {
                                episode.audioCacheService.setStatus(fromUri, CacheStatus.PLAYING);
                            }
                        }

                        // The PLAY intent carries this screen's track index and player type; the
                        // player receiver filters state broadcasts by that same type.
                        playLocalIntent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", episode.currentTrackIndex);
                        int playerType = Podcast12950_Episode.PLAYER_TYPE;
                        playLocalIntent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", playerType);

                        // startAudioService starts the service and binds to it when the screen is
                        // not bound yet.
                        episode.startAudioService(playLocalIntent);
                    } else {
                        // Just make the cache status "Downloaded"
                        episode.setStatusText(CacheStatus.DOWNLOADED);
                        // Same position rule as in the autoplay branch, but the stored status is
                        // DOWNLOADED.
                        if (fromUri != null && episode.audioCacheService != null && episode.playlist != null) {
                            int seekPosition = -1;
                            if (episode.audioService != null && fromUri.equals(episode.audioService.getCurrentItem().getUri())) {
                                seekPosition = episode.audioService.getPosition();
                            }
                            if (seekPosition != -1) {
                                episode.audioCacheService.setIndexAndStatus(fromUri, seekPosition, CacheStatus.DOWNLOADED);
                            } else {
                                episode.audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
        } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED".equals(intentAction)) {
            String fromUri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (fromUri.equals(episode.getCurrentUri())) {
                    // Shows free text rather than a CacheStatus label, so any later setStatusText
                    // replaces it.
                    episode.setStatusMessage(context.getString(R.string.status_deleted));
                    if (episode.handler != null) {
                        // The clearer holds this receiver and reaches the screen through its
                        // episode field when it runs.
                        Runnable setReadyStatus = new StatusClearer(this);
                        // 4500 ms later the message is replaced by READY, which setStatusText
                        // shows as an empty line; nothing is scheduled when the screen has no
                        // handler.
                        episode.handler.postDelayed(setReadyStatus, 4500);
                    }

                    // The toast uses the screen as its context and is shown in addition to the
                    // status line.
                    Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
        } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
            String fromUri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (fromUri.equals(episode.getCurrentUri())) {
                    episode.setStatusText(CacheStatus.CANCELLED);
                    episode.updateMenuItems();
                }
            }
        } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR".equals(intentAction)) {
            String fromUri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (fromUri.equals(episode.getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
                    // A non-empty message from the service is shown in preference to the generic
                    // ERROR label.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Display the error in the status label
                        episode.setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        episode.setStatusText(CacheStatus.ERROR);
                    }

                    episode.updateMenuItems();
                }
            }
        } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
            // STATUS_CHANGE carries the track under the FILE extra, not FROM_URI as the other
            // cache actions do.
            String currentTrack = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILE");
            if (currentTrack != null && currentTrack.length() > 0) {
                if (currentTrack.equals(episode.getCurrentUri())) {

                    CacheStatus cacheStatus;
                    String cacheStatusKey = intent.getStringExtra("com.calrera.lagurohanilirik.extra.STATUS");
                    if (cacheStatusKey != null) {
                        // The extra must hold an exact CacheStatus constant name, since valueOf
                        // throws IllegalArgumentException for any other string; a null key skips
                        // the update.
                        cacheStatus = CacheStatus.valueOf(cacheStatusKey);
                        episode.setStatusText(cacheStatus);
                        episode.updateMenuItems();
                    }
                }
            }
        }
    }

    /** Clears the "deleted" message: READY blanks the status line. */
    static class StatusClearer implements Runnable {
        final Podcast12950_Episode$AudioCacheServiceReceiver receiver;

        StatusClearer(Podcast12950_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        public void run() {
            // Runs on the handler's thread after the delay and overwrites whatever the status line
            // shows at that moment.
            receiver.episode.setStatusText(CacheStatus.READY);
        }
    }
}
