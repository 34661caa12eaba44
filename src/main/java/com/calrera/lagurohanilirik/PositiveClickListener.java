package com.calrera.lagurohanilirik;

import android.content.DialogInterface;

/**
 * OK on Podcast12947's track info dialog: the dialog closes and its scroll position is dropped.
 */
public class PositiveClickListener implements DialogInterface.OnClickListener
	{
		final Podcast12947 activity;

		public PositiveClickListener(Podcast12947 activity)
			{
				this.activity = activity;
			}

		public void onClick(DialogInterface dialog, int which)
			{
				activity.showingTrackInfo = false;
				activity.trackInfoScrollY = 0;
			}
	}
