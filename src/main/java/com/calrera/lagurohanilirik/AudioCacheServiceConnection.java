package com.calrera.lagurohanilirik;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Podcast12947's cache connection: hands the bound service to the list adapter and selects the
 * podcast's cache file, which onStop saves again.
 */
public class AudioCacheServiceConnection implements ServiceConnection
	{
		final Podcast12947 activity;

		public AudioCacheServiceConnection(Podcast12947 activity)
			{
				this.activity = activity;
			}

		public void onServiceConnected(ComponentName name, IBinder service)
			{
				activity.audioCacheService = ((AudioCacheService.AudioCacheServiceBinder)service).getService();
				activity.audioCacheBound = true;
				PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
				if(adapter != null)
					{
						adapter.setAudioCacheService(activity.audioCacheService);
					}
				activity.audioCacheService.select("Podcast12947_cache.dat");
			}

		public void onServiceDisconnected(ComponentName name)
			{
				activity.audioCacheService = null;
				activity.audioCacheBound = false;
			}
	}
