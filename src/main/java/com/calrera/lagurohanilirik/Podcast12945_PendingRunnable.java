package com.calrera.lagurohanilirik;

/**
 * The pending playlist start of Podcast12945: with the service bound, track 0 is played when the
 * service is stopped, or paused on another playlist; the request is then cleared.
 */
class Podcast12945_PendingRunnable implements Runnable {
    final Podcast12945 podcast;

    Podcast12945_PendingRunnable(Podcast12945 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void run() {
        AudioService audioService = podcast.audioService;
        if (podcast.pendingPlaylistSync && podcast.playlist != null && audioService != null) {
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !podcast.isPlayingThisPlaylist())) {
                Podcast12945.playFirstTrack(podcast);
            }
            Podcast12945.clearPendingPlaylistSync(podcast);
        }
    }
}
