/*
 * Receives audio service broadcasts for the podcast list activity and applies them only while the
 * service holds the activity's own playlist, as isPlayingThisPlaylist decides. A state change
 * redraws the list. A position change moves the seek bar and the elapsed-time text. An error goes
 * to the status line through showStatusText.
 */
package com.calrera.lagurohanilirik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast12947$AudioServiceReceiver extends BroadcastReceiver
	{
		final Podcast12947 activity;

		public Podcast12947$AudioServiceReceiver(Podcast12947 activity)
			{
				super();
				this.activity = activity;
			}

		@Override
		public void onReceive(Context context, Intent intent)
			{
				String serviceAction = intent.getAction();
				// Broadcasts that arrive while the service holds another playlist are dropped, so
				// another list's playback never moves this screen's seek bar or status text.
				if(activity.isPlayingThisPlaylist())
					{
						if("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED".equals(serviceAction))
							{
								// Player state changed, redraw the list
								intent.getStringExtra("com.calrera.lagurohanilirik.extra.STATE");
								intent.getIntExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 0);
								BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
								if(adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
							}
						else if("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED".equals(serviceAction))
							{
								if(activity.seekBar != null)
									{
										// The current position within the podcast has changed
										int seconds = intent.getIntExtra("com.calrera.lagurohanilirik.extra.SEEK_POSITION", 0);
										// seekBar is cleared in onStop, so position updates are
										// skipped until it is set again. The position is in
										// milliseconds.
										activity.seekBar.setProgress(seconds);
										String currentTimeString = FormatUtils.formatMillis(seconds);
										// The time view is looked up on first use and kept in the
										// field; if the layout has no time_current view, the text
										// is not shown.
										if(activity.currentTimeView == null)
											{
												activity.currentTimeView = (TextView)activity.findViewById(R.id.time_current);
											}
										if(activity.currentTimeView != null)
											{
												activity.currentTimeView.setText(currentTimeString);
											}
									}
							}
						else if("com.calrera.lagurohanilirik.broadcast.ERROR".equals(serviceAction))
							{
								// An error was reported by the audio service
								String errorMessage = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
								// A null message leaves the current status text as it is.
								if(errorMessage != null)
									{
										activity.showStatusText(errorMessage);
									}
							}
					}
			}
	}
