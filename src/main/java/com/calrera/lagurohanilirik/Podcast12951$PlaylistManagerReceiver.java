package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * LOADED and EXPANDED both install the manager's playlist with the stored repeat mode and the
 * current shuffle mode, attach it to the service, and rebind the list. LOADED also saves the
 * playlist, while EXPANDED also hides the refresh spinner. NOT_LOADED builds a new playlist.
 */
public class Podcast12951$PlaylistManagerReceiver extends BroadcastReceiver {
	final Podcast12951 activity;	// owner
	
	public Podcast12951$PlaylistManagerReceiver(Podcast12951 userInterfaceActivity) {
		this.activity = userInterfaceActivity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.calrera.lagurohanilirik.Podcast12951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the playlist is replaced, so it compares the service's list with the
			// previous playlist. It is also true when the service has no list yet.
			boolean isPlaylistPlaying = this.activity.audioService != null &&
					(this.activity.audioService.getPlaylist() == null ||
							this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
			RepeatMode repeatMode = PodcastPreferences.getRepeatMode(this.activity);
			ShuffleMode shuffleMode = this.activity.getShuffleMode();
        	
        	// share a single instance of playlist
        	Playlist newList = Podcast12951_PlaylistManager.getCurrentPlaylist();
			if (newList != null) {
				this.activity.playlist = newList;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setShuffleMode(shuffleMode);

				// keep the audio service running on the new playlist
				this.activity.attachPlaylistToService(this.activity.playlist);
			
				this.activity.bindListAdapter(this.activity.getListView());
				this.activity.savePlaylist();
				
				if (isPlaylistPlaying) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.updatePlaylist();
				}
				
				// Makes onPrepareOptionsMenu re-evaluate the current-track entry for the new
				// playlist.
				this.activity.invalidateOptionsMenu();
			}
		} else if ("com.calrera.lagurohanilirik.Podcast12951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    		// no saved playlist, so build one
			this.activity.expandPlaylist();
		} else if ("com.calrera.lagurohanilirik.Podcast12951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean isPlaylistPlaying = this.activity.audioService != null &&
					(this.activity.audioService.getPlaylist() == null ||
							this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
			RepeatMode repeatMode = PodcastPreferences.getRepeatMode(this.activity);
			ShuffleMode shuffleMode = this.activity.getShuffleMode();
        	
        	// share a single instance of playlist
        	Playlist newList = Podcast12951_PlaylistManager.getCurrentPlaylist();
			if (newList != null) {
				this.activity.playlist = newList;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setShuffleMode(shuffleMode);

				// keep the audio service running on the new playlist
				this.activity.attachPlaylistToService(this.activity.playlist);
			
				this.activity.bindListAdapter(this.activity.getListView());
				
				if (isPlaylistPlaying) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.updatePlaylist();
				}
				
				this.activity.invalidateOptionsMenu();
			}
			
			// stop the refresh progress indicator
			this.activity.hideRefreshProgress();
		} else if ("com.calrera.lagurohanilirik.Podcast12951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			;
		} else if ("com.calrera.lagurohanilirik.Podcast12951.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws IllegalArgumentException for a status name that PlaylistStatus
				// does not define.
				PlaylistStatus serviceStatus = PlaylistStatus.valueOf(status);
				switch (serviceStatus) {
				case ERROR_EXPANDING:
					// stop the spinner
					this.activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
