package com.calrera.lagurohanilirik;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Run once Podcast12948's cache file is loaded: a track the cache lists as downloaded whose file
 * is gone from disk is marked not downloaded again, then the list is redrawn.
 */
public class TrackInfoRefreshTask extends AsyncTask<Void, Void, Void> {
    private final Podcast12948 activity;

    public TrackInfoRefreshTask(Podcast12948 activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        AudioCacheService cache = activity.audioCache;
        Playlist playlist = activity.playlist;
        if (cache != null && playlist != null) {
            for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
                String url = playlist.getUri(i);
                if (cache.isCached(url) && !activity.isCacheFilePresent(url)) {
                    cache.setCompleted(url, false);
                    cache.setStatus(url, CacheStatus.READY);
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
