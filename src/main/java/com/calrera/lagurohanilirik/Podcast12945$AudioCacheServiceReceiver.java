/*
 * Turns the audio cache service's broadcasts into updates of the activity it holds. A status
 * change redraws the list. A finished or already cached download of a track in the current
 * playlist can start playback, when the request asked for autoplay. A deletion of such a track
 * shows a toast. Loading the cache file starts the activity's metadata check, and errors show
 * their message. Each branch works with whatever playlist and services the activity holds when the
 * broadcast arrives.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast12945$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The activity whose list adapter, playlist and audio service each branch reads; the
     * constructor sets it once.
     */
    final Podcast12945 activity;
    
    public Podcast12945$AudioCacheServiceReceiver(Podcast12945 podcast12945) {
        super();
        activity = podcast12945;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Podcast12945 activity = this.activity;
        Podcast12945.usesAudioCache();
        String action = intent.getAction();
        // Redraws every row, so the download state shown by the adapter, which holds the cache
        // service, matches that service's current state.
        if ("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // Both results are handled the same way: the URL from the broadcast is looked up in
            // the current playlist. A missing or empty URL ends the branch.
            String downloadedUrl = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            if (downloadedUrl != null && downloadedUrl.length() > 0) {
                int downloadedIndex = -1;
                if (this.activity.playlist != null) {
                    downloadedIndex = this.activity.playlist.indexOfUrl(downloadedUrl);
                }
                // Autoplay needs both a match in this playlist and the AUTOPLAY extra, which
                // defaults to false. onContextItemSelected asks for autoplay only from the
                // download-and-play entry.
                if (downloadedIndex != -1 &&
                        intent.getBooleanExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false)) {
                    // The service gets this playlist first, so TRACK_INDEX in the play intent
                    // below counts positions in it. With no service known yet, only the intents
                    // below are sent.
                    if (this.activity.audioService != null) {
                        this.activity.audioService.setPlaylist(this.activity.playlist);
                        this.activity.audioService.updatePlaylist();
                        this.activity.audioService.setCacheEnabled(Podcast12945.usesAudioCache());
                    }
                    // Start playback
                    Intent audioServiceIntent = new Intent(
                            "com.calrera.lagurohanilirik.audio.action.PLAY",
                            null, this.activity, AudioService.class);
                    audioServiceIntent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", downloadedIndex);
                    audioServiceIntent.putExtra(
                            "com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
                    this.activity.startService(audioServiceIntent);
                    // Binds to the audio service unless a binding exists or was already requested.
                    this.activity.startAudioService();
                }
            }
        }
        else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED".equals(action)) {
            String deletedUrl = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            // A toast appears only when the deleted URL belongs to the current playlist; deletions
            // of other files pass silently.
            if (deletedUrl != null && deletedUrl.length() > 0 && this.activity.playlist != null &&
                    this.activity.playlist.indexOfUrl(deletedUrl) != -1) {
                Toast.makeText(this.activity,
                    R.string.downloaded_file_deleted,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");
            // Only a load of this screen's own cache file counts. The MetadataTask then marks
            // cached entries whose files are gone and redraws when done, while the redraw here
            // shows the loaded state at once.
            if (filename != null && filename.equals("Podcast12945_cache.dat")) {
                Podcast12945.startMetadataTask(this.activity);
                BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED".equals(action)) {}
        else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
            // Null or empty messages are dropped, so no blank toast appears.
            if (message != null && message.length() > 0) {
                Toast.makeText(this.activity,
                    message,
                    Toast.LENGTH_LONG).show();
            }
        }
    }
}
