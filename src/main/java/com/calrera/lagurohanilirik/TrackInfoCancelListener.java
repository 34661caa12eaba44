package com.calrera.lagurohanilirik;

import android.content.DialogInterface;

/**
 * Back on the track info dialog: as its OK button.
 */
public class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

    private final Podcast12953 activity;

    public TrackInfoCancelListener(Podcast12953 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
        activity.trackInfoScrollY = 0;
    }
}
