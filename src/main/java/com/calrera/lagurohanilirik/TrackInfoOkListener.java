package com.calrera.lagurohanilirik;

import android.content.DialogInterface;

/**
 * OK of the track info dialog: the info is no longer shown, and a later one starts at the top.
 */
public class TrackInfoOkListener implements DialogInterface.OnClickListener {

    private final Podcast12953 activity;

    public TrackInfoOkListener(Podcast12953 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
        activity.trackInfoScrollY = 0;
    }
}
