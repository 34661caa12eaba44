package com.calrera.lagurohanilirik;

/**
 * The track info of an item could not be read: the "getting track info" dialog (3) gives way to
 * the error dialog (0).
 */
public class TrackInfoErrorRunnable implements Runnable {

    private final Podcast12953 activity;

    public TrackInfoErrorRunnable(Podcast12953 activity, AudioItem item) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.showDialog(0);
    }
}
