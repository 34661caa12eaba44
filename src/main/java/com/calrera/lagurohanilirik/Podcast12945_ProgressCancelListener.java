package com.calrera.lagurohanilirik;

import android.content.DialogInterface;

/**
 * Back on Podcast12945's "getting track info" dialog: the lookup is cancelled and forgotten, so
 * no late result opens the info dialog.
 */
class Podcast12945_ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Podcast12945 podcast;

    Podcast12945_ProgressCancelListener(Podcast12945 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (podcast.pendingTask != null) {
            podcast.pendingTask.cancel(true);
        }
        Podcast12945.clearPendingTask(podcast);
        Podcast12945.clearPendingItem(podcast);
    }
}
