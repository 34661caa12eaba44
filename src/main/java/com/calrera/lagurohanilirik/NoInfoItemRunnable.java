package com.calrera.lagurohanilirik;

/**
 * Closes Podcast12947's "getting track info" dialog when there is no item to look up.
 */
public class NoInfoItemRunnable implements Runnable
	{
		final Podcast12947 activity;

		public NoInfoItemRunnable(Podcast12947 activity)
			{
				this.activity = activity;
			}

		public void run()
			{
				activity.removeDialog(3);
			}
	}
