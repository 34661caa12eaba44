package com.calrera.lagurohanilirik;

/**
 * A track's info could not be read: Podcast12945 closes the "getting track info" dialog and shows
 * its error dialog.
 */
class Podcast12945_ShowErrorRunnable implements Runnable {
    final Podcast12945 podcast;
    final AudioItem audioItem;

    Podcast12945_ShowErrorRunnable(Podcast12945 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public void run() {
        podcast.removeDialog(3);
        podcast.showDialog(0);
    }
}
