/*
 * Listens for the ringtone service's result broadcasts on behalf of the activity. onReceive reads
 * the action and compares it with the success and error actions, and it changes no state of the
 * activity.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12945$SetRingtoneReceiver extends BroadcastReceiver {
    final Podcast12945 activity;
    
    public Podcast12945$SetRingtoneReceiver(Podcast12945 podcast12945) {
        super();
        activity = podcast12945;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.calrera.lagurohanilirik.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.calrera.lagurohanilirik.SetRingtoneService.ERROR".equals(action);
        }
    }
}
