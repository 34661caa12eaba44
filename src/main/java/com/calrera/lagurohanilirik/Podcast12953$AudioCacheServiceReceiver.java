/*
 * Handles broadcasts from the audio cache service for the podcast list screen, which builds this
 * receiver with itself and registers it from onStart to onStop. Status changes and cache loads
 * redraw the list through its adapter. A finished or already-cached download that asked for
 * autoplay is matched by its source URI to an index in the activity's playlist and started in
 * AudioService. Deletions of a listed track and error messages become long toasts. Every branch
 * reads the activity's playlist and services directly, so null checks cover the times before they
 * are loaded or bound.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast12953$AudioCacheServiceReceiver extends BroadcastReceiver {

    final Podcast12953 activity;

    public Podcast12953$AudioCacheServiceReceiver(Podcast12953 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Podcast12953.usePlaylistMode();
        String action = intent.getAction();
        if ("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // A status change carries no data this branch reads, so redrawing is all it does. The
            // adapter is null until refreshListAdapter first sets it.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // A new download and an already cached file are handled alike. A missing or empty
            // source URI, a missing playlist, or a URI that indexOfUrl cannot find (it returns -1)
            // each ends the branch with nothing done.
            String fromUri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                int trackIndex = -1;
                if (activity.playlist != null) {
                    trackIndex = activity.playlist.indexOfUrl(fromUri);
                }
                if (trackIndex != -1) {
                    // Only requests that asked for autoplay start playback; plain downloads stop
                    // here. The service first gets the current playlist so the TRACK_INDEX sent
                    // with PLAY refers to this list, and usePlaylistMode returns true, so caching
                    // is switched on.
                    if (intent.getBooleanExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false)) {
                        if (activity.audioService != null) {
                            activity.audioService.setPlaylist(activity.playlist);
                            activity.audioService.updatePlaylist();
                            activity.audioService.setCacheEnabled(Podcast12953.usePlaylistMode());
                        }
                        Intent playIntent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null,
                                activity, AudioService.class);
                        playIntent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
                        // The PLAY intent goes through startService, which delivers it whether or
                        // not the screen is bound yet. startAudioService then binds only when no
                        // bind is done or under way.
                        activity.startService(playIntent);
                        activity.startAudioService();
                    }
                }
            }
        } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                int trackIndex = -1;
                if (activity.playlist != null) {
                    trackIndex = activity.playlist.indexOfUrl(fromUri);
                }
                if (trackIndex != -1) {
                    // Deletions of files that are not in this playlist pass silently.
                    Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
        } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");
            // Only the load of this podcast's own cache file, the one AudioCacheConnection
            // selects, starts the loader that resets entries whose files are gone; then the list
            // is redrawn.
            if (filename != null && filename.equals("Podcast12953_cache.dat")) {
                activity.startTrackInfoLoader();
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (!"com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED".equals(action)
                && "com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR".equals(action)) {
            // Of the two actions tested above, only ERROR can match, so CANCELLED and any other
            // action are ignored. A null or empty message shows no toast.
            String message = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
