/*
 * Mirrors audio service broadcasts onto the owning activity, but only while that activity's
 * playlist is the same playlist the service holds. State changes redraw the list rows. Position
 * changes move the seek bar and the current-time label. Errors replace the track title text.
 * Broadcasts that arrive while the service plays some other playlist are ignored.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast12951$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast12951 activity;	// owner
	
	public Podcast12951$AudioServiceReceiver(Podcast12951 userInterfaceActivity) {
		this.activity = userInterfaceActivity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (this.activity.isPlaylistPlaying()) {
			if ("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.calrera.lagurohanilirik.extra.STATE");
				intent.getIntExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 0);
	        	BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
	            }
			} else if ("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED".equals(action)) {
				// Nothing happens until the activity has a seek bar. onStop sets it back to null.
				if (this.activity.seekBar != null) {
					// A missing extra gives 0, which puts both the bar and the label at the start.
					int seekPosition = intent.getIntExtra("com.calrera.lagurohanilirik.extra.SEEK_POSITION", 0);
					this.activity.seekBar.setProgress(seekPosition);
					String text = FormatUtils.formatMillis(seekPosition);
			    	if (this.activity.currentTimeText == null) {
			    		this.activity.currentTimeText = (TextView)this.activity.findViewById(R.id.time_current);
			    	}
			    	if (this.activity.currentTimeText != null) {
				    	this.activity.currentTimeText.setText(text);
			    	}
				}
			} else if ("com.calrera.lagurohanilirik.broadcast.ERROR".equals(action)) {
				// show the error as the status text
				String error = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
				if (error != null) {
					this.activity.setTrackTitle(error);
				}
	        }
		}
	}
}
