/*
 * Mirrors playback broadcasts from the audio service onto the list screen. State changes redraw
 * the list, position updates move the seek bar and the elapsed-time label, and errors go to the
 * status line. Every branch is gated on isPlayingCurrentPlaylist, so broadcasts about a playlist
 * other than the one shown, or arriving while the service is unbound, are dropped.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast12948$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast12948 activity;

    public Podcast12948$AudioServiceReceiver(Podcast12948 podcast12948) {
        super();
        activity = podcast12948;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // isPlayingCurrentPlaylist is false whenever audioService or the playlist is null, so
        // nothing here runs between onStop, which unbinds, and the next service connection.
        if (activity.isPlayingCurrentPlaylist()) {
            if ("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.calrera.lagurohanilirik.extra.STATE");
                intent.getIntExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 0);

                // The rows draw the play state from the playlist, so a redraw is enough to show
                // the new state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar, neither the bar nor the elapsed-time label is touched.
                if (activity.seekBar != null) {
                    // The same position value, defaulting to 0, drives both the seek bar progress
                    // and the text passed to FormatUtils.formatMillis, so both show one moment of
                    // playback.
                    int seekPosition = intent.getIntExtra("com.calrera.lagurohanilirik.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);

                    String currentTime = FormatUtils.formatMillis(seekPosition);
                    // The label is looked up once and cached in the activity field, so later
                    // position updates skip the view search.
                    if (activity.timeCurrentView == null) {
                        activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
                    }
                    if (activity.timeCurrentView != null) {
                        activity.timeCurrentView.setText(currentTime);
                    }
                }
            } else if ("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Don't care
            } else if ("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED".equals(action)) {
                // Don't care
            } else if ("com.calrera.lagurohanilirik.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
                // setStatusText also stores the text in statusText, so the error survives
                // recreation through onSaveInstanceState.
                if (errorMessage != null) {
                    activity.setStatusText(errorMessage);
                }
            }
        }
    }
}
