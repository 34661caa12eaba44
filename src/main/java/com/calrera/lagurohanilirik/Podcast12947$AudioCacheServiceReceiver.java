/*
 * Turns broadcasts from the audio cache service into screen or playback steps on the podcast list
 * activity. Status changes and a loaded cache index redraw the list. A finished or already-cached
 * download that was requested with autoplay starts that track in the audio service. A deleted file
 * from the playlist, or an error that has text, becomes a long toast. The receiver reads and
 * writes the activity's package-visible fields directly, and the activity registers it in onStart
 * and unregisters it in onStop.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast12947$AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Activity whose list, playlist and services each broadcast acts on; set once in the
		 * constructor.
		 */
		final Podcast12947 activity;

		public Podcast12947$AudioCacheServiceReceiver(Podcast12947 activity)
			{
				super();
				this.activity = activity;
			}

		@Override
		public void onReceive(Context context, Intent intent)
			{
				Podcast12947 mainActivity = activity;
				String action = intent.getAction();
				if("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE".equals(action))
					{
						// The status for another audio file changed, redraw list if visible
						BaseAdapter adapter = (BaseAdapter)mainActivity.getListAdapter();
						// getListAdapter is null until bindListAdapter has run, so a redraw that
						// arrives before the list is bound is skipped.
						if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
					}
				else if("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED".equals(action) ||
						"com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
					{
						// Audio finished downloading, or was already in cache
						String fromUri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
						// A missing or empty URI can't be matched to a track, so the broadcast is
						// ignored.
						if((fromUri != null) && (fromUri.length() > 0))
							{
								// Stays -1 when there is no playlist yet, and the check below
								// treats that the same as a URI that is not in the playlist.
								int playlistIndex = -1;
								if(mainActivity.playlist != null)
									{
										playlistIndex = mainActivity.playlist.indexOfUrl(fromUri);
									}
								boolean autoPlay = intent.getBooleanExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
								// Both conditions must hold: a plain download (context group 12
								// sends autoplay false) is only cached and is never played here.
								if((playlistIndex != -1) && (autoPlay))
									{
										// Start playing the track that was requested with autoplay
										if(mainActivity.audioService != null)
											{
												// The service gets this playlist first, so the
												// TRACK_INDEX sent below refers to the same list the
												// index was looked up in.
												mainActivity.audioService.setPlaylist(mainActivity.playlist);
												mainActivity.audioService.updatePlaylist();
												mainActivity.audioService.setCacheEnabled(true);
											}
										// The play request goes through startService, so it also
										// reaches a service that isn't bound yet;
										// startAudioService then binds only if no bind is done or
										// in flight.
										Intent serviceIntent = new Intent(
												"com.calrera.lagurohanilirik.audio.action.PLAY", null,
												mainActivity, AudioService.class);
										serviceIntent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", playlistIndex);
										serviceIntent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
										mainActivity.startService(serviceIntent);
										mainActivity.startAudioService();
									}
							}
					}
				else if("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED".equals(action))
					{
						// Audio file was deleted
						String fromUri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
						if((fromUri != null) && (fromUri.length() > 0))
							{
								if((mainActivity.playlist != null) &&
										(mainActivity.playlist.indexOfUrl(fromUri) != -1))
									{
										// This is to a file in the playlist, show toast that file was deleted
										Toast.makeText(mainActivity, R.string.downloaded_file_deleted,
												Toast.LENGTH_LONG).show();
									}
							}
					}
				else if("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED".equals(action))
					{
						// Cache index file has been loaded
						String loadedFile = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");
						// Only the cache index file this activity uses triggers the load task;
						// LOADED broadcasts for any other file name are ignored.
						if((loadedFile != null) &&
								(loadedFile.equals("Podcast12947_cache.dat")))
							{
								// Start the cache load task
								mainActivity.cacheLoadTask = new CacheLoadTask(mainActivity);
								if(mainActivity.cacheLoadTask != null)
									{
										mainActivity.cacheLoadTask.execute();
									}
								BaseAdapter adapter = (BaseAdapter)mainActivity.getListAdapter();
								if(adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
							}
					}
				else if("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR".equals(action))
					{
						String errorMessage = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
						// Errors with a null or empty message show no toast.
						if((errorMessage != null) && (errorMessage.length() > 0))
							{
								Toast.makeText(mainActivity, errorMessage, Toast.LENGTH_LONG).show();
							}
					}
			}
	}
