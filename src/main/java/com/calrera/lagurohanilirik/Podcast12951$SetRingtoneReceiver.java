/*
 * Receiver that the activity registers for the ringtone service's RINGTONE_SET and ERROR actions.
 * It keeps a reference to the owning activity and compares each incoming action against those two
 * names.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12951$SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast12951 activity;	// owner
	
	public Podcast12951$SetRingtoneReceiver(Podcast12951 userInterfaceActivity) {
		this.activity = userInterfaceActivity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"com.calrera.lagurohanilirik.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.calrera.lagurohanilirik.SetRingtoneService.ERROR".equals(action);
		}
	}
}
