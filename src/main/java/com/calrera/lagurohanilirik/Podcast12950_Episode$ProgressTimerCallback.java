package com.calrera.lagurohanilirik;

import android.view.View;

/**
 * Tick of the episode screen's progress timer. It runs off the UI thread, so it posts to the
 * screen's handler, which shows the time text once it is hidden.
 */
public class Podcast12950_Episode$ProgressTimerCallback implements Runnable {
    final Podcast12950_Episode episode;

    public Podcast12950_Episode$ProgressTimerCallback(Podcast12950_Episode episode) {
        this.episode = episode;
    }

    public void run() {
        episode.handler.post(new Runnable() {
            public void run() {
                if (episode.currentTimeText != null && episode.currentTimeText.getVisibility() == View.GONE) {
                    episode.currentTimeText.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
