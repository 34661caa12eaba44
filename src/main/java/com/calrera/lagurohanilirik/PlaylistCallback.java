package com.calrera.lagurohanilirik;

/**
 * Tick of the list screen's timer: runs its refresh on the UI thread.
 */
public class PlaylistCallback implements Runnable {

    private final Podcast12953 activity;

    public PlaylistCallback(Podcast12953 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(activity.refreshRunnable);
    }
}
