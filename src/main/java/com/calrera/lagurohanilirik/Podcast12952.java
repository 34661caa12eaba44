/*
 * Runs the list screen for one podcast playlist. It binds AudioService for playback and
 * AudioCacheService for downloads, shows the playlist through a PlaylistAdapter, and turns list
 * clicks and menu choices into intents for those services or for Podcast12952_PlaylistManager. The
 * playlist is either built straight from resource arrays or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by the playlist manager, which reports back by broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers four receivers, and onStop
 * unbinds and unregisters them. Track info is fetched by a task started from onPrepareDialog of
 * the progress dialog, and its callbacks post runnables that swap in the info or error dialog.
 */
package com.calrera.lagurohanilirik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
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

public class Podcast12952 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Read only by onCreateContextMenu: when false, the two download entries are left out, while
	 * cancel, stream and the other entries are still offered.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Used in onCreate to look up the action bar icon by its resource name rather than by a
	 * generated id.
	 */
	private static ResourceLookup resourceLookup = new ResourceLookup();

	/**
	 * Created when the cache service broadcasts LOADED for CACHE_FILENAME, and cancelled and
	 * dropped in onStop so it cannot outlive the visible screen.
	 */
	CacheLoadTask cacheLoadTask;

	/**
	 * True when the playlist comes from Podcast12952_PlaylistManager; it decides whether onRestart
	 * reloads it and onStop saves it, and it is kept in the instance-state bundle.
	 */
	private boolean playlistExpandable;

	PlaybackMonitor metadataTask;
	/**
	 * File name passed to the playlist manager on LOAD, EXPAND and SAVE, so all three work on the
	 * same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast12952_playlist.json";
	/**
	 * Selected on the cache service as soon as it connects; LOADED broadcasts for any other file
	 * name are ignored.
	 */
	private static final String CACHE_FILENAME = "Podcast12952_cache.dat";
	/**
	 * Set by StreamServiceConnection and cleared on disconnect and in onDestroy; callers check it
	 * for null before using it.
	 */
	AudioService audioService;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	/**
	 * serviceBinding is true from bindService until the connection callback, and serviceBound
	 * after it; checking both stops a second bind while one is pending, and onStop clears both
	 * after unbinding.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set by CacheServiceConnection; the cache flags below follow the same binding and bound
	 * pattern as the audio service flags.
	 */
	AudioCacheService audioCacheService;
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheServiceReceiver cacheReceiver;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlayMode streamMode = PlayMode.STREAM;

	/**
	 * Moved by POSITION_CHANGED broadcasts only while non-null; onStop clears it.
	 */
	SeekBar progressBar;
	/** Where we display the current progress time */
	TextView currentTimeView;
	/** TextView that displays the status text on the main screen. */
	private TextView titleView;
	private ImageView backgroundImage;
	/**
	 * Reused by setRepeatMode so that quick repeated taps replace the text of one toast instead of
	 * stacking several.
	 */
	private Toast toast = null;
	/**
	 * Last text put in the title view; saved in the bundle so onCreate can show it again after
	 * recreation.
	 */
	private String statusText;

	/**
	 * -1 means not yet resolved; onCreate fills it from the theme, and it picks the action bar
	 * theme and the title used in share messages.
	 */
	int displayMode = -1;

	/**
	 * With these false, the ringtone, notification and alarm branches of onContextItemSelected do
	 * nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Adds the Share entry to every row's context menu and allows the share branch to run.
	 */
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the options menu.
	 */
	private boolean shareMenuEnabled = false;

	boolean restartPending = false;

	private boolean retainingInstance;
	/**
	 * Cleared in onCreate; when true, restoreListState may start playback at track 0 once and then
	 * clears it.
	 */
	boolean needsSyncOnLoad;

	/**
	 * Built on the thread that creates the activity, so runnables posted from task callbacks run
	 * there and can touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;

	/**
	 * The same connection objects must be handed to unbindService in onStop, so each is created
	 * once per activity.
	 */
	private ServiceConnection serviceConnection = new StreamServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);

	/**
	 * Each timer tick goes through ActivityCallback, which runs refreshRunnable on the UI thread
	 * to redraw the rows.
	 */
	private ProgressTimer metadataLoader = new ProgressTimer(new ActivityCallback(this));

	Runnable refreshRunnable = new RefreshRunnable(this);

	/**
	 * Found in onCreateOptionsMenu only when needRefreshAction is set; while it is null,
	 * showRefreshProgress can only record a request in progressOnReady.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records that the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
	 * shows it then, and the flag survives recreation in the bundle.
	 */
	private boolean progressOnReady;

	/**
	 * Keeps the refresh action in the options menu; set for expandable playlists and saved in the
	 * bundle.
	 */
	private boolean needRefreshAction;

	/**
	 * True from TrackInfoPoster showing the info dialog until OK or cancel; it gates dialog
	 * filling, scroll saving and scroll restoring, and survives recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	Playlist playlist;
	/**
	 * Added to each list position to get the playlist track index; with its default of 0 the two
	 * are equal.
	 */
	private int playlistOffset;

	/**
	 * Filled by setTrackInfo and shown by onPrepareDialog; a null or empty value hides that
	 * section of the dialog, and all are kept in the bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * The running fetch for the info dialog; cancelled by the progress dialog's cancel listener
	 * and in onDestroy, and cleared when a result or failure arrives.
	 */
	TrackLoadTask trackInfoTask;
	/**
	 * Item whose info is being fetched; it must be set before DIALOG_PROGRESS is shown, because
	 * onPrepareDialog reads it to start the fetch, and it is saved so a recreated screen can
	 * resume.
	 */
	AudioItem trackInfoItem;

	/**
	 * Uri of the last live stream whose statistics fetch failed; hasNewHtml uses it to skip
	 * fetching that stream again, and it is kept in the bundle.
	 */
	volatile String lastBadHtml;

	/**
	 * List scroll state read in onRestoreInstanceState and applied once in onResume, then dropped
	 * so later resumes do not jump back.
	 */
	private Parcelable savedListState;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_ERROR = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	// context menu group ids
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_INFO = 6;
	/**
	 * Every entry added by onCreateContextMenu uses the row's list position as its item id, which
	 * onContextItemSelected turns back into a track index.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * ARGB value with alpha 0x7F, about half opacity, laid over the background image to dim it.
	 */
	private static final int BACKGROUND_FROSTING_COLOR = 0x7F333333;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The lifecycle hooks run before the default handling finishes the activity.
		LifecycleHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons. Play and the repeat box work through the bound service, and
	 * pause and stop do nothing while it is unbound. Previous and next go to the service only when
	 * it plays this playlist; otherwise they only move this screen's cursor and redraw the rows.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			// The service is given this playlist and told to refresh it before the play intent is
			// sent, so the track index in the intent refers to this list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the play intent asks for index 0.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					i.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
					startService(i);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays another playlist or none, the tap only changes the
				// highlighted track and sends nothing to the service.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						final BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceTrigger.MANUAL);
						final BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					getString(R.string.audio_shuffle_is_on);
				} else {
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no bound service the
				// mode reads as OFF, so the tap selects ONE_TRACK.
				final RepeatMode repeatMode = audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
				switch (repeatMode) {
				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
				}
			}
		}
	}

	/**
	 * Runs the chosen row action. The item id is the row's list position and the group id picks
	 * the action. Every known group returns true even when its guard skips the work; unknown
	 * groups are passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean handled;
		final int menuId = item.getItemId();
		// An item id of -1 (INVALID_POSITION) carries no row, so the superclass handles it.
		if (menuId != AdapterView.INVALID_POSITION) {
			// Example: with playlistOffset 0, tapping row 3 gives track index 3.
			final int trackIndex = menuId + playlistOffset;
			switch (item.getGroupId()) {

			case MENU_RINGTONE: {
				if (ringtoneEnabled) {
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case MENU_NOTIFICATION: {
				if (notificationEnabled) {
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case MENU_ALARM: {
				if (alarmEnabled) {
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			case MENU_SHARE: {
				if (shareEnabled) {
					Intent i = null;
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							// If the label comes back empty, the message falls back to "listening
							// to" the screen title.
							String message = formatItemLabel(selectedItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, ActionBarHelper.getTitle(this,
										displayMode));
							}
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (i != null) {
						startActivity(i);
					}
				}
				break;
			}

			case MENU_INFO: {
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						selectedItem.getTrackType().isLiveStream();
						// Setting trackInfoItem before showDialog is needed: onPrepareDialog for
						// DIALOG_PROGRESS reads it to choose and start the fetch.
						trackInfoItem = selectedItem;
						// Show loading progress
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			}

			case MENU_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
						// A bound cache service is called directly; otherwise the same download is
						// requested by an intent that starts the service. When it finishes, the
						// DOWNLOADED broadcast with AUTOPLAY set starts playback in
						// AudioCacheServiceReceiver.
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.getUri(), false, true);
						} else {
							final Intent i = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", selectedItem.getUri());
							i.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", true);
							startService(i);
						}
					}
				}
				break;
			}

			case MENU_DOWNLOAD: {
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.getUri(), false, false);
						} else {
							final Intent i = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", selectedItem.getUri());
							i.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				break;
			}

			case MENU_CANCEL: {
				if (playlist != null && audioCacheService != null) {
					final AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.getUri());
					}
				}
				break;
			}

			case MENU_STREAM: {
				playTrack(trackIndex);
				break;
			}

			case MENU_PLAY: {
				playTrack(trackIndex);
				break;
			}

			case MENU_PAUSE: {
				// Acts only when the service plays this playlist and the chosen row is its current
				// track; otherwise the choice is ignored.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.updatePlaylist();
					audioService.setCacheEnabled(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case MENU_STOP: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex)) {
					audioService.updatePlaylist();
					audioService.setCacheEnabled(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case MENU_REWIND: {
				if (audioService != null && playlist != null) {
					boolean rewound;
					final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// For the track now playing, the service seeks to 0 and the stored resume
					// point is reset; for any other track only the stored resume point is reset,
					// which playTrack later sends as SEEK_TO.
					if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
						audioService.updatePlaylist();
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setIndex(playlist.getUri(trackIndex), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.setIndex(playlist.getUri(trackIndex), 0);
						rewound = true;
					} else {
						rewound = false;
					}
					// The rows are redrawn only when a resume point actually changed.
					if (rewound) {
						final BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case MENU_DELETE: {
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						// As with downloads, a delete without a bound cache service is sent as an
						// intent to start it.
						if (audioCacheService != null) {
							audioCacheService.deleteAudio(selectedItem.getUri());
						} else {
							final Intent i = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", selectedItem.getUri());
							startService(i);
						}
					}
				}
				break;
			}

			// Returns at once, so an unknown group is not marked as handled here.
			default: {
				return super.onContextItemSelected(item);
			}
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds the screen and chooses where the playlist comes from. State from a saved bundle is
	 * restored first, because it decides whether the playlist must be reloaded at once. If the
	 * playlist manager is already busy, no new request is made, and the result arrives later
	 * through PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Keeps a mode that is already set; only the -1 default is replaced by the theme's id.
		if (displayMode == -1) {
			displayMode = ActionBarHelper.resolveThemeId(this);
		}

		// ActionBar Config
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, resourceLookup.getResourceId(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, displayMode);
		}

		// Register context menu
		final ListView lv = getListView();
		registerForContextMenu(lv);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		// The layout may lack these views, so each is used only when found.
		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, getResources(), R.drawable.podcast12952_background_image);
		}
		final View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(BACKGROUND_FROSTING_COLOR);
		}

		boolean trackInfoPending;

		if (savedInstanceState != null) {
			final boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Info counts as pending when a fetch was in progress or the info dialog was open;
			// either case forces a fresh playlist load below.
			trackInfoPending = trackInfoItem != null ? true : wasShowingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Playback sync on load starts off for each new instance; only a later setting can turn it
		// on.
		needsSyncOnLoad = false;

		// Only an idle manager is asked to load; when it is busy, a second request would race the
		// one already running.
		if (!Podcast12952_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12952_track_types,
					R.array.Podcast12952_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// reload immediately when track info is being restored, otherwise accept a cached
				// playlist up to a day old
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// A playlist that cannot expand is built straight from the resource arrays and
				// shown at once, with no manager round trip.
				playlist = new PlaylistExpander(this).setFolder("Podcast12952/podcast_playlist_478088_495624_12952")
						.setTracks(this, R.array.Podcast12952_track_files, R.array.Podcast12952_track_titles,
								R.array.Podcast12952_track_descriptions, R.array.Podcast12952_track_types)
						.setTrigger(PlaylistTrigger.MANUAL).setShuffleMode(getShuffleMode())
						.setRepeatMode(RepeatMode.OFF)
						.setEpisodeActivity("com.calrera.lagurohanilirik.Podcast12952_Episode").build();
				// Installs or updates the adapter and restores the saved scroll position.
				restoreListState(lv);
			}
		} else {
			// For a fresh start during a running load, expandability is worked out here; after
			// recreation it came from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12952_track_types,
						R.array.Podcast12952_track_files);
			}
			if (Podcast12952_PlaylistManager.isExpanding(this)) {
				// We've resumed expanding
				showRefreshProgress();
			}
		}

		// Makes the volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHooks.setupLayout(this, (LinearLayout) findViewById(R.id.contentLayout));

		ActivityHelper.applyTheme(this);

		// Records the display rotation at creation time.
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Builds a row's context menu from the cache status of its item and from whether the service
	 * plays that track. Each entry's item id is the row's list position. Without a bound cache
	 * service only Share is offered.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The row position plus playlistOffset must be a valid index; otherwise no header or
		// entries are added.
		final int trackIndex = playlistOffset + info.position;
		if (playlist != null && playlist.isValidIndex(trackIndex)) {

			final AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {

				// This branch covers remote, downloadable items not yet in the cache; items that
				// are local, cached or not downloadable use the else branch.
				if (item != null && item.isDownloadable() && !item.isLocal()
						&& !audioCacheService.isCached(item.getUri())) {

					// Download
					if (downloadsEnabled) {
						final CacheStatus status = audioCacheService.getStatus(item.getUri());
						// Download is offered only when nothing is queued, downloading, downloaded
						// or playing for this uri; Download and play is also left out while the
						// uri is streaming.
						final boolean canDownload = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
								menu.add(MENU_DOWNLOAD_AND_PLAY, info.position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_DOWNLOAD, info.position, 0, R.string.audio_context_menu_download);
						}
					}

					// Cancel is offered only while a download is running.
					if (audioCacheService.getStatus(item.getUri()) == CacheStatus.DOWNLOADING) {
						menu.add(MENU_CANCEL, info.position, 0, R.string.audio_context_menu_cancel_download);
					}

					// Stream
					final CacheStatus streamStatus = audioCacheService.getStatus(item.getUri());
					// Stream is offered unless the uri is already streaming, downloading,
					// downloaded or playing.
					if (streamStatus != CacheStatus.STREAMING && streamStatus != CacheStatus.DOWNLOADING
							&& streamStatus != CacheStatus.DOWNLOADED && streamStatus != CacheStatus.PLAYING) {
						menu.add(MENU_STREAM, info.position, 0, R.string.audio_context_menu_stream);
					}

					// True only when the service plays this playlist and this row is its current
					// track; pause, stop and the live rewind depend on it.
					final boolean haveAudioReference = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
					if (haveAudioReference && audioService.isPlaying()) {
						menu.add(MENU_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
					}
					if (haveAudioReference && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_STOP, info.position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getIndex(item.getUri()) > 0) {
						menu.add(MENU_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
					}

				} else {

					// Here the state comes from the screen's playlist rather than the service, so
					// Pause appears while it is Playing or Preparing and Stop whenever it is not
					// Stopped.
					final boolean haveAudioReference = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex);
					final PlayerState playerState = playlist.getPlayerState();
					if (!haveAudioReference || playerState != PlayerState.Playing) {
						menu.add(MENU_PLAY, info.position, 0, R.string.audio_context_menu_play);
					}
					if (haveAudioReference) {
						if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
							menu.add(MENU_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
						}
						if (playerState != PlayerState.Stopped) {
							menu.add(MENU_STOP, info.position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getIndex(item.getUri()) > 0) {
						menu.add(MENU_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only for items the cache reports as cached.
					if (item != null && audioCacheService.isCached(item.getUri())) {
						menu.add(MENU_DELETE, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled) {
				menu.add(MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds each managed dialog once; onPrepareDialog fills it every time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {

		case DIALOG_ERROR: {
			dialog = DialogFactory.create(this);
			break;
		}

		case DIALOG_TRACK_INFO: {
			final LayoutInflater factory = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll position.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this))
					.create();
			break;
		}

		// Cancelling this dialog drops the running fetch through ProgressCancelListener.
		case DIALOG_PROGRESS: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener(this));
			break;
		}

		default: {
			dialog = super.onCreateDialog(id);
			break;
		}

		}
		return dialog;
	}

	/**
	 * Inflates the options menu, wires or removes share, and keeps or removes refresh. A spinner
	 * requested before the menu existed is shown here, once refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				final ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The common items are added after the share decision, so removing share affects only this
		// screen's own menu.
		ActionBarHelper.inflateCommonMenu(inflater, menu, true);
		// Without the refresh action refreshMenuItem stays null, so spinner requests are only
		// recorded in progressOnReady.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressOnReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Drops the running info fetch, the service reference and the background image drawables as
	 * the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		LifecycleHooks.onDestroy(this);
		super.onDestroy();

		final AudioService boundService = audioService;

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Opens the episode screen for the tapped track, passing its index and handing the playlist
	 * over through the manager's shared current playlist.
	 */
	@Override
	protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {

		final int trackIndex = playlistOffset + position;

		// Negative indices, possible only with a negative playlistOffset, open nothing.
		if (trackIndex >= 0) {
			final Intent i = new Intent(this, Podcast12952_Episode.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("TRACK_INDEX", trackIndex);

			// The episode screen gets the list only through the manager, so this must happen
			// before the intent runs.
			Podcast12952_PlaylistManager.setCurrentPlaylist(playlist);
			LifecycleHooks.runAction(this, new IntentRunnable(this, i));
		}
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Handles this screen's options items; anything left unhandled goes to ActionBarHelper and
	 * then the superclass. Shuffle items are accepted but change nothing.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {

		case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		}

		case R.id.preferences: {
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		}

		// The scroll position is saved first so restoreListState can return to it when the
		// expanded playlist arrives.
		case R.id.refresh: {
			saveListState();
			expandPlaylist();
			handled = true;
			break;
		}

		case R.id.share: {
			startActivity(createShareIntent());
			handled = true;
			break;
		}

		case R.id.shuffle_mode_on: {
			break;
		}

		case R.id.shuffle_mode_off: {
			break;
		}

		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}

		case R.id.goto_current_track: {
			if (playlist != null && audioService != null) {
				final boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				final int trackIndex = playlist.getCurrentIndex();
				// Opens the current track only when the service plays this playlist and it has a
				// current index (-1 means none); otherwise a toast is shown.
				if (same && trackIndex != -1) {
					final Intent i = new Intent(this, Podcast12952_Episode.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("TRACK_INDEX", trackIndex);
					Podcast12952_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(i);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		}

		default: {
			break;
		}
		}
		return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position to preferences each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		LifecycleHooks.onPause(this);
		super.onPause();

		saveListState();
		retainingInstance = false;
	}

	/**
	 * Fills a dialog before it shows. For the info dialog each field's section is shown or hidden
	 * by whether its text is empty. For the progress dialog the fetch for trackInfoItem starts
	 * here, and its callbacks later close the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Skipped until an info result has been set, so a dialog prepared early stays as
			// inflated.
			if (showingTrackInfo && trackInfoView != null) {

				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each section has a heading, a divider line and a text view, and all three are
				// shown or hidden together.
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Posted so the scroll runs after layout, when the restored
						// trackInfoScrollY can be reached.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollToTopRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}

			}
		} else if (id == DIALOG_PROGRESS) {
			// With no item the progress dialog is closed by a posted runnable rather than during
			// prepare.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// For a live stream whose uri last failed, the fetch is skipped and empty
				// statistics are shown straight away.
				if (item.getTrackType().isLiveStream()) {
					if (hasNewHtml(item.getUri())) {
						trackInfoItem = item;
						final RemoteTrackCallback callback = new RemoteTrackCallback(this, item);

						final StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.getUri());
					} else {
						loadTrackInfo(item, ListenerStats.empty());
					}
				} else {
					trackInfoItem = item;
					final TrackInfoCallback callback = new TrackInfoCallback(this, item);
					// Assets are opened from the playlist folder when one is set; example: folder
					// "podcasts" and file "ep.mp3" give "podcasts/ep.mp3", and an empty folder
					// leaves "ep.mp3".
					if (item.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							final String fileName = item.getUri();
							final String folder = playlist.getFolder();
							final String filespec = folder != null && !"".equals(folder) ? folder + "/" + fileName
									: fileName;
							final AssetFileDescriptor descriptor = getAssets().openFd(filespec);
							task.execute(descriptor);
						} catch (final IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFailureRunnable(this, item));
							}
						}
					} else {
						// Items that are neither live nor assets are read from their uri by a
						// remote task.
						final RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.getUri());
					}

				}

			} else {
				if (handler != null) {
					handler.post(new TrackInfoClearRunnable(this));
				}
			}
		}

	}

	/**
	 * Shows the go-to-current-track item only when the service plays this playlist and it has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);

		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final int trackIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(samePlaylist && trackIndex != -1);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are re-read on restart; a built-in one stays as it is.
		if (playlistExpandable) {
			LifecycleHooks.onRestart();
			final PlaylistStatus status = Podcast12952_PlaylistManager.readStatus(this);
			// A status of EXPANDED triggers a new expansion, while SAVED reloads the stored copy
			// if it is at most 86400000 ms (24 hours) old.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		savedListState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * The saved list state is applied once, then cleared so a plain resume keeps the current
	 * scroll.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		LifecycleHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list scroll, the pending info fetch, the info dialog text and scroll, the refresh
	 * flags and the status text so onCreate can rebuild the same view.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);

		// Saving the item makes onCreate treat the info as pending and reload the playlist at
		// once.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read live from the dialog only while it is shown.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the four receivers. Each receiver is registered only if
	 * its field is null, and onStop nulls it after unregistering, so start and stop stay paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHooks.onStart(this);

		ActionBarHelper.setActionBarTheme(getSupportActionBar(), displayMode);

		streamMode = PodcastPreferences.getPlayMode(this);

		bindAudioService();

		// Binding with the cache START action and BIND_AUTO_CREATE creates the service if needed;
		// the connection then selects this screen's cache file.
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			final Intent startIntent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.START", null, this,
					AudioCacheService.class);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED");
			filter.addAction("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED");
			filter.addAction("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED");
			filter.addAction("com.calrera.lagurohanilirik.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.calrera.lagurohanilirik.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calrera.lagurohanilirik.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.calrera.lagurohanilirik.Podcast12952.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calrera.lagurohanilirik.Podcast12952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calrera.lagurohanilirik.Podcast12952.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calrera.lagurohanilirik.Podcast12952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calrera.lagurohanilirik.Podcast12952.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
	 * expanding it, the cache task is cancelled, and both services are unbound. All receivers are
	 * unregistered, cached views are cleared, and the spinner is hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast12952_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}

		// Unbinding also while a bind is still pending stops a late connection from arriving after
		// stop.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Detaches the adapter's playback monitor while the screen is not visible.
		final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null) {
			adapter.setPlaybackMonitor(null);
		}

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes setTitleText and the position receiver look them up
		// again in the current layout.
		titleView = null;
		progressBar = null;

		hideRefreshProgress();

		LifecycleHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		final AudioService service = audioService;
	}

	/**
	 * Builds the plain-text share message. An active service gives "listening to" its now-playing
	 * text, followed by a space and the current item's uri. Without one, the playlist's current
	 * item is used. If that is empty too, the screen title is used.
	 */
	private Intent createShareIntent() {

		String shareMessage = "";
		// A now-playing text equal to the "no track" string is left out, so the message may hold
		// only the uri.
		if (audioService != null && audioService.isActive()) {
			final String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track))) {
				shareMessage = getString(R.string.listening_to, trackTitle);
			}
			final AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (shareMessage.length() > 0) {
					shareMessage += " ";
				}
				shareMessage += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// Reached only when the service is not active and the playlist has a current index
			// other than -1.
			shareMessage = formatItemLabel(playlist.getCurrentItem());
		}

		if (shareMessage.length() == 0) {
			shareMessage = getString(R.string.listening_to, ActionBarHelper.getTitle(this, displayMode));
		}

		final Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, shareMessage);
		return i;
	}

	/**
	 * Builds "listening to" around the title, an optional parenthesis of artist, album and
	 * formatted date, then the uri. Example: title "Ep", artist "A", album "B", no date gives "Ep
	 * (A, B) " plus the uri. Without a title, only the uri is used.
	 */
	private String formatItemLabel(final AudioItem item) {
		String label;
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				final String artist = item.getArtist();
				final String album = item.getAlbum();
				final String year = item.getDate();
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// The parenthesis is added only when at least one of artist, album or date is
				// non-empty, and its parts are joined with ", ".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							// The date string is parsed by DateParser and shown as an abbreviated
							// date, without the time.
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasYear) {
						title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					title += ")";
				}
				label = (title.length() > 0 ? title + " " : title) + item.getUri();
			} else {
				// With no title and no uri the label is empty, and the result is only the
				// "listening to" text with nothing filled in.
				final String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					label = item.getUri();
				} else {
					label = "";
				}
			}
		} else {
			label = "";
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Asks the playlist manager to load the stored playlist; the result arrives as PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED on PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long cacheDuration) {
		final Intent i = new Intent("com.calrera.lagurohanilirik.Podcast12952.PlaylistManager.action.LOAD", null, this,
				Podcast12952_PlaylistManager.class);
		i.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Maximum age in milliseconds of a stored copy the manager may use; 0 forces a fresh load.
		i.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheDuration);
		startService(i);
	}

	/**
	 * Connects the playlist and cache service to the list and restores the saved scroll. It runs
	 * again when the cache service connects and when a playlist arrives.
	 */
	private void restoreListState(final ListView lv) {

		if (lv != null) {

			// The first call creates the adapter; later calls reuse it and swap in the current
			// playlist, plus the cache service once it is bound.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService,
						R.layout.podcast_list_row_podcast12952));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setAudioCacheService(audioCacheService);
					}
				}
			}
			// Index and pixel offset written by saveListState; both default to 0, which means the
			// top of the list.
			final SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null) {
				final int listIndex = state.getInt("listIndex", 0);
				final int listTop = state.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// Runs only when the flag, a playlist and a bound service are all present, and clears
			// the flag so it fires once.
			if (needsSyncOnLoad && playlist != null && audioService != null) {
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// This parses as isStopped() || (isPaused() && !samePlaylist). Playback restarts
				// from track 0 in either case.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				needsSyncOnLoad = false;
			}

		}

	}

	/**
	 * Clears the fetch state at once, then posts the dialog swap so it runs on the handler's
	 * thread, whatever thread the callback came on.
	 */
	private void loadTrackInfo(final AudioItem item, final ListenerStats listenerStats) {

		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new TrackInfoPoster(this, item, listenerStats));
		}

	}

	/**
	 * Fills the info dialog fields from the item and, for live streams, from listener statistics.
	 * Artist, album and year are always cleared, so those sections are hidden.
	 */
	private void setTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
		// The empty statistics object is compared by identity, so only the object returned by
		// ListenerStats.empty() counts as no statistics.
		if (listenerStats != null && listenerStats != ListenerStats.empty()) {
			final String newline = System.getProperty("line.separator");
			// A current song title is added below the item title after one blank line.
			if (listenerStats.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + newline + newline + listenerStats.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// Builds five lines: online or offline, current and unique listeners, peak, maximum
			// and bitrate. A server status of 0 reads as offline.
			trackInfoShoutcast = new StringBuilder()
					.append(listenerStats.getServerStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(listenerStats.getCurrentListeners()),
							Integer.valueOf(listenerStats.getUniqueListeners()))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(listenerStats.getPeakListeners()))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(listenerStats.getMaxListeners()))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(listenerStats.getBitrate()))).toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE.
	 * When a message is given, it is shown in the reused toast.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		// commit writes to storage before returning, so the mode is stored by the time this method
		// ends.
		final SharedPreferences prefs = getSharedPreferences("com.calrera.lagurohanilirik.SoundBoardActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/** Whether the audio for the given uri has been stored by the cache service. */
	private boolean isCachedFile(final String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * True for any non-null uri other than the one that last failed to give stream statistics.
	 */
	private boolean hasNewHtml(final String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Also stores the text in statusText, so it is saved and restored even while the view is
	 * missing.
	 */
	private void setTitleText(final String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Makes the track current in the playlist and tells the service to play it from its stored
	 * resume point. It does nothing when the service is unbound or the adapter has no item at that
	 * position.
	 */
	private void playTrack(final int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The track index is used as the adapter position here, which matches only while
		// playlistOffset is 0.
		final AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);

		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
			audioService.setCacheEnabled(true);
			final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", trackIndex);
			// A resume point of 0 or more is sent as SEEK_TO; a negative value sends none.
			if (audioCacheService != null) {
				final int currentTime = audioCacheService.getIndex(item.getUri());
				if (currentTime >= 0) {
					i.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", currentTime);
				}
			}
			startService(i);

			titleView = null;
			// Binding with the play intent lets the service be reached once it connects;
			// serviceBinding blocks a second bind meanwhile.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
			}

		}

	}

	/** Hands a freshly loaded playlist to the audio service, keeping the service's current track. */
	private void applyPlaylistToService(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				// Prepared once before the comparisons below.
				Playlist.prepareComparison();
				// If the service's playlist is not identical to this screen's, the new list is
				// handed over only when it is the same playlist, and the service's position is
				// carried into it.
				if (!currentPlaylist.isIdentical(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The stored index is trusted only if it still points at the service's current
					// item; otherwise the item is searched for, first as an item and then by its
					// uri.
					int currentIndex = currentPlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.isSameItem(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUrl(currentItem.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index still -1 or out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes the service's repeat mode, so a reload does not change
				// repeat.
				newPlaylist.setRepeatMode(audioService.getRepeatMode());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}

	/**
	 * Gives the display name of a RingtoneManager type for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {

		String name;

		switch (type) {

		case RingtoneManager.TYPE_RINGTONE: {
			name = getString(R.string.ringtone);
			break;
		}

		case RingtoneManager.TYPE_NOTIFICATION: {
			name = getString(R.string.notification_sound);
			break;
		}

		case RingtoneManager.TYPE_ALARM: {
			name = getString(R.string.alarm_sound);
			break;
		}

		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		}

		return name;
	}

	/**
	 * Asks SetRingtoneService to use a track as ringtone, notification or alarm sound. It needs
	 * mounted external storage, a valid index and a non-live item. Each failure shows a toast
	 * instead.
	 */
	private void setRingtone(final int trackIndex, final int type) {

		// Is external storage available?
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {

				AudioItem selectedItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}
				if (selectedItem != null) {
					if (!selectedItem.getTrackType().isLiveStream()) {

						// Without a TelephonyManager the device counts as voice capable; only
						// PHONE_TYPE_NONE blocks, and only for the ringtone type.
						final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						final boolean voiceCapable = !(telephonyManager != null
								&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (!voiceCapable && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {

							// The folder is sent along because item uris may be relative to the
							// playlist folder.
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.calrera.lagurohanilirik.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.calrera.lagurohanilirik.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra("com.calrera.lagurohanilirik.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);

						}

					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to expand the playlist from the resource arrays and save it
	 * afterwards, and shows the refresh spinner. The result arrives as PLAYLIST_EXPANDED or ERROR
	 * on PlaylistManagerReceiver.
	 */
	final void expandPlaylist() {

		final Intent i = new Intent("com.calrera.lagurohanilirik.Podcast12952.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast12952_PlaylistManager.class);
		// Built without tracks: it carries only folder, trigger, shuffle, repeat and episode
		// screen settings, which the manager fills with tracks.
		final Playlist playlist2 = new PlaylistExpander(this)
				.setFolder("Podcast12952/podcast_playlist_478088_495624_12952")
				.setTrigger(PlaylistTrigger.MANUAL).setShuffleMode(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setEpisodeActivity("com.calrera.lagurohanilirik.Podcast12952_Episode").build();

		if (playlist2 != null) {

			// The manager reads this empty playlist as the base for expansion, so it must be set
			// before the intent is sent.
			Podcast12952_PlaylistManager.setCurrentPlaylist(playlist2);

			i.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast12952_track_files);
			i.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast12952_track_titles);
			i.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast12952_track_descriptions);
			i.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast12952_track_types);
			i.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			// Saving after expansion is why the PLAYLIST_EXPANDED handler does not save again.
			i.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(i);

			showRefreshProgress();

		} else {
			// If nothing was built, the list is refreshed with whatever playlist is already there.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			restoreListState(getListView());
		}

	}

	/**
	 * Takes the shuffle mode from the playlist, else from the bound service, else SEQUENTIAL.
	 */
	final ShuffleMode getShuffleMode() {

		ShuffleMode playlistShuffleMode = null;
		if (playlistShuffleMode == null) {
			if (playlist != null) {
				playlistShuffleMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				playlistShuffleMode = audioService.getShuffleMode();
			} else {
				playlistShuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistShuffleMode;
	}

	/**
	 * Stores the scroll position plus the playlist's player state and current track in the
	 * activity's private preferences.
	 */
	private void saveListState() {

		// Example: if row 5 is the first visible row and its top is 30 px above the list, this
		// stores 5 and -30, which restoreListState feeds back to setSelectionFromTop.
		final int listIndex = getListView().getFirstVisiblePosition();
		final View v = getListView().getChildAt(0);
		final int listTop = v == null ? 0 : v.getTop();
		final SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			final SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True when the bound service's playlist is the same playlist as this screen's; transport
	 * buttons and the audio receiver depend on it.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Binds AudioService with its START action; the two flags make repeated calls harmless while a
	 * bind is pending or done.
	 */
	final void bindAudioService() {
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent startIntent = new Intent("com.calrera.lagurohanilirik.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * The manager saves its shared current playlist, so this screen's playlist is set there before
	 * the SAVE intent.
	 */
	final void savePlaylist() {
		final Intent i = new Intent("com.calrera.lagurohanilirik.Podcast12952.PlaylistManager.action.SAVE", null, this,
				Podcast12952_PlaylistManager.class);
		i.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast12952_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Without a refresh item yet, the request is only recorded, and onCreateOptionsMenu shows the
	 * spinner later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressOnReady = false;
		} else {
			progressOnReady = true;
		}
	}

	/**
	 * Clears the pending request too, so a later menu build does not show a stale spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressOnReady = false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Reacts to cache service broadcasts: status changes redraw the rows, finished downloads
		 * marked AUTOPLAY start playback, and deletes and errors show toasts. Loading this
		 * screen's cache file starts the check for missing files.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int trackIndex = -1;
					if (playlist != null) {
						trackIndex = playlist.indexOfUrl(fromUri);
					}
					// Autoplay applies only to uris in this playlist and only when the broadcast
					// carries AUTOPLAY.
					if (trackIndex != -1 && intent.getBooleanExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.updatePlaylist();
							audioService.setCacheEnabled(true);
						}
						// The play intent names AudioService directly, so it works even when the
						// service is not bound; binding follows so the screen can reach it.
						final Intent i = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null,
								Podcast12952.this, AudioService.class);
						i.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", trackIndex);
						i.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
						startService(i);
						bindAudioService();
					}
				}
			} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI");
				// The deletion toast appears only for uris in this playlist.
				if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUrl(fromUri) != -1) {
					Toast.makeText(Podcast12952.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.calrera.lagurohanilirik.extra.FILENAME");
				// Other screens' cache files are ignored; for this one, entries whose files are
				// gone are reset in the background.
				if (filename != null && filename.equals(CACHE_FILENAME)) {
					cacheLoadTask = new CacheLoadTask(Podcast12952.this);
					if (cacheLoadTask != null) {
						cacheLoadTask.execute();
					}
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR".equals(action)) {
				// Errors without a message are dropped silently.
				final String errorMessage = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast12952.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (isPlayingPlaylist()) {

				if ("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.calrera.lagurohanilirik.extra.STATE");
					intent.getIntExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 0);

					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED".equals(action)) {
					if (progressBar != null) {
						// The position is used as milliseconds for the time text.
						final int seekPosition = intent.getIntExtra("com.calrera.lagurohanilirik.extra.SEEK_POSITION", 0);
						progressBar.setProgress(seekPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(FormatUtils.formatMillis(seekPosition));
						}
					}
				} else if ("com.calrera.lagurohanilirik.broadcast.ERROR".equals(action)) {
					// A playback error message replaces the title text and is kept in statusText.
					final String errorText = intent.getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setTitleText(errorText);
					}
				}

			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.calrera.lagurohanilirik.Podcast12952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service's playlist
				// with the old one; a service with no playlist also takes the new one.
				final boolean syncPlayer = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				final RepeatMode repeatMode = PodcastPreferences.getRepeatMode(Podcast12952.this);
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Podcast12952_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The repeat mode comes from preferences and shuffle from the previous
					// playlist, so a reload keeps the user's settings.
					playlist = loadedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					// Carries the service's current track into the new list before the adapter
					// shows it.
					applyPlaylistToService(playlist);

					restoreListState(getListView());

					// Saves the freshly loaded list back under PLAYLIST_FILENAME.
					savePlaylist();

					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}

					invalidateOptionsMenu();
				}
			} else if ("com.calrera.lagurohanilirik.Podcast12952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable stored copy, so the playlist is expanded instead.
				expandPlaylist();
			} else if ("com.calrera.lagurohanilirik.Podcast12952.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as the loaded case, without saving, because the manager saves after
				// expanding; the spinner is hidden whether or not a playlist arrived.
				final boolean syncPlayer = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				final RepeatMode repeatMode = PodcastPreferences.getRepeatMode(Podcast12952.this);
				final ShuffleMode shuffleMode = getShuffleMode();
				final Playlist expandedPlaylist = Podcast12952_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					applyPlaylistToService(playlist);

					restoreListState(getListView());

					if (syncPlayer) {
						audioService.setPlaylist(playlist);
						audioService.updatePlaylist();
					}

					invalidateOptionsMenu();
				}
				hideRefreshProgress();
			} else if ("com.calrera.lagurohanilirik.Podcast12952.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// results of setting a ringtone need no handling in this screen
		}
	}


	/** Holds the bound AudioService; only it sets the service field and the bound flag. */
	private static class StreamServiceConnection implements ServiceConnection {
		private final Podcast12952 screen;

		StreamServiceConnection(final Podcast12952 screen) {
			this.screen = screen;
		}

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder is cast to AudioService's binder class to get the service object.
			screen.audioService = ((AudioService.AudioServiceBinder) service).getService();
			screen.serviceBound = true;
			screen.serviceBinding = false;
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			screen.audioService = null;
			screen.serviceBound = false;
			screen.serviceBinding = false;
		}
	}

	/**
	 * Holds the bound AudioCacheService, hands it to the list and selects this screen's cache file
	 * (onStop saves it).
	 */
	private static class CacheServiceConnection implements ServiceConnection {
		private final Podcast12952 screen;

		CacheServiceConnection(final Podcast12952 screen) {
			this.screen = screen;
		}

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			screen.audioCacheService = ((AudioCacheService.AudioCacheServiceBinder) service).getService();
			screen.cacheServiceBound = true;
			screen.cacheServiceBinding = false;
			// Runs before select so the adapter already holds the service when cache status starts
			// arriving.
			screen.restoreListState(screen.getListView());
			// Selecting the file makes the service load it, which ends in the LOADED broadcast
			// that starts CacheLoadTask.
			screen.audioCacheService.select(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			screen.audioCacheService = null;
			screen.cacheServiceBound = false;
			screen.cacheServiceBinding = false;
		}
	}

	/** Timer tick, off the UI thread: runs refreshRunnable on it. */
	private static class ActivityCallback implements Runnable {
		private final Podcast12952 screen;

		ActivityCallback(final Podcast12952 screen) {
			this.screen = screen;
		}

		@Override
		public void run() {
			// refreshRunnable touches the adapter, so it is sent to the UI thread.
			screen.runOnUiThread(screen.refreshRunnable);
		}
	}

	/** Redraws the rows. */
	private static class RefreshRunnable implements Runnable {
		private final Podcast12952 screen;

		RefreshRunnable(final Podcast12952 screen) {
			this.screen = screen;
		}

		@Override
		public void run() {
			final BaseAdapter adapter = (BaseAdapter) screen.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** OK of the track-info dialog: it is no longer shown, and the next one starts at the top. */
	private static class TrackInfoOkListener implements DialogInterface.OnClickListener {
		private final Podcast12952 screen;

		TrackInfoOkListener(final Podcast12952 screen) {
			this.screen = screen;
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			screen.showingTrackInfo = false;
			screen.trackInfoScrollY = 0;
		}
	}

	/** Cancel of the track-info dialog: as OK. */
	private static class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12952 screen;

		TrackInfoCancelListener(final Podcast12952 screen) {
			this.screen = screen;
		}

		@Override
		public void onCancel(final DialogInterface dialog) {
			screen.showingTrackInfo = false;
			screen.trackInfoScrollY = 0;
		}
	}

	/** Cancel of the "getting track info" dialog: the fetch is dropped. */
	private static class ProgressCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast12952 screen;

		ProgressCancelListener(final Podcast12952 screen) {
			this.screen = screen;
		}

		@Override
		public void onCancel(final DialogInterface dialog) {
			// cancel(true) also interrupts the task's thread if it is running.
			if (screen.trackInfoTask != null) {
				screen.trackInfoTask.cancel(true);
			}
			screen.trackInfoTask = null;
			// Clearing the item stops onSaveInstanceState from saving a fetch the user cancelled.
			screen.trackInfoItem = null;
		}
	}

	/** Puts the track-info description back where it was scrolled to. */
	private static class ScrollToTopRunnable implements Runnable {
		private final Podcast12952 screen;
		private final ScrollView scrollView;

		ScrollToTopRunnable(final Podcast12952 screen, final ScrollView scrollView) {
			this.screen = screen;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			// Skipped if the dialog was closed before the post ran.
			if (screen.showingTrackInfo) {
				scrollView.scrollTo(0, screen.trackInfoScrollY);
			}
		}
	}

	/** Stream statistics of a live item; a stream without them is remembered in lastBadHtml. */
	private static class RemoteTrackCallback implements StreamInfoListener {
		private final Podcast12952 screen;
		private final AudioItem item;

		RemoteTrackCallback(final Podcast12952 screen, final AudioItem item) {
			this.screen = screen;
			this.item = item;
		}

		@Override
		public void onStreamInfo(final ListenerStats stats) {
			screen.loadTrackInfo(item, stats);
		}

		@Override
		public void onStreamInfoFailed() {
			// Remembering the uri makes the next info request for this stream skip the fetch and
			// show empty statistics.
			screen.lastBadHtml = item.getUri();
			screen.loadTrackInfo(item, ListenerStats.empty());
		}
	}

	/** Tags of an asset or file item: the dialog shows the item's own title and description. */
	private static class TrackInfoCallback implements TrackTagsListener {
		private final Podcast12952 screen;
		private final AudioItem item;

		TrackInfoCallback(final Podcast12952 screen, final AudioItem item) {
			this.screen = screen;
			this.item = item;
		}

		@Override
		public void onTrackTags(final String title, final String artist, final String album, final String year) {
			// The read tags are not used; the empty statistics make setTrackInfo show the item's
			// own title and description.
			screen.loadTrackInfo(item, ListenerStats.empty());
		}

		@Override
		public void onTrackTagsFailed() {
			// Clears the fetch state before posting, so a save in between does not keep a failed
			// fetch.
			screen.trackInfoTask = null;
			screen.trackInfoItem = null;
			screen.handler.post(new TrackInfoFailureRunnable(screen, item));
		}
	}

	/** The track info could not be read: the progress dialog gives way to the error dialog. */
	private static class TrackInfoFailureRunnable implements Runnable {
		private final Podcast12952 screen;

		TrackInfoFailureRunnable(final Podcast12952 screen, final AudioItem item) {
			this.screen = screen;
		}

		@Override
		public void run() {
			screen.removeDialog(DIALOG_PROGRESS);
			screen.showDialog(DIALOG_ERROR);
		}
	}

	/** No item to fetch: the progress dialog closes. */
	private static class TrackInfoClearRunnable implements Runnable {
		private final Podcast12952 screen;

		TrackInfoClearRunnable(final Podcast12952 screen) {
			this.screen = screen;
		}

		@Override
		public void run() {
			screen.removeDialog(DIALOG_PROGRESS);
		}
	}

	/** Fills the track-info dialog and shows it in place of the progress dialog. */
	private static class TrackInfoPoster implements Runnable {
		private final Podcast12952 screen;
		private final AudioItem item;
		private final ListenerStats listenerStats;

		TrackInfoPoster(final Podcast12952 screen, final AudioItem item, final ListenerStats listenerStats) {
			this.screen = screen;
			this.item = item;
			this.listenerStats = listenerStats;
		}

		@Override
		public void run() {
			// The fields are filled before showDialog, because onPrepareDialog reads them and
			// showingTrackInfo to fill the dialog.
			screen.setTrackInfo(item, listenerStats);
			screen.showingTrackInfo = true;
			// The progress dialog is removed, not dismissed, so it is rebuilt fresh for the next
			// request.
			screen.removeDialog(DIALOG_PROGRESS);
			screen.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * After this screen's cache file is loaded: an entry whose file is gone is marked incomplete and
	 * READY, so it can be downloaded again; then the rows are redrawn.
	 */
	private static class CacheLoadTask extends AsyncTask<Void, Void, Void> {
		private final Podcast12952 screen;

		CacheLoadTask(final Podcast12952 screen) {
			this.screen = screen;
		}

		@Override
		protected Void doInBackground(final Void... params) {
			// Reads the screen's playlist and cache service once; if either is null the loop does
			// nothing.
			final Playlist list = screen.playlist;
			final AudioCacheService cache = screen.audioCacheService;
			for (int i = 0; list != null && cache != null && i < list.size(); i++) {
				final String uri = list.getUri(i);
				// Example: an entry the cache reports as cached whose file at the service's path
				// is missing is reset to incomplete and READY.
				if (cache.isCached(uri) && !screen.isCachedFile(uri)) {
					cache.setCompleted(uri, false);
					cache.setStatus(uri, CacheStatus.READY);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// Runs on the UI thread after the loop, so the rows show the reset statuses.
			final BaseAdapter adapter = (BaseAdapter) screen.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

}
