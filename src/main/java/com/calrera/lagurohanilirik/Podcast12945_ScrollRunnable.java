package com.calrera.lagurohanilirik;

import android.widget.ScrollView;

/**
 * Puts the track info text back at the scroll position saved while the dialog was showing.
 */
class Podcast12945_ScrollRunnable implements Runnable {
    final Podcast12945 podcast;
    final ScrollView scrollView;

    Podcast12945_ScrollRunnable(Podcast12945 podcast, ScrollView scrollView) {
        this.podcast = podcast;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        if (podcast.showingTrackInfo) {
            scrollView.scrollTo(0, podcast.trackInfoScrollY);
        }
    }
}
