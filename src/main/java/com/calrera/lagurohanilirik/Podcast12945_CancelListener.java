package com.calrera.lagurohanilirik;

import android.content.DialogInterface;

/**
 * Back on Podcast12945's track info dialog: as OK, the dialog is no longer showing.
 */
class Podcast12945_CancelListener implements DialogInterface.OnCancelListener {
    final Podcast12945 podcast;

    Podcast12945_CancelListener(Podcast12945 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        podcast.showingTrackInfo = false;
        Podcast12945.resetTrackInfoScroll(podcast);
    }
}
