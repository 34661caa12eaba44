/*
 * Drives the list screen through the playlist life cycle run by Podcast12948_PlaylistManager. A
 * loaded or expanded playlist is taken from the manager's static current playlist, given the saved
 * repeat mode and the current order mode, handed to the audio service and bound to the list. A
 * NOT_LOADED answer makes the activity ask for an expansion, whose EXPANDED answer returns here.
 * Only the load path calls savePlaylist, while expandPlaylist already asks the manager to save
 * after expanding. Expansion finishing or failing with ERROR_EXPANDING hides the refresh spinner.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12948$PlaylistManagerReceiver extends BroadcastReceiver {
    final Podcast12948 activity;

    public Podcast12948$PlaylistManagerReceiver(Podcast12948 podcast12948) {
        super();
        activity = podcast12948;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action;
        action = intent.getAction();

        if ("com.calrera.lagurohanilirik.Podcast12948.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            RepeatMode repeatMode;
            ShuffleMode orderMode;
            boolean isActivePlaylist;
            // Computed before activity.playlist is replaced, so it compares the service's list
            // with the old playlist; a bound service with no playlist at all also counts as
            // active.
            isActivePlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

            Playlist newPlaylist;
            repeatMode = PodcastPreferences.getRepeatMode(activity);
            // getOrderMode still reads the old playlist's shuffle mode here, so the user's order
            // carries over to the new list.
            orderMode = activity.getOrderMode();
            // The manager hands the result over through a static field rather than the intent; a
            // null result leaves the screen and the service untouched.
            newPlaylist = Podcast12948_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
                // replace the playlist
                activity.playlist = newPlaylist;
                // Modes are applied before attaching, so the service receives a playlist that
                // already has them.
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(orderMode);

                // attach the playlist to the audio service
                activity.attachPlaylistToService(activity.playlist);

                // display the playlist
                activity.bindListAdapter(activity.getListView());

                // save the current playlist
                activity.savePlaylist();

                // attachPlaylistToService may have returned without attaching when the service
                // holds another playlist; when the check above found the service idle or on this
                // playlist, the new list is pushed again unconditionally.
                if (isActivePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updatePlaylist();
                }

                // Rebuilding the options menu lets onPrepareOptionsMenu recompute the
                // go-to-current-track item for the new playlist.
                activity.invalidateOptionsMenu();
            }
        } else if ("com.calrera.lagurohanilirik.Podcast12948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist exists, so the list is rebuilt from the resource arrays;
            // the answer comes back as PLAYLIST_EXPANDED or ERROR.
            activity.expandPlaylist();
        } else if ("com.calrera.lagurohanilirik.Podcast12948.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            RepeatMode repeatMode;
            ShuffleMode orderMode;
            boolean isActivePlaylist;
            // Same check as for PLAYLIST_LOADED, taken before the playlist field changes.
            isActivePlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

            Playlist newPlaylist;
            repeatMode = PodcastPreferences.getRepeatMode(activity);
            orderMode = activity.getOrderMode();
            newPlaylist = Podcast12948_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
                // replace the playlist
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(orderMode);

                // attach the playlist to the audio service
                activity.attachPlaylistToService(activity.playlist);

                // display the playlist
                activity.bindListAdapter(activity.getListView());

                if (isActivePlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updatePlaylist();
                }

                activity.invalidateOptionsMenu();
            }

            // The spinner is hidden even when the manager had no playlist to hand over.
            activity.hideRefreshProgress();
        } else if ("com.calrera.lagurohanilirik.Podcast12948.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // nothing to do
        } else if ("com.calrera.lagurohanilirik.Podcast12948.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString;
            statusString = intent.getStringExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.STATUS");

            // A missing status leaves the spinner unchanged.
            if (statusString != null) {
                PlaylistStatus status;
                try {
                    // An unknown status name throws IllegalArgumentException, and the broadcast is
                    // then ignored.
                    status = PlaylistStatus.valueOf(statusString);
                } catch (IllegalArgumentException e) {
                    return;
                }

                switch (status) {
                    // Only an expansion failure ends the refresh spinner; other error statuses
                    // leave the screen as it is.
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
