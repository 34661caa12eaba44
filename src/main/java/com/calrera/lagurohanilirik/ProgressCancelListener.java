package com.calrera.lagurohanilirik;

import android.content.DialogInterface;

/**
 * Back on the "getting track info" dialog: the lookup is cancelled and forgotten.
 */
public class ProgressCancelListener implements DialogInterface.OnCancelListener {

    private final Podcast12953 activity;

    public ProgressCancelListener(Podcast12953 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.runningTask != null) {
            activity.runningTask.cancel(true);
        }
        activity.runningTask = null;
        activity.trackInfoItem = null;
    }
}
