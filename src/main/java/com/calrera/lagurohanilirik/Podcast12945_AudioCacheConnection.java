package com.calrera.lagurohanilirik;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Podcast12945's connection to AudioCacheService: it sets the screen's cache service, hands it to
 * the list and loads the screen's cache file, which onStop saves.
 */
class Podcast12945_AudioCacheConnection implements ServiceConnection {
    final Podcast12945 podcast;

    Podcast12945_AudioCacheConnection(Podcast12945 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        podcast.audioCacheService = ((AudioCacheService.AudioCacheServiceBinder)service).getService();
        podcast.audioCacheBound = true;
        PlaylistAdapter listAdapter = (PlaylistAdapter)podcast.getListAdapter();
        if (listAdapter != null) {
            listAdapter.setAudioCacheService(podcast.audioCacheService);
        }
        podcast.audioCacheService.select("Podcast12945_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        podcast.audioCacheService = null;
        podcast.audioCacheBound = false;
    }
}
