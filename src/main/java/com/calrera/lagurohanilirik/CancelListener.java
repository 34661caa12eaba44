package com.calrera.lagurohanilirik;

import android.content.DialogInterface;

/**
 * Back on Podcast12947's track info dialog: as OK, the dialog closes and its scroll position is
 * dropped.
 */
public class CancelListener implements DialogInterface.OnCancelListener
	{
		final Podcast12947 activity;

		public CancelListener(Podcast12947 activity)
			{
				this.activity = activity;
			}

		public void onCancel(DialogInterface dialog)
			{
				activity.showingTrackInfo = false;
				activity.trackInfoScrollY = 0;
			}
	}
