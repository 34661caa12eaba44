package com.calrera.lagurohanilirik;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Podcast12945's connection to AudioService: it alone sets the screen's service and bound flag.
 * A pending playlist start runs once the service is there.
 */
class Podcast12945_AudioServiceConnection implements ServiceConnection {
    final Podcast12945 podcast;

    Podcast12945_AudioServiceConnection(Podcast12945 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        podcast.audioService = ((AudioService.AudioServiceBinder)service).getService();
        podcast.audioServiceBound = true;
        if (podcast.pendingPlaylistSync) {
            podcast.runOnUiThread(podcast.pendingRunnable);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        podcast.audioService = null;
        podcast.audioServiceBound = false;
        Podcast12945.clearPlaybackMonitor(podcast);
    }
}
