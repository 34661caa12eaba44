/*
 * Turns broadcasts from the audio cache service into updates on the Podcast12948 list screen. A
 * status change, or the loading of this screen's cache file, redraws the list. A finished or
 * already-cached download whose URI is in the current playlist and whose intent carries the
 * autoplay flag starts playback of that track. A deletion of one of this playlist's files, or a
 * cache error with a message, becomes a long toast. The receiver reads and writes the activity's
 * package-level fields directly, so it only does useful work while the activity has it registered,
 * from onStart to onStop.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Holds no state of its own beyond the activity reference; every decision reads the activity's
 * current playlist, audioService and list adapter at the moment the broadcast arrives.
 */
public class Podcast12948$AudioCacheServiceReceiver extends BroadcastReceiver {
    final Podcast12948 activity;

    public Podcast12948$AudioCacheServiceReceiver(Podcast12948 podcast12948) {
        super();
        activity = podcast12948;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Podcast12948 activity = this.activity;
        String action = intent.getAction();

        // A status change only needs the rows redrawn, because the adapter reads cache status
        // itself; the adapter is still null if bindListAdapter has not run yet, so the null check
        // avoids a crash before the playlist arrives.
        if ("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // An empty or missing source URI cannot be matched to a row, so such broadcasts are
            // dropped.
            String fromUri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");

            if (fromUri != null && fromUri.length() > 0) {
                boolean autoPlay;
                int trackIndex = -1;

                // Detect whether the newly downloaded audio corresponds to the playlist item we want to play
                if (activity.playlist != null) {
                    // trackIndex stays -1 both when there is no playlist yet and when indexOfUrl
                    // finds nothing, so downloads for other screens' playlists never start
                    // playback here.
                    trackIndex = activity.playlist.indexOfUrl(fromUri);
                }
                if (trackIndex != -1) {
                    // The flag defaults to false, so a download started without the AUTOPLAY extra
                    // only changes the row, through the separate STATUS_CHANGE broadcast.
                    autoPlay = intent.getBooleanExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);

                    if (autoPlay) {
                        // When the service is not bound yet, the playlist is not pushed here; the
                        // PLAY intent below still starts the service with the track index, and
                        // startAudioService then binds it.
                        if (activity.audioService != null) {
                            activity.audioService.setPlaylist(activity.playlist);
                            activity.audioService.updatePlaylist();
                            activity.audioService.setCacheEnabled(true);
                        }

                        // The PLAY action and player type 2 match what onClick sends for the play
                        // button, so a cached download plays the same way as a manual start.
                        Intent playIntent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, activity, AudioService.class);
                        playIntent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
                        activity.startService(playIntent);
                        // startAudioService returns at once if a bind is already done or in
                        // progress, so calling it after every autoplay download does not stack
                        // bindings.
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
                    // The toast appears only for files belonging to this playlist; deletions of
                    // other URIs pass silently.
                    Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
        } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED".equals(action)) {
            String filePath = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");

            // Only the cache file that AudioCacheConnection selects for this screen counts; LOADED
            // broadcasts for other cache files are ignored.
            if (filePath != null && filePath.equals("Podcast12948_cache.dat")) {
                // A new refresh task replaces any earlier reference without cancelling it; onStop
                // cancels whichever task is stored here at that time.
                activity.trackInfoTask = new TrackInfoRefreshTask(activity);

                if (activity.trackInfoTask != null) {
                    activity.trackInfoTask.execute();
                }
                // Once the cache index is loaded, rows can show downloaded and resume states,
                // hence the redraw.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED".equals(action)) {
            // nothing to do
        } else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR".equals(action)) {
            String errorMessage;
            errorMessage = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
            // A null or empty message shows nothing, so a bare ERROR broadcast leaves the screen
            // unchanged.
            if (errorMessage != null && errorMessage.length() > 0) {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}
