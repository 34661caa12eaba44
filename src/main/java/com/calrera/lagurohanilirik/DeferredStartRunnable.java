package com.calrera.lagurohanilirik;

/**
 * Starts Podcast12948's pending automatic playback, if any, by binding the list again.
 */
public class DeferredStartRunnable implements Runnable {
    private final Podcast12948 activity;

    public DeferredStartRunnable(Podcast12948 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.autoPlayPending) activity.bindListAdapter(activity.getListView());
    }
}
