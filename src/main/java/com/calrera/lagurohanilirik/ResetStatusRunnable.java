package com.calrera.lagurohanilirik;

/**
 * Posted when the shown track's file was deleted: clears the "deleted" status of
 * Podcast12945_Episode after a while.
 */
class ResetStatusRunnable implements Runnable {
    final Podcast12945_Episode$AudioCacheServiceReceiver receiver;

    ResetStatusRunnable(Podcast12945_Episode$AudioCacheServiceReceiver receiver) {
        this.receiver = receiver;
    }

    public void run() {
        this.receiver.episode.updateStatusText(CacheStatus.READY);
    }
}
