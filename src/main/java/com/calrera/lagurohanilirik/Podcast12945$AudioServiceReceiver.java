/*
 * Reflects the audio service's broadcasts in the activity, but only while the service holds the
 * same playlist as the activity. State changes redraw the list, position changes move the seek bar
 * and the time text, and errors replace the title text. The remaining actions need no work here.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast12945$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast12945 activity;
    
    public Podcast12945$AudioServiceReceiver(Podcast12945 podcast12945) {
        super();
        activity = podcast12945;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlayingThisPlaylist is true whenever the service holds the same playlist, whatever its
        // play state, so broadcasts about another playlist are dropped.
        if (this.activity.isPlayingThisPlaylist()) {
            if ("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.calrera.lagurohanilirik.extra.STATE");
                intent.getIntExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 0);
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } // action audio player state change
            else if ("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop sets seekBar to null, so after a stop this branch moves nothing.
                if (activity.seekBar != null) {
                    // The position arrives in milliseconds and defaults to 0; formatSeekPosition
                    // turns it into text through FormatUtils.formatMillis.
                    int seekPosition = intent.getIntExtra("com.calrera.lagurohanilirik.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    Podcast12945.setCurrentTimeText(activity, Podcast12945.formatSeekPosition(seekPosition));
                }
                else {
                    Podcast12945.hasSeekBar();
                }
            } // action audio service position change
            else if ("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Podcast12945.hasNowPlayingText();
            } // action audio service now playing change
            else if ("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.calrera.lagurohanilirik.broadcast.ERROR".equals(action)) {
                String message =
                    intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
                if (message != null) {
                    // setTitleText also stores the message in statusText, which
                    // onSaveInstanceState keeps, so the error is shown again after the activity is
                    // recreated.
                    Podcast12945.showStatusText(activity, message);
                }
            } // action error from audio service
        } // against this playlist
    } // onReceive
}
