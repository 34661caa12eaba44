package com.calrera.lagurohanilirik;

/**
 * Tick of Podcast12948's timer: runs its deferred work on the UI thread.
 */
public class ProgressTickCallback implements Runnable {
    private final Podcast12948 activity;

    public ProgressTickCallback(Podcast12948 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(activity.deferredRunnable);
    }
}
