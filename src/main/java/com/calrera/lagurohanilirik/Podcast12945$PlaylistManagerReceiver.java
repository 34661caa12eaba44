/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist replaces
 * the activity's playlist, takes the saved repeat mode and the current shuffle mode, goes to the
 * audio service and rebinds the list. A failed load falls back to expanding, and expansion results
 * and expansion errors end the refresh progress. The manager hands over the playlist through its
 * static current playlist, not through the intent.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12945$PlaylistManagerReceiver extends BroadcastReceiver {
    final Podcast12945 activity;
    
    public Podcast12945$PlaylistManagerReceiver(Podcast12945 podcast12945) {
        super();
        activity = podcast12945;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.calrera.lagurohanilirik.Podcast12945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced, because it compares against the old
            // playlist. It is also true when the service holds no playlist at all.
            boolean isPlayerOnThisPlaylist =
                (activity.audioService != null && (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            RepeatMode repeatMode = PodcastPreferences.getRepeatMode(activity);
            // Also read before the replacement, because getShuffleMode takes the mode from the
            // current playlist first, so the user's choice carries over to the new one.
            ShuffleMode shuffleMode = activity.getShuffleMode();
            Playlist newPlaylist =
                Podcast12945_PlaylistManager.getCurrentPlaylist();
            // A null playlist from the manager leaves the activity's state as it was.
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                // Runs after activity.playlist is set, because syncServicePlaylist compares the
                // service's playlist with the activity's and may copy the service's current track
                // and play history into the new one.
                Podcast12945.syncServicePlaylist(activity, activity.playlist);
                Podcast12945.rebindPlaylistAdapter(activity, activity.getListView());
                // Only the loaded case saves here; expandPlaylist already asks the manager to save
                // after expanding.
                activity.savePlaylist();
                if (isPlayerOnThisPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updatePlaylist();
                }
                Podcast12945.hasPlayerControls();
                Podcast12945.hasSeekBar();
                Podcast12945.usesAudioCache();
                // Rebuilding the options menu lets the refresh item and the current-track item
                // reflect the new playlist.
                activity.invalidateOptionsMenu(); // redraw enabled menu items
            }
        }
        else if ("com.calrera.lagurohanilirik.Podcast12945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // A load that yields nothing falls back to building the playlist from resources and
            // expanding it, which answers with PLAYLIST_EXPANDED.
            activity.expandPlaylist();
        }
        else if ("com.calrera.lagurohanilirik.Podcast12945.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            boolean isPlayerOnThisPlaylist =
                (activity.audioService != null && (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            RepeatMode repeatMode = PodcastPreferences.getRepeatMode(activity);
            ShuffleMode shuffleMode = activity.getShuffleMode();
            Playlist newPlaylist =
                Podcast12945_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                Podcast12945.syncServicePlaylist(activity, activity.playlist);
                Podcast12945.rebindPlaylistAdapter(activity, activity.getListView());
                if (isPlayerOnThisPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updatePlaylist();
                }
                Podcast12945.usesAudioCache();
                activity.invalidateOptionsMenu(); // redraw enabled menu items
            }
            // Runs even when no playlist came back, since expandPlaylist showed the progress
            // before starting.
            activity.hideRefreshProgress();
        }
        else if ("com.calrera.lagurohanilirik.Podcast12945.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
        }
        else if ("com.calrera.lagurohanilirik.Podcast12945.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString =
                intent.getStringExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // Enum.valueOf throws IllegalArgumentException when the name is not a
                // PlaylistStatus constant.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                switch (playlistStatus) {
                // Only an expansion error clears the refresh progress; other error statuses change
                // nothing here.
                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }
    } // onReceive
}
