package com.calrera.lagurohanilirik;

import android.content.DialogInterface;

/**
 * OK of Podcast12945's track info dialog: the dialog is no longer showing and its scroll resets.
 */
class Podcast12945_OkListener implements DialogInterface.OnClickListener {
    final Podcast12945 podcast;

    Podcast12945_OkListener(Podcast12945 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        podcast.showingTrackInfo = false;
        Podcast12945.resetTrackInfoScroll(podcast);
    }
}
