package com.calrera.lagurohanilirik;

import android.content.DialogInterface;

/**
 * Back on Podcast12948's track info dialog: as its OK button.
 */
public class InfoCancelListener implements DialogInterface.OnCancelListener {
    private final Podcast12948 activity;

    public InfoCancelListener(Podcast12948 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
        activity.trackInfoScrollY = 0;
    }
}
