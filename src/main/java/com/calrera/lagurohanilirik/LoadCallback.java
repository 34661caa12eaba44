package com.calrera.lagurohanilirik;

/**
 * Result of an asset's or file's tag lookup on Podcast12945. Called on the task's thread. The
 * info dialog shows the item's own title and description; a failed lookup shows the error.
 */
class LoadCallback implements TrackTagsListener {
    final Podcast12945 podcast;
    final AudioItem audioItem;

    LoadCallback(Podcast12945 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public void onTrackTags(String title, String artist, String album, String year) {
        Podcast12945.postTrackMetadata(podcast, audioItem, ListenerStats.empty());
    }

    @Override
    public void onTrackTagsFailed() {
        Podcast12945.clearPendingTask(podcast);
        Podcast12945.clearPendingItem(podcast);
        podcast.runOnUiThread(new Podcast12945_ShowErrorRunnable(podcast, audioItem));
    }
}
