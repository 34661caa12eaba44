/*
 * Turns a podcast's track list into an interactive screen. Taps, context-menu picks and option
 * items become intents or calls on the audio and cache services, the playlist manager and the
 * ringtone service. Their broadcast replies then update the Playlist, the list and the status
 * text. Service references stay null until the connection callbacks fill them, so nearly every
 * path checks them first. The list's scroll spot goes to activity preferences on pause and is
 * restored on each adapter refresh. Track info is fetched in the background behind progress dialog
 * 3 and shown in dialog 2, and its fields are carried through recreation in the instance state.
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

/**
 * List screen for one podcast playlist. It binds AudioService for playback and AudioCacheService
 * for downloads. Between onStart and onStop it keeps four broadcast receivers registered. Loading,
 * expanding and saving of the playlist are handed to Podcast12953_PlaylistManager, which gets and
 * returns Playlist objects through its static setCurrentPlaylist and getCurrentPlaylist.
 */
public class Podcast12953 extends SherlockListActivity implements View.OnClickListener {

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * A group id tells the context-menu handler which action an entry stands for. The entry's item
     * id carries the list row position, and onContextItemSelected adds listOffset to it to get the
     * playlist index.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Read in onCreateContextMenu. When false, the download and download-and-play entries are left
     * out for remote tracks, while cancel, stream and playback entries still appear.
     */
    private static boolean enableDownloadOptions = true;
    /**
     * Resolves, by name, the resource id that onCreate passes to setupActionBar.
     */
    private static ResourceLookup actionBarHelper = new ResourceLookup();

    /**
     * The loader started after this podcast's cache file loads. onStop cancels it and drops the
     * reference.
     */
    TrackInfoLoader trackInfoLoader;
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. It is saved in onSaveInstanceState while the info
     * dialog shows, and ScrollRunnable applies it again after recreation.
     */
    int trackInfoScrollY;
    /**
     * Text shown by dialog 2. applyTrackInfo fills these fields, onPrepareDialog hides every row
     * whose text is null or empty, and all of them are saved and restored across recreation.
     */
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * The item whose info is being fetched. The track-info menu entry sets it, it is saved as
     * GettingTrackInfo so a recreated screen knows a fetch was pending, and it is cleared once a
     * result or error is posted.
     */
    AudioItem trackInfoItem;

    /**
     * The track-info task in flight, if any. onDestroy cancels it and loadTrackInfo clears it.
     */
    TrackLoadTask runningTask;

    /**
     * onPrepareDialog compares a live stream's URI with this value; a match skips the network
     * fetch and shows the info with empty listener stats. It is kept across recreation under the
     * LastBad7Html key.
     */
    volatile String lastHtml;

    /**
     * True when the track arrays must be expanded through the playlist manager. It decides whether
     * onCreate asks the manager for a saved list, whether onStop saves, and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshListAdapter call starts track 0 if the service is stopped, or is
     * paused on another list, and then clears the flag.
     */
    boolean pendingSelectionRestore;
    /**
     * Set in onRetainNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * List view state from the saved bundle. onResume applies it once and then clears it.
     */
    private Parcelable listState;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu shows the spinner once refreshMenuItem is found, and the flag is saved
     * across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should show track info. onPrepareDialog fills the dialog only when it is
     * set, and the flag survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Added to list positions to turn them into playlist indexes in the click and context-menu
     * handlers.
     */
    private int listOffset;
    /**
     * -1 means the theme has not been read yet; onCreate fills it from ActionBarHelper.
     */
    int themeIndex = -1;
    /**
     * The list this screen shows. The playlist receiver replaces it when the manager loads or
     * expands a list, and for expandable lists it stays null until that happens.
     */
    Playlist playlist;
    AudioCacheStore adapterListener;
    private Podcast12953$PlaylistManagerReceiver playlistReceiver;

    // Set Ringtone/Notification/Alarm
    private Podcast12953$SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each flag gates one of the ringtone, notification and alarm context-menu actions. All three
     * start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    // Audio Service
    AudioService audioService;
    private Podcast12953$AudioServiceReceiver audioServiceReceiver;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayMode streamMode = PlayMode.STREAM;
    SeekBar seekBar;
    TextView currentTimeView;
    /**
     * A single reused toast for repeat-mode messages, so a new message replaces the text of the
     * one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * serviceBound is set by the connection callback. serviceBinding is set when a bind is
     * requested and is cleared only in onStop. Together they stop startAudioService from binding
     * twice and tell onStop whether unbindService is needed.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection playerConnection = new AudioServiceConnection(this);

    // Caching stream
    private Podcast12953$AudioCacheServiceReceiver cacheReceiver;
    AudioCacheService audioCacheService;
    /**
     * The cache-service counterparts of serviceBound and serviceBinding, set by onStart and
     * AudioCacheConnection and reset in onStop.
     */
    boolean audioCacheBound;
    private boolean audioCacheBinding;
    private ServiceConnection cacheConnection = new AudioCacheConnection(this);

