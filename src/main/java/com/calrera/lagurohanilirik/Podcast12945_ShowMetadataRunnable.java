package com.calrera.lagurohanilirik;

/**
 * Shows a track's info on Podcast12945: fills the fields, closes the "getting track info" dialog
 * and opens the info dialog, which onPrepareDialog fills while showingTrackInfo is set.
 */
class Podcast12945_ShowMetadataRunnable implements Runnable {
    final Podcast12945 podcast;
    final AudioItem audioItem;
    final ListenerStats listenerStats;

    Podcast12945_ShowMetadataRunnable(Podcast12945 podcast, AudioItem audioItem, ListenerStats listenerStats) {
        this.podcast = podcast;
        this.audioItem = audioItem;
        this.listenerStats = listenerStats;
    }

    @Override
    public void run() {
        Podcast12945.applyTrackMetadata(podcast, audioItem, listenerStats);
        podcast.showingTrackInfo = true;
        podcast.removeDialog(3);
        podcast.showDialog(2);
    }
}
