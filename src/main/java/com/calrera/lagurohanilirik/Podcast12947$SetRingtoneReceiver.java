/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the podcast list activity
 * and takes no action on either, whether the sound was set or could not be set.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12947$SetRingtoneReceiver extends BroadcastReceiver
	{
		final Podcast12947 activity;

		public Podcast12947$SetRingtoneReceiver(Podcast12947 activity)
			{
				super();
				this.activity = activity;
			}

		@Override
		public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if(!"com.calrera.lagurohanilirik.SetRingtoneService.RINGTONE_SET".equals(action))
					{
						// Nothing is done when the ringtone was set or could not be set
						"com.calrera.lagurohanilirik.SetRingtoneService.ERROR".equals(action);
					}
			}
	}
