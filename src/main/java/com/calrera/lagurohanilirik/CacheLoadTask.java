package com.calrera.lagurohanilirik;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Started when Podcast12947_cache.dat has loaded. A cached track whose file is gone from disk is
 * marked incomplete and READY, so it can be downloaded again; the list is then redrawn.
 */
public class CacheLoadTask extends AsyncTask<Void, Void, Void>
	{
		final Podcast12947 activity;

		public CacheLoadTask(Podcast12947 activity)
			{
				this.activity = activity;
			}

		@Override
		protected Void doInBackground(Void... params)
			{
				AudioCacheService service = activity.audioCacheService;
				Playlist playlist = activity.playlist;
				if((service != null) && (playlist != null))
					{
						for(int i = 0; (i < playlist.size()) && !isCancelled(); i++)
							{
								String uri = playlist.getUri(i);
								if(service.isCached(uri) && !activity.isFileCached(uri))
									{
										service.setCompleted(uri, false);
										service.setStatus(uri, CacheStatus.READY);
									}
							}
					}
				return null;
			}

		@Override
		protected void onPostExecute(Void result)
			{
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
			}
	}
