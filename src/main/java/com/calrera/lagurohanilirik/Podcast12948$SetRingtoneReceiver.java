/*
 * Listens for the ringtone service's success and error broadcasts while the list screen is
 * started; neither result changes anything on screen.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast12948$SetRingtoneReceiver extends BroadcastReceiver {
    final Podcast12948 activity;

    public Podcast12948$SetRingtoneReceiver(Podcast12948 podcast12948) {
        super();
        activity = podcast12948;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action;

        // Both actions registered in onStart reach this method, and no branch here touches the
        // activity.
        action = intent.getAction();

        if (!"com.calrera.lagurohanilirik.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.calrera.lagurohanilirik.SetRingtoneService.ERROR".equals(action);
        }
    }
}
