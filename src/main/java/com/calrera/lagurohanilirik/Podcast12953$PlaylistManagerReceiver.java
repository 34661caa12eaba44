/*
 * Handles the playlist manager's replies for the podcast list screen. A loaded or expanded
 * playlist is taken from the manager's static slot, given the stored repeat mode and the current
 * shuffle mode, synced into AudioService and shown in the list. If the service was already on this
 * list, the playlist is also handed to it again. A load that found nothing starts an expansion,
 * and an expansion error hides the refresh spinner. The LOADED branch saves the list itself; the
 * EXPANDED branch does not, because the expansion request already carries SAVE_AFTER_EXPANDING.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12953$PlaylistManagerReceiver extends BroadcastReceiver {

    final Podcast12953 activity;

    public Podcast12953$PlaylistManagerReceiver(Podcast12953 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // This serviceBound is a local flag, separate from the activity field of the same name. It
        // stays true only when a service exists and either has no playlist or has the same list as
        // the activity's old playlist.
        boolean serviceBound = true;
        if ("com.calrera.lagurohanilirik.Podcast12953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                serviceBound = false;
            }
            // Both modes are read before the playlist is replaced, so currentShuffleMode still
            // sees the old playlist's shuffle mode and carries it over to the new one.
            RepeatMode repeatMode = PodcastPreferences.getRepeatMode(activity);
            ShuffleMode shuffleMode = activity.currentShuffleMode();
            Playlist updatedPlaylist = Podcast12953_PlaylistManager.getCurrentPlaylist();
            // When the manager returns null, the old playlist, the list and the menu are left
            // untouched.
            if (updatedPlaylist != null) {
                activity.playlist = updatedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshListAdapter(activity.getListView());
                activity.savePlaylist();
                // Hand the new playlist to the service if it was playing this list.
                if (serviceBound) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updatePlaylist();
                }
                Podcast12953.updateModeIndicators();
                Podcast12953.updatePlaybackControls();
                Podcast12953.usePlaylistMode();
                activity.invalidateOptionsMenu();
            }
        } else if ("com.calrera.lagurohanilirik.Podcast12953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // No saved list was loaded, so the activity builds a new playlist and asks the manager
            // to expand it from the resource arrays.
            activity.expandPlaylist();
        } else if ("com.calrera.lagurohanilirik.Podcast12953.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                serviceBound = false;
            }
            RepeatMode repeatMode = PodcastPreferences.getRepeatMode(activity);
            ShuffleMode shuffleMode = activity.currentShuffleMode();
            Playlist updatedPlaylist = Podcast12953_PlaylistManager.getCurrentPlaylist();
            if (updatedPlaylist != null) {
                activity.playlist = updatedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshListAdapter(activity.getListView());
                if (serviceBound) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updatePlaylist();
                }
                Podcast12953.usePlaylistMode();
                activity.invalidateOptionsMenu();
            }
            // The spinner is hidden even when the manager returned no playlist.
            activity.hideRefreshProgress();
        } else if (!"com.calrera.lagurohanilirik.Podcast12953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.calrera.lagurohanilirik.Podcast12953.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only ERROR reaches here. Of its statuses, only ERROR_EXPANDING changes the screen,
            // by hiding the spinner that expandPlaylist showed.
            String message = intent.getStringExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.STATUS");
            if (message != null) {
                // A status name that is not in PlaylistStatus makes valueOf throw
                // IllegalArgumentException.
                PlaylistStatus status = PlaylistStatus.valueOf(message);
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
