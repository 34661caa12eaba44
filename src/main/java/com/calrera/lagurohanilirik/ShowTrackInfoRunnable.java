package com.calrera.lagurohanilirik;

/**
 * Fills Podcast12948's track info from an item and its stream statistics, then swaps the
 * "getting track info" dialog (3) for the track info dialog (2). Runs on the UI thread.
 */
public class ShowTrackInfoRunnable implements Runnable {
    private final Podcast12948 activity;
    private final AudioItem item;
    private final ListenerStats info;

    public ShowTrackInfoRunnable(Podcast12948 activity, AudioItem item, ListenerStats info) {
        this.activity = activity;
        this.item = item;
        this.info = info;
    }

    @Override
    public void run() {
        Podcast12948.applyTrackInfo(activity, item, info);
        // onPrepareDialog fills dialog 2 only while showingTrackInfo is set.
        activity.showingTrackInfo = true;
        activity.removeDialog(3);
        activity.showDialog(2);
    }
}
