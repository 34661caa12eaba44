package com.calrera.lagurohanilirik;

import android.content.DialogInterface;

/**
 * Back on Podcast12947's "getting track info" dialog: the lookup is cancelled and forgotten, so it
 * is neither restored after rotation nor shown when it ends.
 */
public class CancelDialogListener implements DialogInterface.OnCancelListener
	{
		final Podcast12947 activity;

		public CancelDialogListener(Podcast12947 activity)
			{
				this.activity = activity;
			}

		public void onCancel(DialogInterface dialog)
			{
				if(activity.infoLoadTask != null)
					{
						activity.infoLoadTask.cancel(true);
					}
				activity.infoLoadTask = null;
				activity.infoItem = null;
			}
	}
