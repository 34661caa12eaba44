package com.calrera.lagurohanilirik;

/**
 * Result of a stream's info lookup on Podcast12945. Called on the task's thread. A stream whose
 * stats page cannot be read is remembered, so it is not asked again; its info shows without stats.
 */
class ShowTrackInfoCallback implements StreamInfoListener {
    final Podcast12945 podcast;
    final AudioItem audioItem;

    ShowTrackInfoCallback(Podcast12945 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public void onStreamInfo(ListenerStats stats) {
        Podcast12945.postTrackMetadata(podcast, audioItem, stats);
    }

    @Override
    public void onStreamInfoFailed() {
        String url = audioItem.getUri();
        if (Podcast12945.isNewTrackHtml(podcast, url)) {
            podcast.lastTrackHtml = url;
        }
        Podcast12945.postTrackMetadata(podcast, audioItem, ListenerStats.empty());
    }
}
