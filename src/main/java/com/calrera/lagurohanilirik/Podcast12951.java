/*
 * Runs the podcast track list screen. It gets a playlist either by building it from resource
 * arrays or through the playlist manager service, shows it in the list, and drives playback and
 * downloads through the bound audio and cache services. onStart binds both services and registers
 * four broadcast receivers; onStop unbinds and unregisters them, so the service fields may be null
 * whenever a method runs. The playlist object is shared with the manager through
 * setCurrentPlaylist and handed to the audio service with setPlaylist, and every setPlaylist call
 * is followed by updatePlaylist. Track info is fetched by background tasks whose listeners post
 * results to the handler, which replaces the progress dialog with the info or error dialog.
 */
package com.calrera.lagurohanilirik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Podcast12951 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * This flag is static, so every instance shares it. When it is false, onCreateContextMenu adds
	 * no download entries.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * Ids passed to showDialog. onCreateDialog builds the matching dialog, and onPrepareDialog
	 * fills it each time it is shown.
	 */
	private static final int DIALOG_ERROR = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// context menu command groups
	private static final int CMD_SET_RINGTONE = 1;
	/**
	 * These values are menu group ids. The item id of each entry carries the list position, and
	 * onContextItemSelected switches on the group id.
	 */
	private static final int CMD_SET_NOTIFICATION = 2;
	private static final int CMD_SET_ALARM = 3;
	private static final int CMD_SHARE_LINK = 4;
	private static final int CMD_SHOW_TRACK_INFO = 6;
	private static final int CMD_CACHE_AND_PLAY = 11;
	private static final int CMD_CACHE = 12;
	private static final int CMD_CANCEL_DOWNLOAD = 13;
	private static final int CMD_PLAY = 14;
	private static final int CMD_PLAY_ITEM = 15;
	private static final int CMD_PAUSE_ITEM = 16;
	private static final int CMD_STOP_ITEM = 17;
	private static final int CMD_REWIND_ITEM = 18;
	private static final int CMD_DELETE = 19;

	/**
	 * Keys in the activity's own preferences for the first visible row and its pixel offset.
	 * saveListPosition writes them and bindListAdapter reads them back.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_LIST_TOP = "listTop";
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is sent as the maximum age when requesting the saved
	 * playlist.
	 */
	private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Alarm type that getRingtoneTypeName accepts alongside RingtoneManager.TYPE_RINGTONE and
	 * TYPE_NOTIFICATION.
	 */
	private static final int RINGTONE_TYPE_ALARM = 4;

	private static ResourceLookup resourceLookup = new ResourceLookup();

	/**
	 * -1 means not yet resolved. onCreate resolves it once through ActionBarHelper.
	 */
	int themeId = -1;
	private PlayMode playMode = PlayMode.STREAM;
	private Toast toast = null;

    /**
     * Inflated view of the track info dialog. onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog should be shown. It is saved across recreation, and when it
     * is set, onCreate requests the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the dialog's description. It is saved only while the dialog is showing and
     * reset to 0 when the dialog closes.
     */
    int trackInfoScrollY;
    /**
     * Last text given to setTrackTitle. It is saved and restored so the title survives recreation.
     */
    private String statusText;

	/**
	 * Null until AudioServiceConnection connects. It is cleared on disconnect and in onDestroy.
	 */
	AudioService audioService;
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private Podcast12951$AudioServiceReceiver audioReceiver;
	/**
	 * When true, the next bindListAdapter call that has both a playlist and a service may start
	 * track 0, and then it resets the flag.
	 */
	boolean pendingResume;
	/**
	 * serviceBinding is set when bindService is called, so startAudioService does not bind twice.
	 * onStop resets both flags.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;

	AudioCacheService cacheService;
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);
	private Podcast12951$AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Same pairing as serviceBound and serviceBinding, but for the cache service connection.
	 */
	boolean cacheBound;
	private boolean cacheBinding;

	private Podcast12951$SetRingtoneReceiver ringtoneReceiver;
	private Podcast12951$PlaylistManagerReceiver playlistReceiver;

	private TextView trackTitleView;

	/**
	 * Each flag gates one context-menu command in onContextItemSelected. A command whose flag is
	 * false does nothing there.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * Set when the playlist has to be expanded by the manager service instead of being built
	 * locally. onRestart and onStop check it.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * A spinner requested before refreshItem existed. onCreateOptionsMenu shows it once the item
	 * is found.
	 */
	private boolean showProgress;
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean showShare = false;

	boolean playerFlag = false;

	/**
	 * One Playlist instance shared with the playlist manager and the audio service. Receivers
	 * replace it when the manager delivers a new one.
	 */
	Playlist playlist;
	PlaybackMonitor playbackMonitor;
	/**
	 * Created on the thread that builds the activity. Background listeners post to it so dialog
	 * changes run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Added to every list position to turn it into a playlist index.
	 */
	private int pageOffset;
	SeekBar seekBar;
	TextView currentTimeText;
	private ImageView backgroundImage;
	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	private int rotation = -1;
    private boolean retainingInstance;
    /**
     * List scroll state from onRestoreInstanceState. onResume applies it once and then clears it.
     */
    private Parcelable listState;
    /**
     * Null until the options menu is built, or when the refresh item has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Its ticks run CallbackListener, which posts updateRunnable to the main thread to redraw the
     * rows.
     */
    private ProgressTimer callbackHandler = new ProgressTimer(new CallbackListener(this));
    Runnable updateRunnable = new UpdateRunnable(this);

	/**
	 * Written on a task thread by StreamTrackInfoListener and read on the main thread by
	 * isDifferentTrack, which is why it is volatile.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched. A non-null value means a lookup is in flight. It is saved
	 * across recreation so the lookup can resume.
	 */
	AudioItem gettingItem;
	/**
	 * Running lookup task. It is cancelled when its dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackLoadTask loadTask;
	MetadataTask metadataTask;

	/**
	 * Checks run in this order: external storage is mounted, a playlist exists, the index is
	 * valid, the item is not a live stream, and, for ringtones only, the device has telephony.
	 * Each failed check shows its own toast. When all checks pass, the item, the playlist folder
	 * and the type are sent to SetRingtoneService.
	 */
	private void setRingtone(int index, int ringtoneType) {
    	String state = Environment.getExternalStorageState();
    	
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		if (this.playlist != null) {
    			AudioItem item = null;
    			if (this.playlist.isValidIndex(index)) {
    				item = this.playlist.getItem(index);
    			}
    			if (item != null) {
    		    	// a live stream cannot be used as a ringtone
    		    	boolean isLiveSource = item.getTrackType().isLiveStream();
    		    	if (isLiveSource) {
    		            Toast.makeText(
    		                    this,
    		                    this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)),
    		                    Toast.LENGTH_LONG).show();
    		    	} else {
    	       			// a device without telephony cannot use a ringtone
    	            	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	            	// A missing TelephonyManager counts as having telephony. Only a device
    	            	// that reports PHONE_TYPE_NONE is refused, and only for TYPE_RINGTONE;
    	            	// notifications and alarms still pass.
    	            	boolean isInServiceNetwork = (tm != null ? tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true);
    	            	if (!isInServiceNetwork && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
    			            Toast.makeText(
    			            		this,
    			            		R.string.unable_to_set_ringtone_on_wifi,
    			            		Toast.LENGTH_LONG).show();
    	            	} else {
        	            	// set the ringtone
        		    		final Intent intent = new Intent(this, SetRingtoneService.class);
        		    		intent.putExtra("com.calrera.lagurohanilirik.SetRingtoneService.AUDIO_ITEM", item);
        		    		intent.putExtra("com.calrera.lagurohanilirik.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
        		    		intent.putExtra("com.calrera.lagurohanilirik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        		    		this.startService(intent);
    	            	}
    		    	}
    			} else {
    	            Toast.makeText(
    	                    this,
    	                    R.string.error_could_not_get_selected_item,
    	                    Toast.LENGTH_LONG).show();
    			}
    		} else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
    		}
    	} else {
            Toast.makeText(
                    this,
                    this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
    	}
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxAgeMillisecs through.
	 * The reply arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 * onCreate sends 0 while track info is pending and one day otherwise.
	 */
	private void requestPlaylistLoad(long maxAgeMillisecs) {
		final Intent intent = new Intent("com.calrera.lagurohanilirik.Podcast12951.PlaylistManager.action.LOAD", null, this, Podcast12951_PlaylistManager.class);
		intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", "Podcast12951_playlist.json");
		intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		this.startService(intent);
	}

	/**
	 * Builds "title (artist, album, date) uri" from whichever of artist, album and date are
	 * non-empty, then wraps the result in the listening_to string. Example: title "Ep 1", album
	 * "Show", no artist and no date gives "Ep 1 (Show) " followed by the URI. An untitled item
	 * gives just its URI. A null item gives listening_to formatted with an empty string.
	 */
	private String buildTrackText(AudioItem item) {
		String trackText = "";
		
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getDate();
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					
					if (hasArtist) {
						title += artist;
						
						if (hasAlbum) {
							title += ", " + album;
						}
						
						if (hasYear) {
							Date yearDate = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(
									this,
									yearDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						title += album;
						
						if (hasYear) {
							Date yearDate = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(
									this,
									yearDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date yearDate = DateParser.parse(year);
						title += DateUtils.formatDateTime(
								this,
								yearDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					
					title += ")";
				}
				
				if (title.length() > 0) {
					title += " ";
				}
				title += item.getUri();
				
				trackText = title;
			} else {
				String source = item.getUri();
				if (source != null && source.length() > 0) {
					trackText = item.getUri();
				}
			}
		}

		return this.getString(R.string.listening_to, trackText);
	}
	
	/**
	 * Creates the PlaylistAdapter on the first call. Later calls only swap in the current playlist
	 * and, when it is bound, the cache service. It is called from onCreate, the receivers,
	 * expandPlaylist and CacheServiceConnection, so it can run several times. Each call restores
	 * the saved list position.
	 */
	void bindListAdapter(ListView listView) {
		if (listView != null) {
			if (this.getListAdapter() == null) {
				this.setListAdapter(new PlaylistAdapter(
						this,
						this.playlist,
						this.cacheService,
						R.layout.podcast_list_row_podcast12951));
			} else {
				// The cast assumes the adapter is the PlaylistAdapter created in the branch above.
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(this.playlist);
					if (this.cacheService != null) {
						playlistAdapter.setAudioCacheService(this.cacheService);
					}
				}
			}
			
			// restore list position
			SharedPreferences settings = this.getPreferences(0);
			if (settings != null) {
				int listIndex = settings.getInt(KEY_LIST_INDEX, 0);
				int listTop = settings.getInt(KEY_LIST_TOP, 0);
				// Both values default to 0, so on a first run the list shows its first row at the
				// top.
				this.getListView().setSelectionFromTop(listIndex, listTop);
			}
	
			// get playlist running as soon as possible
			if (this.pendingResume && this.playlist != null && this.audioService != null) {
				// If the service is stopped, or paused on a different playlist, this list's first
				// track starts. A pause on this same playlist is left alone so that it can be
				// resumed.
				boolean isPlaylistPlaying =
						this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || 
						(this.audioService.isPaused() && !isPlaylistPlaying)) {
					this.playTrack(0);
				}
				// The flag is cleared even when no track was started, so each request is handled
				// at most once.
				this.pendingResume = false;
			}
		}
	}
	
	/**
	 * Called by task listeners off the main thread. It clears the in-flight request fields and
	 * then posts TrackInfoRunnable, so the dialogs change on the handler's thread.
	 */
	void postTrackInfo(AudioItem item, ListenerStats listenerStats) {
		this.loadTask = null;
		this.gettingItem = null;
		if (this.handler != null) {
			this.handler.post(new TrackInfoRunnable(this, item, listenerStats));
		}
	}

	/**
	 * item must not be null. Stats that are null or identical to ListenerStats.empty() give the plain
	 * title and an empty shoutcast block, which hides that row in the dialog. Artist, album and
	 * year are always cleared here, so those rows are hidden for stream info.
	 */
	void setTrackInfo(AudioItem item, ListenerStats listenerStats) {
		if (listenerStats != null && listenerStats != ListenerStats.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (listenerStats.getSongTitle().length() > 0) {
				// When getSongTitle() has text, it is placed under the title after one blank line.
				this.trackTitle = item.getTitle() + lineSeparator + lineSeparator + listenerStats.getSongTitle();
			} else {
				this.trackTitle = item.getTitle();
			}
			// Builds five lines: online or offline (any non-zero server status counts as online),
			// current and unique listeners, peak listeners, maximum listeners and bitrate.
			this.trackShoutcast = new StringBuilder()
					.append(listenerStats.getServerStatus() != 0
							? this.getString(R.string.metadata_status_online)
							: this.getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(this.getString(R.string.metadata_current_listeners,
							Integer.valueOf(listenerStats.getCurrentListeners()), Integer.valueOf(listenerStats.getUniqueListeners())))
					.append(lineSeparator)
					.append(this.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(listenerStats.getPeakListeners())))
					.append(lineSeparator)
					.append(this.getString(R.string.metadata_max_listeners,
							Integer.valueOf(listenerStats.getMaxListeners())))
					.append(lineSeparator)
					.append(this.getString(R.string.metadata_bitrate,
							Integer.valueOf(listenerStats.getBitrate())))
					.toString();
		} else {
			this.trackTitle = item.getTitle();
			this.trackShoutcast = "";
		}
		this.trackArtist = "";
		this.trackAlbum = "";
		this.trackYear = "";
		this.trackDescription = item.getDescription();
	}

	/**
	 * Applies the mode to the service and the playlist when they exist, and stores its name as
	 * REPEAT_MODE in the "SoundBoardActivity" shared preferences. A non-empty message is shown
	 * through one reused Toast, so quick taps replace the text instead of stacking toasts.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		
		if (this.playlist != null) {
			this.playlist.setRepeatMode(repeatMode);
		}
		
		SharedPreferences preferences = this.getSharedPreferences(
				"com.calrera.lagurohanilirik.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
            	if (this.toast == null) {
            		this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            	}
            	if (this.toast != null) {
            		this.toast.setText(message);
    				this.toast.show();
            	}
			}
		}
	}

	/**
	 * False when the cache service is not bound or url is null or empty. Otherwise this checks
	 * that the file named by cacheService.getPath(url) exists on disk.
	 */
	boolean isCachedFileAvailable(String url) {
		return this.cacheService != null &&
				url != null &&
				url.length() > 0 &&
				new File(this.cacheService.getPath(url)).exists();
	}
	
	/**
	 * True for any non-null URL other than the last stream whose lookup failed. onPrepareDialog
	 * uses it to skip looking up that stream again. A null URL gives false.
	 */
	boolean isDifferentTrack(String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	// hands the given playlist to the audio service, keeping the current track where the lists match
	void attachPlaylistToService(Playlist newList) {
		if (this.audioService != null && newList != null) {
			Playlist existingList = this.audioService.getPlaylist();
			if (existingList != null) {
				Playlist.prepareComparison();
				// When the service already holds this activity's list object, the index is not
				// copied. Otherwise, a list that is not the same playlist ends the method and
				// nothing is handed over.
				if (!existingList.isIdentical((Object) this.playlist)) {
					if (!existingList.isSamePlaylist(newList)) {
						return;
					}
					// Example: the service's list is at index 3 and its item 3 is still the
					// service's current item, so newList is set to index 3 without a search.
					int nowPlayingIndex = existingList.getCurrentIndex();
					// If the first lookup gives -1, a second lookup keyed on nowPlaying.getUri() is
					// tried. The index stays -1 when both miss or when nothing is playing, and
					// newList.isValidIndex guards it before use.
					if (nowPlayingIndex == -1 || !AudioItem.isSameItem(existingList.getItem(nowPlayingIndex), this.audioService.getCurrentItem())) {
						AudioItem nowPlaying = this.audioService.getCurrentItem();
						if (nowPlaying != null) {
							nowPlayingIndex = newList.indexOf(nowPlaying);
							if (nowPlayingIndex == -1) {
								nowPlayingIndex = newList.indexOfUrl(nowPlaying.getUri());
							}
						} else {
							nowPlayingIndex = -1;
						}
					}
					if (newList.isValidIndex(nowPlayingIndex)) {
						newList.setCurrentIndex(nowPlayingIndex);
					}
				}
				// The service's repeat mode overrides the mode that the playlist receiver set from
				// preferences just before this call.
				newList.setRepeatMode(this.audioService.getRepeatMode());
			}
			this.audioService.setPlaylist(newList);
			this.audioService.updatePlaylist();
		}
	}
	
    /**
     * True when a service is bound and holds the same playlist as this activity, in any play
     * state. It does not check that audio is actually playing.
     */
    final boolean isPlaylistPlaying() {
    	return
    			this.audioService != null &&
    			this.playlist != null &&
    			this.playlist.isSamePlaylist(audioService.getPlaylist());
    }
	
	/**
	 * Marks the index as current, hands the playlist to the service and sends the service's play
	 * action with TRACK_INDEX. SEEK_TO is added when the cache holds a saved position. Without a
	 * service, or when the adapter gives no item, nothing is sent, but the playlist index is still
	 * set.
	 */
	void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		// Precondition: a list adapter is set, because it is dereferenced here.
		AudioItem item = (AudioItem)this.getListAdapter().getItem(index);
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.updatePlaylist();
			this.audioService.setCacheEnabled(true);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", index);
			
			// resume from the cached position if there is one
			if (cacheService != null) {
				int contentPosition = this.cacheService.getIndex(item.getUri());
				// A negative value means there is no saved position. Any value of 0 or more is
				// sent as SEEK_TO.
				if (contentPosition >= 0) {
					intent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", contentPosition);
				}
			}

			this.startService(intent);
			// Cleared so that the next setTrackTitle looks the view up again.
			this.trackTitleView = null;
			// When the activity is not bound yet, the same play intent also serves as the bind
			// intent.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Stores the text for onSaveInstanceState and shows it in R.id.track_title. The view is cached
	 * until playTrack or onStop clears it.
	 */
	void setTrackTitle(String title) {
    	this.statusText = title;
    	if (this.trackTitleView == null) {
    		this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
    	}
    	if (this.trackTitleView != null) {
    		this.trackTitleView.setText(title);
    	}
	}

	/**
	 * Maps the three supported types to display names. Any other type throws
	 * IllegalArgumentException, so callers must pass only these three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName = null;
		
		switch (ringtoneType) {
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = this.getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = this.getString(R.string.ringtone);
			break;
		case RINGTONE_TYPE_ALARM:
			ringtoneTypeName = this.getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return ringtoneTypeName;
	}
	
	/**
	 * Builds a playlist shell with no tracks, publishes it as the manager's current playlist, and
	 * asks the manager to EXPAND it from the four resource arrays and then save it. The result
	 * reaches PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR, and either one hides the
	 * spinner started here.
	 */
	final void expandPlaylist() {
		final Intent intent = new Intent("com.calrera.lagurohanilirik.Podcast12951.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast12951_PlaylistManager.class);
		Playlist playlist = new PlaylistExpander(this)
			.setFolder("Podcast12951/podcast_playlist_478088_495624_12951")
			.setTrigger(PlaylistTrigger.MANUAL)
			.setShuffleMode(getShuffleMode())
			.setRepeatMode(RepeatMode.OFF)
			.setEpisodeActivity("com.calrera.lagurohanilirik.Podcast12951_Episode")
			.build();
		// If the builder gives no playlist, a toast is shown and the list is bound to whatever
		// playlist the activity already holds.
		if (playlist != null) {
			Podcast12951_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12951_track_files);
			intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12951_track_titles);
			intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12951_track_descriptions);
			intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12951_track_types);
			intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", "Podcast12951_playlist.json");
			intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			this.startService(intent);

			this.showRefreshProgress();
		} else {
            Toast.makeText(
                	this,
                	R.string.unable_to_expand_playlist,
                	Toast.LENGTH_LONG).show();
            this.bindListAdapter(this.getListView());
		}
	}
	
	/**
	 * Takes the playlist's mode first, then the service's, then SEQUENTIAL. The playlist wins even
	 * when the service holds a different mode.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		// see if we can get state from something
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.getShuffleMode();
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Records the first visible row and its top offset (0 when no row is laid out), plus the
	 * playlist's player state and current track. Example: row 5 scrolled up by 30 px stores 5 and
	 * -30, and setSelectionFromTop(5, -30) later puts the list back in the same place.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View firstItem = getListView().getChildAt(0);
		int listTop = (firstItem == null ? 0 : firstItem.getTop());

		// keep the list position in the preferences
		SharedPreferences settings = this.getPreferences(0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt(KEY_LIST_INDEX, listIndex);
				editor.putInt(KEY_LIST_TOP, listTop );
				// remember playlist position
				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.getPlayerState().name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
	            editor.commit();
			}
		}
	}
	
	/**
	 * Prefers the service's now-playing title followed by its source; a title equal to the
	 * no_track string is left out. Without an active service it describes the playlist's current
	 * track. If all of these give nothing, the text falls back to listening_to formatted with
	 * ActionBarHelper.getTitle(this, themeId).
	 */
	private Intent buildShareIntent() {
		// get the track information
		String shareText = "";

		// if we have an active player service running and a clickable track is playing
		if (this.audioService != null && this.audioService.isActive()) {
			// see if we have a track title to use
			String trackTitle = this.audioService.getNowPlayingText();
			if (trackTitle != null &&
					trackTitle.length() > 0 && 
					!trackTitle.equals(this.getString(R.string.no_track))) {
				// Example: now-playing text "Ep 1" and an item URI u give listening_to("Ep 1"), a
				// space, then u.
				shareText = this.getString(R.string.listening_to, trackTitle);
			}
		
			// add the source of the playing track
			AudioItem nowPlaying = this.audioService.getCurrentItem();
			if (nowPlaying != null) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += nowPlaying.getUri();
			}
		} else {
			// otherwise describe the current track of the playlist
			if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				// Used only when the playlist has a current track. buildTrackText adds the item's
				// URI itself.
				shareText = this.buildTrackText(this.playlist.getCurrentItem());
			}
		}
		
		if (shareText.length() == 0) {
			shareText = this.getString(R.string.listening_to,
					ActionBarHelper.getTitle(this, this.themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain"); // MIME type
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		
		return intent;
	}
	
	/**
	 * Replaces the refresh item with an indeterminate progress view. Called before the item
	 * exists, it only records the request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.showProgress = false;
		} else {
			// remember to show progress once the refresh item exists
			this.showProgress = true;
		}
	}
	
	/**
	 * Restores the refresh icon and drops any pending request, so rebuilding the menu later does
	 * not show the spinner again.
	 */
	final void hideRefreshProgress() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(null);
		}
		this.showProgress = false;
	}

	/**
	 * The intent carries only the file name, so the playlist is first published through
	 * setCurrentPlaylist. The reply arrives as PLAYLIST_SAVED.
	 */
	final void savePlaylist() {
		final Intent intent = new Intent("com.calrera.lagurohanilirik.Podcast12951.PlaylistManager.action.SAVE", null, this, Podcast12951_PlaylistManager.class);
		intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", "Podcast12951_playlist.json");
		Podcast12951_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}
	
	/**
	 * Binds with BIND_AUTO_CREATE, which creates the service if needed. The START action and the
	 * player type travel in the bind intent. It is skipped while a bind exists or is pending, so
	 * several callers can use it safely.
	 */
	final void startAudioService() {
		if (!this.serviceBound && !this.serviceBinding) {
			// make sure the service running
			this.serviceBinding = true;
			final Intent intent = new Intent("com.calrera.lagurohanilirik.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
			this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleHooks.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop send the service's actions. Prev and next go through the service only
	 * when it holds this playlist; otherwise they move the playlist's own cursor and redraw the
	 * rows. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
	    	int viewId = view.getId();
	    	if (viewId == R.id.play) {
	    		if (this.audioService != null) {
	    			this.audioService.setPlaylist(this.playlist);
					this.audioService.updatePlaylist();
	    			Intent intent = new Intent(
	    					this.audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, index 0 is sent.
					intent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
	    			this.startService(intent);
	    		}
	    	} else if (viewId == R.id.pause) {
	    		if (this.audioService != null) {
    				Intent intent = new Intent(
    						this.audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent);
	    		}
	    	} else if (viewId == R.id.stop) {
	    		if (this.audioService != null) {
    				Intent intent = new Intent(
    						this.audioService.getStopAction(), null, this, audioService.getClass());
    				this.startService(intent);
	    		}
	    	} else if (viewId == R.id.prev) {
	    		if (this.isPlaylistPlaying()) {
	    			final Intent intent = new Intent(
	    					this.audioService.getPrevAction(), null, this, audioService.getClass());
	    			startService(intent);
	    		} else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    BaseAdapter targetAdapter = (BaseAdapter)this.getListAdapter();
                    if (targetAdapter != null) {
                        targetAdapter.notifyDataSetChanged();
                    }
	    		} else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
	    		}
	    	} else if (viewId == R.id.next) {
	    		if (this.isPlaylistPlaying()) {
	    			final Intent intent = new Intent(
	    					this.audioService.getNextAction(), null, this, audioService.getClass());
	    			startService(intent);
	    		} else if (this.playlist != null) {
                    this.playlist.moveToNext(AdvanceTrigger.MANUAL);
                    BaseAdapter targetAdapter = (BaseAdapter)this.getListAdapter();
                    if (targetAdapter != null) {
                        targetAdapter.notifyDataSetChanged();
                    }
	    		} else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
	    		}
	    	} else if (viewId == R.id.indicator_shuffle_box) {
	    		ShuffleMode shuffleMode = this.getShuffleMode();
	    		String message;
	    		if (shuffleMode == ShuffleMode.SEQUENTIAL) {
	    			shuffleMode = ShuffleMode.SHUFFLE;
	    			message = this.getString(R.string.audio_shuffle_is_on);
	    		} else {
	    			shuffleMode = ShuffleMode.SEQUENTIAL;
	    			message = this.getString(R.string.audio_shuffle_is_off);
	    		}
	    	} else if (viewId == R.id.indicator_repeat_box) {
	    		// Without a service, the cycle starts from OFF. Example: a service in ONE_TRACK
	    		// moves to ALL_TRACKS and shows the repeating_all_songs toast.
	    		RepeatMode repeatMode = this.audioService != null ? this.audioService.getRepeatMode() : RepeatMode.OFF;
	    		String message;
	    		switch (repeatMode) {
	    		case OFF:
	    			repeatMode = RepeatMode.ONE_TRACK;
	    			message = this.getString(R.string.repeating_current_song);
	    			this.setRepeatMode(repeatMode, message);
	    			break;
	    		case ONE_TRACK:
	    			repeatMode = RepeatMode.ALL_TRACKS;
	    			message = this.getString(R.string.repeating_all_songs);
	    			this.setRepeatMode(repeatMode, message);
	    			break;
	    		case ALL_TRACKS:
	    			repeatMode = RepeatMode.OFF;
	    			message = this.getString(R.string.repeat_is_off);
	    			this.setRepeatMode(repeatMode, message);
	    			break;
	    		default:
	    			break;
	    		}
	    	}
		}
	}
	
	/**
	 * The group id picks the command and the item id is the list position, shifted by pageOffset
	 * into a playlist index. Every known group reports the event as handled even when it does
	 * nothing. Only unknown groups, or an item id of -1, reach the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		
		int index = item.getItemId();
		if (index != -1) {
			index += this.pageOffset;
			
			switch (item.getGroupId()) {
			case CMD_SET_RINGTONE:
				if (this.ringtoneEnabled) {
					this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;
			case CMD_SET_NOTIFICATION:
				if (this.notificationEnabled) {
					this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
			case CMD_SET_ALARM:
				if (this.alarmEnabled) {
					this.setRingtone(index, RINGTONE_TYPE_ALARM);
				}
				handled = true;
				break;
			case CMD_SHARE_LINK:
				if (this.shareEnabled) {
					Intent intent = null;
					
					// Without a playlist or an item at the index, a toast is shown and no chooser
					// opens.
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							String shareText = buildTrackText(audioItem);
							
							if (shareText.length() == 0) {
								shareText = this.getString(R.string.listening_to, ActionBarHelper.getTitle(this, this.themeId));
							}

							// share this link with someone else
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain"); // MIME type
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
				            Toast.makeText(
				                    this,
				                    R.string.error_could_not_get_selected_item,
				                    Toast.LENGTH_LONG).show();
						}
					} else {
			            Toast.makeText(
			                    this,
			                    R.string.error_no_playlist,
			                    Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				handled = true;
				break;
			case CMD_SHOW_TRACK_INFO:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
			    		audioItem.getTrackType().isLiveStream();
		    			this.gettingItem = audioItem;
						// gettingItem is set first because the progress dialog's onPrepareDialog
						// starts the lookup for that item.
						this.showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				handled = true;
				break;
			case CMD_PLAY:
				this.playTrack(index);
				handled = true;
				break;
			case CMD_CACHE_AND_PLAY:
                if (this.playlist != null) {
    				AudioItem audioItem = this.playlist.getItem(index);
    				// Live streams and non-downloadable items are skipped without any message.
    				if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
    					if (this.cacheService != null) {
    						// Without a bound cache service, a DOWNLOAD intent with AUTOPLAY true
    						// starts the service. Its DOWNLOADED broadcast later starts playback
    						// through AudioCacheServiceReceiver.
    						this.cacheService.download(audioItem.getUri(), false, true);
    					} else {
    						final Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
    						intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", audioItem.getUri());
    						intent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", true);
    						this.startService(intent);
    					}
    				}
                }
				handled = true;
                break;
			case CMD_CACHE:
                if (this.playlist != null) {
    				AudioItem audioItem = this.playlist.getItem(index);
    				if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
    					if (this.cacheService != null) {
    						this.cacheService.download(audioItem.getUri(), false, false);
    					} else {
    						final Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
    						intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", audioItem.getUri());
    						intent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
    						this.startService(intent);
    					}
    				}
                }
				handled = true;
                break;
			case CMD_CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service; there is no intent fallback here.
				if (this.playlist != null) {
	                if (this.cacheService != null) {
	    				AudioItem audioItem = this.playlist.getItem(index);
	    				if (audioItem != null) {
	                		this.cacheService.cancelDownload(audioItem.getUri());
		    			}
	                }
				}
				handled = true;
                break;
			case CMD_DELETE:
				if (this.playlist != null) {
    				AudioItem audioItem = this.playlist.getItem(index);
    				if (audioItem != null) {
    					if (this.cacheService != null) {
    						this.cacheService.deleteAudio(audioItem.getUri());
    					} else {
    						final Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
    						intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", audioItem.getUri());
    						this.startService(intent);
    					}
        	        }
				}
				handled = true;
				break;
			case CMD_PLAY_ITEM:
				this.playTrack(index);
				handled = true;
				break;
			case CMD_PAUSE_ITEM:
	    		// Pause and stop act only on the row the service is currently on in this same
	    		// playlist. Other rows are ignored.
	    		if (this.audioService != null && playlist != null &&
	    				this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
	    				this.playlist.isCurrentIndex(index)) {
					this.audioService.updatePlaylist();
					this.audioService.setCacheEnabled(true);
    				Intent intent = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
	    			startService(intent);
	    		}
				handled = true;
                break;
			case CMD_STOP_ITEM:
	    		if (this.audioService != null && this.playlist != null &&
	    				this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
	    				this.playlist.isCurrentIndex(index)) {
					this.audioService.updatePlaylist();
					this.audioService.setCacheEnabled(true);
    				Intent intent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
	    			startService(intent);
	    		}
				handled = true;
                break;
			case CMD_REWIND_ITEM:
	    		// Rewind resets the cache's saved position for the URL to 0, and also seeks the
	    		// service to 0 when this row is the one playing. The rows are redrawn only when
	    		// something changed.
	    		if (this.audioService != null && this.playlist != null) {
	    			boolean isPlaying =
	    					this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
	    					this.playlist.isCurrentIndex(index);
	    			boolean changed = false;
					if (isPlaying) {
						this.audioService.updatePlaylist();
						this.audioService.setCacheEnabled(true);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setIndex(this.playlist.getUri(index), 0);
						}
						changed = true;
					} else {
						if (this.cacheService != null) {
							this.cacheService.setIndex(this.playlist.getUri(index), 0);
							changed = true;
						}
					}
            		if (changed) {
                        BaseAdapter targetAdapter = (BaseAdapter)this.getListAdapter();
                        if (targetAdapter != null) {
                            targetAdapter.notifyDataSetChanged();
                        }
            		}
	    		}
				handled = true;
                break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Sets up the layout and action bar and restores the track-info and refresh state. If the
	 * manager is idle, an expandable playlist is requested from the saved file, and a fixed one is
	 * built from the resource arrays and bound at once. If the manager is busy, its broadcast
	 * delivers the playlist later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// required as the first operation
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.audio_list);

		// resolve the theme once
		if (this.themeId == -1) {
			this.themeId = ActionBarHelper.resolveThemeId(this);
		}
		
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
	        // The icon resource is looked up by name through ResourceLookup.
	        ActionBarHelper.setupActionBar(actionBar, false, resourceLookup.getResourceId(this, "button_grid"));
	        ActionBarHelper.applyTheme(this, actionBar, this.themeId);
		}
		
		ListView listView = this.getListView();
		this.registerForContextMenu(listView);

		// see if we have a background to show
		this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
		if (this.backgroundImage != null) {
			ImageLoader.load(
					this.backgroundImage,
					this.getResources(),
					R.drawable.podcast12951_background_image);
		}
		View backgroundFrosting = this.findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}
		
		// get state that might have been set during a previous lifecycle
		boolean waitingForAsset = false;
		// These keys match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			String logMessage = "got mLastBad7Html: " + this.lastBadHtml;
			this.gettingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved in-flight item means a lookup was interrupted by recreation. The playlist is
			// then requested with a maximum age of 0.
			if (this.gettingItem != null) {
				waitingForAsset = true;
			}
			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			String restoredText = savedInstanceState.getString("StatusText");
			this.statusText = restoredText;
			if (restoredText != null) {
				this.setTrackTitle(restoredText);
			}
			
            this.showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		this.pendingResume = false;
		
		// see if the playlist manager already holds a playlist
		if (!Podcast12951_PlaylistManager.isLoadingOrExpanding(this)) {
			// Decides from the track types and files arrays whether the list must be expanded by
			// the manager or can be built locally.
			this.playlistExpandable = Playlist.isExpandable(this,
	                R.array.Podcast12951_track_types,
	                R.array.Podcast12951_track_files);
			
			if (this.playlistExpandable ) {
	            this.needRefreshAction = true;
	            
				// load the saved playlist, forcing a fresh one while track info is pending
	            this.requestPlaylistLoad(
	                    (waitingForAsset || this.showingTrackInfo
	                        ? 0
	                        : ONE_DAY_MILLISECS));
			} else {
	    		// build the playlist from the resources
	    		this.playlist = new PlaylistExpander(this)
	    				.setFolder("Podcast12951/podcast_playlist_478088_495624_12951")
	    				.setTracks(
	                    this,
	                    R.array.Podcast12951_track_files,
	                    R.array.Podcast12951_track_titles,
	                    R.array.Podcast12951_track_descriptions,
	                    R.array.Podcast12951_track_types)
	    				.setTrigger(PlaylistTrigger.MANUAL)
	    				.setShuffleMode(this.getShuffleMode())
	    				.setRepeatMode(RepeatMode.OFF)
	    				.setEpisodeActivity("com.calrera.lagurohanilirik.Podcast12951_Episode")
	    				.build();
	    		// The list is bound immediately. The cache service is attached later, when it
	    		// connects.
	    		this.bindListAdapter(listView);
			}
        } else {
        	// On a fresh start the flags are recomputed. On recreation the restored values are
        	// kept.
        	if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
		                R.array.Podcast12951_track_types,
		                R.array.Podcast12951_track_files);
				this.needRefreshAction = this.playlistExpandable;
        	}
	        // Only expansion shows the spinner; a load that is still running does not.
	        if (Podcast12951_PlaylistManager.isExpanding(this)) {
	        	this.showRefreshProgress();
	        }
        }
		
		// The hardware volume keys control the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHooks.setupLayout(this, (LinearLayout)this.findViewById(R.id.contentLayout));

		ActivityHelper.applyTheme(this);
		
		// remember the current display rotation
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// rotation stays -1 when there is no display.
		if (display != null) {
			this.rotation = display.getRotation();
		}
	}
	
    /**
     * Builds the commands for one row, using the list position as each item id. Remote,
     * not-yet-cached items get download, cancel, stream, pause, stop and rewind entries by cache
     * status and play state. Other items get play, pause, stop, rewind and delete entries by the
     * playlist's player state. Without a cache service, only share can appear.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

		int index = info.position;
		index += this.pageOffset;

		// see if this is a valid position
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.cacheService != null) {
				if (item != null && item.isDownloadable() && // remote source
					!item.isLocal() &&
					!this.cacheService.isCached(item.getUri()) // not cached yet
					) {
	            	if (downloadEnabled) {
	            		String sourceUrl = item.getUri();
	            		boolean canDownload = false;
	            		if (this.cacheService != null) {
	            			CacheStatus status = this.cacheService.getStatus(sourceUrl);
	            			// Download is offered unless the URL is queued, downloading,
	            			// downloaded or playing in the cache. "Download and play" is also
	            			// hidden while the URL is streaming.
	            			canDownload =
	            					status != CacheStatus.QUEUED &&
	            					status != CacheStatus.DOWNLOADING &&
	            					status != CacheStatus.DOWNLOADED &&
	            					status != CacheStatus.PLAYING;
	            		}
	                    if (canDownload) {
	                 		if (this.cacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
		            			menu.add(CMD_CACHE_AND_PLAY, info.position, 0, R.string.audio_context_menu_download_and_play);
		            		}
		            		menu.add(CMD_CACHE, info.position, 0, R.string.audio_context_menu_download);
	                    }
	            	}
            		String audioItemUrl = item.getUri();
            		boolean isDownloading =
            				this.cacheService != null &&
                    		this.cacheService.getStatus(audioItemUrl) == CacheStatus.DOWNLOADING;
            		if (isDownloading) {
            			menu.add(CMD_CANCEL_DOWNLOAD, info.position, 0, R.string.audio_context_menu_cancel_download);
            		}
	            	String sourceUri = item.getUri();
	        		boolean needsStream = false;
	        		if (this.cacheService != null) {
	        			CacheStatus status = this.cacheService.getStatus(sourceUri);
	        			// Stream is offered unless the cache is already streaming, downloading,
	        			// holding or playing the URL.
	        			needsStream =
	        					status != CacheStatus.STREAMING &&
	        					status != CacheStatus.DOWNLOADING &&
	        					status != CacheStatus.DOWNLOADED &&
	        					status != CacheStatus.PLAYING;
	        		}
	                if (needsStream) {
	                	menu.add(CMD_PLAY, info.position, 0, R.string.audio_context_menu_stream);
	                }
	        		boolean isPlaying =
	        				this.audioService != null &&
	        				this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
	        				this.playlist.isCurrentIndex(index);
    	        	if (isPlaying && this.audioService.isPlaying()) {
    	        		menu.add(CMD_PAUSE_ITEM, info.position, 0, R.string.audio_context_menu_pause);
    	        	}
    	        	// Example: this row is current in the service's playlist and the service is
    	        	// paused above position 0. Pause is left out, and stop and rewind are added.
    	        	if (isPlaying && (this.audioService.isPlaying() || this.audioService.isPaused())) {
	            		menu.add(CMD_STOP_ITEM, info.position, 0, R.string.audio_context_menu_stop);
		            	// see if we have something to go back to
		            	if (this.audioService != null && this.audioService.getPosition() > 0) {
			            	menu.add(CMD_REWIND_ITEM, info.position, 0, R.string.audio_context_menu_rewind);
		            	}
    	        	} else if (this.cacheService.getIndex(item.getUri()) > 0) {
            			menu.add(CMD_REWIND_ITEM, info.position, 0, R.string.audio_context_menu_rewind);
    	        	}
				} else {
            		boolean isPlaying =
            				this.audioService != null &&
            				this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
            				this.playlist.isCurrentIndex(index);
    	    		// This is the playlist's player state, not the service's.
    	    		PlayerState playerState = this.playlist.getPlayerState();
    	    		// Play appears on every row except the current row of a playing playlist.
    	    		if (!isPlaying || playerState != PlayerState.Playing) {
    	    			menu.add(CMD_PLAY_ITEM, info.position, 0, R.string.audio_context_menu_play);
    	    		}
    	    		if (isPlaying) {
    	    			if (playerState == PlayerState.Playing ||
    	    					playerState == PlayerState.Preparing) {
    	    				menu.add(CMD_PAUSE_ITEM, info.position, 0, R.string.audio_context_menu_pause);
    	    			}
    	    			if (playerState != PlayerState.Stopped) {
    	    				menu.add(CMD_STOP_ITEM, info.position, 0, R.string.audio_context_menu_stop);
    	    			}
            			// see if we have something to go back to
            			if (this.audioService != null && this.audioService.getPosition() > 0) {
            				menu.add(CMD_REWIND_ITEM, info.position, 0, R.string.audio_context_menu_rewind);
            			}
    	    		} else {
    	    			int trackPosition = this.cacheService.getIndex(item.getUri());
    	    			if (trackPosition > 0) {
	    					menu.add(CMD_REWIND_ITEM, info.position, 0, R.string.audio_context_menu_rewind);
    	    			}
    	    		}
	            	if (item != null && this.cacheService.isCached(item.getUri())) {
	        			menu.add(CMD_DELETE, info.position, 0, R.string.audio_context_menu_delete);
	            	}
				}
			}
			if (this.shareEnabled) {
    			menu.add(CMD_SHARE_LINK, info.position, 0, R.string.audio_context_menu_share);
    		}
		}
	}
	
    /**
     * showDialog builds each id only once and later reuses that dialog, running only
     * onPrepareDialog. For that reason the progress dialog is closed with removeDialog, so the
     * next request builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	
    	switch (id) {
	    	case DIALOG_ERROR:
	    		dialog = DialogFactory.create(this);
	    		break;
	    	case DIALOG_TRACK_INFO:
                // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                this.trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(
                    		android.R.string.ok,
                    		new TrackInfoDialogOkListener(this))
                    .setOnCancelListener(new TrackInfoDialogCancelListener(this))
                    .create();
	    		break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new GettingTrackInfoCancelListener(this));
				break;
			default:
	    		dialog = super.onCreateDialog(id);
	    		break;
    	}
    	
    	return dialog;
	}
	
	/**
	 * Share is removed while showShare is false. Refresh is kept only when needRefreshAction is
	 * set, and refreshItem is captured so that a spinner requested before the menu existed can
	 * appear now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// configure the share action provider if sharing is shown
		if (this.showShare) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareActionProvider != null) {
					// The provider keeps its chooser history in this file.
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(this.buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// add anything from action bar helper
		ActionBarHelper.inflateCommonMenu(inflater, menu, true);
		

		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.showProgress) {
				this.showRefreshProgress();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels a pending lookup task and drops the service reference and the background image.
	 * Unbinding and unregistering happen in onStop.
	 */
	@Override
	protected void onDestroy() {
		LifecycleHooks.onDestroy(this);
		super.onDestroy();
		AudioService localAudioService = this.audioService;

		// cancel any pending track info request
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
			this.loadTask = null;
		}
		this.gettingItem = null;

		this.audioService = null;
		if (this.backgroundImage != null) {
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}

	/**
	 * Opens the episode screen for the row. Only the index travels in the intent, so the playlist
	 * is published through the manager first. The index check keeps a negative offset from opening
	 * a nonexistent track.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// compute the index in playlist
		int index = position + this.pageOffset;
		
		if (index >= 0) {
			// start the activity to show a specific episode
			final Intent intent = new Intent(this, Podcast12951_Episode.class);
			// If the episode activity is already in the task, the activities above it are closed
			// and it is reused.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast12951_PlaylistManager.setCurrentPlaylist(this.playlist);
			LifecycleHooks.runAction(this, new IntentRunnable(this, intent));
		}
		
		super.onListItemClick(listView, view, position, id);
	}
	
	/**
	 * Repeat items count as handled only when a playlist exists. Ids this method does not handle
	 * go to ActionBarHelper and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int itemId = item.getItemId();
		if (itemId == R.id.stop) {
    		if (this.audioService != null) {
				Intent intent = new Intent(
						this.audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
    		}
    		handled = true;
		} else if (itemId == R.id.preferences) {
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
		} else if (itemId == R.id.refresh) {
			// The position is saved first, because the expanded playlist is rebound later and
			// bindListAdapter restores the stored position.
			this.saveListPosition();
			this.expandPlaylist();
			handled = true;
		} else if (itemId == R.id.share) {
			this.startActivity(this.buildShareIntent());
			handled = true;
		} else if (itemId == R.id.shuffle_mode_on) {
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
		} else if (itemId == R.id.shuffle_mode_off) {
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		} else if (itemId == R.id.repeat_mode_off) {
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (this.playlist != null) {
                this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
                this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
			}
		} else if (itemId == R.id.goto_current_track) {
			// Opens the episode screen at the current index only when the service holds this
			// playlist and a track is current. Otherwise a no_current_track toast is shown.
			if (this.playlist != null && this.audioService != null) {
				boolean isPlaylistPlaying =
						this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int currentTrack = this.playlist.getCurrentIndex();
				if (isPlaylistPlaying && currentTrack != -1) {
	    			final Intent intent = new Intent(this, Podcast12951_Episode.class);
	    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast12951_PlaylistManager.setCurrentPlaylist(this.playlist);
	    			this.startActivity(intent);
				} else {
			        Toast.makeText(
			        		this,
			        		R.string.no_current_track,
			                Toast.LENGTH_LONG).show();
				}
			} else {
		        Toast.makeText(
		        		this,
		        		R.string.no_current_track,
		                Toast.LENGTH_LONG).show();
			}
			handled = true;
        }

		return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saves the list position every time the activity leaves the foreground, so bindListAdapter
	 * can restore it.
	 */
	@Override
	protected void onPause() {
        LifecycleHooks.onPause(this);

        super.onPause();
        
		// remember our position in the list
		this.saveListPosition();
		
		this.retainingInstance = false;
	}
	
	/**
	 * For the info dialog, fills each row from the track fields and hides a heading, divider and
	 * text trio when its value is null or empty. For the progress dialog, starts the lookup for
	 * gettingItem; the results return through postTrackInfo or AssetErrorRunnable.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// TrackInfoRunnable sets showingTrackInfo before calling showDialog. While it is
			// false, the view keeps its earlier contents.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				// finish setup of track info view
				TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					if (this.trackTitle != null && this.trackTitle.length() > 0) {
	                    title.setText(this.trackTitle);
					} else {
						title.setText(this.getString(R.string.track_has_no_title));
					}
				}
				
				// set up artist display
                View artistHead = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                	if (artistHead != null) {
                		artistHead.setVisibility(View.VISIBLE);
                	}
                	if (artistLine != null) {
                		artistLine.setVisibility(View.VISIBLE);
                	}
                	if (artistText != null) {
                		artistText.setText(this.trackArtist);
                		artistText.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (artistHead != null) {
                		artistHead.setVisibility(View.GONE);
                	}
                	if (artistLine != null) {
                		artistLine.setVisibility(View.GONE);
                	}
                	if (artistText != null) {
                		artistText.setVisibility(View.GONE);
                	}
                }
                
                // set up album display
                View albumHead = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                	if (albumHead != null) {
                		albumHead.setVisibility(View.VISIBLE);
                	}
                	if (albumLine != null) {
                		albumLine.setVisibility(View.VISIBLE);
                	}
                	if (albumText != null) {
                		albumText.setText(this.trackAlbum);
                		albumText.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (albumHead != null) {
                		albumHead.setVisibility(View.GONE);
                	}
                	if (albumLine != null) {
                		albumLine.setVisibility(View.GONE);
                	}
                	if (albumText != null) {
                		albumText.setVisibility(View.GONE);
                	}
                }
                
                // set up year display
                View yearHead = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                	if (yearHead != null) {
                		yearHead.setVisibility(View.VISIBLE);
                	}
                	if (yearLine != null) {
                		yearLine.setVisibility(View.VISIBLE);
                	}
                	if (yearText != null) {
                		yearText.setText(this.trackYear);
                		yearText.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (yearHead != null) {
                		yearHead.setVisibility(View.GONE);
                	}
                	if (yearLine != null) {
                		yearLine.setVisibility(View.GONE);
                	}
                	if (yearText != null) {
                		yearText.setVisibility(View.GONE);
                	}
                }
                
                // set up shoutcast display
                View shoutcastHead = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                	if (shoutcastHead != null) {
                		shoutcastHead.setVisibility(View.VISIBLE);
                	}
                	if (shoutcastLine != null) {
                		shoutcastLine.setVisibility(View.VISIBLE);
                	}
                	if (shoutcastText != null) {
                		shoutcastText.setText(this.trackShoutcast);
                		shoutcastText.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (shoutcastHead != null) {
                		shoutcastHead.setVisibility(View.GONE);
                	}
                	if (shoutcastLine != null) {
                		shoutcastLine.setVisibility(View.GONE);
                	}
                	if (shoutcastText != null) {
                		shoutcastText.setVisibility(View.GONE);
                	}
                }
                
                // set up description display
                View descriptionHead = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                	if (descriptionHead != null) {
                		descriptionHead.setVisibility(View.VISIBLE);
                	}
                	if (descriptionLine != null) {
                		descriptionLine.setVisibility(View.VISIBLE);
                	}
                	if (descriptionText != null) {
                		descriptionText.setText(this.trackDescription);
                		descriptionText.setVisibility(View.VISIBLE);
                		final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                		if (scrollView != null) {
	                  		// Posted so the scroll runs after layout, once the description's
	                  		// height is known. It restores the offset saved across recreation.
	                  		scrollView.post(new TrackInfoScrollRestorer(this, scrollView));
                		}
                	}
                } else {
                	if (descriptionHead != null) {
                		descriptionHead.setVisibility(View.GONE);
                	}
                	if (descriptionLine != null) {
                		descriptionLine.setVisibility(View.GONE);
                	}
                	if (descriptionText != null) {
                		descriptionText.setVisibility(View.GONE);
                	}
                }
			}
			
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem audioItem = this.gettingItem;
			if (audioItem != null) {
				// see if we have a remote file
				if (audioItem.getTrackType().isLiveStream()) {
					String url = audioItem.getUri();
					if (this.isDifferentTrack(url)) {
						this.gettingItem = audioItem;
						StreamTrackInfoListener streamListener = new StreamTrackInfoListener(this, audioItem);
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
				        this.loadTask = streamInfoTask;
	        	        streamInfoTask.execute(new String[] { audioItem.getUri() });
					} else {
	        	        // A stream whose earlier lookup failed skips the network and is shown
	        	        // without stats.
	        	        postTrackInfo(audioItem, ListenerStats.empty());
					}
				} else {
					this.gettingItem = audioItem;
					LocalTrackInfoListener localListener = new LocalTrackInfoListener(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(localListener);
						this.loadTask = assetInfoTask;
						try {
							String assetName = audioItem.getUri();
							String folder = this.playlist.getFolder();
							// Example: folder "a/b" and asset "x.mp3" open "a/b/x.mp3"; an empty
							// or null folder opens "x.mp3".
							String assetPath = (folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName);
							assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
						} catch (IOException e) {
							// When openFd fails, the request is ended and the error dialog is
							// posted in place of the progress dialog.
							e.printStackTrace();
							this.loadTask = null;
							this.gettingItem = null;
							if (this.handler != null) {
								this.handler.post(new AssetErrorRunnable(this, audioItem));
							}
						}
					} else {
						RemoteInfoTask fileInfoTask = new RemoteInfoTask(localListener);
						this.loadTask = fileInfoTask;
						fileInfoTask.execute(new String[] { audioItem.getUri() });
					}
				}
			} else if (this.handler != null) {
	        	// The progress dialog was shown without an item, so it is closed again.
	        	this.handler.post(new NoTrackInfoRunnable(this));
			}
		}
	}

	/**
	 * "Go to current track" is visible only when the service holds this playlist and the playlist
	 * has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean status = false;
		
		MenuItem currentTrack = menu.findItem(R.id.goto_current_track);
		if (currentTrack != null) {
			if (this.playlist != null && this.audioService != null) {
				boolean isPlaylistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int index = this.playlist.getCurrentIndex();
				
				currentTrack.setVisible(isPlaylistPlaying && index != -1);
			} else {
				currentTrack.setVisible(false);
			}
		}

		status = super.onPrepareOptionsMenu(menu);
		
		return status;
	}
	
	/**
	 * For expandable playlists, catches up with the manager's last status: EXPANDED expands again,
	 * and SAVED reloads the saved file with the one-day maximum age. Any other status does
	 * nothing.
	 */
	@Override
    protected void onRestart() {
        super.onRestart();
        
        if (this.playlistExpandable) {
	    	LifecycleHooks.onRestart();
	    	PlaylistStatus status = Podcast12951_PlaylistManager.readStatus(this);
	    	if (status == PlaylistStatus.EXPANDED) {
	    		this.expandPlaylist();
	    	} else if (status == PlaylistStatus.SAVED) {
		    	this.requestPlaylistLoad(ONE_DAY_MILLISECS);
	    	}
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume applies it to the list view.
		this.listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * The stored list state is applied once and then dropped, so later resumes keep the live
	 * scroll position.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// restore list state
        if (this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }

		LifecycleHooks.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Saves the list scroll state and every track-info field under the keys onCreate reads. The
	 * dialog's scroll offset is saved only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        this.listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        if (this.gettingItem != null) {
        	outState.putParcelable("GettingTrackInfo", this.gettingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview); 
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                this.trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.showProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
	}
	
	/**
	 * Reads the play mode, binds the audio and cache services unless they are bound or pending,
	 * and registers each receiver once. The null checks pair with onStop, which unregisters the
	 * receivers and sets them to null.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleHooks.onStart(this);
        ActionBarHelper.setActionBarTheme(this.getSupportActionBar(), this.themeId);

		this.playMode = PodcastPreferences.getPlayMode(this);
		
		// make sure the service running
		this.startAudioService();
		
		// hook up to the cache service
        if (!this.cacheBound && !this.cacheBinding) {
	        this.cacheBinding = true;
	        this.bindService(new Intent(
	        		"com.calrera.lagurohanilirik.AudioCache.action.START", null, this, AudioCacheService.class),
	        		this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
		// listen for service broadcasts
        if (this.cacheReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE");
	        intentFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE");
	        intentFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED");
	        intentFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED");
	        intentFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED");
	        intentFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        cacheReceiver = new Podcast12951$AudioCacheServiceReceiver(this);
	        if (cacheReceiver != null) {
	            this.registerReceiver(cacheReceiver, intentFilter);
	        }
        }
        if (this.audioReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.calrera.lagurohanilirik.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.audioReceiver = new Podcast12951$AudioServiceReceiver(this);
	        if (audioReceiver != null) {
	            this.registerReceiver(this.audioReceiver, intentFilter);
	        }
        }
        if (this.ringtoneReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.calrera.lagurohanilirik.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.calrera.lagurohanilirik.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.ringtoneReceiver = new Podcast12951$SetRingtoneReceiver(this);
	        if (ringtoneReceiver != null) {
		        this.registerReceiver(this.ringtoneReceiver, intentFilter);
	        }
        }
		if (this.playlistReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.calrera.lagurohanilirik.Podcast12951.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("com.calrera.lagurohanilirik.Podcast12951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentFilter.addAction("com.calrera.lagurohanilirik.Podcast12951.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentFilter.addAction("com.calrera.lagurohanilirik.Podcast12951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("com.calrera.lagurohanilirik.Podcast12951.PlaylistManager.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new Podcast12951$PlaylistManagerReceiver(this);
	        if (playlistReceiver != null) {
	            registerReceiver(playlistReceiver, intentFilter);
	        }
        }
	}

	/**
	 * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
	 * metadata task, unbinds both services, detaches the playback monitor, unregisters all four
	 * receivers and forgets cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (this.playlistExpandable) {
	        if (!Podcast12951_PlaylistManager.isSavingOrExpanding(this)) {
		    	// don't let system discard the playlist
		    	this.savePlaylist();
	        }
		}
		
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
        // unbindService is also called while a bind is only pending, because bindService was
        // already called. unbindService does not trigger onServiceDisconnected, so audioService
        // keeps its reference until onDestroy.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
    		this.serviceBound = false;
    		this.serviceBinding = false;
        }
        
		// The adapter stays set; only its playback monitor is detached.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.getListAdapter();
		if (playlistAdapter != null) {
            playlistAdapter.setPlaybackMonitor((PlaybackMonitor)null);
		}
		
        // cacheService likewise keeps its last reference after unbinding.
        if (this.cacheBound || this.cacheBinding) {
            this.unbindService(this.cacheServiceConnection);
    		this.cacheBound = false;
    		this.cacheBinding = false;
        }
		if (this.cacheReceiver != null) {
			this.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}
		if (this.audioReceiver != null) {
			this.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
        
		// clean up any view cached state
		this.trackTitleView = null;
		this.seekBar = null;

		// make sure progress indication is turned off
		this.hideRefreshProgress();
		
		LifecycleHooks.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService localAudioService = this.audioService;
	}

	/**
	 * Sets audioService and serviceBound; the binding flag is left to onStop.
	 */
	private static class AudioServiceConnection implements ServiceConnection {
		final Podcast12951 activity;

		AudioServiceConnection(Podcast12951 activity) {
			this.activity = activity;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to AudioService.AudioServiceBinder, so only that service can be
			// bound through this connection.
			this.activity.audioService = ((AudioService.AudioServiceBinder)service).getService();
			this.activity.serviceBound = true;
		}

		/**
		 * Runs when the service's process goes away, not on unbindService.
		 */
		public void onServiceDisconnected(ComponentName name) {
			this.activity.audioService = null;
			this.activity.serviceBound = false;
		}
	}

	/**
	 * Sets cacheService and cacheBound, hands the service to the list, and selects this
	 * podcast's cache file (the cache receiver waits for its LOADED).
	 */
	private static class CacheServiceConnection implements ServiceConnection {
		final Podcast12951 activity;

		CacheServiceConnection(Podcast12951 activity) {
			this.activity = activity;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			this.activity.cacheService = ((AudioCacheService.AudioCacheServiceBinder)service).getService();
			this.activity.cacheBound = true;
			// The adapter is rebound first so the rows can show cache status. The cache file is
			// selected afterwards, and its LOADED broadcast starts metadata loading.
			this.activity.bindListAdapter(this.activity.getListView());
			this.activity.cacheService.select("Podcast12951_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name) {
			this.activity.cacheService = null;
			this.activity.cacheBound = false;
		}
	}

	/**
	 * Tick of callbackHandler, on the timer's thread: runs updateRunnable on the main thread.
	 */
	private static class CallbackListener implements Runnable {
		final Podcast12951 activity;

		CallbackListener(Podcast12951 activity) {
			this.activity = activity;
		}

		public void run() {
			this.activity.runOnUiThread(this.activity.updateRunnable);
		}
	}

	/**
	 * Redraws the rows.
	 */
	private static class UpdateRunnable implements Runnable {
		final Podcast12951 activity;

		UpdateRunnable(Podcast12951 activity) {
			this.activity = activity;
		}

		public void run() {
			BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * OK of the track info dialog: the dialog is no longer restored, nor its scroll offset.
	 */
	private static class TrackInfoDialogOkListener implements DialogInterface.OnClickListener {
		final Podcast12951 activity;

		TrackInfoDialogOkListener(Podcast12951 activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			this.activity.showingTrackInfo = false;
			this.activity.trackInfoScrollY = 0;
		}
	}

	/**
	 * Cancel of the track info dialog, as its OK.
	 */
	private static class TrackInfoDialogCancelListener implements DialogInterface.OnCancelListener {
		final Podcast12951 activity;

		TrackInfoDialogCancelListener(Podcast12951 activity) {
			this.activity = activity;
		}

		public void onCancel(DialogInterface dialog) {
			this.activity.showingTrackInfo = false;
			this.activity.trackInfoScrollY = 0;
		}
	}

	/**
	 * Cancel of the "getting track info" dialog: the request is dropped, so no late result opens
	 * the track info dialog.
	 */
	private static class GettingTrackInfoCancelListener implements DialogInterface.OnCancelListener {
		final Podcast12951 activity;

		GettingTrackInfoCancelListener(Podcast12951 activity) {
			this.activity = activity;
		}

		public void onCancel(DialogInterface dialog) {
			if (this.activity.loadTask != null) {
				this.activity.loadTask.cancel(true);
			}
			this.activity.loadTask = null;
			this.activity.gettingItem = null;
		}
	}

	/**
	 * Scrolls the track info dialog back to its saved offset.
	 */
	private static class TrackInfoScrollRestorer implements Runnable {
		final Podcast12951 activity;
		final ScrollView scrollView;

		TrackInfoScrollRestorer(Podcast12951 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		public void run() {
			if (this.activity.showingTrackInfo) {
				this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
			}
		}
	}

	/**
	 * Posted by postTrackInfo: fills the track info dialog and shows it in place of the progress
	 * dialog.
	 */
	private static class TrackInfoRunnable implements Runnable {
		final Podcast12951 activity;
		final AudioItem item;
		final ListenerStats listenerStats;

		TrackInfoRunnable(Podcast12951 activity, AudioItem item, ListenerStats listenerStats) {
			this.activity = activity;
			this.item = item;
			this.listenerStats = listenerStats;
		}

		public void run() {
			this.activity.setTrackInfo(this.item, this.listenerStats);
			// Set before showDialog: onPrepareDialog fills the dialog only while it is true.
			this.activity.showingTrackInfo = true;
			// removeDialog, not dismiss, so the next request builds a new progress dialog and
			// starts a new lookup.
			this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			this.activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Result of the stream stats lookup, on the task's thread. A stream whose page could not be
	 * read is remembered in lastBadHtml and shown without stats.
	 */
	private static class StreamTrackInfoListener implements StreamInfoListener {
		final Podcast12951 activity;
		final AudioItem item;

		StreamTrackInfoListener(Podcast12951 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		public void onStreamInfo(ListenerStats stats) {
			this.activity.postTrackInfo(this.item, stats);
		}

		public void onStreamInfoFailed() {
			this.activity.lastBadHtml = this.item.getUri();
			this.activity.postTrackInfo(this.item, ListenerStats.empty());
		}
	}

	/**
	 * Result of the asset or file lookup, on the task's thread: the item is shown with its own
	 * title and description; a failure gives the error dialog.
	 */
	private static class LocalTrackInfoListener implements TrackTagsListener {
		final Podcast12951 activity;
		final AudioItem item;

		LocalTrackInfoListener(Podcast12951 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		public void onTrackTags(String title, String artist, String album, String year) {
			this.activity.postTrackInfo(this.item, ListenerStats.empty());
		}

		public void onTrackTagsFailed() {
			this.activity.loadTask = null;
			this.activity.gettingItem = null;
			this.activity.handler.post(new AssetErrorRunnable(this.activity, this.item));
		}
	}

	/**
	 * The track could not be read: the progress dialog gives way to the error dialog.
	 */
	private static class AssetErrorRunnable implements Runnable {
		final Podcast12951 activity;
		final AudioItem item;

		AssetErrorRunnable(Podcast12951 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		public void run() {
			this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			this.activity.showDialog(DIALOG_ERROR);
		}
	}

	/**
	 * The progress dialog was opened without an item: it is closed again.
	 */
	private static class NoTrackInfoRunnable implements Runnable {
		final Podcast12951 activity;

		NoTrackInfoRunnable(Podcast12951 activity) {
			this.activity = activity;
		}

		public void run() {
			this.activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
		}
	}
}
