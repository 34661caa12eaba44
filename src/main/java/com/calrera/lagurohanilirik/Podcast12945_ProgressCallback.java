package com.calrera.lagurohanilirik;

/**
 * Tick of Podcast12945's progress timer, which runs off the UI thread: it runs the screen's
 * pending runnable on the UI thread.
 */
class Podcast12945_ProgressCallback implements Runnable {
    final Podcast12945 podcast;

    Podcast12945_ProgressCallback(Podcast12945 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void run() {
        podcast.runOnUiThread(podcast.pendingRunnable);
    }
}
