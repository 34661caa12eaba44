/*
 * Mirrors AudioService broadcasts onto the podcast list screen, but only while the service holds
 * the activity's own playlist, as isPlayingPlaylist reports; broadcasts about any other list are
 * dropped. State changes redraw the list, position updates move the seek bar and time label, and
 * error messages go to the status text.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast12953$AudioServiceReceiver extends BroadcastReceiver {

    final Podcast12953 activity;

    public Podcast12953$AudioServiceReceiver(Podcast12953 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (activity.isPlayingPlaylist()) {
            if ("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.calrera.lagurohanilirik.extra.STATE");
                int playerType = intent.getIntExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 0);
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The seek position goes both to the bar and, through formatTime, to the
                    // current-time label. seekBar is null after onStop, and then the else branch
                    // runs instead.
                    int seekPosition = intent.getIntExtra("com.calrera.lagurohanilirik.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTimeText(Podcast12953.formatTime(seekPosition));
                } else {
                    Podcast12953.updatePlaybackControls();
                }
            } else if ("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Podcast12953.updateNowPlayingText();
            } else if (!"com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED".equals(action)
                    && "com.calrera.lagurohanilirik.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this body. A null message leaves the status text as it was.
                String message = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
                if (message != null) {
                    activity.setStatusText(message);
                }
            }
        }
    }
}
