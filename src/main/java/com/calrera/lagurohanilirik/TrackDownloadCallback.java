package com.calrera.lagurohanilirik;

/**
 * Result of Podcast12947's asset or remote file lookup, called on the task's thread. The dialog
 * shows the item's own title and description; a failure shows the error dialog.
 */
public class TrackDownloadCallback implements TrackTagsListener
	{
		final Podcast12947 activity;
		final AudioItem item;

		public TrackDownloadCallback(Podcast12947 activity, AudioItem item)
			{
				this.activity = activity;
				this.item = item;
			}

		public void onTrackTags(String title, String artist, String album, String year)
			{
				activity.showTrackInfo(item, ListenerStats.empty());
			}

		public void onTrackTagsFailed()
			{
				activity.infoLoadTask = null;
				activity.infoItem = null;
				activity.runOnUiThread(new Podcast12947.AssetErrorRunnable(activity, item));
			}
	}
