package com.calrera.lagurohanilirik;

import android.widget.ScrollView;

/**
 * Puts Podcast12948's track info dialog back at its saved scroll position once it is laid out.
 */
public class ScrollToEndRunnable implements Runnable {
    private final Podcast12948 activity;
    private final ScrollView scrollView;

    public ScrollToEndRunnable(Podcast12948 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        if (activity.showingTrackInfo) scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
