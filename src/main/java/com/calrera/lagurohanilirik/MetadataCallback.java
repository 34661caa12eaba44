package com.calrera.lagurohanilirik;

/**
 * Result of reading a bundled or remote file's tags. The item is shown from its own title and
 * description; a file that cannot be read shows the error instead.
 */
public class MetadataCallback implements TrackTagsListener {

    private final Podcast12953 activity;
    private final AudioItem item;

    public MetadataCallback(Podcast12953 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackTags(String title, String artist, String album, String year) {
        activity.loadTrackInfo(item, ListenerStats.empty());
    }

    @Override
    public void onTrackTagsFailed() {
        activity.runningTask = null;
        activity.trackInfoItem = null;
        activity.runOnUiThread(new TrackInfoErrorRunnable(activity, item));
    }
}
