package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Swaps in a loaded or expanded playlist. wasPlayingPlaylist must be computed before the swap,
 * because afterwards activity.playlist is already the new one. A service with no playlist counts
 * as playing this one, so it is given the new playlist.
 */
public class Podcast12947$PlaylistManagerReceiver extends BroadcastReceiver
	{
		final Podcast12947 activity;

		public Podcast12947$PlaylistManagerReceiver(Podcast12947 activity)
			{
				super();
				this.activity = activity;
			}

		@Override
		public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if("com.calrera.lagurohanilirik.Podcast12947.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
					{
						// Remember whether the audio service plays this activity's playlist
						boolean wasPlayingPlaylist =
							((activity.audioService != null) &&
							 ((activity.audioService.getPlaylist() == null) ||
							  (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))));
						// Repeat mode is the stored one; shuffle comes from the activity.
						RepeatMode savedRepeatMode = PodcastPreferences.getRepeatMode(activity);
						ShuffleMode savedShuffleMode = activity.getShuffleMode();
						// Set playlist to the newly loaded one
						Playlist newPlaylist = Podcast12947_PlaylistManager.getCurrentPlaylist();
						if(newPlaylist != null)
							{
								activity.playlist = newPlaylist;
								activity.playlist.setRepeatMode(savedRepeatMode);
								activity.playlist.setShuffleMode(savedShuffleMode);
								// Sync the new playlist with the one in the audio service
								activity.syncServicePlaylist(activity.playlist);
								// Update list adapter now that data is available
								activity.bindListAdapter(activity.getListView());
								// A loaded playlist is saved again at once. An expanded one is
								// not, because the expand request already asked the manager to
								// save after expanding.
								activity.savePlaylist();
								if(wasPlayingPlaylist)
									{
										activity.audioService.setPlaylist(activity.playlist);
										activity.audioService.updatePlaylist();
									}
								// Rebuilds the menu so go-to-current-track reflects the new
								// playlist.
								activity.invalidateOptionsMenu();
							}
					}
				else if("com.calrera.lagurohanilirik.Podcast12947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
					{
						// No saved playlist, expand it now
						activity.expandPlaylist();
					}
				else if("com.calrera.lagurohanilirik.Podcast12947.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
					{
						// Remember whether the audio service plays this activity's playlist
						boolean wasPlayingPlaylist =
							((activity.audioService != null) &&
							 ((activity.audioService.getPlaylist() == null) ||
							  (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))));
						RepeatMode savedRepeatMode = PodcastPreferences.getRepeatMode(activity);
						ShuffleMode savedShuffleMode = activity.getShuffleMode();
						// Set newly expanded playlist
						Playlist newPlaylist = Podcast12947_PlaylistManager.getCurrentPlaylist();
						// When no playlist came back, only the spinner is hidden below.
						if(newPlaylist != null)
							{
								activity.playlist = newPlaylist;
								activity.playlist.setRepeatMode(savedRepeatMode);
								activity.playlist.setShuffleMode(savedShuffleMode);
								// Sync the new playlist with the one in the audio service
								activity.syncServicePlaylist(activity.playlist);
								// Update list adapter now that data is available
								activity.bindListAdapter(activity.getListView());
								if(wasPlayingPlaylist)
									{
										activity.audioService.setPlaylist(activity.playlist);
										activity.audioService.updatePlaylist();
									}
								activity.invalidateOptionsMenu();
							}
						// Hide refresh indicator
						activity.hideRefreshProgress();
					}
				else if("com.calrera.lagurohanilirik.Podcast12947.PlaylistManager.broadcast.ERROR".equals(action))
					{
						String loadStatusString = intent.getStringExtra(
								"com.calrera.lagurohanilirik.PlaylistManager.extra.STATUS");
						if(loadStatusString != null)
							{
								// valueOf throws IllegalArgumentException for a name that is not
								// in PlaylistStatus.
								PlaylistStatus loadStatus = PlaylistStatus.valueOf(loadStatusString);
								switch(loadStatus)
									{
										// Only ERROR_EXPANDING hides the spinner; other error
										// statuses leave it running.
										case ERROR_EXPANDING:
											// Hide refresh indicator
											activity.hideRefreshProgress();
											break;
										default:
											break;
									}
							}
					}
			}
	}
