/*
 * Lets the owning list activity react to the audio cache service. Status changes, and a LOADED
 * broadcast for this podcast's cache file, redraw the list rows. DOWNLOADED or ALREADY_IN_CACHE
 * carrying the autoplay extra plays that URL's position in the activity's playlist. DELETED and
 * ERROR show toasts. The receiver reads and writes the activity's playlist, audioService and
 * metadataTask fields directly. It is registered in the activity's onStart and unregistered in
 * onStop, so it only runs between those two calls.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast12951$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast12951 activity;	// owner
	
	public Podcast12951$AudioCacheServiceReceiver(Podcast12951 userInterfaceActivity) {
		this.activity = userInterfaceActivity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Podcast12951 owner = this.activity;
		String action = intent.getAction();
		if ("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// rebind the list to show change in download status
			BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED".equals(action) || 
				"com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String source = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
			if (source != null && source.length() > 0) {
				// The index stays -1 when there is no playlist or the URL is not in it. In that
				// case nothing is played, so downloads of items from other playlists never start
				// playback here.
				int index = -1;
				if (this.activity.playlist != null) {
					index = this.activity.playlist.indexOfUrl(source);
				}
				if (index != -1) {
					boolean isAutoPlay = intent.getBooleanExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
					if (isAutoPlay) {
                        // start playing the downloaded file
						if (this.activity.audioService != null) {
							this.activity.audioService.setPlaylist(this.activity.playlist);
            				this.activity.audioService.updatePlaylist();
							this.activity.audioService.setCacheEnabled(true);
                        }
						
						// The play intent is sent even when no service is bound yet.
						// startAudioService afterwards binds only if the activity is neither bound
						// nor binding. The player type value is the same one that onClick and
						// startAudioService send.
						Intent intent0 = new Intent(
								"com.calrera.lagurohanilirik.audio.action.PLAY", null, this.activity, AudioService.class);
						intent0.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", index);
						intent0.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
						this.activity.startService(intent0);
						this.activity.startAudioService();
					}
				}
			}
		} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED".equals(action)) {
			// display a message that the download has been deleted
			String source = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
			if (source != null && source.length() > 0) {
				// Only deletions of URLs that belong to this playlist are announced. Deletions
				// from other playlists pass without a toast.
				if (this.activity.playlist != null &&
						this.activity.playlist.indexOfUrl(source) != -1) {
					Toast.makeText(this.activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED".equals(action)) {
			String cacheFileName = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");
			// The cache service may report other cache files as loaded. Only the file this
			// activity selects in CacheServiceConnection starts a new metadata task and a redraw.
			if (cacheFileName != null &&
					cacheFileName.equals("Podcast12951_cache.dat")) {
		        this.activity.metadataTask = new MetadataTask(this.activity);
		        if (this.activity.metadataTask != null) {
		        	this.activity.metadataTask.execute();
		        }
				// rebind the list to show change in download status
				BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED".equals(action)) {
			;
		} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR".equals(action)) {
			// display a toast
			String errorMessage = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
			if (errorMessage != null && errorMessage.length() > 0) {
				Toast.makeText(this.activity, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}
}
