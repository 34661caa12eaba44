/*
 * Shows one podcast's playlist as a list, plays its tracks through an AudioService and downloads
 * them through an AudioCacheService. onCreate either builds the playlist from the track resource
 * arrays or asks the Podcast12945_PlaylistManager service to load it. The manager answers by
 * broadcast, and the receiver classes then set playlist, rebind the PlaylistAdapter and hand the
 * playlist to the audio service. onStart binds both services and registers four receivers; onStop
 * saves, unbinds and unregisters them again. Context menu entries and buttons become intents or
 * calls to the services. Track info flows from a pending item through dialog 3, which starts a
 * background info task, while dialog 2 shows the collected trackInfo strings.
 */
package com.calrera.lagurohanilirik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Podcast12945 extends SherlockListActivity implements View.OnClickListener {
    /**
     * -1 means the theme has not been read yet; onCreate fills it in once from ActionBarHelper.
     */
    int themeMode = -1;
    /**
     * Static, so every instance shares it. While it is true, onCreateContextMenu offers download
     * entries for remote tracks that are not yet cached.
     */
    private static boolean showDownloadOptions = true;
    /**
     * onStart replaces it with the play mode from PodcastPreferences, so a change made in the
     * preferences screen counts after returning.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Looks up resources by name; onCreate uses it for the "button_grid" id passed to the action
     * bar setup.
     */
    private static ResourceLookup themeHelper = new ResourceLookup();
    /** Time indicator showing current playback position. */
    TextView currentTimeView; // accessed by nested classes
    /** Title or status text. */
    private TextView titleView;
    /** Playlist. */
    Playlist playlist; // accessed by nested classes
    /** Background image. */
    private ImageView backgroundImage;
    /** Last status text. */
    private String statusText;
    /** Toast used for status messages. */
    private Toast toast = null;
    
    /**
     * startMetadataTask sets it when the cache file has loaded; onStop cancels the task and drops
     * the reference.
     */
    MetadataTask metadataTask;
    
    PlaybackMonitor listAdapterData;
    /**
     * When true, the next bindPlaylistAdapter call that has a playlist and a service may start
     * track 0, and then clears it. onCreate starts it at false.
     */
    boolean pendingPlaylistSync;
    
    /** Seek bar. */
    SeekBar seekBar; // accessed by nested classes
    
    /** Is the playlist currently expandable? */
    private boolean playlistExpandable;
    
    /** Menu item representing the refresh action. */
    private MenuItem refreshMenuItem;
    /** True if a progress indicator should be shown once the refresh action exists. */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for playlists the
     * manager can expand, and it survives recreation under "NeedRefreshAction".
     */
    private boolean refreshActionNeeded;
    
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfiguration;
    /**
     * List scroll state passed from onSaveInstanceState through onRestoreInstanceState to
     * onResume, which applies it once and clears it.
     */
    private Parcelable listState;
    /**
     * Added to each list position to get the playlist index, both in the context menu handlers and
     * in onListItemClick.
     */
    private int listOffset;

    /**
     * Null while no cache service is known; download and delete then fall back to sending intents
     * to AudioCacheService.
     */
    AudioCacheService audioCacheService;
    
    /**
     * Null while no audio service is known; most controls then do nothing. onDestroy clears it.
     */
    AudioService audioService;
    /**
     * This flag and bindRequested keep binding to one call. startAudioService binds only when both
     * are false and sets bindRequested first; onStop unbinds when either is set and then clears
     * both.
     */
    boolean audioServiceBound = false;
    private boolean bindRequested = false;
    
    /**
     * These three flags gate the ringtone, notification and alarm entries in
     * onContextItemSelected; all start false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * Gates the per-track share entry, both when onCreateContextMenu adds it and when its handler
     * runs.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item. When true, the item gets a
     * ShareActionProvider with a share intent built at menu creation.
     */
    private boolean shareMenuEnabled = false;
    
    /**
     * onCreateDialog inflates it for dialog 2 and keeps it, because onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Saved as "ShowingTrackInfo". onPrepareDialog fills dialog 2 only while it is true, and the
     * track info scroll is saved only then.
     */
    boolean showingTrackInfo;
    boolean infoRequested = false;
    /**
     * This flag and audioCacheBinding guard the cache service binding the same way the audio
     * service flags do: onStart binds once, and onStop unbinds and clears both.
     */
    boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * Vertical scroll of the track info text. It is saved and restored with the instance state,
     * and resetTrackInfoScroll zeroes it.
     */
    int trackInfoScrollY;
    /**
     * The strings from here down feed the sections of dialog 2. applyTrackMetadata sets them, each
     * is saved under its own "TrackInfo..." key, and onCreate reads them back.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog and saved as "GettingTrackInfo". It is cleared once metadata is posted or
     * the fetch fails.
     */
    AudioItem pendingItem;
    /**
     * The running info task; onDestroy cancels it.
     */
    TrackLoadTask pendingTask;
    /**
     * URL of the last stream whose info could not be fetched. Saved under "LastBad7Html".
     * isDifferentHtml compares against it to skip a second fetch of the same stream. Declared volatile, so a write
     * from any thread is seen by the others.
     */
    volatile String lastTrackHtml;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * runnables posted here run on the main thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation, read at the end of onCreate.
     */
    private int lastRotation = -1;
    
    /**
     * Each receiver field is null while its receiver is unregistered. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and sets the
     * field back to null, so registrations stay paired.
     */
    private Podcast12945$AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast12945$AudioServiceReceiver audioServiceReceiver;
    private Podcast12945$SetRingtoneReceiver ringtoneReceiver;
    private Podcast12945$PlaylistManagerReceiver playlistManagerReceiver;
    
    static String formatSeekPosition(int position) {
        return FormatUtils.formatMillis(position);
    }
    
    /**
     * Builds the share text for one track inside the listening_to string. A titled track gives the
     * title, then artist, album and formatted year in parentheses, then the URI. For example,
     * title "Intro", artist "Ann" and album "Live" with no year give "Intro (Ann, Live) " followed
     * by the URI. Without a title only the URI is used, and a null track gives the string with
     * empty text.
     */
    private String buildListeningToText(AudioItem track) {
        String listeningToText = "";
        if (track != null) {
            String title = track.getTitle();
            if (title != null && title.length() > 0) {
                String artist = track.getArtist();
                String album = track.getAlbum();
                String year = track.getYear();
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            // The year string goes through DateParser to milliseconds and is shown
                            // as an abbreviated date rather than as the raw string.
                            title += ", " + DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveYear) {
                        title += DateUtils.formatDateTime(this,
                            DateParser.parse(year).getTime(),
                            DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // A single space separates the title part from the URI.
                if (title.length() > 0) {
                    title += " ";
                }
                listeningToText = title + track.getUri();
            }
            else {
                String fileUrl = track.getUri();
                if (fileUrl != null && fileUrl.length() > 0) {
                    listeningToText = track.getUri();
                }
            }
        }
        return getString(R.string.listening_to, listeningToText);
    }
    
    /**
     * Sets the selected track as the ringtone.
     * 
     * @param position Index of the track in the playlist.
     * @param ringtoneType Type of audio can be one of RingtoneManager.TYPE_RINGTONE,
     *  RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
     */
    private void setTrackAsRingtone(int position, int ringtoneType) {
        // The checks run in order: external storage mounted, playlist present, index valid, track
        // not a live stream, and for the ringtone type a phone radio. Each failure shows its own
        // toast. Only after all of them does SetRingtoneService get the item, the playlist folder
        // and the type; its result comes back as a broadcast to SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    boolean isLiveStream = audioItem.getTrackType().isLiveStream();
                    if (isLiveStream) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        TelephonyManager telephonyManager =
                            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // Counts as a phone unless the TelephonyManager exists and reports
                        // PHONE_TYPE_NONE. Notification and alarm sounds pass this check on any
                        // device.
                        boolean hasPhone =
                            !(telephonyManager != null &&
                                telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                        if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.calrera.lagurohanilirik.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                            setRingtoneIntent.putExtra("com.calrera.lagurohanilirik.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                            setRingtoneIntent.putExtra("com.calrera.lagurohanilirik.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The playlist file name is the same one savePlaylist and expandPlaylist use, so a load finds
     * what they wrote.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // The PlaylistManager service answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent =
            new Intent("com.calrera.lagurohanilirik.Podcast12945.PlaylistManager.action.LOAD",
                null, this, Podcast12945_PlaylistManager.class);
        intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", "Podcast12945_playlist.json");
        intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }
    
    /**
     * Creates the PlaylistAdapter on first use and otherwise swaps in the current playlist and
     * cache service. It then restores the scroll position written by savePlaybackState. A null
     * list view does nothing.
     */
    private void bindPlaylistAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast12945));
            }
            else {
                PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        listAdapter.setAudioCacheService(audioCacheService);
                    }
                }
            }
            // Restore list index and offset if there are saved settings.
            SharedPreferences settings = getPreferences(0);
            // getPreferences(0) is this activity's private preference file; missing keys give row
            // 0 at offset 0.
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                int listTop = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            
            // Start the first track if the service is stopped, or paused on another playlist.
            if (pendingPlaylistSync && playlist != null && audioService != null) {
                // Example: with the service paused on another playlist, track 0 of this one
                // starts; with it paused on this playlist, nothing starts.
                boolean isPlaylistBeingPlayedByAudioService =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistBeingPlayedByAudioService)) {
                    playTrack(0);
                }
                // Cleared after one check, so a later rebind does not start playback again.
                pendingPlaylistSync = false;
            }
        }
    }
    
    /**
     * Clears the pending task and item first, so onSaveInstanceState no longer saves a fetch in
     * progress. It then runs the display on the main thread through mainHandler.
     */
    private void showTrackMetadata(AudioItem audioItem, ListenerStats listenerStats) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Podcast12945_ShowMetadataRunnable(this, audioItem, listenerStats));
        }
    }
    
    /**
     * Static wrapper giving outside classes access to the private bindPlaylistAdapter.
     */
    static void rebindPlaylistAdapter(Podcast12945 podcast, ListView listView) {
        podcast.bindPlaylistAdapter(listView);
    }
    
    /**
     * Fills the track info strings for dialog 2. Stats count only when they are non-null and not
     * the same object as ListenerStats.empty(). A song title is then added after a blank line:
     * "Radio" and "Tune" give "Radio", two line separators and "Tune". The stats text lists online
     * state, current and unique listeners, peak and maximum listeners, and bitrate. Artist, album
     * and year are cleared, so onPrepareDialog hides those sections.
     */
    static void applyTrackMetadata(Podcast12945 podcast, AudioItem audioItem, ListenerStats listenerStats) {
        if (listenerStats != null && listenerStats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (listenerStats.getSongTitle().length() > 0) {
                podcast.trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator
                    + listenerStats.getSongTitle();
            }
            else {
                podcast.trackInfoTitle = audioItem.getTitle();
            }
            podcast.trackInfoShoutcast = new StringBuilder()
                .append(listenerStats.getServerStatus() != 0
                    ? podcast.getString(R.string.metadata_status_online)
                    : podcast.getString(R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(podcast.getString(R.string.metadata_current_listeners,
                    listenerStats.getCurrentListeners(), listenerStats.getUniqueListeners()))
                .append(lineSeparator)
                .append(podcast.getString(R.string.metadata_peak_listeners,
                    listenerStats.getPeakListeners()))
                .append(lineSeparator)
                .append(podcast.getString(R.string.metadata_max_listeners,
                    listenerStats.getMaxListeners()))
                .append(lineSeparator)
                .append(podcast.getString(R.string.metadata_bitrate,
                    listenerStats.getBitrate()))
                .toString();
        }
        else {
            podcast.trackInfoTitle = audioItem.getTitle();
            podcast.trackInfoShoutcast = "";
        }
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoDescription = audioItem.getDescription();
    }
    
    /**
     * Applies the mode to the service and the playlist, stores the enum name under "REPEAT_MODE",
     * and shows the feedback when it is given. commit writes synchronously. The single Toast is
     * kept in toast and reused, so quick repeated changes replace the shown text instead of
     * queueing new toasts.
     */
    private void setRepeatMode(RepeatMode repeatMode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences settings =
            getSharedPreferences("com.calrera.lagurohanilirik.SoundBoardActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            if (feedback != null && feedback.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(feedback);
                    toast.show();
                }
            }
        }
    }
    
    static boolean hasSeekBar() {
        return false;
    }
    
    /**
     * True only when a cache service is known, the URL is non-empty, and a file exists at the path
     * the cache service gives for that URL.
     */
    static boolean isFileCached(Podcast12945 podcast, String fileUrl) {
        return podcast.audioCacheService != null && fileUrl != null && fileUrl.length() > 0
            && new File(podcast.audioCacheService.getPath(fileUrl)).exists();
    }
    
    /**
     * Example: with lastTrackHtml "u1", the URL "u1" gives false, "u2" gives true, and null gives
     * false. onPrepareDialog skips the stream info fetch when this is false.
     */
    private boolean isDifferentHtml(String fileUrl) {
        boolean different;
        if (fileUrl != null) {
            different = !fileUrl.equals(lastTrackHtml);
        }
        else {
            different = false;
        }
        return different; // no url means use the same html.
    }
    
    /**
     * Sets the playlist's current index first. Then, when the adapter has an item at that index
     * and a service is known, the service gets the playlist and its play action with TRACK_INDEX.
     * getListAdapter() must be non-null here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = (AudioItem)getListAdapter().getItem(index);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.updatePlaylist();
            audioService.setCacheEnabled(true);
            // Start playback
            Intent audioIntent =
                new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            audioIntent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // A position the cache holds for the URI, when it is 0 or more, goes along as
                // SEEK_TO, so a partly played download resumes there; rewind resets it to 0.
                int seekTo = audioCacheService.getIndex(audioItem.getUri());
                if (seekTo >= 0) {
                    audioIntent.putExtra(
                        "com.calrera.lagurohanilirik.extra.SEEK_TO",
                        seekTo);
                }
            }
            startService(audioIntent);
            // Dropping the cached title view makes the next setTitleText look it up again.
            titleView = null;
            // When no binding exists yet, the play intent also serves as the bind intent.
            if (!audioServiceBound) {
                this.bindRequested = true;
                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    
    static void postTrackMetadata(Podcast12945 podcast, AudioItem audioItem, ListenerStats listenerStats) {
        podcast.showTrackMetadata(audioItem, listenerStats);
    }
    
    /**
     * Hands the given playlist to the audio service, carrying over the current track
     * and play history when the service is playing the same playlist.
     */
    static void syncServicePlaylist(Podcast12945 podcast, Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds no playlist,
        // the new one is simply handed over.
        if (podcast.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = podcast.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepareComparison();
                // When the service's playlist is identical to the activity's, its index is kept as
                // is. Otherwise a service playlist that is not the same one as the new playlist
                // ends the method without touching the service.
                if (!currentPlaylist.isIdentical(podcast.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newCurrentTrackIndex = currentPlaylist.getCurrentIndex();
                    // The service's index is reused when it still points at the service's current
                    // item; otherwise that item is looked up in the new playlist, first by item,
                    // then by URL. Example: the service's playlist says index 2, but the item it
                    // plays sits at 5 in the new list, so 5 is used. An index that is not valid in
                    // the new playlist is not applied.
                    if (newCurrentTrackIndex == -1 ||
                            !AudioItem.isSameItem(currentPlaylist.getItem(newCurrentTrackIndex),
                                podcast.audioService.getCurrentItem())) {
                        AudioItem unrestoredCurrentTrack =
                            podcast.audioService.getCurrentItem();
                        if (unrestoredCurrentTrack != null) {
                            newCurrentTrackIndex = newPlaylist.indexOf(unrestoredCurrentTrack);
                            // Fall back to matching the URL only.
                            if (newCurrentTrackIndex == -1) {
                                newCurrentTrackIndex =
                                    newPlaylist.indexOfUrl(unrestoredCurrentTrack.getUri());
                            }
                        }
                        else {
                            newCurrentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newCurrentTrackIndex)) {
                        newPlaylist.setCurrentIndex(newCurrentTrackIndex);
                    }
                }
                // The service's play history moves to the new playlist whenever the service had a
                // playlist.
                newPlaylist.setPlayHistory(podcast.audioService.getPlayHistory());
            }
            podcast.audioService.setPlaylist(newPlaylist);
            podcast.audioService.updatePlaylist();
        }
    }
    
    /**
     * Stores the text in statusText, which onSaveInstanceState saves, and looks up the title view
     * only while no view is cached; onStop and playTrack drop the cached view.
     */
    private void setTitleText(String text) {
        // update activity and save last text
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    
    static boolean hasNowPlayingText() {
        return false;
    }
    
    static boolean isNewTrackHtml(Podcast12945 podcast, String fileUrl) {
        return podcast.isDifferentHtml(fileUrl);
    }
    
    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException. onContextItemSelected passes only these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }
    
    /**
     * Always true; the cache receiver passes it to setCacheEnabled before autoplay starts.
     */
    static boolean usesAudioCache() {
        return true;
    }
    
    /**
     * Reset helpers for outside classes: each clears its field and returns the cleared value.
     */
    static int resetTrackInfoScroll(Podcast12945 podcast) {
        podcast.trackInfoScrollY = 0;
        return 0;
    }
    
    static RepeatMode getDefaultRepeatMode() {
        return RepeatMode.OFF;
    }
    
    static AudioItem clearPendingItem(Podcast12945 podcast) {
        podcast.pendingItem = null;
        return null;
    }
    
    static boolean hasPlayerControls() {
        return false;
    }
    
    static TrackLoadTask clearPendingTask(Podcast12945 podcast) {
        podcast.pendingTask = null;
        return null;
    }
    
    /**
     * Builds an empty playlist shell with the folder, a manual trigger, the current shuffle mode
     * and repeat OFF. It publishes the shell as the manager's current playlist and asks the
     * manager to fill it from the four track resource arrays and save it afterwards.
     * PLAYLIST_EXPANDED then reaches the receiver, which installs the result and hides the
     * progress shown here.
     */
    final void expandPlaylist() {
        // The PlaylistManager service broadcasts PLAYLIST_EXPANDED when done.
        Intent intent =
            new Intent("com.calrera.lagurohanilirik.Podcast12945.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast12945_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        Playlist playlist = expander.setFolder("Podcast12945/" +
                "podcast_playlist_478088_495624_12945")
            .setTrigger(PlaylistTrigger.MANUAL)
            .setShuffleMode(getShuffleMode())
            .setRepeatMode(RepeatMode.OFF)
            .setEpisodeActivity("com.calrera.lagurohanilirik.Podcast12945_Episode")
            .build();
        if (playlist != null) {
            Podcast12945_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast12945_track_files);
            intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast12945_track_titles);
            intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast12945_track_descriptions);
            intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast12945_track_types);
            intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", "Podcast12945_playlist.json");
            intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            // Bind playlist here, because we'll never get the broadcast.
            bindPlaylistAdapter(getListView());
        }
    }
    
    /**
     * Takes the mode from the playlist first, then from the service, and falls back to SEQUENTIAL
     * when neither exists.
     */
    final ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getShuffleMode();
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Saves the first visible row and its pixel top, which bindPlaylistAdapter restores. For
     * example, row 12 scrolled 40 px up saves 12 and -40. With a playlist, the player state name
     * and current track index are saved too.
     */
    private void savePlaybackState() {
        // Get list index and offset and save them.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    /**
     * True when the service exists and holds a playlist that isSamePlaylist reports as this one,
     * in any play state.
     */
    final boolean isPlayingThisPlaylist() {
        return (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    /**
     * With an active service, the text is the now-playing text wrapped in listening_to, followed
     * by the current item's URI; the no_track text is skipped. Otherwise the playlist's current
     * track goes through buildListeningToText. With no text at all, the app title is shared
     * instead.
     */
    private Intent createShareIntent() {
        String nowPlayingText = "";
        if (audioService != null && audioService.isActive()) {
            String nowPlayingTitle = audioService.getNowPlayingText();
            if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 &&
                    !nowPlayingTitle.equals(getString(R.string.no_track))) {
                nowPlayingText = getString(R.string.listening_to, nowPlayingTitle);
            }
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += currentTrack.getUri();
            }
        }
        else {
            if (playlist != null) {
                int currentTrackIndex = playlist.getCurrentIndex();
                if (currentTrackIndex != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    nowPlayingText = buildListeningToText(track);
                }
            }
        }
        String shareTitle;
        // Make sure that now playing text is set before sharing so it isn't blank!
        if (nowPlayingText.length() == 0) {
            String appName = ActionBarHelper.getTitle(this, themeMode);
            shareTitle = getString(R.string.listening_to, appName);
        }
        else {
            shareTitle = nowPlayingText;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
        return shareIntent;
    }
    
    /**
     * Looks up the time view once and caches it in currentTimeView; if the layout lacks that view,
     * the call does nothing.
     */
    static void setCurrentTimeText(Podcast12945 podcast, String text) {
        if (podcast.currentTimeView == null) {
            podcast.currentTimeView = (TextView)podcast.findViewById(R.id.time_current);
        }
        if (podcast.currentTimeView != null) {
            podcast.currentTimeView.setText(text);
        }
    }
    
    /**
     *  Shows the progress indicator on the refresh item, or remembers to show it
     *    once onCreateOptionsMenu provides the item.
     */
    private void showRefreshProgress() {
        // onCreateOptionsMenu checks progressWhenReady after finding the refresh item and calls
        // back here. The flag is also saved across recreation.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }
    
    static void showStatusText(Podcast12945 podcast, String text) {
        podcast.setTitleText(text);
    }
    
    /**
     *  Hides the progress indicator on the refresh item, if any.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }
    
    /**
     * Runs the task through AsyncTask; onStop cancels it through metadataTask.
     */
    static void startMetadataTask(Podcast12945 podcast) {
        podcast.metadataTask = new MetadataTask(podcast);
        if (podcast.metadataTask != null) {
            podcast.metadataTask.execute();
        }
    }
    
    /**
     * The manager saves its current playlist, so this playlist is published before the service
     * starts. The PLAYLIST_SAVED answer needs no work in the receiver.
     */
    final void savePlaylist() {
        Intent intent =
            new Intent("com.calrera.lagurohanilirik.Podcast12945.PlaylistManager.action.SAVE",
                null, this, Podcast12945_PlaylistManager.class);
        intent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", "Podcast12945_playlist.json");
        Podcast12945_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Uses the START action with player type 2, the same type the play button and autoplay intents
     * carry.
     */
    final void startAudioService() {
        if (!this.audioServiceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent(
                "com.calrera.lagurohanilirik.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }
    
    static void playFirstTrack(Podcast12945 podcast) {
        podcast.playTrack(0);
    }
    
    static boolean clearPendingPlaylistSync(Podcast12945 podcast) {
        podcast.pendingPlaylistSync = false;
        return false;
    }
    
    static PlaybackMonitor clearPlaybackMonitor(Podcast12945 podcast) {
        podcast.listAdapterData = null;
        return null;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        // LifecycleHooks sees the back press before the default handling finishes the activity.
        LifecycleHooks.onBackPressed(this);
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    // Start playback
                    Intent audioIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    // Play starts at the playlist's current index, or at 0 without a playlist.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    audioIntent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", index);
                    audioIntent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
                    startService(audioIntent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist. Otherwise
                // only the playlist's cursor moves, and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                    startService(audioIntent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(audioIntent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(AdvanceTrigger.MANUAL);
                    BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                    this.getString(R.string.audio_shuffle_is_on);
                }
                else {
                    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                    this.getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // The current mode comes from the service, or OFF without one. It cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                RepeatMode repeatMode = audioService != null ? audioService.getRepeatMode() : getDefaultRepeatMode();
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
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Item ids carry the list position set by onCreateContextMenu, and group ids carry the action;
     * listOffset turns the position into a playlist index. Id -1 and unknown groups go to the
     * superclass.
     */
    @Override 
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        if (id == -1) {
            handled = super.onContextItemSelected(item);
        }
        else {
            int itemIndex = id + listOffset;
            handled = true;
            switch (item.getGroupId()) {
                case 1: // ringtone
                {
                    // Each ringtone kind works only while its flag is set.
                    if (canSetRingtone) {
                        setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case 2: // notification sound
                {
                    if (canSetNotificationSound) {
                        setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case 3: // alarm sound
                {
                    if (canSetAlarmSound) {
                        setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                case 4: // share
                {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedTrack = playlist.getItem(itemIndex);
                            if (selectedTrack != null) {
                                String trackInfo = buildListeningToText(selectedTrack);
                                if (trackInfo.length() == 0) {
                                    String appName = ActionBarHelper.getTitle(this, themeMode);
                                    trackInfo = getString(R.string.listening_to,
                                        appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: // track info
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.getTrackType().isLiveStream();
                            // The item waits in pendingItem until dialog 3 is prepared;
                            // onPrepareDialog starts the matching info task from it.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: // download and play
                {
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.getItem(itemIndex);
                        if (selectedAudioItem != null) {
                            // Downloads need a downloadable, non-live track. With the cache
                            // service known, it downloads directly with autoplay on. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts the service, and the
                            // DOWNLOADED broadcast then starts playback.
                            if (selectedAudioItem.isDownloadable() &&
                                    !selectedAudioItem.getTrackType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                        selectedAudioItem.getUri(),
                                        false,
                                        true); // autoplay after caching
                                }
                                else {
                                    Intent cacheIntent =
                                        new Intent(
                                            "com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI",
                                        selectedAudioItem.getUri());
                                    cacheIntent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 12: // download
                {
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.getItem(itemIndex);
                        if (selectedAudioItem != null) {
                            // The same path as download and play, with autoplay off, so the
                            // finished download only updates the list.
                            if (selectedAudioItem.isDownloadable() &&
                                    !selectedAudioItem.getTrackType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                        selectedAudioItem.getUri(),
                                        false,
                                        false); // don't autoplay
                                }
                                else {
                                    Intent cacheIntent =
                                        new Intent(
                                            "com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI",
                                        selectedAudioItem.getUri());
                                    cacheIntent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: // cancel download
                {
                    // Cancelling works only with a known cache service; there is no intent path
                    // for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedAudioItem = playlist.getItem(itemIndex);
                        if (selectedAudioItem != null) {
                            audioCacheService.cancelDownload(selectedAudioItem.getUri());
                        }
                    }
                    break;
                }
                case 14: // stream
                {
                    // Streaming and playing both go through playTrack, where any stored cache
                    // position becomes the start point.
                    playTrack(itemIndex);
                    break;
                }
                case 15: // play
                {
                    playTrack(itemIndex);
                    break;
                }
                case 16: // pause
                {
                    // Pause and stop act only on the row the service is playing from this
                    // playlist; other rows do nothing.
                    boolean isPlayerOnThisPlaylist =
                        (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex));
                    if (isPlayerOnThisPlaylist) {
                        audioService.updatePlaylist();
                        audioService.setCacheEnabled(true);
                        Intent audioIntent =
                            new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                    break;
                }
                case 17: // stop
                {
                    boolean isPlayerOnThisPlaylist =
                        (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex));
                    if (isPlayerOnThisPlaylist) {
                        audioService.updatePlaylist();
                        audioService.setCacheEnabled(true);
                        Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: // rewind
                {
                    // On the service's current track, rewind seeks to 0 and resets the cached
                    // position. On another row it only resets the cached position, so the next
                    // playTrack sends SEEK_TO 0. Without a cache service, such a row stays as it
                    // was and the list is not redrawn.
                    if (audioService != null && playlist != null) {
                        boolean rewound;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex)) {
                            audioService.updatePlaylist();
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0); // start at beginning
                            if (audioCacheService != null) {
                                audioCacheService.setIndex(
                                    playlist.getUri(itemIndex), 0);
                            }
                            rewound = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setIndex(
                                playlist.getUri(itemIndex), 0);
                            rewound = true;
                        }
                        else {
                            rewound = false;
                        }
                        if (rewound) {
                            BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: // delete
                {
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.getItem(itemIndex);
                        if (selectedAudioItem != null) {
                            // Deletes through the cache service, or with a DELETE intent; the
                            // DELETED broadcast shows a toast when the track is in this playlist.
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(selectedAudioItem.getUri());
                            }
                            else {
                                Intent cacheIntent =
                                    new Intent(
                                        "com.calrera.lagurohanilirik.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI",
                                    selectedAudioItem.getUri());
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    handled = super.onContextItemSelected(item);
                }
            } // switch
        } // id != -1
        return handled;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The theme is resolved once and then reused by the share text and by onStart.
        if (themeMode == -1) {
            themeMode = ActionBarHelper.resolveThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false,
                themeHelper.getResourceId(this, "button_grid"));
            ActionBarHelper.applyTheme(this,
                actionBar, themeMode);
        }
        ListView listView = this.getListView();
        // Registering the list makes onCreateContextMenu receive an AdapterContextMenuInfo for
        // long presses on rows.
        registerForContextMenu(listView); // Use context menu
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.podcast12945_background_image);
        }
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            int frostColor = 0x7F333333;
            backgroundFrosting.setBackgroundColor(frostColor);
        }
        boolean showingTrackInfoDialog = false;
        // Restores what onSaveInstanceState wrote, under the same keys. The track info dialog
        // counts as showing when it was open or a fetch was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackHtml = savedInstanceState.getString("LastBad7Html");
            String message = "got mLastBad7Html: " + lastTrackHtml;
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfoDialog = (pendingItem != null || showingTrackInfo);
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
            progressWhenReady = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                "PlaylistIsExpandable");
        }
        pendingPlaylistSync = false;
        // While the manager is already loading or expanding, no new request starts; its broadcast
        // installs the playlist, and progress is shown if expansion runs.
        if (!Podcast12945_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Podcast12945_track_types, R.array.Podcast12945_track_files);
            // Expandable playlists come from the manager. Others are built here from the four
            // resource arrays and bound at once, with no broadcast involved.
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // One day, or 0 while track info is being restored.
                long maxAgeMilliseconds =
                     (!showingTrackInfo && !showingTrackInfoDialog) ? 86400000L : 0L;
                loadPlaylist(maxAgeMilliseconds);
            }
            else {
                // Build the playlist from the local track resources.
                PlaylistExpander expander = new PlaylistExpander(this);
                playlist =
                    expander.setFolder("Podcast12945/" +
                            "podcast_playlist_478088_495624_12945")
                    .setTracks(this,
                        R.array.Podcast12945_track_files,
                        R.array.Podcast12945_track_titles,
                        R.array.Podcast12945_track_descriptions,
                        R.array.Podcast12945_track_types)
                    .setTrigger(PlaylistTrigger.MANUAL)
                    .setShuffleMode(getShuffleMode())
                    .setRepeatMode(RepeatMode.OFF)
                    .setEpisodeActivity("com.calrera.lagurohanilirik.Podcast12945_Episode")
                    .build();
                bindPlaylistAdapter(listView);
            }
        }
        else {
            // Without saved state, the expandable flag is computed here; with saved state, the
            // restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast12945_track_types, R.array.Podcast12945_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Podcast12945_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The hardware volume keys then control music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentLayout);
        LifecycleHooks.setupLayout(this, layout);
        ActivityHelper.applyTheme(this);
        Display display =
            ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    } // onCreate

    /**
     * Builds the row menu for playlist index listOffset plus position, using group ids that
     * onContextItemSelected dispatches on, with the list position as item id. Remote downloadable
     * tracks not yet cached get download, cancel, stream and player entries chosen by cache
     * status. Other tracks get play, pause, stop and rewind from the playlist's player state, plus
     * delete when cached. Entries that need the cache service appear only while it is known; share
     * depends only on shareEnabled.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int itemIndex = listOffset + info.position;
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocal() &&
                        !audioCacheService.isCached(audioItem.getUri())) {
                    if (showDownloadOptions) {
                        CacheStatus effectiveStatus = audioCacheService.getStatus(audioItem.getUri());
                        // Example: a track that is QUEUED or DOWNLOADING gets no download entries.
                        // One that is STREAMING gets only plain download, since download and play
                        // is hidden while it streams.
                        boolean alreadyInCache = (effectiveStatus == CacheStatus.QUEUED ||
                            effectiveStatus == CacheStatus.DOWNLOADING ||
                            effectiveStatus == CacheStatus.DOWNLOADED ||
                            effectiveStatus == CacheStatus.PLAYING);
                        if (!alreadyInCache) {
                            if (audioCacheService.getStatus(audioItem.getUri()) != CacheStatus.STREAMING) {
                                menu.add(11,
                                    info.position,
                                    0,
                                    R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12,
                                info.position,
                                0,
                                R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(audioItem.getUri()) == CacheStatus.DOWNLOADING) {
                        menu.add(13,
                            info.position,
                            0,
                            R.string.audio_context_menu_cancel_download);
                    }
                    CacheStatus status = audioCacheService.getStatus(audioItem.getUri());
                    // Stream is offered unless the track is streaming, downloading, downloaded or
                    // playing; a QUEUED track still shows it.
                    boolean alreadyInCache = (status == CacheStatus.STREAMING ||
                        status == CacheStatus.DOWNLOADING ||
                        status == CacheStatus.DOWNLOADED ||
                        status == CacheStatus.PLAYING);
                    if (!alreadyInCache) {
                        menu.add(14,
                            info.position, 0, R.string.audio_context_menu_stream);
                    }
                    boolean isPlayerOnThisPlaylist =
                        (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        playlist.isCurrentIndex(itemIndex);
                    if (isPlayerOnThisPlaylist && audioService.isPlaying()) {
                        menu.add(16,
                            info.position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isPlayerOnThisPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17,
                            info.position, 0, R.string.audio_context_menu_stop);
                        // Rewind appears for the current track when the service position is past
                        // 0. For any other row it appears when the cache holds a positive position
                        // for it.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18,
                                info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getIndex(audioItem.getUri()) > 0) {
                        // only allow a rewind if offset is positive
                        menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean isPlayerOnThisPlaylist =
                        (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        playlist.isCurrentIndex(itemIndex);
                    PlayerState playerState = playlist.getPlayerState();
                    // Play is hidden only while this row is the service's current track and the
                    // playlist reports Playing.
                    if (!isPlayerOnThisPlaylist || playerState != PlayerState.Playing) {
                        menu.add(15,
                            info.position, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlayerOnThisPlaylist) {
                        if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
                            menu.add(16,
                                info.position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != PlayerState.Stopped) {
                            menu.add(17,
                                info.position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18,
                                info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getIndex(audioItem.getUri()) > 0) {
                        menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (audioItem != null && audioCacheService.isCached(audioItem.getUri())) {
                        menu.add(19,
                            info.position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    } // create context menu
    
    /**
     * Managed dialogs: 0 comes from DialogFactory, 2 shows track info, and 3 is an indeterminate
     * progress while info is fetched. Android creates each id once, reuses it, and calls
     * onPrepareDialog before each showing; that is where content is filled and fetches start.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch(dialogId) {
        case 0:
            dialog = DialogFactory.create(this);
            break;
        case 2: // track info
        {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(
                R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok,
                new Podcast12945_OkListener(this));
            builder.setOnCancelListener(
                new Podcast12945_CancelListener(this));
            dialog = builder.create();
            break;
        }
        case 3: // getting track info
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(
                getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                new Podcast12945_ProgressCancelListener(this));
            break;
        }
        default:
            dialog = super.onCreateDialog(dialogId);
            break;
        }
        return dialog;
    } // onCreateDialog

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem =
                menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider shareMenuProvider =
                    (ShareActionProvider) shareMenuItem.getActionProvider();
                if (shareMenuProvider != null) {
                    // The share provider keeps its chooser history in this file.
                    String HISTORY_FILE_NAME = "share_history.xml";
                    shareMenuProvider.setShareHistoryFileName(HISTORY_FILE_NAME);
                    shareMenuProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.inflateCommonMenu(menuInflater, menu, true);
        // The refresh item is kept only when refreshActionNeeded is set. A progress requested
        // before the menu existed is shown now that the item is known.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } // start refresh action
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } // stop refresh action
        return super.onCreateOptionsMenu(menu);
    } // onCreateOptionsMenu

    @Override
    protected void onDestroy() {
        LifecycleHooks.onDestroy(this);
        super.onDestroy();
        AudioService tempAudioService = audioService;
        // The running info task is cancelled with interruption allowed, and the pending item is
        // dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        // Drawables are cleared from the background image, so the view no longer holds them.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    } // onDestroy

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Open the episode activity for this track.
        int index = listOffset + position;
        if (index >= 0) {
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing episode activity to the top of the task
            // instead of stacking another. The playlist is published through the manager, and the
            // launch runs through LifecycleHooks.runAction.
            Intent intent = new Intent(this, Podcast12945_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast12945_PlaylistManager.setCurrentPlaylist(playlist);
            LifecycleHooks.runAction(this, new IntentRunnable(this, intent));
        }
        super.onListItemClick(l, v, position, id);
    } // onListItemClick
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                // Stop playback
                Intent audioIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(audioIntent);
            }
            break;
        case R.id.preferences:
        {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;
        }
        case R.id.refresh:
            // The scroll position is saved before expanding, so the rebind after PLAYLIST_EXPANDED
            // restores it.
            savePlaybackState();
            expandPlaylist();
            break;
        case R.id.share:
            startActivity(createShareIntent());
            break;
        case R.id.shuffle_mode_on:
        {
            // Shuffle items leave handled false, so they pass on to ActionBarHelper and then to
            // the superclass.
            ShuffleMode newMode = ShuffleMode.SHUFFLE;
            handled = false;
            break;
        }
        case R.id.shuffle_mode_off:
        {
            ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
            handled = false;
            break;
        }
        case R.id.repeat_mode_off:
            // Repeat items count as handled only with a playlist; they show no feedback text.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.goto_current_track:
        {
            // The same test as onPrepareOptionsMenu: the service must hold this playlist, and a
            // current track must be set.
            if (playlist != null && audioService != null) {
                boolean isPlayerOnThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isPlayerOnThisPlaylist && index != -1) {
                    Intent intent = new Intent(this,
                        Podcast12945_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    Podcast12945_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            }
            break;
        }
        default:
            handled = false;
            break;
        }
        // Unhandled items go to ActionBarHelper's common menu first, then to super.
        return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        LifecycleHooks.onPause(this);
        super.onPause();
        // Saving on pause keeps the list position and player state for the next
        // bindPlaylistAdapter.
        savePlaybackState();
        retainingConfiguration = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and the view exists. Each section
        // is a heading, a line and a text view; all three are visible for a non-empty string and
        // GONE otherwise.
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // View.post runs the runnable on the main thread after this prepare
                            // call has returned.
                            scrollView.post(new Podcast12945_ScrollRunnable(this, scrollView));
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == 3) {
            // Dialog 3 starts the fetch for pendingItem. A live stream uses StreamInfoTask, unless
            // isDifferentHtml matches its URL to lastTrackHtml, in which case empty stats are
            // shown at once. An asset is opened by path and read by AssetInfoTask; other tracks go
            // to RemoteInfoTask with the URI. A missing item posts the missing-item runnable.
            if (pendingItem != null) {
                if (pendingItem.getTrackType().isLiveStream()) {
                    AudioItem audioItem = pendingItem;
                    if (isDifferentHtml(audioItem.getUri())) {
                        pendingItem = audioItem;
                        ShowTrackInfoCallback callback =
                            new ShowTrackInfoCallback(this, audioItem);
                        pendingTask = new StreamInfoTask(callback);
                        ((StreamInfoTask)pendingTask).execute(audioItem.getUri());
                    }
                    else {
                        showTrackMetadata(audioItem, ListenerStats.empty());
                    }
                }
                else {
                    AudioItem audioItem = pendingItem;
                    pendingItem = audioItem;
                    LoadCallback callback =
                        new LoadCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        pendingTask = new AssetInfoTask(callback);
                        AssetInfoTask assetInfoTask = (AssetInfoTask)pendingTask;
                        AssetFileDescriptor assetFileDescriptor;
                        try {
                            String fileName = audioItem.getUri();
                            String audioFolder = playlist.getFolder();
                            // Example: folder "f" and URI "a.mp3" give "f/a.mp3"; a null or empty
                            // folder gives "a.mp3".
                            String filePath = "";
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filePath += audioFolder + "/";
                            }
                            filePath += fileName;
                            assetFileDescriptor = this.getAssets().openFd(filePath);
                            assetInfoTask.execute(assetFileDescriptor);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // A file that cannot be opened clears the pending state and posts the
                            // error runnable instead of starting a task.
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Podcast12945_ShowErrorRunnable(this, audioItem));
                            }
                        }
                    }
                    else {
                        pendingTask = new RemoteInfoTask(callback);
                        RemoteInfoTask fileTrackLoader = (RemoteInfoTask)pendingTask;
                        fileTrackLoader.execute(audioItem.getUri());
                    }
                }
            }
            else {
                if (mainHandler != null) {
                    mainHandler.post(new Podcast12945_MissingItemRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlayerOnThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                // The item is hidden when there is no current track or the service plays another
                // playlist.
                gotoItem.setVisible(isPlayerOnThisPlaylist && index != -1);
            }
            else {
                gotoItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists re-sync on restart, using the manager's stored status:
        // EXPANDED triggers a new expansion, SAVED reloads with a one-day age limit, and other
        // statuses change nothing. onStop unregistered the receivers, so broadcasts sent while
        // stopped were not received.
        if (playlistExpandable) {
            LifecycleHooks.onRestart();
            PlaylistStatus status = Podcast12945_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    } // onRestart

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs after onStart and before onResume, so the state is applied
        // in onResume.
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
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The list state goes into the bundle and also stays in listState.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastTrackHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The track info scroll is saved only while the dialog shows.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    int scrollY = scrollView.getScrollY();
                    trackInfoScrollY = scrollY;
                    savedInstanceState.putInt("TrackInfoScrollY", scrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
            progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",
            refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
            this.playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHooks.onStart(this);
        // Set this here rather than onCreate so that it can take
        // effect after a change in preferences and returning
        // from the preference activity.
        ActionBar actionBar = getSupportActionBar();
        ActionBarHelper.setActionBarTheme(actionBar, themeMode);
        playbackMode = PodcastPreferences.getPlayMode(this);
        // Binds to the audio service, then to the cache service, then registers receivers for
        // cache, audio, ringtone and playlist manager broadcasts. Each step is guarded, so a
        // second onStart without onStop adds nothing twice.
        startAudioService();
        if (!this.audioCacheBound && !this.audioCacheBinding) {
            this.audioCacheBinding = true;
            bindService(new Intent("com.calrera.lagurohanilirik.AudioCache.action.START",
                    null, this, AudioCacheService.class),
                audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED");
            filter.addAction(
                "com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction(
                "com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction(
                "com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED");
            filter.addAction(
                "com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED");
            filter.addAction(
                "com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED");
            filter.addAction(
                "com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR");
            // An intent that carries only an action still matches, since an intent with no
            // categories passes any filter's category test.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast12945$AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.calrera.lagurohanilirik.broadcast.STATE_CHANGED");
            filter.addAction(
                "com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                "com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED");
            filter.addAction(
                "com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED");
            filter.addAction(
                "com.calrera.lagurohanilirik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast12945$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.calrera.lagurohanilirik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calrera.lagurohanilirik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast12945$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.calrera.lagurohanilirik.Podcast12945.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.calrera.lagurohanilirik.Podcast12945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.calrera.lagurohanilirik.Podcast12945.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.calrera.lagurohanilirik.Podcast12945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calrera.lagurohanilirik.Podcast12945.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Podcast12945$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    } // onStart

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Podcast12945_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        
        // Unbind from service
        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
        if (listAdapter != null) {
            // Detaches the playback monitor from the adapter while the activity is stopped.
            listAdapter.setPlaybackMonitor((PlaybackMonitor)null);
        }
        // Unbind from service
        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }
        // Unregister broadcast receivers
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // setTitleText looks titleView up again later; seekBar stays null, so position broadcasts
        // skip it.
        titleView = null;
        seekBar = null;
        // hideRefreshProgress also clears progressWhenReady, so a stopped activity does not show
        // progress when the menu returns.
        hideRefreshProgress();
        LifecycleHooks.onStop(this);
    } // onStop

    @Override
    protected void onUserLeaveHint() {
        AudioService tempAudioService = audioService;
    }
    
    /** The connection to the audio service. */
    private ServiceConnection audioServiceConnection = new Podcast12945_AudioServiceConnection(this);

    /** The connection to the audio cache service. */
    private ServiceConnection audioCacheConnection = new Podcast12945_AudioCacheConnection(this);

    private ProgressTimer decorator = new ProgressTimer(new Podcast12945_ProgressCallback(this));
    
    Runnable pendingRunnable = new Podcast12945_PendingRunnable(this);

    /**
     * Started when the cache file has loaded: a cached track whose file is gone from disk is
     * marked incomplete and READY, so it can be downloaded again. The list is then redrawn.
     */
    static class MetadataTask extends AsyncTask<Void, Void, Void> {
        /**
         * The activity whose cache service and playlist the background loop reads.
         */
        final Podcast12945 podcast;

        MetadataTask(Podcast12945 podcast) {
            this.podcast = podcast;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Both references are read once, at the start, off the main thread.
            AudioCacheService cacheService = podcast.audioCacheService;
            Playlist playlist = podcast.playlist;
            if (cacheService != null && playlist != null) {
                // isCancelled is checked on each step, so the cancel in onStop ends the loop
                // early.
                for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
                    String url = playlist.getUri(i);
                    // Example: a URL the service lists as cached, but with no file at its path, is
                    // marked incomplete and READY.
                    if (cacheService.isCached(url) && !isFileCached(podcast, url)) {
                        cacheService.setCompleted(url, false);
                        cacheService.setStatus(url, CacheStatus.READY);
                    }
                }
            }
            return null;
        }

        /**
         * onPostExecute runs on the main thread, and AsyncTask skips it when the task was
         * cancelled, so a stopped activity gets no redraw.
         */
        @Override
        protected void onPostExecute(Void result) {
            BaseAdapter listAdapter = (BaseAdapter)podcast.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
} // Podcast12945 class