    private ProgressTimer callbackHolder = new ProgressTimer(new PlaylistCallback(this));
    /**
     * Reruns refreshListAdapter on the current list view whenever it is posted or run.
     */
    Runnable refreshRunnable = new RefreshRunnable(this);

    /**
     * Cached lookup of the title view. playTrack and onStop clear it so that setStatusText finds
     * the view again.
     */
    private TextView titleView;
    private ImageView backgroundImage;
    private String statusText;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = false;
    boolean unusedFlag = false;
    /**
     * Created on the main thread with the activity, so the runnables the track-info code posts
     * here run on that thread and can open or remove dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Turns the seek position from the audio service's position broadcast into display text
     * through FormatUtils.formatMillis.
     */
    static String formatTime(int position) {
        return FormatUtils.formatMillis(position);
    }

    /**
     * Builds the share text for one item: the title, then whichever of album, artist and date
     * exist, in parentheses and joined by commas, then the URI, all wrapped in the listening_to
     * string. For title T, album A, no artist and a date, the inner label is T (A, short date)
     * uri. With only a title it is T uri. An item without a title gives just its URI, and a null
     * item gives an empty inner label.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                label = title;
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getDate();
                boolean haveAlbum = album != null && album.length() > 0,
                        haveArtist = artist != null && artist.length() > 0,
                        haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    label += " (";
                    if (haveAlbum) {
                        label += album;
                        if (haveArtist) {
                            label += ", " + artist;
                        }
                        if (haveYear) {
                            label += ", " +
                                    DateUtils.formatDateTime(this,
                                            DateParser.parse(year).getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveArtist) {
                        label += artist;
                        if (haveYear) {
                            label += ", " +
                                    DateUtils.formatDateTime(this,
                                            DateParser.parse(year).getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveYear) {
                        label += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    label += ")";
                }
                // The label starts with a non-empty title, so this test always passes and a space
                // always separates the URI.
                if (label.length() > 0) {
                    label += " ";
                }
                label += item.getUri();
            } else {
                String filename = item.getUri();
                if (filename != null && filename.length() > 0) {
                    label = item.getUri();
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Set the selected track as phone ringtone, notification or alarm.
     *
     * @param trackIndex    index of the selected track in the list
     * @param ringtoneType  RingtoneManager.TYPE_RINGTONE,
     *                      RingtoneManager.TYPE_NOTIFICATION or
     *                      RingtoneManager.TYPE_ALARM
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // The checks run in this order: external storage mounted, a playlist, a valid index, not a
        // live stream, and, for ringtones only, a phone radio. Each failure ends in a long toast.
        // Only when all pass are the item, the playlist folder and the type sent to
        // SetRingtoneService, whose RINGTONE_SET and ERROR actions the ringtone receiver listens
        // for.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Make sure we're on a phone
                        TelephonyManager tele = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // Without a TelephonyManager the device counts as a phone. Otherwise
                        // PHONE_TYPE_NONE marks a device with no phone radio; such a device may
                        // still set notification and alarm sounds.
                        boolean phone = true;
                        if (tele != null) {
                            phone = tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        }
                        if (!phone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.calrera.lagurohanilirik.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.calrera.lagurohanilirik.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.calrera.lagurohanilirik.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Convert ringtone type to String to be used in messages and error messages.
     *
     * @param ringtoneType     RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
     *                         or RingtoneManager.TYPE_ALARM.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            // Any other type throws, so callers must pass one of the three RingtoneManager types.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Ask the playlist manager to load the saved playlist.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // maxAgeMillis travels to the manager as MAX_AGE_MILLISECS. onCreate passes 0 while track
        // info is showing or pending and 86400000 (24 hours) otherwise, and onRestart passes
        // 86400000. The playlist receiver handles the manager's PLAYLIST_LOADED and
        // PLAYLIST_NOT_LOADED broadcasts.
        Intent managerIntent = new Intent("com.calrera.lagurohanilirik.Podcast12953.PlaylistManager.action.LOAD",
                null, this, Podcast12953_PlaylistManager.class);
        managerIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME",
                "Podcast12953_playlist.json");
        managerIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * Attach or update the list adapter and restore the list position.
     */
    void refreshListAdapter(ListView listView) {
        // The adapter is created once. Later calls only give it the new playlist and, when bound,
        // the cache service. It is called from onCreate, the cache connection, the playlist
        // receiver and RefreshRunnable. The scroll spot that saveListState wrote is applied again
        // on every call, so a redraw after a reload keeps the user's place.
        if (listView != null) {
            if (this.getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast12953));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setAudioCacheService(audioCacheService);
                    }
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0),
                        top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, top);
            }
            // For example, if the service is paused on another podcast, playlistActive is false
            // and track 0 of this list starts; if it is paused on this list, nothing starts.
            if (pendingSelectionRestore && playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistActive)) {
                    playTrack(0);
                }
                pendingSelectionRestore = false;
            }
        }
    }

    void loadTrackInfo(AudioItem item, ListenerStats metadata) {
        // Ends a track-info fetch. It clears the running task and the pending item, so
        // onSaveInstanceState no longer saves the item as pending. It then posts TrackInfoRunnable
        // to the main-thread handler, which fills the fields and replaces the progress dialog with
        // the info dialog.
        runningTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new TrackInfoRunnable(this, item, metadata));
        }
    }

    /**
     * Fill in the track info fields from the item and its stream metadata.
     */
    void applyTrackInfo(AudioItem item, ListenerStats metadata) {
        // Compared by reference with the value of ListenerStats.empty(), so only that instance
        // counts as no metadata.
        if (metadata != null && metadata != ListenerStats.empty()) {
            // With stats, the title becomes the item title, a blank line, then the current song.
            // The stream block lists online or offline (serverStatus 0 means offline), current and
            // unique listeners, peak, maximum and bitrate on five lines.
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getServerStatus() != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.getPeakListeners())).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.getMaxListeners())).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.getBitrate())).toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Set the repeat mode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toast) {
        // Applies the mode to the service and the playlist, and stores its name under REPEAT_MODE
        // in the preferences file named after SoundBoardActivity. The toast appears only when text
        // is given; the options menu passes null, so its picks show no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences prefs = getSharedPreferences("com.calrera.lagurohanilirik.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            if (toast != null && toast.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(toast);
                    this.toast.show();
                }
            }
        }
    }

    static boolean updatePlaybackControls() {
        return false;
    }

    boolean isDownloaded(String fileName) {
        // Checks for the file on disk at the cache service's path, not the cache's recorded
        // status. Returns false when the cache service is not bound or the name is null or empty.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    boolean differsFromLastHtml(String html) {
        // False for null. True for any other string that differs from lastHtml, including every
        // string while lastHtml is still null.
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Play an item from the list.
     */
    void playTrack(int position) {
        // The playlist index moves first, even when nothing is then sent. With the service bound,
        // it gets this list with caching on and a play intent with TRACK_INDEX. SEEK_TO is added
        // when the cache service holds a resume index of 0 or more for the item's URI. If
        // serviceBound is false, the same intent is also used to bind.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.updatePlaylist();
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                String where = item.getUri();
                int seekTo = audioCacheService.getIndex(where);
                if (seekTo >= 0) {
                    intent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Dropping the cached title view makes the next setStatusText look it up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hand the updated playlist to the audio service, keeping its current track.
     */
    void syncServicePlaylist(Playlist updatedPlaylist) {
        // Does nothing while the service is not bound. If the service's playlist is neither
        // identical to the activity's current list nor the same list as the new one, the service
        // keeps its own list and the method returns. Otherwise the new list takes the service's
        // player state, and, when the lists are not identical, also its playing position, before
        // being handed to the service.
        if (audioService != null && updatedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(updatedPlaylist)) {
                        return;
                    }
                    // The service list's own index is used only if the item at that index is still
                    // the one the service plays. Otherwise the playing item is looked up in the
                    // new list, first as an item and then by URI. For example, if the service
                    // plays X without a matching index and X is at index 5 of the new list, the
                    // index becomes 5. A result of -1 leaves the new list's index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = updatedPlaylist.indexOf(item);
                            if (index == -1) {
                                index = updatedPlaylist.indexOfUrl(item.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (updatedPlaylist.isValidIndex(index)) {
                        updatedPlaylist.setCurrentIndex(index);
                    }
                }
                updatedPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(updatedPlaylist);
            audioService.updatePlaylist();
        }
    }

    /**
     * Show status text in the title view.
     */
    void setStatusText(String text) {
        // Kept in statusText so that onSaveInstanceState can restore it. The view lookup is cached
        // in titleView and repeated after the cache is cleared.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    static boolean updateNowPlayingText() {
        return false;
    }

    static boolean usePlaylistMode() {
        return true;
    }

    static RepeatMode currentRepeatMode() {
        return RepeatMode.OFF;
    }

    static boolean updateModeIndicators() {
        return false;
    }

    /**
     * Expand web playlists into a single list for playback.  Save this reference.
     */
    final void expandPlaylist() {
        // Builds a fresh playlist with this podcast's folder, a manual trigger, the current
        // shuffle mode and repeat off. It places that playlist in the manager's static slot before
        // starting the service, and asks the manager to expand it from the four track arrays and
        // save it afterwards. The spinner stays until the playlist receiver gets PLAYLIST_EXPANDED
        // or an ERROR_EXPANDING status. If the builder returns null, a toast shows and the list is
        // redrawn with the old playlist.
        Intent managerIntent = new Intent("com.calrera.lagurohanilirik.Podcast12953.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast12953_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistExpander(this).setFolder("Podcast12953/podcast_playlist_478088_495624_12953")
            .setTrigger(PlaylistTrigger.MANUAL)
            .setShuffleMode(currentShuffleMode())
            .setRepeatMode(RepeatMode.OFF)
            .setEpisodeActivity("com.calrera.lagurohanilirik.Podcast12953_Episode")
            .build();
        if (newPlaylist != null) {
            Podcast12953_PlaylistManager.setCurrentPlaylist(newPlaylist);
            managerIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast12953_track_files);
            managerIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast12953_track_titles);
            managerIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast12953_track_descriptions);
            managerIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast12953_track_types);
            managerIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME",
                    "Podcast12953_playlist.json");
            managerIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(managerIntent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * Return what the shuffle mode should be.
     */
    final ShuffleMode currentShuffleMode() {
        // Prefers the playlist's mode, then the service's, and falls back to SEQUENTIAL when
        // neither exists.
        ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getShuffleMode();
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Save list state in case onPause, etc., loses it.
     */
    private void saveListState() {
        // Stores the first visible row and its pixel offset from the top (0 when no row is laid
        // out) under listIndex and listTop, which refreshListAdapter passes to
        // setSelectionFromTop. With a playlist present, the player state name and current track
        // are stored too. Runs on every pause and before a manual refresh.
        int listIndex = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = view == null ? 0 : view.getTop();
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", listIndex)
                    .putInt("listTop", top);
                if (playlist != null) {
                    edit.putString("playerState", playlist.getPlayerState().name())
                        .putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    final boolean isPlayingPlaylist() {
        // True only when the bound service holds the same list as this screen. The audio receiver
        // ignores every broadcast otherwise, and prev and next use it to choose between service
        // commands and moving the local cursor.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private Intent buildShareIntent() {
        // Picks the first text available. While the service is active, that is the now-playing
        // text wrapped in listening_to (skipped when it equals the no_track string), followed by
        // the current item's URI; with only a URI the text is just that URI. Otherwise it is the
        // label of the playlist's current item, and failing that, the screen title wrapped in
        // listening_to. The result is a plain-text ACTION_SEND intent.
        Intent shareIntent;
        String label = "";
        if (audioService != null && audioService.isActive()) {
            String nowPlayingText = audioService.getNowPlayingText();
            if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                    !nowPlayingText.equals(getString(R.string.no_track))) {
                label = getString(R.string.listening_to, nowPlayingText);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (label.length() > 0) {
                    label += " ";
                }
                label += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            label = buildTrackLabel(playlist.getCurrentItem());
        }
        if (label.length() == 0) {
            label = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex));
        }
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, label);
        return shareIntent;
    }

    void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Show progress on the Action Bar.
     */
    private void showRefreshProgress() {
        // Before the options menu exists, the request is only recorded in progressWhenReady, which
        // onCreateOptionsMenu acts on later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Hide progress bar on the Action Bar.
     */
    final void hideRefreshProgress() {
        // Also cancels a pending request, so a spinner asked for before the menu existed will not
        // appear later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    void startTrackInfoLoader() {
        // Each call makes a new loader, because an AsyncTask runs only once. onStop cancels
        // whichever loader the field holds.
        trackInfoLoader = new TrackInfoLoader(this);
        if (trackInfoLoader != null) {
            trackInfoLoader.execute();
        }
    }

    /**
     * Save the playlist in the background.
     */
    final void savePlaylist() {
        // The playlist goes into the manager's static slot before the SAVE request starts the
        // service; that slot is how the manager receives the object. The file name is the same one
        // that the LOAD and EXPAND requests use.
        Intent managerIntent = new Intent("com.calrera.lagurohanilirik.Podcast12953.PlaylistManager.action.SAVE",
                null, this, Podcast12953_PlaylistManager.class);
        managerIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME",
                "Podcast12953_playlist.json");
        Podcast12953_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /** Start audio service. */
    final void startAudioService() {
        // Binds AudioService, creating it through BIND_AUTO_CREATE, only when no bind is done or
        // under way. The START intent carries player type 2, the same value the play paths send.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.calrera.lagurohanilirik.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands over the playlist and asks for its current index. Without a playlist,
            // index 0 is sent.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = 0;
                    if (playlist != null) {
                        currentTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, it changes tracks itself. Otherwise only the
                // local cursor moves and the list is redrawn to show it, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(AdvanceTrigger.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                ShuffleMode newMode;
                String toast;
                if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    newMode = ShuffleMode.SHUFFLE;
                    toast = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = ShuffleMode.SEQUENTIAL;
                    toast = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // service's mode. Without a bound service the mode reads as OFF, so the first tap
                // sets ONE_TRACK.
                RepeatMode repeatMode = audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Item ids are the row positions set in onCreateContextMenu, so an id of -1 is not one of
        // this screen's entries and goes straight to the superclass, as does an unknown group.
        // Every handled group returns true, even when its guard skipped the action.
        boolean handled;
        int viewIndex = item.getItemId();
        if (viewIndex != -1) {
            // The row position plus listOffset gives the playlist index that every group below
            // acts on.
            int index = viewIndex + listOffset;
            switch (item.getGroupId()) {
                case MENU_GROUP_PLAY:
                    // Play track
                    playTrack(index);
                    break;
                case MENU_GROUP_STREAM:
                    // Play remote stream only, do not download.
                    playTrack(index);
                    break;
                // Pause and stop act only on the row the service is playing in this list; for any
                // other row the entry does nothing.
                case MENU_GROUP_PAUSE:
                    // Pause playback.
                    if (audioService != null &&
                            playlist != null && audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.updatePlaylist();
                        audioService.setCacheEnabled(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case MENU_GROUP_STOP:
                    // Stop playback.
                    if (audioService != null &&
                            playlist != null && audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.updatePlaylist();
                        audioService.setCacheEnabled(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case MENU_GROUP_REWIND:
                    // Rewind to beginning of track.
                    if (audioService != null && playlist != null) {
                        // For the playing row, the service seeks to 0 and the cache's stored
                        // resume point for the URI is reset. For any other row only the stored
                        // resume point is reset, and only when the cache service is bound. The
                        // list is redrawn only if one of these happened.
                        boolean active = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        boolean rewound = false;
                        if (active) {
                            audioService.updatePlaylist();
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setIndex(playlist.getUri(index), 0);
                            }
                            rewound = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setIndex(playlist.getUri(index), 0);
                                rewound = true;
                            }
                        }
                        if (rewound) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(index);
                        if (trackInfoItem != null) {
                            trackInfoItem.getTrackType().isLiveStream();
                            // This only records the item and opens the progress dialog;
                            // onPrepareDialog for that dialog starts the fetch.
                            this.trackInfoItem = trackInfoItem;
                            showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    // Download, then play.
                    if (playlist != null) {
                        // Live streams and items that cannot be downloaded are skipped. With the
                        // cache service bound, the request goes straight to it. Otherwise an
                        // intent starts the service with AUTOPLAY true, and the cache receiver
                        // starts playback when a DOWNLOADED or ALREADY_IN_CACHE broadcast carries
                        // that flag.
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isDownloadable() && !item1.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", item1.getUri());
                                intent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD:
                    // Download only, do not play.
                    if (playlist != null) {
                        // Same path as download-and-play, with autoplay off.
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isDownloadable() && !item1.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", item1.getUri());
                                intent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancel a currently downloading file.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.getUri());
                        }
                    }
                    break;
                case MENU_GROUP_DELETE:
                    // Delete a downloaded file from cache.
                    if (playlist != null) {
                        // Uses the bound cache when there is one and a DELETE intent otherwise.
                        // The cache receiver's DELETED branch then shows a toast for tracks in
                        // this list.
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(item1.getUri());
                            } else {
                                Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", item1.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Each sound type runs only when its allow flag is set. setAsRingtone then makes
                // its own checks and shows its own toasts.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmAllowed) {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case MENU_GROUP_SHARE:
                    // Shares one row's label, falling back to the screen title. A missing playlist
                    // or item shows an error toast and starts nothing.
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                String label = buildTrackLabel(item1);
                                if (label.length() == 0) {
                                    label = getString(R.string.listening_to,
                                            ActionBarHelper.getTitle(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The theme is resolved while themeIndex still holds -1. That is the case on every new
        // instance, because the field is not saved in the bundle.
        if (themeIndex == -1) {
            themeIndex = ActionBarHelper.resolveThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, actionBarHelper.getResourceId(this, "button_grid"));
            ActionBarHelper.applyTheme(this, actionBar, themeIndex);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.podcast12953_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // ARGB colour with alpha 0x7F, so roughly half transparent, laid over the background
            // image.
            frosting.setBackgroundColor(0x7F333333);
        }

        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // The pending flag is true when a fetch was under way (GettingTrackInfo was saved) or
            // the info was showing. Further down it turns the playlist load's maximum age to 0.
            trackInfoPending = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingSelectionRestore = false;

        // While the manager is not loading, the playlist is set up now. An expandable one is
        // requested from the manager, which answers through the playlist receiver. A plain one is
        // built straight from the resource arrays and shown.
        if (!Podcast12953_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12953_track_types,
                    R.array.Podcast12953_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0L;
                // Passes 0 while track info is pending or showing and 86400000 ms (24 hours)
                // otherwise, as the maximum age the manager receives.
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAgeMillis = 86400000L;
                }
                requestPlaylistLoad(maxAgeMillis);
            } else {
                playlist = new PlaylistExpander(this).setFolder("Podcast12953/podcast_playlist_478088_495624_12953")
                    .setTracks(this, R.array.Podcast12953_track_files, R.array.Podcast12953_track_titles,
                            R.array.Podcast12953_track_descriptions, R.array.Podcast12953_track_types)
                    .setTrigger(PlaylistTrigger.MANUAL)
                    .setShuffleMode(currentShuffleMode())
                    .setRepeatMode(RepeatMode.OFF)
                    .setEpisodeActivity("com.calrera.lagurohanilirik.Podcast12953_Episode").build();
                refreshListAdapter(listView);
            }
        } else {
            // A load already running is not restarted. Only a fresh start, with no saved state,
            // recomputes whether the list is expandable. The spinner is shown again if the manager
            // is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12953_track_types,
                        R.array.Podcast12953_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast12953_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // For phone, set the volume control buttons to the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        LifecycleHooks.setupLayout(this, contentLayout);

        ActivityHelper.applyTheme(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Without a playlist, or when the index is out of range, the menu gets no header and no
        // entries.
        int itemIndex = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service, only the header and share appear. Remote downloadable
            // tracks that are not cached get download, cancel, stream and playback entries chosen
            // from the cache status and service state. Local or cached tracks get play, pause,
            // stop, rewind and delete chosen from the playlist's player state.
            if (audioCacheService != null) {
                if (item != null && item.isDownloadable() &&
                        !item.isLocal() && !audioCacheService.isCached(item.getUri())) {
                    // Remote stream.  Add download menu options.
                    boolean addDownload;
                    CacheStatus status = null;
                    String fileName;
                    // Download entries are left out once a track is queued, downloading,
                    // downloaded or playing. Download-and-play is also left out while the track
                    // streams.
                    if (enableDownloadOptions) {
                        addDownload = true;
                        fileName = item.getUri();
                        if (audioCacheService != null) {
                            status = audioCacheService.getStatus(fileName);
                        }
                        if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING ||
                                status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING) {
                            addDownload = false;
                        }
                        if (addDownload) {
                            if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, info.position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, info.position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    boolean downloading = false;
                    fileName = item.getUri();
                    if (audioCacheService != null) {
                        downloading = audioCacheService.getStatus(fileName) == CacheStatus.DOWNLOADING;
                    }
                    // Cancel shows only while the cache reports DOWNLOADING.
                    if (downloading) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, info.position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    addDownload = true;
                    status = null;
                    fileName = item.getUri();
                    if (audioCacheService != null) {
                        status = audioCacheService.getStatus(fileName);
                    }
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    if (status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING ||
                            status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING) {
                        addDownload = false;
                    }
                    if (addDownload) {
                        menu.add(MENU_GROUP_STREAM, info.position, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause needs the service playing this row. Stop also shows while it is
                    // paused, and rewind shows when the position is past 0. A row that is not
                    // playing gets rewind when the cache stores a resume index above 0.
                    boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()),
                            active = playing && playlist.isCurrentIndex(itemIndex);
                    if (active && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
                    }
                    if (active && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, info.position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getIndex(item.getUri()) > 0) {
                        menu.add(MENU_GROUP_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Here the state comes from the playlist, which syncServicePlaylist copies
                    // from the service. Play is hidden only for the current row while Playing.
                    // Pause shows while Playing or Preparing, stop in any state but Stopped, and
                    // delete when the cache holds the track.
                    boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()),
                            active = playing && playlist.isCurrentIndex(itemIndex),
                            showPlay = true;
                    PlayerState state = playlist.getPlayerState();
                    if (active && state == PlayerState.Playing) {
                        showPlay = false;
                    }
                    if (showPlay) {
                        menu.add(MENU_GROUP_PLAY, info.position, 0, R.string.audio_context_menu_play);
                    }
                    if (active) {
                        if (state == PlayerState.Playing || state == PlayerState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != PlayerState.Stopped) {
                            menu.add(MENU_GROUP_STOP, info.position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getIndex(item.getUri()) > 0) {
                        menu.add(MENU_GROUP_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && audioCacheService.isCached(item.getUri())) {
                        menu.add(MENU_GROUP_DELETE, info.position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static final int TRACK_INFO_DIALOG_ID = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows track info in the inflated view kept in trackInfoView, which
        // onPrepareDialog fills and onSaveInstanceState reads for the scroll position. Dialog 3 is
        // the cancellable indeterminate progress shown while info is fetched. Dialog 0 comes from
        // DialogFactory.
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder ab = new AlertDialog.Builder(this);
                AlertDialog ad = ab.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(Podcast12953.this))
                    .setOnCancelListener(new TrackInfoCancelListener(Podcast12953.this))
                    .create();
                dialog = ad;
                break;
            case TRACK_INFO_DIALOG_ID:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new ProgressCancelListener(Podcast12953.this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When enabled, the share item gets a ShareActionProvider with the current share text.
        // That text is built again whenever the menu is rebuilt, as after invalidateOptionsMenu in
        // the playlist receiver.
        if (shareMenuEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                ShareActionProvider provider = (ShareActionProvider) shareMenu.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.inflateCommonMenu(inflater, menu, true);
        // The refresh item exists only for expandable playlists. Keeping a reference lets
        // showRefreshProgress put the progress view in its place, and a request made before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleHooks.onDestroy(this);
        super.onDestroy();
        AudioService service = audioService;
        // Cancels any track-info task so no result arrives after teardown, and clears the service
        // and background image references the activity held.
        if (runningTask != null) {
            runningTask.cancel(true);
            runningTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // A tap opens the episode screen at that index. The playlist goes through the manager's
        // static slot, since only the index travels in the intent. CLEAR_TOP brings an existing
        // episode screen forward and closes any screens above it.
        int listPosition = position + listOffset;
        if (listPosition >= 0) {
            Intent intent = new Intent(this, Podcast12953_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", listPosition);
            Podcast12953_PlaylistManager.setCurrentPlaylist(playlist);
            LifecycleHooks.runAction(this, new IntentRunnable(this, intent));
        }
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so the rebuilt list scrolls back to
                // it.
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_off:
                // Without a playlist, repeat items stay unhandled and fall through to ActionBarHelper.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Uses the same rule as onPrepareOptionsMenu: the service must hold this list and
                // the list must have a current index. Otherwise a toast says there is no current
                // track.
                if (playlist == null || audioService == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (playlistActive && currentTrack != -1) {
                        Intent i = new Intent(this, Podcast12953_Episode.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("TRACK_INDEX", currentTrack);
                        Podcast12953_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(i);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                handled = true;
                break;
        }
        // Items not handled here go to the shared ActionBarHelper menu handling, and then to the
        // superclass.
        if (!handled) {
            handled = ActionBarHelper.handleMenuItem(this, item);
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        LifecycleHooks.onPause(this);
        super.onPause();
        // The list position is saved on every pause, so it is already in preferences if the
        // process is later killed.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set. Each row (artist, album, year,
        // stream, description), with its heading and divider, shows only when its text is
        // non-empty and is set to GONE otherwise.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading),
                            artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading),
                            albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading),
                            yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading),
                            scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView sc = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.VISIBLE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.VISIBLE);
                        }
                        if (sc != null) {
                            sc.setText(trackInfoShoutcast);
                            sc.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.GONE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.GONE);
                        }
                        if (sc != null) {
                            sc.setVisibility(View.GONE);
                        }
                    }
                    View descHeading = trackInfoView.findViewById(R.id.description_heading),
                            descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView desc = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (desc != null) {
                            desc.setText(trackInfoDescription);
                            desc.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog is laid out,
                            // applying the offset saved before recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new ScrollRunnable(Podcast12953.this, scrollView));
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (desc != null) {
                            desc.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == TRACK_INFO_DIALOG_ID) {
            // Dialog 3 starts the fetch that fits the item. For a live stream it fetches listener
            // stats, unless the stream's URI equals lastHtml. For a bundled asset it reads tags
            // from its file descriptor, and for a remote file from its URI. Each task is given a
            // callback that holds this activity.
            AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    if (differsFromLastHtml(item.getUri())) {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(Podcast12953.this,
                                item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        runningTask = task;
                        task.execute(item.getUri());
                    } else {
                        // No fetch is started; empty stats go through loadTrackInfo at once.
                        loadTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    trackInfoItem = item;
                    MetadataCallback callback = new MetadataCallback(Podcast12953.this, item);
                    // Read the metadata from the bundled asset or from the file.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        runningTask = task;
                        try {
                            String fileName = item.getUri();
                            String folder = playlist.getFolder();
                            // For example, folder F and file a.mp3 open F/a.mp3, while a null or
                            // empty folder opens a.mp3 at the asset root.
                            fileName = folder == null || "".equals(folder) ? fileName : folder + "/" + fileName;
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            runningTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(Podcast12953.this,
                                        item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        runningTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed on the next turn of the
                // main thread.
                if (handler != null) {
                    handler.post(new NoTrackRunnable(Podcast12953.this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is visible only when the service holds this list and the list has a
        // current index.
        MenuItem browseMenu = menu.findItem(R.id.goto_current_track);
        if (browseMenu != null) {
            if (playlist == null || audioService == null) {
                browseMenu.setVisible(false);
            } else {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean visible = playlistActive && currentTrack != -1;
                browseMenu.setVisible(visible);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload here. An EXPANDED status triggers a fresh expansion, and a
        // SAVED status a load with a 24-hour maximum age; any other status leaves the list as it
        // is.
        if (playlistExpandable) {
            LifecycleHooks.onRestart();
            PlaylistStatus status = Podcast12953_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume, which applies it to the list view once.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys match those onCreate reads back. The scroll position is read from the
        // dialog's view only while track info is showing.
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Both services are bound and all four receivers registered on each start. The null checks
        // keep a receiver from being registered twice, and onStop unregisters and clears each one
        // so that the next start registers it again.
        super.onStart();

        LifecycleHooks.onStart(this);

        ActionBarHelper.setActionBarTheme(getSupportActionBar(), themeIndex);

        // The play mode preference is reread on each start, so a change made in the preferences
        // screen takes effect on return.
        streamMode = PodcastPreferences.getPlayMode(this);
        startAudioService();

        // Need to bind cache service.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent cacheIntent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED");
            filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED");
            filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast12953$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED");
            filter.addAction("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED");
            filter.addAction("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED");
            filter.addAction("com.calrera.lagurohanilirik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast12953$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calrera.lagurohanilirik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calrera.lagurohanilirik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast12953$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.calrera.lagurohanilirik.Podcast12953.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calrera.lagurohanilirik.Podcast12953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calrera.lagurohanilirik.Podcast12953.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calrera.lagurohanilirik.Podcast12953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calrera.lagurohanilirik.Podcast12953.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast12953$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving. The adapter's cache
        // reference is cleared before the cache service is unbound, so the adapter holds no
        // service after unbinding.
        if (playlistExpandable && !Podcast12953_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        // Unbinding also covers a bind still under way, and both flags are reset so that onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
            adapter.setAudioCacheService((AudioCacheStore) null);
        }

        if (audioCacheBound || audioCacheBinding) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped. setStatusText looks its view up again, and the audio receiver
        // skips the seek bar while it is null.
        titleView = null;

        seekBar = null;

        hideRefreshProgress();

        LifecycleHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    /** Holds the bound AudioService for the screen. */
    private static class AudioServiceConnection implements ServiceConnection {
        private final Podcast12953 activity;

        AudioServiceConnection(Podcast12953 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Sets serviceBound but leaves serviceBinding as it is; onStop resets both. A
            // disconnect clears the service reference, which is why every use of audioService
            // checks for null.
            activity.audioService = ((AudioService.AudioServiceBinder) service).getService();
            activity.serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.audioService = null;
            activity.serviceBound = false;
        }
    }

    /**
     * Holds the bound AudioCacheService, hands it to the list and selects this podcast's cache
     * file, which onStop saves.
     */
    private static class AudioCacheConnection implements ServiceConnection {
        private final Podcast12953 activity;

        AudioCacheConnection(Podcast12953 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The adapter is refreshed first so it receives the new service. Then this podcast's
            // own cache file is selected; it is the same name the cache receiver checks in its
            // LOADED branch before starting the loader.
            activity.audioCacheService = ((AudioCacheService.AudioCacheServiceBinder) service).getService();
            activity.audioCacheBound = true;
            activity.refreshListAdapter(activity.getListView());
            activity.audioCacheService.select("Podcast12953_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.audioCacheService = null;
            activity.audioCacheBound = false;
        }
    }

    /** Redraws the list with the current playlist. */
    private static class RefreshRunnable implements Runnable {
        private final Podcast12953 activity;

        RefreshRunnable(Podcast12953 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.refreshListAdapter(activity.getListView());
        }
    }

    /** Fills the track info and shows it in place of the "getting track info" dialog. */
    private static class TrackInfoRunnable implements Runnable {
        private final Podcast12953 activity;
        private final AudioItem item;
        private final ListenerStats metadata;

        TrackInfoRunnable(Podcast12953 activity, AudioItem item, ListenerStats metadata) {
            this.activity = activity;
            this.item = item;
            this.metadata = metadata;
        }

        @Override
        public void run() {
            activity.applyTrackInfo(item, metadata);
            // Set before showDialog, because onPrepareDialog fills dialog 2 only while it is true.
            activity.showingTrackInfo = true;
            // The progress dialog is removed, not only dismissed, so the next showDialog for it
            // goes through onCreateDialog again.
            activity.removeDialog(TRACK_INFO_DIALOG_ID);
            activity.showDialog(2);
        }
    }

    /** Scrolls the track info back to where it was before the screen was recreated. */
    private static class ScrollRunnable implements Runnable {
        private final Podcast12953 activity;
        private final ScrollView scrollView;

        ScrollRunnable(Podcast12953 activity, ScrollView scrollView) {
            this.activity = activity;
            this.scrollView = scrollView;
        }

        @Override
        public void run() {
            // Skipped if the info was closed before the posted scroll ran.
            if (activity.showingTrackInfo) {
                scrollView.scrollTo(0, activity.trackInfoScrollY);
            }
        }
    }

    /** Closes the "getting track info" dialog when there is no item to get it for. */
    private static class NoTrackRunnable implements Runnable {
        private final Podcast12953 activity;

        NoTrackRunnable(Podcast12953 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(TRACK_INFO_DIALOG_ID);
        }
    }

    /**
     * Run once the cache file is loaded: cached items whose file is gone can be downloaded again.
     */
    private static class TrackInfoLoader extends AsyncTask<Void, Void, Void> {
        private final Podcast12953 activity;

        TrackInfoLoader(Podcast12953 activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread and reads the activity's cache service and playlist
            // fields as they stand at that moment. Each entry the cache lists as cached but whose
            // file is missing on disk is marked not completed, with status READY. onPostExecute
            // then redraws the list on the main thread.
            AudioCacheService cache = activity.audioCacheService;
            Playlist playlist = activity.playlist;
            if (cache != null && playlist != null) {
                for (AudioItem item : playlist.getTracks()) {
                    if (cache.isCached(item.getUri()) && !activity.isDownloaded(item.getUri())) {
                        cache.setCompleted(item.getUri(), false);
                        cache.setStatus(item.getUri(), CacheStatus.READY);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
