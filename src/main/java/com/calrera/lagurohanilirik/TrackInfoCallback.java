package com.calrera.lagurohanilirik;

/**
 * Result of a live stream's info lookup. A stream whose info could not be read is remembered in
 * lastHtml, so it is not asked again; its item is then shown without statistics.
 */
public class TrackInfoCallback implements StreamInfoListener {

    private final Podcast12953 activity;
    private final AudioItem item;

    public TrackInfoCallback(Podcast12953 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onStreamInfo(ListenerStats stats) {
        activity.loadTrackInfo(item, stats);
    }

    @Override
    public void onStreamInfoFailed() {
        activity.lastHtml = item.getUri();
        activity.loadTrackInfo(item, ListenerStats.empty());
    }
}
