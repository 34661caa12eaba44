package com.calrera.lagurohanilirik;

import android.content.DialogInterface;

/**
 * OK of Podcast12948's track info dialog: the dialog is no longer shown, so its scroll position
 * starts at the top next time.
 */
public class InfoDismissListener implements DialogInterface.OnClickListener {
    private final Podcast12948 activity;

    public InfoDismissListener(Podcast12948 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
        activity.trackInfoScrollY = 0;
    }
}
