package com.calrera.lagurohanilirik;

/**
 * The track of Podcast12948's info lookup could not be read: the "getting track info" dialog (3)
 * gives way to the error dialog (0).
 */
public class IoErrorRunnable implements Runnable {
    private final Podcast12948 activity;

    public IoErrorRunnable(Podcast12948 activity, AudioItem item) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.showDialog(0);
    }
}
