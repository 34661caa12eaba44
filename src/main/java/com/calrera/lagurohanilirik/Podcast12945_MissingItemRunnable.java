package com.calrera.lagurohanilirik;

/**
 * The "getting track info" dialog has no track to load (e.g. after recreation): it is closed.
 */
class Podcast12945_MissingItemRunnable implements Runnable {
    final Podcast12945 podcast;

    Podcast12945_MissingItemRunnable(Podcast12945 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void run() {
        podcast.removeDialog(3);
    }
}
