/*
 * Reacts to the audio cache service's broadcasts for the episode screen it was built with. Each
 * branch of onReceive matches one action and, for most actions, checks the URI extra against the
 * episode's current track before changing anything. It then refreshes the status text, the
 * download progress bar and the menu items through that episode's methods and fields. When a
 * download finishes or the file is already cached, it records the new status in the cache under
 * that URI and, if the autoplay extra is set, starts playback through the audio service. The
 * "deleted" message is cleared 4.5 seconds later by a runnable posted to the episode's handler.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast12953_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
     /**
      * The screen whose views and fields every branch updates; StatusResetRunnable reaches it
      * through this field as well.
      */
     final Podcast12953_Episode episode;

    public Podcast12953_Episode$AudioCacheServiceReceiver(final Podcast12953_Episode episode) {
        this.episode = episode;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
       String action = intent.getAction();
       
        // LOADED is matched by cache file name, not by URI, so only a load of the file this
        // podcast selects and saves refreshes the menu.
        if ("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED".equals(action)) {
            String file = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");

            if (file != null && file.equals("Podcast12953_cache.dat")) {
                this.episode.updateMenuItems();
            }
        } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADING".equals(action)) {
           String uri = intent
                   .getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");

            // The URI must be non-empty and equal to getCurrentUri. getCurrentUri returns an empty
            // string when no track is loaded, so the length check keeps an empty extra from
            // matching that case.
            if (uri != null && uri.length() > 0 &&
                    uri.equals(this.episode.getCurrentUri())) {
                this.episode.updateMenuItems();
            }
        } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
           String uri = intent
                   .getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
           
            if ((uri != null) && (uri.length() > 0)
                    && (uri.equals(this.episode.getCurrentUri()))) {
                // The bar is looked up once and kept in the episode's field, where the file
                // downloader receiver reuses it. The second null check covers a layout without
                // that view.
                if (this.episode.downloadProgress == null) {
                    this.episode.downloadProgress = ((ProgressBar) this.episode
                            .findViewById(R.id.download_progress));
                }

                if (this.episode.downloadProgress != null) {
                    this.episode.downloadProgress.setVisibility(View.GONE);
                }

                this.episode.updateMenuItems();

                // AUTOPLAY defaults to false, so a broadcast without the extra only marks the file
                // as downloaded. The download-and-play action sets it to true when it has to go
                // through an intent.
                boolean autoPlay = intent.getBooleanExtra(
                        "com.calrera.lagurohanilirik.extra.AUTOPLAY", false);

                if (autoPlay) {
                   Intent audioIntent = new Intent(
                            "com.calrera.lagurohanilirik.audio.action.PLAY",
                            null, this.episode.getApplicationContext(),
                            AudioService.class);

                    this.episode.showStatus(CacheStatus.PLAYING);

                    // The cache status is written only when both a cache and a playlist are
                    // present; otherwise only the screen changes.
                    if (episode.audioCache != null && episode.playlist != null) {
                        // -1 means no service is bound or it is on another item, so the status
                        // is stored without a position.
                        int position = -1;
                    
                        // The service position is used only when the bound service is on this same
                        // URI. For example, a service at 42000 ms on this track stores index 42000
                        // with PLAYING; on any other item, only the status is stored.
                        if (this.episode.audioService != null && uri.equals(this.episode.audioService.getCurrentItem().getUri())) {
                            position = this.episode.audioService.getPosition();
                        }

                        if (position != -1) {
                            this.episode.audioCache.setIndexAndStatus(uri, position, 
                                    CacheStatus.PLAYING);
                        } else {
                            this.episode.audioCache.setStatus(uri, CacheStatus.PLAYING);
                        }

                    }

                    // TRACK_INDEX is the track shown on screen. PLAYER_TYPE 2 is the only value
                    // the audio service receiver accepts as coming from this screen's player.
                    audioIntent.putExtra(
                            "com.calrera.lagurohanilirik.extra.TRACK_INDEX",
                            this.episode.trackIndex);
                    audioIntent.putExtra(
                            "com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);

                    // Starts the service and binds it if no binding exists yet; an existing
                    // binding makes it resync the seek bar instead.
                    this.episode.startAudioService(audioIntent);
                } else {
                    this.episode.showStatus(CacheStatus.DOWNLOADED);

                    if (episode.audioCache != null && episode.playlist != null) {
                        int position = -1;
                        
                        // Same rule as in the autoplay branch: the position is taken only from a
                        // service playing this URI, and -1 means the status is stored alone.
                        if (this.episode.audioService != null && uri.equals(this.episode.audioService.getCurrentItem().getUri())) {
                            position = this.episode.audioService.getPosition();
                        }

                        if (position != -1)
                            this.episode.audioCache.setIndexAndStatus(uri, position, 
                                    CacheStatus.DOWNLOADED);
                        else
                            this.episode.audioCache.setStatus(uri, CacheStatus.DOWNLOADED);
                    }
                }
            }
        } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED".equals(action)) {
           String uri = intent
                   .getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            
            if (uri != null && uri.length() > 0 &&
                    uri.equals(this.episode.getCurrentUri())) {
                // The deleted text appears at once. When a handler exists, it is reset after 4500
                // ms; showStatus(READY) blanks the line.
                this.episode.setStatusText(context
                        .getString(R.string.status_deleted));

                if (this.episode.handler != null) {
                    this.episode.handler.postDelayed(
                            new StatusResetRunnable(this), 4500L);
                }

                Toast.makeText(this.episode,
                        context.getString(R.string.downloaded_file_deleted),
                        Toast.LENGTH_LONG).show();
            }
        } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED".equals(action)) {
           String uri = intent
                   .getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
           
            if (uri != null && uri.length() > 0
                    && uri.equals(this.episode.getCurrentUri())) {
                this.episode.showStatus(CacheStatus.CANCELLED);
                this.episode.updateMenuItems();
            }
        } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR".equals(action)) {
           String uri = intent
                   .getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
           
            if (uri != null && uri.length() > 0
                    && uri.equals(this.episode.getCurrentUri())) {
                String error = intent
                        .getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");

                // A non-empty error message is formatted into error_message. A missing or empty
                // one falls back to the generic ERROR label.
                if (error != null && error.length() > 0) {
                    this.episode.setStatusText(context.getString(
                            R.string.error_message, new Object[] { error }));
                } else {
                    this.episode.showStatus(CacheStatus.ERROR);
                }

                this.episode.updateMenuItems();
            }
        } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
           // STATUS_CHANGE carries its URI under the FILE extra, not FROM_URI like the other
           // actions.
           String uri = intent
                   .getStringExtra("com.calrera.lagurohanilirik.extra.FILE");
            
           if (uri != null && uri.length() > 0
                    && uri.equals(this.episode.getCurrentUri())) {
               String statusStr = intent
                       .getStringExtra("com.calrera.lagurohanilirik.extra.STATUS");

                if (statusStr != null) {
                   // statusStr must be the exact name of a CacheStatus constant, because valueOf
                   // looks the constant up by name.
                   final CacheStatus status = CacheStatus.valueOf(statusStr);

                    this.episode.showStatus(status);

                    this.episode.updateMenuItems();
                }
            }
        }
    }

    /** Clears the "deleted" message from the status line. */
    static class StatusResetRunnable implements Runnable {
        /**
         * Holds the receiver only to reach its episode when the delayed reset runs.
         */
        final Podcast12953_Episode$AudioCacheServiceReceiver receiver;

        StatusResetRunnable(Podcast12953_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void run() {
            // showStatus maps READY to empty text, so this clears the "deleted" line.
            receiver.episode.showStatus(CacheStatus.READY);
        }
    }
}
