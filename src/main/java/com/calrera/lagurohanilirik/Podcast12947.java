/*
 * Drives a podcast track list screen. It builds or loads the playlist, shows it through a
 * PlaylistAdapter, and sends play, pause, stop, download, delete, ringtone and share requests for
 * its tracks to the audio service, the audio cache service, the playlist manager and the ringtone
 * service. onStart binds the audio and cache services and registers four broadcast receivers;
 * onStop saves an expandable playlist, unbinds and unregisters. Because of this, audioService and
 * audioCacheService can be null at many points and are checked before use. Results arrive
 * asynchronously: the receivers replace the playlist and redraw the list, the audio connection
 * stores audioService and runs a pending sync, and info tasks post runnables that swap the
 * progress dialog (id 3) for the info dialog (id 2) or the error dialog (id 0).
 */
package com.calrera.lagurohanilirik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast12947 extends SherlockListActivity implements View.OnClickListener
	{
		/**
		 * While true, onCreateOptionsMenu keeps the refresh item; it is set for expandable
		 * playlists and carried across recreation in the saved state.
		 */
		private boolean needRefreshAction;
		/**
		 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
		 * shows the spinner once it finds the item.
		 */
		private boolean progressPending;
		/**
		 * True from onRetainNonConfigurationInstance until the next onPause resets it.
		 */
		private boolean retainingInstance;
		/**
		 * When set, the next bindListAdapter call that runs with a bound service and a playlist
		 * may start track 0 and then clears the flag; onCreate resets it to false.
		 */
		boolean pendingPlaylistSync;
		boolean pendingRestore = false;
		/**
		 * Whether the resource arrays describe a playlist the manager expands; it decides whether
		 * onStop saves and onRestart reloads.
		 */
		private boolean playlistExpandable;
		/**
		 * True while the track info dialog should be filled; onPrepareDialog and the posted scroll
		 * restore both check it.
		 */
		boolean showingTrackInfo;
		/**
		 * Added to every list row position to get the playlist index, in the click handler and
		 * both context menu methods.
		 */
		private int listOffset;
		/**
		 * Scroll offset of the info dialog's description; it is saved in onSaveInstanceState and
		 * reapplied by a posted scrollTo in onPrepareDialog.
		 */
		int trackInfoScrollY;
		/**
		 * -1 means the theme is not resolved yet; onCreate asks ActionBarHelper for it only while
		 * it is -1.
		 */
		int themeIndex = -1;

		private ImageView backgroundImage;
		private MenuItem refreshMenuItem;

		/**
		 * Static, so it applies to every instance; when false, onCreateContextMenu leaves out the
		 * download items.
		 */
		private static boolean downloadEnabled = true;

		/**
		 * The bound flags are set by the service connections. The binding flags mark a bindService
		 * call in flight, so onStart and startAudioService don't bind twice, and onStop unbinds
		 * when either flag is set.
		 */
		boolean audioCacheBound;
		private boolean audioCacheBinding;
		boolean serviceBound = false;

		private boolean serviceBinding = false;

		/**
		 * Each flag gates its sound type in onContextItemSelected; while a flag is false, the
		 * request is dropped.
		 */
		private boolean canSetRingtone = false, canSetAlarm = false,
			canSetNotification = false;

		private ServiceConnection audioCacheConnection, audioServiceConnection;

		/**
		 * Created on first use in setRepeatMode and reused, so quick repeat-mode changes replace
		 * the text of one toast instead of queueing new ones.
		 */
		private Toast toast = null;
		/**
		 * List scroll state from the saved instance; it is held from onRestoreInstanceState until
		 * onResume applies and clears it.
		 */
		private Parcelable listState;
		private static ResourceLookup themeResolver = new ResourceLookup();

		private Podcast12947$AudioCacheServiceReceiver audioCacheReceiver;
		private Podcast12947$AudioServiceReceiver audioServiceReceiver;
		private Podcast12947$SetRingtoneReceiver ringtoneReceiver;
		private Podcast12947$PlaylistManagerReceiver playlistReceiver;

		/**
		 * Reloaded from the preferences in every onStart.
		 */
		private PlayMode playbackMode = PlayMode.STREAM;

		/**
		 * Its ticks run PositionUpdater, which rebinds the list on the main thread.
		 */
		private ProgressTimer positionTicker;
		/**
		 * Created when the activity is constructed on the main thread, so runnables posted from
		 * task callbacks run there and may touch dialogs.
		 */
		private final Handler handler = new Handler();

		/**
		 * Last status line text; it is saved and restored with the instance state so it survives
		 * recreation.
		 */
		private String statusText;
		private View trackInfoView;
		/**
		 * Rotation of the default display read in onCreate; -1 until then or when there is no
		 * display.
		 */
		private int displayRotation = -1;

		/**
		 * Track whose info is being fetched; the prepare step for dialog 3 reads it, and
		 * showTrackInfo clears it.
		 */
		AudioItem infoItem;
		/**
		 * URI of the last stream whose info lookup failed; volatile because TrackInfoCallback
		 * writes it on the task's thread.
		 */
		volatile String lastBadHtml;
		/**
		 * Texts shown in the info dialog's rows, kept in fields so onSaveInstanceState can carry
		 * them across recreation.
		 */
		String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
			trackInfoYear, trackInfoShoutcast, trackInfoDescription;
		/**
		 * Info task that is running; onDestroy cancels it, and showTrackInfo or an asset open
		 * failure sets it to null.
		 */
		TrackLoadTask infoLoadTask;
		Playlist playlist;
		AudioCacheService audioCacheService;
		AudioService audioService;
		PlaybackMonitor playerInfo;

		private TextView trackTitleView;
		TextView currentTimeView;
		SeekBar seekBar;

		/**
		 * Created by the cache receiver when the cache index loads; onStop cancels it and sets it
		 * to null.
		 */
		CacheLoadTask cacheLoadTask;

		/**
		 * shareProviderEnabled starts false, and while it is false onCreateOptionsMenu removes the
		 * share action; canShare gates the share item in the context menu.
		 */
		private boolean shareProviderEnabled = false, canShare = true;
		Runnable refreshRunnable;

		/**
		 * The connections and runnables hold this activity, so each instance builds its own; the
		 * same connection objects must be passed to bindService and unbindService.
		 */
		public Podcast12947()
			{
				audioCacheConnection = new AudioCacheServiceConnection(this);
				audioServiceConnection = new AudioServiceConnection(this);
				positionTicker = new ProgressTimer(new PositionUpdater(this));
				refreshRunnable = new RefreshRunnable(this);

			}

		/**
		 * Builds the "listening to" share text: the title, then a bracketed list of album, artist
		 * and a date formatted from year, in that order and skipping empty parts, then the URI.
		 * For example, title T, album A, no artist and a year gives "T (A, <date>) <uri>". With no
		 * title only the URI is used, and with neither an empty string is passed to
		 * R.string.listening_to.
		 */
		private String buildTrackDescription(AudioItem item)
			{
				String description = "";
				if(item != null)
					{
						String title = item.getTitle();
						if((title != null) && (title.length() > 0))
							{
								String album = item.getAlbum(), artist = item.getArtist(),
									year = item.getYear();
								boolean hasAlbum = ((album != null) && (album.length() > 0)),
									hasArtist = ((artist != null) && (artist.length() > 0)),
									hasYear = ((year != null) && (year.length() > 0));
								// The separator before each part depends on which earlier parts
								// exist, which is why there are three branches instead of a single
								// join.
								if(hasAlbum || hasArtist || hasYear)
									{
										title += " (";
										if(hasAlbum)
											{
												title += album;
												if(hasArtist)
													{
														title += ", " + artist;
													}
												if(hasYear)
													{
														// The year string goes through DateParser, and
														// DateUtils formats the resulting time as an
														// abbreviated date for this context.
														Date date = DateParser.parse(year);
														title += ", " + DateUtils.formatDateTime(this, date.getTime(),
																DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
													}
											}
										else if(hasArtist)
											{
												title += artist;
												if(hasYear)
													{
														Date date = DateParser.parse(year);
														title += ", " + DateUtils.formatDateTime(this, date.getTime(),
																DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
													}
											}
										else if(hasYear)
											{
												Date date = DateParser.parse(year);
												title += DateUtils.formatDateTime(this, date.getTime(),
														DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
											}
										title += ")";
									}
								// title was non-empty when this branch was entered and has only
								// grown since, so a space always separates it from the URI.
								if(title.length() > 0)
									{
										title += " ";
									}
								description = title + item.getUri();
							}
						else
							{
								String file = item.getUri();
								if(file != null && file.length() > 0)
									{
										description =  item.getUri();
									}
							}
					}
				return getString(R.string.listening_to, description);
			}

		/**
		 * Checks that the chosen track can become a ringtone, alarm or notification sound, then
		 * hands it with the playlist folder to SetRingtoneService. The checks run in this order:
		 * external storage mounted, a playlist present, a valid index, not a live stream, and for
		 * TYPE_RINGTONE a device that has a phone. Each failed check shows a long toast and sends
		 * nothing.
		 */
		private void setRingtone(int selectedItem, int ringtoneType)
			{
				// Make sure we have access to external storage
				String status = Environment.getExternalStorageState();
				// Any storage state other than MEDIA_MOUNTED stops the request, including a
				// read-only mount.
				if(!Environment.MEDIA_MOUNTED.equals(status))
					{
						Toast.makeText(this, getString(
								R.string.unable_to_set_no_external_storage,
								getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
				AudioItem audioItem = null;
				if(playlist != null)
					{
						// An index outside the playlist leaves audioItem null, which leads to the
						// could-not-get-item toast below.
						if(playlist.isValidIndex(selectedItem))
							{
								audioItem = playlist.getItem(selectedItem);
							}
					}
				else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						return;
					}
				if(audioItem != null)
					{
						// Don't try to set a live stream as the ringtone
						if(audioItem.getTrackType().isLiveStream())
							{
								Toast.makeText(this, getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
										Toast.LENGTH_LONG).show();
							}
						else
							{
								// Don't try to set ringtone on non-phone device
								TelephonyManager telephonyManager =
									(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
								// With no telephony service the device is treated as able to ring.
								// Only PHONE_TYPE_NONE blocks the request, and only for
								// TYPE_RINGTONE, so alarms and notifications still go through on
								// such devices.
								boolean canRingtone = (telephonyManager == null) ||
									(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
								if(!canRingtone && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
									{
										Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
												Toast.LENGTH_LONG).show();
									}
								else
									{
										// The service reports back with RINGTONE_SET or ERROR
										// broadcasts, which onStart registers ringtoneReceiver
										// for.
										Intent intent = new Intent(this, SetRingtoneService.class);
										intent.putExtra("com.calrera.lagurohanilirik.SetRingtoneService.AUDIO_ITEM",
												audioItem);
										intent.putExtra("com.calrera.lagurohanilirik.SetRingtoneService.AUDIO_FOLDER",
												playlist.getFolder());
										intent.putExtra("com.calrera.lagurohanilirik.SetRingtoneService.RINGTONE_TYPE",
												ringtoneType);
										startService(intent);
									}
							}
					}
				else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
			}

		/**
		 * Asks the playlist manager service to load the saved JSON playlist; the result arrives as
		 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to the playlist receiver.
		 * maxPlaylistAge is passed unchanged as the max-age extra; onCreate passes 0 or 86400000,
		 * and onRestart passes 86400000.
		 */
		private void loadPlaylist(long maxPlaylistAge)
			{
				Intent intent = new Intent("com.calrera.lagurohanilirik.Podcast12947.PlaylistManager.action.LOAD",
						null, this, Podcast12947_PlaylistManager.class);
				intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME",
						"Podcast12947_playlist.json");
				intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxPlaylistAge);
				startService(intent);
			}

		/**
		 * On the first call it creates the PlaylistAdapter; on later calls it swaps in the current
		 * playlist and cache service. It then scrolls to the saved row and, if a sync is pending
		 * and the service is bound, may start playback. It is called from onCreate, the playlist
		 * receiver, the service connection, expandPlaylist and the refresh runnable, so playlist
		 * and services may be null when it runs.
		 */
		void bindListAdapter(ListView listView)
			{
				if(listView != null)
					{
						if(getListAdapter() == null)
							{
								setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService,
										R.layout.podcast_list_row_podcast12947));
							}
						else
							{
								PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
								if(adapter != null)
									{
										adapter.setPlaylist(playlist);
										// A null cache service leaves the adapter's previous one
										// in place instead of clearing it.
										if(audioCacheService != null)
											{
												adapter.setAudioCacheService(audioCacheService);
											}
									}
							}
						// listIndex and listTop come from saveListPosition, and with nothing saved
						// the list goes to 0, 0. Every call scrolls here, including the rebinds
						// from RefreshRunnable.
						SharedPreferences prefs = getPreferences(MODE_PRIVATE);
						if(prefs != null)
							{
								int index = prefs.getInt("listIndex", 0),
									top = prefs.getInt("listTop", 0);
								getListView().setSelectionFromTop(index, top);
							}
						if(pendingPlaylistSync && (playlist != null) && (audioService != null))
							{
								boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
								// Playback starts at track 0 when the service is stopped, or
								// paused on a different playlist; a playing service, or one paused
								// on this playlist, is left as it is. The flag is cleared either
								// way, so each request runs at most once.
								if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
									{
										playTrack(0);
									}
								pendingPlaylistSync = false;
							}
					}
			}

		/**
		 * May be called from a task callback off the main thread, so the dialog work is posted to
		 * the handler. Clearing infoLoadTask and infoItem first marks the lookup as finished.
		 */
		void showTrackInfo(AudioItem item, ListenerStats listenerStats)
			{
				infoLoadTask = null;
				infoItem = null;
				if(handler != null)
					{
						handler.post(new TrackInfoRunnable(this, item, listenerStats));
					}
			}

		/**
		 * Fills the info dialog texts. With stats other than ListenerStats.empty(), the stream's
		 * current song goes two line separators below the item title, and the shoutcast text lists
		 * online status, current and unique listeners, peak, max and bitrate on separate lines.
		 * Otherwise only the title is set and the shoutcast text is emptied. Artist, album and
		 * year are always cleared, so onPrepareDialog hides those rows.
		 */
		void setTrackInfo(AudioItem item, ListenerStats listenerStats)
			{
				// empty() is compared with != by reference, so only that exact instance counts as
				// having no stats.
				if((listenerStats != null) && (listenerStats != ListenerStats.empty()))
					{
						String lineSeparator = System.getProperty("line.separator");
						if(listenerStats.getSongTitle().length() > 0)
							{
								trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator +
									listenerStats.getSongTitle();
							}
						else
							{
								trackInfoTitle = item.getTitle();
							}
						// Any nonzero server status is shown as online.
						String onlineStatus = (listenerStats.getServerStatus() != 0) ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline);
						trackInfoShoutcast = new StringBuilder().append(onlineStatus).append(lineSeparator).
							append(getString(R.string.metadata_current_listeners,
									Integer.valueOf(listenerStats.getCurrentListeners()),
									Integer.valueOf(listenerStats.getUniqueListeners()))).append(lineSeparator).
							append(getString(R.string.metadata_peak_listeners,
									Integer.valueOf(listenerStats.getPeakListeners()))).append(lineSeparator).
							append(getString(R.string.metadata_max_listeners,
									Integer.valueOf(listenerStats.getMaxListeners()))).append(lineSeparator).
							append(getString(R.string.metadata_bitrate,
									Integer.valueOf(listenerStats.getBitrate()))).toString();
					}
				else
					{
						trackInfoTitle = item.getTitle();
						trackInfoShoutcast = "";
					}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.getDescription();
			}

		/**
		 * True only when the cache service is bound, the URI is non-empty and the path the service
		 * maps it to exists as a file; it checks the disk, not the service's recorded status.
		 */
		boolean isFileCached(String uri)
			{
				return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
					new File(audioCacheService.getPath(uri)).exists();
			}

		/**
		 * Hands newPlaylist to the audio service, first carrying over playback details when the
		 * service already holds a playlist. If that playlist is not the same playlist as
		 * newPlaylist, the method returns and the service keeps its own. If it is identical to the
		 * activity's current playlist, only the player state is copied. Otherwise the current
		 * track index is carried over as well.
		 */
		void syncServicePlaylist(Playlist newPlaylist)
			{
				if((audioService != null) && (newPlaylist != null))
					{
						// Detect if previous playlist was playing
						Playlist lastPlaylist = audioService.getPlaylist();
						if(lastPlaylist != null)
							{
								// Runs before the isIdentical and isSamePlaylist comparisons
								// below; keep it ahead of them if they move.
								Playlist.prepareComparison();
								if(!lastPlaylist.isIdentical(playlist))
									{
										// Returning here skips setPlaylist, so the service goes on
										// with the other list untouched.
										if(!lastPlaylist.isSamePlaylist(newPlaylist))
											{
												return;
											}
										int lastTrackIndex = lastPlaylist.getCurrentIndex();
										// The old index is used only if it still points at the
										// item the service reports as current. Otherwise
										// newPlaylist is searched, first for the item and then for
										// its URI, so a track whose item object changed but whose
										// URI stayed the same is still found.
										if((lastTrackIndex == -1) ||
												(!AudioItem.isSameItem(lastPlaylist.getItem(lastTrackIndex),
												audioService.getCurrentItem())))
											{
												AudioItem audioItem = audioService.getCurrentItem();
												if(audioItem != null)
													{
														// Find the index of the currently playing item
														lastTrackIndex = newPlaylist.indexOf(audioItem);
														if(lastTrackIndex == -1)
															{
																lastTrackIndex = newPlaylist.indexOfUrl(
																		audioItem.getUri());
															}
													}
												else
													{
														lastTrackIndex = -1;
													}
											}
										// An index of -1 or one outside newPlaylist keeps
										// newPlaylist's own current index.
										if(newPlaylist.isValidIndex(lastTrackIndex))
											{
												newPlaylist.setCurrentIndex(lastTrackIndex);
											}
									}
								newPlaylist.setPlayerState(audioService.getState());
							}
						// Set current playlist info in audio service
						audioService.setPlaylist(newPlaylist);
						audioService.updatePlaylist();
					}
			}

		/**
		 * Handles the transport buttons and the shuffle and repeat indicators. Play, pause and
		 * stop are sent to a bound audio service as intents through startService. Prev and next go
		 * to the service only while it holds this playlist; otherwise they only move this
		 * playlist's cursor and redraw the list.
		 */
		@Override
		public void onClick(View view)
			{
				if(view != null)
					{
						int viewId = view.getId();
						if(viewId == R.id.play)
							{
								if(audioService != null)
									{
										// The service gets this playlist before the play intent so
										// TRACK_INDEX refers to it; with no playlist, index 0 is
										// sent.
										audioService.setPlaylist(playlist);
										audioService.updatePlaylist();
										Intent intent = new Intent();
										intent.setAction(audioService.getPlayAction());
										intent.setClass(this, audioService.getClass());
										int playingTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
										intent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", playingTrackIndex);
										intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
										startService(intent);
									}
							}
						else if(viewId == R.id.pause)
							{
								if(audioService != null)
									{
										Intent intent = new Intent();
										intent.setAction(audioService.getPauseAction());
										intent.setClass(this, audioService.getClass());
										startService(intent);
									}
							}
						else if(viewId == R.id.stop)
							{
								if(audioService != null)
									{
										Intent intent = new Intent();
										intent.setAction(audioService.getStopAction());
										intent.setClass(this, audioService.getClass());
										startService(intent);
									}
							}
						else if(viewId == R.id.prev)
							{
								if(isPlayingThisPlaylist())
									{
										Intent intent = new Intent();
										intent.setAction(audioService.getPrevAction());
										intent.setClass(this, audioService.getClass());
										startService(intent);
									}
								else
									{
										if(playlist != null)
											{
												// Only the cursor moves here; nothing plays until
												// play is pressed.
												playlist.moveToPrevious();
												BaseAdapter adapter = (BaseAdapter)getListAdapter();
												if(adapter != null)
													{
														adapter.notifyDataSetChanged();
													}
											}
										else
											{
												Toast.makeText(this, R.string.error_no_playlist,
														Toast.LENGTH_LONG).show();
											}
									}
							}
						else if(viewId == R.id.next)
							{
								if(isPlayingThisPlaylist())
									{
										Intent intent = new Intent();
										intent.setAction(audioService.getNextAction());
										intent.setClass(this, audioService.getClass());
										startService(intent);
									}
								else
									{
										if(playlist != null)
											{
												playlist.moveToNext(AdvanceTrigger.MANUAL);
												BaseAdapter adapter = (BaseAdapter)getListAdapter();
												if(adapter != null)
													{
														adapter.notifyDataSetChanged();
													}
											}
										else
											{
												Toast.makeText(this, R.string.error_no_playlist,
														Toast.LENGTH_LONG).show();
											}
									}
							}
						else if(viewId == R.id.indicator_shuffle_box)
							{
								ShuffleMode shuffleMode = getShuffleMode();
								if(shuffleMode == ShuffleMode.SEQUENTIAL)
									{
										shuffleMode = ShuffleMode.SHUFFLE;
										getString(R.string.audio_shuffle_is_on);
									}
								else
									{
										shuffleMode = ShuffleMode.SEQUENTIAL;
										getString(R.string.audio_shuffle_is_off);
									}
							}
						else if(viewId == R.id.indicator_repeat_box)
							{
								// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back
								// to OFF, starting from the service's mode, or OFF when unbound.
								// setRepeatMode shows a toast naming the new mode.
								RepeatMode repeatMode = audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
								switch(repeatMode)
									{
										case ALL_TRACKS:
											repeatMode = RepeatMode.OFF;
											setRepeatMode(repeatMode,
													getString(R.string.repeat_is_off));
											break;
										case OFF:
											repeatMode = RepeatMode.ONE_TRACK;
											setRepeatMode(repeatMode,
													getString(R.string.repeating_current_song));
											break;
										case ONE_TRACK:
											repeatMode = RepeatMode.ALL_TRACKS;
											setRepeatMode(repeatMode,
													getString(R.string.repeating_all_songs));
											break;
										default:
											break;
									}
							}
					}
			}

		/**
		 * Carries out the track action chosen in the context menu. The group id names the action
		 * and the item id is the raw row position, as set by the menu.add calls in
		 * onCreateContextMenu. Every listed group counts as handled even when its checks fail;
		 * other groups and id -1 go to the superclass.
		 */
		@Override
		public boolean onContextItemSelected(android.view.MenuItem item)
			{
				boolean handled = false;
				int itemIndex = item.getItemId();
				if(itemIndex != -1)
					{
						// Add listOffset to the item index to account for any heading rows
						itemIndex += listOffset;
						switch(item.getGroupId())
							{
								case 12:
									// Download a file
									if(playlist != null)
										{
											AudioItem selectedItem = playlist.getItem(itemIndex);
											if(selectedItem != null)
												{
													// Live streams and items that can't be downloaded
													// are skipped without any message.
													if(selectedItem.isDownloadable() &&
															!selectedItem.getTrackType().isLiveStream())
														{
															if(audioCacheService != null)
																{
																	// If running, send the URI of the file to be
																	// downloaded to the download service
																	audioCacheService.download(selectedItem.getUri(),
																			false, false);
																}
															else
																{
																	// If not running start the download service
																	Intent intent = new Intent(
																			"com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD",
																			null,
																			getApplicationContext(),
																			AudioCacheService.class);
																	// The intent carries the same URI and autoplay value
																	// as the direct call, so both paths make the same
																	// request.
																	intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI",
																			selectedItem.getUri());
																	intent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
																	startService(intent);
																}
														}
												}
										}
									handled = true;
									break;
								case 11:
									// Download a file and automatically start playing when it has loaded
									if(playlist != null)
										{
											AudioItem selectedItem = playlist.getItem(itemIndex);
											if(selectedItem != null)
												{
													// Same as group 12 but with autoplay true, so the
													// cache receiver starts playback on DOWNLOADED or
													// ALREADY_IN_CACHE.
													if(selectedItem.isDownloadable() &&
															!selectedItem.getTrackType().isLiveStream())
														{
															if(audioCacheService != null)
																{
																	// If running, send the URI of the file to be
																	// downloaded to the download service
																	audioCacheService.download(selectedItem.getUri(),
																			false, true);
																}
															else
																{
																	// If not running start the download service
																	Intent intent = new Intent(
																			"com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD",
																			null,
																			getApplicationContext(),
																			AudioCacheService.class);
																	intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI",
																			selectedItem.getUri());
																	intent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", true);
																	startService(intent);
																}
														}
												}
										}
									handled = true;
									break;
								// Cancelling needs a bound cache service; unlike download and
								// delete, there is no intent to fall back on.
								case 13:
									// Cancel an existing download
									if(playlist != null && audioCacheService != null)
										{
											AudioItem selectedItem = playlist.getItem(itemIndex);
											if(selectedItem != null)
												{
													audioCacheService.cancelDownload(selectedItem.getUri());
												}
										}
									handled = true;
									break;
								// Groups 14 and 15 run the same code: playTrack with the playlist
								// index.
								case 14:
									// Stream the track
									playTrack(itemIndex);
									handled = true;
									break;
								case 15:
									// Play the track
									playTrack(itemIndex);
									handled = true;
									break;
								// Pause and stop act only when the service holds this playlist and
								// the row is its current track; other rows are ignored.
								case 16:
									// Pause the track if it is the current one
									if((audioService != null) && (playlist != null) &&
											(playlist.isSamePlaylist(audioService.getPlaylist())) &&
											(playlist.isCurrentIndex(itemIndex)))
										{
											audioService.updatePlaylist();
											audioService.setCacheEnabled(true);
											Intent intent = new Intent();
											intent.setAction(audioService.getPauseAction());
											intent.setClass(this, audioService.getClass());
											startService(intent);
										}
									handled = true;
									break;
								case 17:
									// Stop the track if it is the current one
									if((audioService != null) && (playlist != null) &&
											(playlist.isSamePlaylist(audioService.getPlaylist())) &&
											(playlist.isCurrentIndex(itemIndex)))
										{
											audioService.updatePlaylist();
											audioService.setCacheEnabled(true);
											Intent intent = new Intent();
											intent.setAction(audioService.getStopAction());
											intent.setClass(this, audioService.getClass());
											startService(intent);
										}
									handled = true;
									break;
								case 18:
									// Rewind the track to the beginning
									if((audioService != null) &&
											(playlist != null))
										{
											// Rewinding the current track seeks the service to 0
											// and resets the cache's saved offset. For any other
											// track only the saved offset is reset, and playTrack
											// later reads it as the start position.
											boolean needUpdate = false;
											boolean isItemPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
												playlist.isCurrentIndex(itemIndex);
											if(isItemPlaying)
												{
													audioService.updatePlaylist();
													audioService.setCacheEnabled(true);
													audioService.seekTo(0);
													if(audioCacheService != null)
														{
															audioCacheService.setIndex(
																	playlist.getUri(itemIndex), 0);
														}
													needUpdate = true;
												}
											else
												{
													if(audioCacheService != null)
														{
															audioCacheService.setIndex(
																	playlist.getUri(itemIndex), 0);
															needUpdate = true;
														}
												}
											if(needUpdate)
												{
													BaseAdapter adapter = (BaseAdapter)getListAdapter();
													if(adapter != null)
														{
															adapter.notifyDataSetChanged();
														}
												}
										}
									handled = true;
									break;
								case 19:
									// Delete a file from the download cache
									if(playlist != null)
										{
											AudioItem selectedItem = playlist.getItem(itemIndex);
											if(selectedItem != null)
												{
													// Same pattern as downloads, bound call or DELETE
													// intent; the cache receiver shows a toast when a
													// playlist file is deleted.
													if(audioCacheService != null)
														{
															// If running, send the URI of the file to be
															// deleted to the cache service
															audioCacheService.deleteAudio(selectedItem.getUri());
														}
													else
														{
															// If not running start the cache service
															Intent intent = new Intent(
																	"com.calrera.lagurohanilirik.AudioCache.action.DELETE",
																	null,
																	getApplicationContext(),
																	AudioCacheService.class);
															intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI",
																	selectedItem.getUri());
															startService(intent);
														}
												}
										}
									handled = true;
									break;
								// Groups 1, 2 and 3 differ only in their flag and in the
								// RingtoneManager type passed to setRingtone.
								case 1:
									// Set the audio as the default ringtone
									if(canSetRingtone)
										{
											setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
										}
									handled = true;
									break;
								case 3:
									// Set the audio as the default alarm
									if(canSetAlarm)
										{
											setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
										}
									handled = true;
									break;
								case 2:
									// Set the audio as the default notification sound
									if(canSetNotification)
										{
											setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
										}
									handled = true;
									break;
								case 6:
									// Display the dialog with information about the track
									if(playlist != null)
										{
											AudioItem selectedItem = playlist.getItem(itemIndex);
											if(selectedItem != null)
												{
													selectedItem.getTrackType().isLiveStream();
													infoItem = selectedItem;
													// Dialog 3 is the progress dialog, and its
													// onPrepareDialog step starts the lookup for
													// infoItem.
													showDialog(3);
												}
										}
									handled = true;
									break;
								case 4:
									// Share the audio
									if(canShare)
										{
											Intent shareIntent = null;
											if(playlist != null)
												{
													AudioItem selectedItem = playlist.getItem(itemIndex);
													if(selectedItem != null)
														{
															// The app-title fallback replaces the description
															// only when it is empty.
															String description = buildTrackDescription(selectedItem);
															if(description.length() == 0)
																{
																	String appName = ActionBarHelper.getTitle(this,
																		themeIndex);
																	description = getString(R.string.listening_to, appName);
																}
															shareIntent = new Intent(Intent.ACTION_SEND);
															shareIntent.setType("text/plain");
															shareIntent.putExtra(Intent.EXTRA_TEXT, description);
														}
													else
														{
															Toast.makeText(this, R.string.error_could_not_get_selected_item,
																	Toast.LENGTH_LONG).show();
														}
												}
											else
												{
													Toast.makeText(this, R.string.error_no_playlist,
															Toast.LENGTH_LONG).show();
												}
											if(shareIntent != null)
												{
													startActivity(shareIntent);
												}
										}
									handled = true;
									break;
							}
					}
				if(!handled)
					{
						handled = super.onContextItemSelected(item);
					}
				return handled;
			}

		@Override
		protected void onActivityResult(int requestCode, int resultCode,
										Intent intent)
			{
				super.onActivityResult(requestCode, resultCode, intent);
			}

		@Override
		public void onBackPressed()
			{
				LifecycleHooks.onBackPressed(this);
				super.onBackPressed();
			}

		/**
		 * Sets up the screen and decides how the playlist is obtained. While the playlist manager
		 * is idle, an expandable playlist is loaded from the saved JSON, and a fixed playlist is
		 * built from the resource arrays and bound at once. The max age is 86400000 in the normal
		 * case, or 0 when a track info dialog or lookup is being restored. While the manager is
		 * busy, only the flags are set, and its broadcasts supply the playlist later.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);
				setContentView(R.layout.audio_list);
				if(themeIndex == -1)
					{
						themeIndex = ActionBarHelper.resolveThemeId(this);
					}
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null)
					{
						int backgroundResourceId = themeResolver.getResourceId(this, "button_grid");
						ActionBarHelper.setupActionBar(actionBar, false, backgroundResourceId);
						ActionBarHelper.applyTheme(this, actionBar, themeIndex);
					}
				boolean hasInfoItem = false;
				ListView listView = getListView();
				// Long presses on rows open the menu built in onCreateContextMenu.
				registerForContextMenu(listView);
				backgroundImage = (ImageView)findViewById(R.id.background_image);
				if(backgroundImage != null)
					{
						Resources resources = getResources();
						int backgroundImageId = R.drawable.podcast12947_background_image;

						ImageLoader.load(backgroundImage, resources,
								backgroundImageId);
					}
				View backgroundFrostView = findViewById(R.id.background_frosting);
				if(backgroundFrostView != null)
					{
						backgroundFrostView.setBackgroundColor(0x7F333333);
					}
				// Restores the dialog texts, status text and refresh flags written by
				// onSaveInstanceState; the keys must match those used there.
				if(savedInstanceState != null)
					{
						// Initialize dialog variables
						showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
						lastBadHtml = savedInstanceState.getString("LastBad7Html");
						String msg = "got mLastBad7Html: " + lastBadHtml;
						infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
						if(infoItem != null)
							{
								hasInfoItem = true;
							}
						trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
						trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
						trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
						trackInfoYear = savedInstanceState.getString("TrackInfoYear");
						trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
						trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
						trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
						statusText = savedInstanceState.getString("StatusText");
						if(statusText != null)
							{
								showStatusText(statusText);
							}
						// Restore whether or not the progress indicator should be running
						progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
						needRefreshAction = savedInstanceState.getBoolean(
								"NeedRefreshAction");
						playlistExpandable = savedInstanceState.getBoolean(
								"PlaylistIsExpandable");
					}
				pendingPlaylistSync = false;
				// Skipped while the manager is loading or expanding, so a recreated activity does
				// not start a second load.
				if(!Podcast12947_PlaylistManager.isLoadingOrExpanding(this))
					{
						playlistExpandable = Playlist.isExpandable(this,
								R.array.Podcast12947_track_types,
								R.array.Podcast12947_track_files);
						if(playlistExpandable)
							{
								needRefreshAction = true;
								boolean reload = false;
								if((!showingTrackInfo) &&
										(!hasInfoItem))
									{
										reload = true;
									}
								loadPlaylist(reload ? 86400000L : 0L);
							}
						else
							{
								// A playlist that is not expandable is built at once from the four
								// track arrays and bound without the manager.
								playlist = new PlaylistExpander(this).
										setFolder("Podcast12947/podcast_playlist_478088_495624_12947").
										setTracks(this,
												R.array.Podcast12947_track_files,
												R.array.Podcast12947_track_titles,
												R.array.Podcast12947_track_descriptions,
												R.array.Podcast12947_track_types).
										setTrigger(PlaylistTrigger.MANUAL).
										setShuffleMode(getShuffleMode()).
										setRepeatMode(RepeatMode.OFF).
										setEpisodeActivity("com.calrera.lagurohanilirik.Podcast12947_Episode").
										build();
								bindListAdapter(listView);
							}
					}
				else // Playlist manager is busy loading or expanding
					{
						// With saved state the restored flags are kept; otherwise they are worked
						// out again from the resource arrays.
						if(savedInstanceState == null)
							{
								playlistExpandable = Playlist.isExpandable(this,
										R.array.Podcast12947_track_types,
										R.array.Podcast12947_track_files);
								needRefreshAction = playlistExpandable;
							}
						// Only an expansion shows the spinner; if the menu isn't built yet,
						// showRefreshProgress records it as pending.
						if(Podcast12947_PlaylistManager.isExpanding(this))
							{
								showRefreshProgress();
							}
					}
				// Volume keys change the music stream while this screen is in front.
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
				LifecycleHooks.setupLayout(this, (LinearLayout)findViewById(R.id.contentLayout));
				ActivityHelper.applyTheme(this);
				// Get current display rotation
				Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				if(display != null)
					{
						displayRotation = display.getRotation();
					}
			}

		/**
		 * Builds the action list for one row from the cache and player state. Without a bound
		 * cache service, only the title and the share item appear. Each menu item stores the raw
		 * row position, which onContextItemSelected offsets again by listOffset.
		 */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
										ContextMenu.ContextMenuInfo menuInfo)
			{
				super.onCreateContextMenu(menu, v, menuInfo);
				AdapterView.AdapterContextMenuInfo info =
					(AdapterView.AdapterContextMenuInfo)menuInfo;
				// info.position is the raw row; listOffset maps it to the playlist index used for
				// the lookups below.
				int position = info.position + listOffset;
				if((playlist != null) && (playlist.isValidIndex(position)))
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null)
							{
								menu.setHeaderTitle(audioItem.getTitle());
							}
						else
							{
								menu.setHeaderTitle(R.string.audio_context_menu_title);
							}
						// A remote, downloadable track that is not yet cached gets the download,
						// cancel, stream, pause, stop and rewind choices. Any other track falls to
						// the play and delete branch below.
						if(audioCacheService != null)
							{
								// Downloadable track that is not in the cache yet
								if((audioItem != null) && audioItem.isDownloadable() &&
										(!audioItem.isLocal()) && (!audioCacheService.isCached(
												audioItem.getUri())))
									{
										if(downloadEnabled)
											{
												String uri = audioItem.getUri();
												boolean canDownload = false;
												if(audioCacheService != null)
													{
														CacheStatus status = audioCacheService.getStatus(uri);
														boolean downloading = status == CacheStatus.DOWNLOADING;
														boolean queued = status == CacheStatus.QUEUED;
														boolean downloaded = status == CacheStatus.DOWNLOADED;
														boolean playing = status == CacheStatus.PLAYING;
														// Download is offered only when the track is not
														// queued, downloading, downloaded or playing, and
														// download-and-play is also held back while it
														// streams.
														if(queued || downloading || downloaded || playing)
															{
																canDownload = false;
															}
														else
															{
																canDownload = true;
															}
													}
												if(canDownload)
													{
														if(audioCacheService.getStatus(
																audioItem.getUri()) != CacheStatus.STREAMING)
															{
																menu.add(11,
																info.position, 0, R.string.audio_context_menu_download_and_play);
															}
														menu.add(12,
																info.position, 0, R.string.audio_context_menu_download);
													}
											}
										// A download in progress can be canceled
										boolean canCancel = false;
										String uri = audioItem.getUri();
										if(audioCacheService != null)
											{
												canCancel = audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
											}
										if(canCancel)
											{
												menu.add(13,
														info.position, 0, R.string.audio_context_menu_cancel_download);
											}
										// A track that is streaming, downloading, downloaded or playing cannot be streamed
										boolean canStream = false;
										String streamUri = audioItem.getUri();
										if(audioCacheService != null)
											{
												CacheStatus status = audioCacheService.getStatus(streamUri);
												boolean streaming = status == CacheStatus.STREAMING;
												boolean downloading = status == CacheStatus.DOWNLOADING;
												boolean downloaded = status == CacheStatus.DOWNLOADED;
												boolean playing = status == CacheStatus.PLAYING;
												// Stream is offered only when the track is not
												// already streaming, downloading, downloaded or
												// playing.
												if(streaming || downloading || downloaded || playing)
													{
														canStream = false;
													}
												else
													{
														canStream = true;
													}
											}
										if(canStream)
											{
												menu.add(14,
														info.position, 0, R.string.audio_context_menu_stream);
											}
										boolean isSamePlaylist = false;
										if(audioService != null)
											{
												isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
											}
										boolean isTrackPlaying = isSamePlaylist &&
											(playlist.isCurrentIndex(position));
										// In this branch, pause and stop use the service's live
										// state; the other branch uses the playlist's recorded
										// player state.
										if(isTrackPlaying && audioService.isPlaying())
											{
												menu.add(16,
														info.position, 0, R.string.audio_context_menu_pause);
											}
										if(isTrackPlaying &&
												(audioService.isPlaying() || audioService.isPaused()))
											{
												menu.add(17,
														info.position, 0, R.string.audio_context_menu_stop);
												// Rewind is offered for the current track once its
												// position is past 0, and for other tracks once the
												// cache holds an offset above 0.
												if((audioService != null) &&
														(audioService.getPosition() > 0))
													{
														menu.add(18,
																info.position, 0, R.string.audio_context_menu_rewind);
													}
											}
										else
											{
												if(audioCacheService.getIndex(audioItem.getUri()) > 0)
													{
														menu.add(18,
																info.position, 0, R.string.audio_context_menu_rewind);
													}
											}
									}
								// Other tracks can be played, and deleted when cached
								else
									{
										boolean isSamePlaylist = false;
										if(audioService != null)
											{
												isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
											}
										boolean isTrackPlaying = isSamePlaylist &&
											(playlist.isCurrentIndex(position));
										PlayerState playerState = playlist.getPlayerState();
										// Play is hidden only for the current track of this
										// playlist while its state is Playing.
										if((!isTrackPlaying) ||
												(playerState != PlayerState.Playing))
											{
												menu.add(15,
														info.position, 0, R.string.audio_context_menu_play);
											}
										if(isTrackPlaying)
											{
												if(playerState == PlayerState.Playing ||
														playerState == PlayerState.Preparing)
													{
														menu.add(16,
																info.position, 0, R.string.audio_context_menu_pause);
													}
												if(playerState != PlayerState.Stopped)
													{
														menu.add(17,
																info.position, 0, R.string.audio_context_menu_stop);
													}
												if((audioService != null) &&
														(audioService.getPosition() > 0))
													{
														menu.add(18,
																info.position, 0, R.string.audio_context_menu_rewind);
													}
											}
										else
											{
												if(audioCacheService.getIndex(audioItem.getUri()) > 0)
													{
														menu.add(18,
																info.position, 0, R.string.audio_context_menu_rewind);
													}
											}
										// Delete appears only for URIs that the cache service
										// reports as cached.
										if((audioItem != null) &&
												(audioCacheService.isCached(audioItem.getUri())))
											{
												menu.add(19,
														info.position, 0, R.string.audio_context_menu_delete);
											}
									}
							}
						if(canShare)
							{
								menu.add(4, info.position, 0,
										R.string.audio_context_menu_share);
							}
					}
			}

		/**
		 * Creates the dialogs by id. Id 0 comes from DialogFactory and is shown on asset errors.
		 * Id 3 is an indeterminate progress dialog shown while track info loads. Id 2 is the info
		 * dialog, whose inflated view is kept in trackInfoView so onPrepareDialog and
		 * onSaveInstanceState can reach its fields.
		 */
		@Override
		protected Dialog onCreateDialog(int id)
			{
				Dialog dialog = null;
				switch(id)
					{
						case 0:
							dialog = DialogFactory.create(this);
							break;
						case 3:
							ProgressDialog progressDialog = new ProgressDialog(this);
							dialog = progressDialog;
							progressDialog.setMessage(getString(R.string.getting_track_info));
							progressDialog.setIndeterminate(true);
							progressDialog.setOnCancelListener(new CancelDialogListener(this));
							break;
						case 2:
							LayoutInflater inflater = LayoutInflater.from(this);
							trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							dialog = builder.setTitle(R.string.track_info_dialog_title).
									setView(trackInfoView).
									setPositiveButton(android.R.string.ok, new PositiveClickListener(this)).
									setOnCancelListener(new CancelListener(this)).
									create();
							break;
						default:
							dialog = super.onCreateDialog(id);
							break;
					}
				return dialog;
			}

		/**
		 * Inflates the list menu and drops the share and refresh actions when they are not
		 * enabled. It keeps refreshMenuItem so showRefreshProgress can put a spinner on it, and
		 * shows a spinner requested before the menu existed.
		 */
		@Override
		public boolean onCreateOptionsMenu(Menu menu)
			{				
				MenuInflater inflater = getSupportMenuInflater();
				inflater.inflate(R.menu.podcast_list_options_menu, menu);

				if(shareProviderEnabled == true)
					{
						// Get the provider and hold onto it to set/change the share intent
						MenuItem shareItem = menu.findItem(R.id.share);
						if(shareItem != null)
							{
								ShareActionProvider shareActionProvider = (ShareActionProvider)
									shareItem.getActionProvider();
								if(shareActionProvider != null)
									{
										shareActionProvider.setShareHistoryFileName("share_history.xml");
										shareActionProvider.setShareIntent(
											buildShareIntent());
									}
							}
					}
				else
					{
						menu.removeItem(R.id.share);
					}
				ActionBarHelper.inflateCommonMenu(inflater, menu, true);
				if(needRefreshAction == true)
					{
						refreshMenuItem = menu.findItem(R.id.refresh);
						if(progressPending)
							{
								showRefreshProgress();
							}
					}
				else
					{
						refreshMenuItem = null;
						menu.removeItem(R.id.refresh);
					}
				return super.onCreateOptionsMenu(menu);
			}

		/**
		 * Cancels any running info task and drops the service reference and the background image
		 * drawables; unbinding and unregistering happen in onStop.
		 */
		@Override
		protected void onDestroy()
			{
				LifecycleHooks.onDestroy(this);
				super.onDestroy();
				AudioService service = audioService;
				if(infoLoadTask != null)
					{
						infoLoadTask.cancel(true);
						infoLoadTask = null;
					}
				infoItem = null;
				audioService = null;
				if(backgroundImage != null)
					{
						backgroundImage.setImageDrawable(null);
						backgroundImage.setBackgroundDrawable(null);
						backgroundImage = null;
					}
			}

		/**
		 * Opens the episode screen for the tapped track. The intent carries only TRACK_INDEX; the
		 * playlist itself goes through Podcast12947_PlaylistManager.setCurrentPlaylist. CLEAR_TOP
		 * closes the activities above an episode screen that is already in the task.
		 */
		@Override
		protected void onListItemClick(ListView listView, View view,
									   int position, long id)
			{
				int trackIndex = position + listOffset;
				if(trackIndex >= 0)
					{
						Intent intent = new Intent(this, Podcast12947_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);
						Podcast12947_PlaylistManager.setCurrentPlaylist(playlist);
						LifecycleHooks.runAction(this, new IntentRunnable(this, intent));
					}
				super.onListItemClick(listView, view, position, id);
			}

		/**
		 * Handles the options menu. Unhandled items, including both shuffle choices, go to
		 * ActionBarHelper and then to the superclass.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item)
			{
				boolean handled = false;
				switch(item.getItemId())
					{
						case R.id.repeat_mode_all:
							if(playlist != null)
								{
									RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
									setRepeatMode(repeatMode, null);
									handled = true;
								}
							break;
						case R.id.repeat_mode_single:
							if(playlist != null)
								{
									RepeatMode repeatMode = RepeatMode.ONE_TRACK;
									setRepeatMode(repeatMode, null);
									handled = true;
								}
							break;
						case R.id.repeat_mode_off:
							if(playlist != null)
								{
									RepeatMode repeatMode = RepeatMode.OFF;
									setRepeatMode(repeatMode, null);
									handled = true;
								}
							break;
						case R.id.goto_current_track:
							// Going to the current track needs the service to hold this playlist
							// and a current index; anything else shows no_current_track.
							if((playlist != null) && (audioService != null))
								{
									boolean isPlaylistPlaying =
										playlist.isSamePlaylist(audioService.getPlaylist());
									int playlistIndex = playlist.getCurrentIndex();
									if((isPlaylistPlaying) && (playlistIndex != -1))
										{
											Intent intent = new Intent(this, Podcast12947_Episode.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											intent.putExtra("TRACK_INDEX", playlistIndex);
											Podcast12947_PlaylistManager.setCurrentPlaylist(playlist);
											startActivity(intent);
										}
									else
										{
											Toast.makeText(this, R.string.no_current_track,
													Toast.LENGTH_LONG).show();
										}
								}
							else
								{
									Toast.makeText(this, R.string.no_current_track,
											Toast.LENGTH_LONG).show();
								}
							handled = true;
							break;
						case R.id.preferences:
							Intent intent = new Intent(this, PodcastPreferences.class);
							startActivity(intent);
							handled = true;
							break;
						// The position is saved first because expansion ends in a rebind, and
						// bindListAdapter scrolls to the saved position.
						case R.id.refresh:
							saveListPosition();
							expandPlaylist();
							handled = true;
							break;
						case R.id.share:
							startActivity(buildShareIntent());
							handled = true;
							break;
						case R.id.shuffle_mode_off:
							{
								ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
								handled = false;
								break;
							}
						case R.id.shuffle_mode_on:
							{
								ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
								handled = false;
								break;
							}
						case R.id.stop:
							if(audioService != null)
								{
									Intent serviceIntent = new Intent();
									serviceIntent.setAction(audioService.getStopAction());
									serviceIntent.setClass(this, audioService.getClass());
									startService(serviceIntent);
								}
							handled = true;
							break;
					}
				if(!handled)
					{
						handled = ActionBarHelper.handleMenuItem(this, item) ||
							super.onOptionsItemSelected(item);
					}
				return handled;
			}

		/**
		 * Saves the list position each time the screen is left, so the next bind scrolls back to
		 * it.
		 */
		@Override
		protected void onPause()
			{
				LifecycleHooks.onPause(this);
				super.onPause();
				saveListPosition();
				retainingInstance = false;
			}

		/**
		 * Applies the repeat mode to the service and the playlist, whichever exist, and stores its
		 * name under REPEAT_MODE in the com.calrera.lagurohanilirik.SoundBoardActivity
		 * preferences. A non-empty optionalText is shown in the reused toast; the menu choices
		 * pass null and show nothing.
		 */
		private void setRepeatMode(RepeatMode repeatMode, String optionalText)
			{
				// Change the repeat mode
				if(audioService != null)
					{
						audioService.setRepeatMode(repeatMode);
					}
				if(playlist != null)
					{
						playlist.setRepeatMode(repeatMode);
					}
				// Save the repeat mode
				SharedPreferences preferences = getSharedPreferences(
						"com.calrera.lagurohanilirik.SoundBoardActivity",
						Context.MODE_PRIVATE);
				if(preferences != null)
					{
						SharedPreferences.Editor editor = preferences.edit();
						if(editor != null)
							{
								editor.putString("REPEAT_MODE",
										repeatMode.name());
								// commit writes synchronously, so the mode is stored before this
								// method returns.
								editor.commit();
							}
					}
				String text = optionalText;
				if(text != null && text.length() > 0)
					{
						if(toast == null)
							{
								toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
							}
						if(toast != null)
							{
								toast.setText(text);
								toast.show();
							}
					}
			}

		/**
		 * Refreshes a dialog each time it is shown. For id 2 it fills the title and shows each of
		 * the artist, album, year, shoutcast and description rows only when its text is non-empty,
		 * hiding the heading, line and text together otherwise. For id 3 it starts the lookup that
		 * fits the item: stream stats for live streams, an asset task for bundled files, and a
		 * remote task otherwise.
		 */
		@Override
		protected void onPrepareDialog(int id, Dialog dialog)
			{
				super.onPrepareDialog(id, dialog);
				switch(id)
					{
						case 2:
							if(showingTrackInfo)
								{
									if(trackInfoView != null)
										{
											// Set the title and artist
											TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
											if(tv != null)
												{
													String title = trackInfoTitle;
													if(title != null && title.length() > 0)
														{
															tv.setText(title);
														}
													else
														{
															// A null or empty title shows track_has_no_title
															// instead of a blank heading.
															tv.setText(getString(R.string.track_has_no_title));
														}
												}
											View artistHeading = trackInfoView.findViewById(R.id.artist_heading),
												artistLine = trackInfoView.findViewById(R.id.artist_line);
											TextView artistText = (TextView)trackInfoView.findViewById(
													R.id.artist_text);
											String artistName = trackInfoArtist;
											if(artistName != null && artistName.length() > 0)
												{
													if(artistHeading != null)
														{
															artistHeading.setVisibility(View.VISIBLE);
														}
													if(artistLine != null)
														{
															artistLine.setVisibility(View.VISIBLE);
														}
													if(artistText != null)
														{
															artistText.setText(artistName);
															artistText.setVisibility(View.VISIBLE);
														}
												}
											else
												{
													if(artistHeading != null)
														{
															artistHeading.setVisibility(View.GONE);
														}
													if(artistLine != null)
														{
															artistLine.setVisibility(View.GONE);
														}
													if(artistText != null)
														{
															artistText.setVisibility(View.GONE);
														}
												}
											View albumHeading = trackInfoView.findViewById(R.id.album_heading),
												albumLine = trackInfoView.findViewById(R.id.album_line);
											TextView albumText = (TextView)trackInfoView.findViewById(
													R.id.album_text);
											String albumName = trackInfoAlbum;
											if(albumName != null && albumName.length() > 0)
												{
													if(albumHeading != null)
														{
															albumHeading.setVisibility(View.VISIBLE);
														}
													if(albumLine != null)
														{
															albumLine.setVisibility(View.VISIBLE);
														}
													if(albumText != null)
														{
															albumText.setText(albumName);
															albumText.setVisibility(View.VISIBLE);
														}
												}
											else
												{
													if(albumHeading != null)
														{
															albumHeading.setVisibility(View.GONE);
														}
													if(albumLine != null)
														{
															albumLine.setVisibility(View.GONE);
														}
													if(albumText != null)
														{
															albumText.setVisibility(View.GONE);
														}
												}
											View yearHeading = trackInfoView.findViewById(R.id.year_heading),
												yearLine = trackInfoView.findViewById(R.id.year_line);
											TextView yearText = (TextView)trackInfoView.findViewById(
													R.id.year_text);
											String yearDescription = trackInfoYear;
											if(yearDescription != null && yearDescription.length() > 0)
												{
													if(yearHeading != null)
														{
															yearHeading.setVisibility(View.VISIBLE);
														}
													if(yearLine != null)
														{
															yearLine.setVisibility(View.VISIBLE);
														}
													if(yearText != null)
														{
															yearText.setText(yearDescription);
															yearText.setVisibility(View.VISIBLE);
														}
												}
											else
												{
													if(yearHeading != null)
														{
															yearHeading.setVisibility(View.GONE);
														}
													if(yearLine != null)
														{
															yearLine.setVisibility(View.GONE);
														}
													if(yearText != null)
														{
															yearText.setVisibility(View.GONE);
														}
												}
											View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading),
												shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
											TextView shoutcastText = (TextView)trackInfoView.findViewById(
													R.id.shoutcast_text);
											String shoutcastDescription = trackInfoShoutcast;
											if(shoutcastDescription != null && shoutcastDescription.length() > 0)
												{
													if(shoutcastHeading != null)
														{
															shoutcastHeading.setVisibility(View.VISIBLE);
														}
													if(shoutcastLine != null)
														{
															shoutcastLine.setVisibility(View.VISIBLE);
														}
													if(shoutcastText != null)
														{
															shoutcastText.setText(shoutcastDescription);
															shoutcastText.setVisibility(View.VISIBLE);
														}
												}
											else
												{
													if(shoutcastHeading != null)
														{
															shoutcastHeading.setVisibility(View.GONE);
														}
													if(shoutcastLine != null)
														{
															shoutcastLine.setVisibility(View.GONE);
														}
													if(shoutcastText != null)
														{
															shoutcastText.setVisibility(View.GONE);
														}
												}
											View descriptionHeading = trackInfoView.findViewById(
													R.id.description_heading),
												descriptionLine = trackInfoView.findViewById(R.id.description_line);
											TextView descriptionText = (TextView)trackInfoView.findViewById(
												R.id.description_text);
											String description = trackInfoDescription;
											if(description != null && description.length() > 0)
												{
													if(descriptionHeading != null)
														{
															descriptionHeading.setVisibility(View.VISIBLE);
														}
													if(descriptionLine != null)
														{
															descriptionLine.setVisibility(View.VISIBLE);
														}
													if(descriptionText != null)
														{
															descriptionText.setText(description);
															descriptionText.setVisibility(View.VISIBLE);
															// Restore the scroll position of the description
															final ScrollView scrollView =
																(ScrollView)trackInfoView.findViewById(R.id.scrollview);
															if(scrollView != null)
																{
																	// The scroll is posted so it runs after the new text
																	// is laid out; it is skipped if showingTrackInfo has
																	// been cleared by then.
																	scrollView.post(new Runnable()
																		{
																			public void run()
																				{
																					if(showingTrackInfo)
																						{
																							scrollView.scrollTo(0,
																									trackInfoScrollY);
																						}
																				}
																		});
																}
														}
												}
											else
												{
													if(descriptionHeading != null)
														{
															descriptionHeading.setVisibility(View.GONE);
														}
													if(descriptionLine != null)
														{
															descriptionLine.setVisibility(View.GONE);
														}
													if(descriptionText != null)
														{
															descriptionText.setVisibility(View.GONE);
														}
												}
										}
								}
							break;
						case 3:
							{
								// Get the track information
								AudioItem item = infoItem;
								if(item != null)
									{
										if(item.getTrackType().isLiveStream())
											{
												// A stream whose last lookup failed is shown at once
												// without stats instead of being fetched again.
												if(differsFromLastHtml(item.getUri()))
													{
														infoItem = item;
														StreamInfoTask streamInfoTask = new StreamInfoTask(
																new TrackInfoCallback(this, item));
														infoLoadTask = streamInfoTask;
														streamInfoTask.execute(item.getUri());
													}
												else
													{
														showTrackInfo(item, ListenerStats.empty());
													}
											}
										else
											{
												infoItem = item;
												TrackDownloadCallback callback = new TrackDownloadCallback(
													this, item);
												if(item.isAsset())
													{
														AssetInfoTask assetInfoTask = new AssetInfoTask(
															callback);
														infoLoadTask = assetInfoTask;
														try
															{
																// Get an AssetFileDescriptor of the file's location
																String assetName = item.getUri();
																// Prepend path
																String basePath = playlist.getFolder();
																// Assets are opened relative to the playlist folder
																// when one is set; for example, folder F and URI
																// a.mp3 open F/a.mp3.
																boolean hasBasePath = ((basePath != null) &&
																	(!"".equals(basePath)));
																if(hasBasePath)
																	{
																		assetName = basePath + "/" + assetName;
																	}
																AssetFileDescriptor descriptor =
																	getAssets().openFd(assetName);
																assetInfoTask.execute(descriptor);
															}
														catch(IOException e)
															{
																// If the asset can't be opened, the lookup is
																// dropped and the error dialog is posted to replace
																// the progress dialog.
																e.printStackTrace();
																infoLoadTask = null;
																infoItem = null;
																if(handler != null)
																	{
																		handler.post(new AssetErrorRunnable(this, item));
																	}
															}
													}
												else
													{
														RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
														infoLoadTask = remoteInfoTask;
														remoteInfoTask.execute(item.getUri());
													}
											}
									}
								else if(handler != null)
									{
										// With no item to look up, NoInfoItemRunnable is posted
										// instead.
										handler.post(new NoInfoItemRunnable(this));
									}
								break;
							}
					}
			}

		/**
		 * Shows the go-to-current-track item under the same test its handler uses: the service
		 * holds this playlist and the playlist has a current index.
		 */
		@Override
		public boolean onPrepareOptionsMenu(Menu menu)
			{
				MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
				if(gotoCurrentTrackItem != null)
					{
						if((playlist != null) && (audioService != null))
							{
								boolean isPlaylistPlaying =
									playlist.isSamePlaylist(audioService.getPlaylist());
								int playlistIndex = playlist.getCurrentIndex();
								gotoCurrentTrackItem.setVisible((isPlaylistPlaying) && (playlistIndex != -1));
							}
						else
							{
								gotoCurrentTrackItem.setVisible(false);
							}
					}
				return super.onPrepareOptionsMenu(menu);
			}

		/**
		 * For expandable playlists, reloads when the screen comes back, based on the manager's
		 * saved status: EXPANDED expands again, SAVED loads with max age 86400000, and any other
		 * status does nothing.
		 */
		@Override
		protected void onRestart()
			{
				super.onRestart();
				if(playlistExpandable)
					{
						LifecycleHooks.onRestart();
						PlaylistStatus status =
							Podcast12947_PlaylistManager.getSavedStatus(this);
						if(status == PlaylistStatus.EXPANDED)
							{
								expandPlaylist();
							}
						else if(status == PlaylistStatus.SAVED)
							{
								loadPlaylist(86400000L);
							}
					}
			}

		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState)
			{
				super.onRestoreInstanceState(savedInstanceState);
				// Held until onResume, because the list may not be bound yet at this point.
				listState = savedInstanceState.getParcelable("listState");
			}

		@Override
		protected void onResume()
			{
				super.onResume();
				// Restore the scroll position of the list
				if(listState != null)
					{
						// Applied once and cleared, so later resumes keep the user's own scroll.
						getListView().onRestoreInstanceState(listState);
						listState = null;
					}
				LifecycleHooks.onResume(this);
			}

		@Override
		public Object onRetainNonConfigurationInstance()
			{
				// Marks a configuration change in progress; onPause resets it.
				retainingInstance = true;
				return super.onRetainNonConfigurationInstance();
			}

		/**
		 * Saves the list scroll, dialog texts, the scroll inside the info dialog, and the refresh
		 * flags under the keys that onCreate and onRestoreInstanceState read back. infoItem is
		 * saved only while a lookup is pending.
		 */
		@Override
		public void onSaveInstanceState(Bundle savedInstanceState)
			{
				super.onSaveInstanceState(savedInstanceState);
				// Save the scroll position of the list
				listState = getListView().onSaveInstanceState();
				savedInstanceState.putParcelable("listState", listState);
				if(infoItem != null)
					{
						savedInstanceState.putParcelable("GettingTrackInfo", infoItem);
					}
				// Save current state of the dialog
				savedInstanceState.putString("LastBad7Html", lastBadHtml);
				savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
				// Save the scroll position inside the dialog
				if(showingTrackInfo && trackInfoView != null)
					{
						View scrollView = trackInfoView.findViewById(
								R.id.scrollview);
						if(scrollView != null)
							{
								// Read from the live view so the latest scroll is kept rather than
								// the value last restored.
								trackInfoScrollY = scrollView.getScrollY();
								savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
							}
					}
				// Save dialog field text for orientation / state changes
				savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
				savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
				savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
				savedInstanceState.putString("TrackInfoYear", trackInfoYear);
				savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
				savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
				savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
				savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
				savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
				savedInstanceState.putString("StatusText", statusText);
			}

		/**
		 * Binds the audio service and the cache service unless a bind is done or in flight, and
		 * registers the four receivers that aren't registered yet. onStop undoes each step, so the
		 * pairs must stay in step.
		 */
		@Override
		protected void onStart()
			{
				super.onStart();
				LifecycleHooks.onStart(this);
				ActionBarHelper.setActionBarTheme(getSupportActionBar(), themeIndex);
				// Get preferences
				playbackMode = PodcastPreferences.getPlayMode(this);
				// Bind to the audio service
				startAudioService();
				if(!audioCacheBound && !audioCacheBinding)
					{
						// Start the audio cache service if not already bound
						audioCacheBinding = true;
						Intent audioCacheIntent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.START",
								null, this, AudioCacheService.class);
						bindService(audioCacheIntent, audioCacheConnection, BIND_AUTO_CREATE);
					}
				if(audioCacheReceiver == null)
					{
						// List of messages received from the audio cache service
						IntentFilter filter = new IntentFilter(
								"com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED");
						filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE");
						filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE");
						filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED");
						filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED");
						filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED");
						filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR");
						filter.addCategory(Intent.CATEGORY_DEFAULT);
						audioCacheReceiver = new Podcast12947$AudioCacheServiceReceiver(this);
						if(audioCacheReceiver != null)
							{
								registerReceiver(audioCacheReceiver, filter);
							}
					}
				if(audioServiceReceiver == null)
					{
						// List of messages sent by the audio service
						IntentFilter filter = new IntentFilter(
								"com.calrera.lagurohanilirik.broadcast.STATE_CHANGED");
						filter.addAction("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
						filter.addAction("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED");
						filter.addAction("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED");
						filter.addAction("com.calrera.lagurohanilirik.broadcast.ERROR");
						filter.addCategory(Intent.CATEGORY_DEFAULT);
						audioServiceReceiver = new Podcast12947$AudioServiceReceiver(this);
						if(audioServiceReceiver != null)
							{
								registerReceiver(audioServiceReceiver, filter);
							}
					}
				if(ringtoneReceiver == null)
					{
						IntentFilter filter = new IntentFilter(
								"com.calrera.lagurohanilirik.SetRingtoneService.RINGTONE_SET");
						filter.addAction("com.calrera.lagurohanilirik.SetRingtoneService.ERROR");
						filter.addCategory(Intent.CATEGORY_DEFAULT);
						ringtoneReceiver = new Podcast12947$SetRingtoneReceiver(this);
						if(ringtoneReceiver != null)
							{
								registerReceiver(ringtoneReceiver, filter);
							}
					}
				if(playlistReceiver == null)
					{
						IntentFilter filter = new IntentFilter(
							"com.calrera.lagurohanilirik.Podcast12947.PlaylistManager.broadcast.PLAYLIST_LOADED");
						filter.addAction("com.calrera.lagurohanilirik.Podcast12947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						filter.addAction("com.calrera.lagurohanilirik.Podcast12947.PlaylistManager.broadcast.PLAYLIST_SAVED");
						filter.addAction("com.calrera.lagurohanilirik.Podcast12947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						filter.addAction("com.calrera.lagurohanilirik.Podcast12947.PlaylistManager.broadcast.ERROR");
						filter.addCategory(Intent.CATEGORY_DEFAULT);
						playlistReceiver = new Podcast12947$PlaylistManagerReceiver(this);
						if(playlistReceiver != null)
							{
								registerReceiver(playlistReceiver, filter);
							}
					}
			}

		/**
		 * Undoes onStart, after saving an expandable playlist unless the manager is already saving
		 * or expanding it. The adapter's playback monitor, the title view and the seek bar are
		 * cleared, and the refresh spinner is hidden.
		 */
		@Override
		protected void onStop()
			{
				super.onStop();
				if(playlistExpandable)
					{
						if(!Podcast12947_PlaylistManager.isSavingOrExpanding(this))
							{
								// Save the playlist unless the manager is already saving or expanding it
								savePlaylist();
							}
					}
				if(cacheLoadTask != null)
					{
						cacheLoadTask.cancel(true);
						cacheLoadTask = null;
					}
				// Unbinds when a bind is only in flight too, so a bind started in onStart is
				// released even if onServiceConnected never ran.
				if(serviceBound || serviceBinding)
					{
						unbindService(audioServiceConnection);
						serviceBound = false;
						serviceBinding = false;
					}
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if(adapter != null)
					{
						adapter.setPlaybackMonitor((PlaybackMonitor)null);
					}
				if(audioCacheBound || audioCacheBinding)
					{ // Audio cache service is bound
						unbindService(audioCacheConnection);
						audioCacheBound = false;
						audioCacheBinding = false;
					}
				if(audioCacheReceiver != null)
					{
						unregisterReceiver(audioCacheReceiver);
						audioCacheReceiver = null;
					}
				if(audioServiceReceiver != null)
					{
						unregisterReceiver(audioServiceReceiver);
						audioServiceReceiver = null;
					}
				if(ringtoneReceiver != null)
					{
						unregisterReceiver(ringtoneReceiver);
						ringtoneReceiver = null;
					}
				if(playlistReceiver != null)
					{
						unregisterReceiver(playlistReceiver);
						playlistReceiver = null;
					}
				trackTitleView = null;
				seekBar = null;
				hideRefreshProgress();
				LifecycleHooks.onStop(this);
			}

		@Override
		protected void onUserLeaveHint()
			{
				AudioService audioService = this.audioService;
			}

		/**
		 * Compares a stream URI with the last URI whose lookup failed; a null URI never counts as
		 * different, so no lookup starts for it.
		 */
		boolean differsFromLastHtml(String html)
			{
				// true if the given html is different from what the dialog box has displayed.
				return (html != null) && (!html.equals(lastBadHtml));
			}

		/**
		 * Makes listIndex current, hands the playlist to the service, and sends a play intent with
		 * TRACK_INDEX and, when the cache has one, the saved SEEK_TO offset. The item is taken
		 * from the list adapter at the same listIndex used for the playlist. If the service is not
		 * bound, it is also bound with this intent.
		 */
		void playTrack(int listIndex)
			{
				// Start playing the file
				if(playlist != null)
					{
						playlist.setCurrentIndex(listIndex);
					}
				AudioItem selectedItem = null;
				selectedItem = (AudioItem)getListAdapter().getItem(listIndex);
				if(selectedItem != null)
					{
						if(audioService != null)
							{
								audioService.setPlaylist(playlist);
								audioService.updatePlaylist();
								audioService.setCacheEnabled(true);
								Intent intent = new Intent(audioService.getPlayAction(), null, this,
										audioService.getClass());
								intent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", listIndex);
								// See if there is a partial download offset saved in the cache
								if(audioCacheService != null)
									{
										int seekToPosition = audioCacheService.getIndex(
												selectedItem.getUri());
										// Offsets of 0 and above are sent; only negative values
										// are left out.
										if(seekToPosition >= 0)
											{
												// Found partial download offset, seek to it
												intent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", seekToPosition);
											}
									}
								startService(intent);
								// Clearing the stored title view makes the next showStatusText
								// look it up again.
								trackTitleView = null;
								if(!serviceBound)
									{
										serviceBinding = true;
										bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
									}
							}
					}
			}

		/**
		 * Stores the text so onSaveInstanceState keeps it, then shows it in the track title view,
		 * which is looked up once and kept until playTrack or onStop clears it.
		 */
		void showStatusText(String text)
			{
				statusText = text;
				if(trackTitleView == null)
					{
						trackTitleView = (TextView)findViewById(R.id.track_title);
					}
				if(trackTitleView != null)
					{
						trackTitleView.setText(text);
					}
			}

		/**
		 * Maps the three RingtoneManager types to display names; any other value throws
		 * IllegalArgumentException, so callers must pass TYPE_ALARM, TYPE_NOTIFICATION or
		 * TYPE_RINGTONE.
		 */
		private String getRingtoneTypeName(int ringtoneType)
			{
				String name = null;
				switch(ringtoneType)
					{
						case RingtoneManager.TYPE_ALARM:
							name = getString(R.string.alarm_sound);
							break;
						case RingtoneManager.TYPE_NOTIFICATION:
							name = getString(R.string.notification_sound);
							break;
						case RingtoneManager.TYPE_RINGTONE:
							name = getString(R.string.ringtone);
							break;
						default:
							throw new IllegalArgumentException("Invalid type: " +
								ringtoneType);
					}
				return name;
			}

		/**
		 * Starts the manager's EXPAND action. A playlist with folder, trigger, shuffle and repeat
		 * mode but no tracks is published as the current playlist, the track resource arrays go in
		 * the intent with SAVE_AFTER_EXPANDING set, and the spinner starts. PLAYLIST_EXPANDED or
		 * an ERROR_EXPANDING status hides the spinner again. If build returns null, a toast is
		 * shown and the list is rebound with the existing playlist.
		 */
		final void expandPlaylist()
			{
				// Start the service to expand playlist data
				Intent intent = new Intent("com.calrera.lagurohanilirik.Podcast12947.PlaylistManager.action.EXPAND",
						null, getApplicationContext(), Podcast12947_PlaylistManager.class);
				Playlist expandedPlaylist = new PlaylistExpander(this).
					setFolder("Podcast12947/podcast_playlist_478088_495624_12947").
					setTrigger(PlaylistTrigger.MANUAL).
					setShuffleMode(getShuffleMode()).
					setRepeatMode(RepeatMode.OFF).
					setEpisodeActivity("com.calrera.lagurohanilirik.Podcast12947_Episode").
					build();
				if(expandedPlaylist != null)
					{
						Podcast12947_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILES_RES_ID",
							R.array.Podcast12947_track_files);
						intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.TITLES_RES_ID",
							R.array.Podcast12947_track_titles);
						intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Podcast12947_track_descriptions);
						intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							R.array.Podcast12947_track_types);
						intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME",
							"Podcast12947_playlist.json");
						intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							true);
						startService(intent);
						showRefreshProgress();
					}
				else
					{
						Toast.makeText(this, R.string.unable_to_expand_playlist,
							Toast.LENGTH_LONG).show();
						bindListAdapter(getListView());
					}
			}

		/**
		 * Takes the shuffle mode from the activity's playlist, then from the bound service, and
		 * falls back to SEQUENTIAL.
		 */
		final ShuffleMode getShuffleMode()
			{
				ShuffleMode shuffleMode = null;
				if(shuffleMode == null)
					{
						if(playlist != null)
							{
								shuffleMode = playlist.getShuffleMode();
							}
						else if(audioService != null)
							{
								shuffleMode = audioService.getShuffleMode();
							}
						else
							{
								shuffleMode = ShuffleMode.SEQUENTIAL;
							}
					}
				return shuffleMode;
			}

		/**
		 * Stores the first visible row and its pixel offset from the top of the list so
		 * setSelectionFromTop can restore the exact position; for example, row 5 scrolled 20 px
		 * past the edge is stored as 5 and -20. It also stores the playlist's player state name
		 * and current track.
		 */
		private void saveListPosition()
			{
				// Save the index of the topmost item and scroll position in the list
				int index = getListView().getFirstVisiblePosition();
				View view = getListView().getChildAt(0);
				int top = (view == null) ? 0 : view.getTop();
				SharedPreferences prefs = getPreferences(MODE_PRIVATE);
				if(prefs != null)
					{
						SharedPreferences.Editor editor = prefs.edit();
						if(editor != null)
							{
								editor.putInt("listIndex", index);
								editor.putInt("listTop", top);
								if(playlist != null)
									{
										PlayerState playerState = playlist.getPlayerState();
										editor.putString("playerState", playerState.name());
										int currentTrack = playlist.getCurrentIndex();
										editor.putInt("currentTrack", currentTrack);
									}
								editor.commit();
							}
					}
			}

		/**
		 * True when the bound service holds a playlist that isSamePlaylist accepts as this one; it
		 * says nothing about whether audio is playing.
		 */
		final boolean isPlayingThisPlaylist()
			{
				return ((audioService != null) && (playlist != null) &&
						(playlist.isSamePlaylist(audioService.getPlaylist())));
			}

		/**
		 * Builds the plain-text share intent. While the service is streaming, the text is the
		 * now-playing title, unless it is the no_track text, followed by the current item's URI.
		 * Otherwise it is the description of the playlist's current item. An empty result falls
		 * back to listening_to with the app title.
		 */
		private Intent buildShareIntent()
			{
				String description = "";
				if((audioService != null) && (audioService.isStreaming()))
					{
						String streamTitle = audioService.getNowPlayingText();
						if((streamTitle != null) && (streamTitle.length() > 0) &&
								(!streamTitle.equals(getString(R.string.no_track))))
							{
								description = getString(R.string.listening_to, streamTitle);
							}
						AudioItem selectedItem = audioService.getCurrentItem();
						if(selectedItem != null)
							{
								if(description.length() > 0)
									{
										description += " ";
									}
								description += selectedItem.getUri();
							}
					}
				else if((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
						AudioItem item = playlist.getCurrentItem();
						description = buildTrackDescription(item);
					}
				if(description.length() == 0)
					{
						String appName = ActionBarHelper.getTitle(this, themeIndex);
						description = getString(R.string.listening_to, appName);
					}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, description);
				return sendIntent;
			}

		/**
		 * Puts the spinner on the refresh item if the menu exists; otherwise it marks the spinner
		 * pending, and that flag is saved across recreation.
		 */
		private void showRefreshProgress()
			{
				if(refreshMenuItem != null)
					{
						refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
						progressPending = false;
					}
				else
					{
						progressPending = true;
					}
			}

		/**
		 * Also clears a pending request, so a spinner asked for before the menu existed is not
		 * shown later.
		 */
		final void hideRefreshProgress()
			{
				if(refreshMenuItem != null)
					{
						refreshMenuItem.setActionView(null);
					}
				progressPending = false;
			}

		/**
		 * The playlist goes through setCurrentPlaylist; the SAVE intent carries only the file
		 * name.
		 */
		final void savePlaylist()
			{
				// Start the service to save playlist JSON data
				Intent intent = new Intent("com.calrera.lagurohanilirik.Podcast12947.PlaylistManager.action.SAVE",
						null, this, Podcast12947_PlaylistManager.class);
				intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME",
						"Podcast12947_playlist.json");
				Podcast12947_PlaylistManager.setCurrentPlaylist(playlist);
				startService(intent);
			}

		/**
		 * Binds with a START intent unless a bind is done or in flight; the connection then sets
		 * audioService and serviceBound.
		 */
		final void startAudioService()
			{
				if((!serviceBound) && (!serviceBinding))
					{
						serviceBinding = true;
						Intent serviceIntent = new Intent(
							"com.calrera.lagurohanilirik.audio.action.START", null, this, AudioService.class);
						serviceIntent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
						bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
					}
			}

		/**
		 * Sets audioService and serviceBound; the binding flag is left to onStop. A pending sync
		 * then runs through bindListAdapter.
		 */
		private static class AudioServiceConnection implements ServiceConnection
			{
				final Podcast12947 activity;

				AudioServiceConnection(Podcast12947 activity)
					{
						this.activity = activity;
					}

				public void onServiceConnected(ComponentName name, IBinder service)
					{
						activity.audioService = ((AudioService.AudioServiceBinder)service).getService();
						activity.serviceBound = true;
						// A pending sync waits for this point because the check in bindListAdapter
						// needs audioService.
						if(activity.pendingPlaylistSync)
							{
								activity.bindListAdapter(activity.getListView());
							}
					}

				public void onServiceDisconnected(ComponentName name)
					{
						activity.audioService = null;
						activity.serviceBound = false;
					}
			}

		/**
		 * Posted by showTrackInfo: fills the track info dialog and shows it in place of the
		 * progress dialog.
		 */
		private static class TrackInfoRunnable implements Runnable
			{
				final Podcast12947 activity;
				final AudioItem item;
				final ListenerStats listenerStats;

				TrackInfoRunnable(Podcast12947 activity, AudioItem item, ListenerStats listenerStats)
					{
						this.activity = activity;
						this.item = item;
						this.listenerStats = listenerStats;
					}

				public void run()
					{
						activity.setTrackInfo(item, listenerStats);
						// Set before showDialog: onPrepareDialog fills dialog 2 only while it is true.
						activity.showingTrackInfo = true;
						// removeDialog drops the progress dialog so it is built again for the next
						// lookup; dialog 2 is then prepared from the fields setTrackInfo just
						// filled.
						activity.removeDialog(3);
						activity.showDialog(2);
					}
			}

		/**
		 * Posted when the asset could not be opened or read: the progress dialog gives way to the
		 * error dialog.
		 */
		static class AssetErrorRunnable implements Runnable
			{
				final Podcast12947 activity;
				final AudioItem item;

				AssetErrorRunnable(Podcast12947 activity, AudioItem item)
					{
						this.activity = activity;
						this.item = item;
					}

				public void run()
					{
						activity.removeDialog(3);
						activity.showDialog(0);
					}
			}

		/**
		 * Result of the stream stats lookup, called on the task's thread. A stream whose page could
		 * not be read is remembered in lastBadHtml and shown without stats.
		 */
		private static class TrackInfoCallback implements StreamInfoListener
			{
				final Podcast12947 activity;
				final AudioItem item;

				TrackInfoCallback(Podcast12947 activity, AudioItem item)
					{
						this.activity = activity;
						this.item = item;
					}

				public void onStreamInfo(ListenerStats stats)
					{
						activity.showTrackInfo(item, stats);
					}

				public void onStreamInfoFailed()
					{
						// Recording the URI makes differsFromLastHtml skip the lookup on the next
						// info request for this stream.
						activity.lastBadHtml = item.getUri();
						activity.showTrackInfo(item, ListenerStats.empty());
					}
			}

		/**
		 * Tick of positionTicker, on the timer's thread: runs refreshRunnable on the main thread.
		 */
		private static class PositionUpdater implements Runnable
			{
				final Podcast12947 activity;

				PositionUpdater(Podcast12947 activity)
					{
						this.activity = activity;
					}

				public void run()
					{
						// bindListAdapter touches views, which must happen on the main thread.
						activity.runOnUiThread(activity.refreshRunnable);
					}
			}

		/**
		 * Binds the list again with the current playlist and cache service.
		 */
		private static class RefreshRunnable implements Runnable
			{
				final Podcast12947 activity;

				RefreshRunnable(Podcast12947 activity)
					{
						this.activity = activity;
					}

				public void run()
					{
						activity.bindListAdapter(activity.getListView());
					}
			}
	}
