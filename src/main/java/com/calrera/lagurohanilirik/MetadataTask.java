package com.calrera.lagurohanilirik;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Started when Podcast12951_cache.dat has loaded. A cached track whose file is gone from disk is
 * marked incomplete and READY, so it can be downloaded again; the list is then redrawn.
 */
public class MetadataTask extends AsyncTask<Void, Void, Void> {
	final Podcast12951 activity;

	public MetadataTask(Podcast12951 activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		AudioCacheService cacheService = this.activity.cacheService;
		Playlist playlist = this.activity.playlist;
		if (cacheService != null && playlist != null) {
			for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
				String uri = playlist.getUri(i);
				if (cacheService.isCached(uri) && !this.activity.isCachedFileAvailable(uri)) {
					cacheService.setCompleted(uri, false);
					cacheService.setStatus(uri, CacheStatus.READY);
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
