/*
 * Receives the set-ringtone service's RINGTONE_SET and ERROR broadcasts for the podcast list
 * screen, which creates it with itself, registers it in onStart and unregisters it in onStop.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12953$SetRingtoneReceiver extends BroadcastReceiver {

    final Podcast12953 activity;

    public Podcast12953$SetRingtoneReceiver(Podcast12953 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.calrera.lagurohanilirik.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.calrera.lagurohanilirik.SetRingtoneService.ERROR".equals(action);
        }
    }
}
