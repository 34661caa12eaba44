/*
 * A list activity for one podcast's playlist. It builds the playlist from resource arrays, or has
 * Podcast12948_PlaylistManager load or expand it and learns the result through broadcasts, then
 * shows it through a PlaylistAdapter. Playback is controlled by sending action intents to
 * AudioService. onStart binds AudioService and AudioCacheService and registers four receivers, and
 * onStop saves, unbinds and unregisters them, so the service fields and receivers are only valid
 * between the two calls. Playlists pass to the manager and the episode screen through the
 * manager's static current playlist, which is set before each such start. Track info is fetched by
 * background loaders whose callbacks fill the trackInfo fields that the info dialog displays.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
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

public class Podcast12948 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Static, so the setting is shared by every instance; it gates the download items of the
     * context menu.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Used in onCreate to resolve the "button_grid" resource by name for the action bar.
     */
    private static ResourceLookup themeHelper = new ResourceLookup();
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState while the dialog shows and
     * restored in onCreate.
     */
    int trackInfoScrollY;
    /**
     * Item whose info lookup is pending. A non-null value is saved as GettingTrackInfo, which
     * makes onCreate reload the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The trackInfo strings are filled by applyTrackInfo and read by onPrepareDialog, which hides
     * the row of any field that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 means not resolved yet; onCreate resolves it once per instance.
     */
    int colorTheme = -1;
    /**
     * Cached lookup of R.id.track_title. playTrackAt and onStop clear it so setStatusText searches
     * the view again.
     */
    private TextView trackTitleView;
    /**
     * Current playlist for this activity. May be null if the playlist has not been loaded.
     */
    Playlist playlist;
    PlaybackMonitor listSource;
    private ImageView backgroundImage;
    /**
     * Whether to start the action bar progress indicator when the activity is run and the action
     * bar is ready.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the playlist can expand or is a static file.
     */
    private boolean playlistExpandable;
    /**
     * Whether to start playing the current playlist automatically when
     * it is next loaded.
     */
    boolean autoPlayPending;
    /**
     * Set while the activity is being recreated for a configuration change.
     */
    private boolean retainingConfig;
    /**
     * The index of the first track displayed in the view.
     */
    private int playlistOffset;
    /**
     * The audio player type preference.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers only the null
     * ones, and onStop unregisters them and sets them back to null.
     */
    private Podcast12948$AudioServiceReceiver stateReceiver;
    private Podcast12948$SetRingtoneReceiver ringtoneReceiver;
    private Podcast12948$AudioCacheServiceReceiver cacheReceiver;
    private Podcast12948$PlaylistManagerReceiver playlistReceiver;
    /**
     * Audio cache service. This is used by the activity to download, retrieve and delete
     * audio files from the local cache.
     */
    AudioCacheService audioCache;

    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or onDestroy;
     * almost every use is null-checked.
     */
    AudioService audioService;

    /**
     * Set by AudioCacheConnection on connect and cleared on disconnect or in onStop.
     */
    boolean audioCacheBound;

    /**
     * Set before bindService so onStart does not bind twice and onStop unbinds even when the
     * connection has not arrived yet.
     */
    private boolean audioCacheBinding;
    /**
     * A single toast is reused so rapid repeat-mode taps replace the message instead of queueing
     * new toasts.
     */
    private Toast toast = null;
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The ringtone, notification and alarm flags gate context groups 1 to 3 in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * True puts a ShareActionProvider in the action bar; false removes the share item from the
     * options menu.
     */
    private boolean shareActionEnabled = false;
    boolean loadingFlag = false;
    /**
     * Created on the thread that builds the activity, so runnables posted by loader results run on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private int rotation = -1;
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);
    private ProgressTimer playlistObserver = new ProgressTimer(new ProgressTickCallback(this));
    /**
     * Task started once the audio cache has been loaded.
     */
    TrackInfoRefreshTask trackInfoTask;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age passed when loading the saved playlist.
     */
    private static final long MILLISECS_PER_DAY = 86400000;
    /**
     * Run each time the audio service connects.
     */
    Runnable deferredRunnable = new DeferredStartRunnable(this);

    /**
     * Dialog ids: 2 is the track info dialog, 3 the progress dialog shown while info loads, and 0
     * is built by DialogFactory.
     */
    private static final int AUDIO_TRACK_INFO_DLGID = 2;
    private static final int PLAYLIST_UPDATE_INFO_DLGID = 3;

    /**
     * Last text given to setStatusText, saved and restored so the status line survives recreation.
     */
    private String statusText;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Task loading the metadata shown in the track info dialog.
     */
    TrackLoadTask pendingLoader;
    /**
     * Whether the track info dialog is visible.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last stream whose info could not be read; onPrepareDialog skips fetching again
     * for that same URI. volatile so a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The Android menu item that is used as the action bar refresh button.
     */
    private MenuItem refreshMenuItem;
    /**
     * The view for the audio track info dialog. Used to update the audio info when the track metadata is loaded as a background task.
     */
    private View trackInfoView;
    /**
     * TextView to update with the current playback time.
     */
    TextView timeCurrentView;
    /**
     * Seekbar to update with the current playback time.
     */
    SeekBar seekBar;
    /**
     * The saved state of the list view, restored in onResume().
     */
    private Parcelable listState;

    /**
     * Builds the share text for one track: the title with optional album, artist and date in
     * parentheses, then a space and the URI. Without a title it uses the bare URI, or an empty
     * string; the result is always wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem track) {
        String trackName;
        if (track != null) {
            String songTitle = track.getTitle();
            if (songTitle != null && songTitle.length() > 0) {
                String album = track.getAlbum();
                String artist = track.getArtist();
                String date = track.getDate();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                // Parentheses appear only when at least one of album, artist or date is non-empty,
                // and the parts are joined by ", " in that order. For example, title "T" with only
                // artist "A" gives "T (A)".
                if (hasAlbum || hasArtist || hasDate) {
                    songTitle += " (";
                    if (hasAlbum) {
                        songTitle += album;
                        if (hasArtist) songTitle += ", " + artist;
                        // The stored date string is parsed by DateParser and formatted as a short,
                        // abbreviated local date.
                        if (hasDate)
                            songTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    } else if (hasArtist) {
                        songTitle += artist;
                        if (hasDate)
                            songTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    } else if (hasDate) {
                        songTitle += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    songTitle += ")";
                }
                trackName = songTitle;
                // The title is non-empty on this path, so a space always separates it from the
                // URI.
                if (trackName.length() > 0) trackName += " ";
                trackName += track.getUri();
            } else {
                String url = track.getUri();
                if (url != null && url.length() > 0) {
                    trackName = track.getUri();
                } else {
                    trackName = "";
                }
            }
        } else {
            trackName = "";
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones only, the device has a phone radio; each
     * failure shows a long toast. On success SetRingtoneService receives the item, folder and
     * type, and its result broadcast goes to SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type) {
        String extStat = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStat)) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (track.getTrackType().isLiveStream()) {
                        // Can't set streaming media as a ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A device counts as a phone unless TelephonyManager reports
                        // PHONE_TYPE_NONE, so a null manager still counts as a phone.
                        boolean phone = !(telMan != null && telMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

                        // Notification and alarm sounds are allowed on devices without a phone
                        // radio.
                        if (!phone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringIntent = new Intent(this, SetRingtoneService.class);
                            ringIntent.putExtra("com.calrera.lagurohanilirik.SetRingtoneService.AUDIO_ITEM", track);
                            ringIntent.putExtra("com.calrera.lagurohanilirik.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            ringIntent.putExtra("com.calrera.lagurohanilirik.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeName throws for any type other than the three RingtoneManager constants,
            // which are the only values the callers pass.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver. onCreate passes 0 while
     * track info is pending and one day otherwise.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.calrera.lagurohanilirik.Podcast12948.PlaylistManager.action.LOAD", null, this, Podcast12948_PlaylistManager.class);
        loadIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", "Podcast12948_playlist.json");
        loadIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist and cache service.
     * It then restores the scroll position saved by savePlaybackState and consumes any pending
     * autoplay.
     */
    void bindListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                // audioCache may still be null here; AudioCacheConnection hands the service to the
                // adapter once it connects.
                setListAdapter(new PlaylistAdapter(this, playlist, audioCache, R.layout.podcast_list_row_podcast12948));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCache != null) adapter.setAudioCacheService(audioCache);
                }
            }

            SharedPreferences prefs = Podcast12948.this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scroll position is saved with respect an item of the list, and an offset.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // autoPlayPending is cleared only once both the playlist and the service exist, so it
            // waits for a later call otherwise.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Playback from track 0 starts only when the service is stopped, or paused on
                // another playlist; a paused or playing session of this playlist is not
                // interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                    this.playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Clears the pending-loader bookkeeping before posting, so a cancel of the progress dialog
     * after the result has no loader left to stop; the display work is posted to mainHandler.
     */
    private void showTrackInfo(AudioItem item, ListenerStats info) {
        pendingLoader = null;
        trackInfoItem = null;
        if (mainHandler != null) mainHandler.post(new ShowTrackInfoRunnable(this, item, info));
    }

    /**
     * Fills the track info fields from an item and optional stream stats. item must not be null.
     * ListenerStats.empty() is compared by reference and means there are no stats. Artist, album
     * and year are always cleared here, so onPrepareDialog hides those rows.
     */
    static void applyTrackInfo(Podcast12948 activity, AudioItem item, ListenerStats info) {
        if (info == null || info == ListenerStats.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            // The platform line separator builds a multi-line title and stats block.
            String line = System.getProperty("line.separator");

            // With a stream song title the dialog title reads item title, a blank line, then the
            // song title.
            if (info.getSongTitle().length() > 0) activity.trackInfoTitle = item.getTitle() + line + line + info.getSongTitle();
            else activity.trackInfoTitle = item.getTitle();

            // Any non-zero server status counts as online.
            String up = info.getServerStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline);

            // Five lines: status, current and unique listeners, peak, maximum and bitrate.
            activity.trackInfoShoutcast = up + line + activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + line + activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + line + activity.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + line + activity.getString(R.string.metadata_bitrate, info.getBitrate());
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
    }

    /**
     * Applies a repeat mode to the service and the playlist, whichever exist, and stores its name
     * under REPEAT_MODE in the shared preferences file named here, so the choice outlives the
     * playlist. Menu callers pass null, so only the indicator taps in onClick show a toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        SharedPreferences prefs = Podcast12948.this.getSharedPreferences("com.calrera.lagurohanilirik.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                // The toast is created once with empty text; later calls reuse it and setText
                // replaces the shown message.
                if (toast == null) toast = Toast.makeText(Podcast12948.this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Whether the given cache key has a downloaded file on disk.
     */
    boolean isCacheFilePresent(String url) {
        // getPath maps the cache key to a file path; the answer is false while the cache service
        // is unbound or the key is empty.
        return audioCache != null && url != null && url.length() > 0 && new File(audioCache.getPath(url)).exists();
    }

    /**
     * Whether the given address differs from the last one that could not be loaded.
     */
    private boolean isDifferentHtml(String html) {
        // A null URI also counts as not different, so onPrepareDialog shows the dialog without
        // stats instead of fetching.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Sets the playlist's current index, pushes the playlist to the service with caching on, and
     * sends the play action with the index and any stored resume offset. Without a bound service
     * only the index changes, and no binding is started.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter position is used as the playlist index here, and the adapter must already
        // exist.
        AudioItem track = (AudioItem) getListAdapter().getItem(index);
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.updatePlaylist();
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", index);
            if (audioCache != null) {
                // The cache keeps a per-URI offset, which rewind resets to 0; a negative value
                // means none and no SEEK_TO is sent.
                int seekTo = audioCache.getIndex(track.getUri());
                if (seekTo >= 0) {
                    intent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Clearing the cached title view makes the next setStatusText look it up again.
            trackTitleView = null;
            // Binding reuses the play intent; serviceBinding is set first so onStop unbinds even
            // before the connection arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, carrying over the current track.
     */
    void attachPlaylistToService(Playlist newPlaylist) {
        // Runs only when both the service and the new list exist. If the service holds another
        // playlist the method returns without attaching; otherwise it carries the playing position
        // into the new list and finally makes the new list the service's playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist liveList = audioService.getPlaylist();
            if (liveList != null) {
                // Called right before the identity and sameness comparisons below.
                Playlist.prepareComparison();
                // The comparison is against the activity's playlist field, which
                // PlaylistManagerReceiver has already set to the new list before calling here.
                if (!liveList.isIdentical((Object) playlist)) {
                    if (!liveList.isSamePlaylist(newPlaylist)) {
                        // A service playing an unrelated playlist keeps it, and its player state
                        // is not copied.
                        return;
                    }
                    // The updated playlist is derived from the playing list
                    int currentPlaylistIndex = liveList.getCurrentIndex();
                    // The live index is reused only if it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an object and
                    // then by URI.
                    if (currentPlaylistIndex == -1 || !AudioItem.isSameItem(liveList.getItem(currentPlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentPlaylistIndex = newPlaylist.indexOf(currentTrack);
                            if (currentPlaylistIndex == -1) {
                                currentPlaylistIndex = newPlaylist.indexOfUrl(currentTrack.getUri());
                            }
                        } else {
                            currentPlaylistIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(currentPlaylistIndex)) {
                        newPlaylist.setCurrentIndex(currentPlaylistIndex);
                    }
                }
                // The player state is copied even when the lists are identical, so rows show the
                // service's state.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.updatePlaylist();
        }
    }

    /**
     * The text is stored even when the view is not found, so onSaveInstanceState still saves it.
     */
    void setStatusText(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Builds an empty base playlist with this screen's folder, manual trigger, current order and
     * repeat off, and makes it the manager's current playlist. It then asks the manager to fill it
     * from the four resource arrays and save it to the JSON file, and shows the spinner; the
     * answer is PLAYLIST_EXPANDED or ERROR. If the builder returns null, a toast appears and the
     * existing playlist is rebound.
     */
    final void expandPlaylist() {
        Intent expandIntent = new Intent("com.calrera.lagurohanilirik.Podcast12948.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast12948_PlaylistManager.class);
        Playlist basePlaylist = new PlaylistExpander(this)
                .setFolder("Podcast12948/podcast_playlist_478088_495624_12948")
                .setTrigger(PlaylistTrigger.MANUAL)
                .setShuffleMode(getOrderMode())
                .setRepeatMode(RepeatMode.OFF)
                .setEpisodeActivity("com.calrera.lagurohanilirik.Podcast12948_Episode")
                .build();
        if (basePlaylist != null) {
            // The manager reads the playlist to expand from this static field, so it must be set
            // before startService.
            Podcast12948_PlaylistManager.setCurrentPlaylist(basePlaylist);
            expandIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12948_track_files);
            expandIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12948_track_titles);
            expandIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12948_track_descriptions);
            expandIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12948_track_types);
            expandIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", "Podcast12948_playlist.json");
            expandIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);
            // If the refresh item does not exist yet, showRefreshProgress only records that the
            // spinner should start once the menu is created.
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }

    /**
     * The order mode comes from the playlist first, then from the bound service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    final ShuffleMode getOrderMode() {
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
     * Saves the list scroll position as first visible row plus pixel offset, and the playlist's
     * player state and current index, in this activity's private preferences. bindListAdapter
     * reads the scroll values back.
     */
    private void savePlaybackState() {
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        // The top of the first child keeps a partly scrolled row: first visible 5 with top -40
        // restores as setSelectionFromTop(5, -40). An empty list saves 0.
        int listTop = firstChild == null ? 0 : firstChild.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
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
     * True only when the service is bound and holds a playlist that isSamePlaylist this activity's
     * playlist.
     */
    final boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The share text comes from the active service's now-playing text plus its current URI, or
     * else from the playlist's current item, or else from the screen title. Now-playing text that
     * equals the no_track string is not used.
     */
    private Intent buildShareIntent() {
        String nowPlaying = "";
        if (audioService != null && audioService.isActive()) {
            String text = audioService.getNowPlayingText();
            if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                nowPlaying = getString(R.string.listening_to, text);
            }
            AudioItem track = audioService.getCurrentItem();
            if (track != null) {
                if (nowPlaying.length() > 0) {
                    nowPlaying = nowPlaying + " ";
                }
                nowPlaying = nowPlaying + track.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }
        // Any source that produced no text falls back to listening_to with the action bar title.
        String shareText = nowPlaying.length() == 0 ? getString(R.string.listening_to, ActionBarHelper.getTitle(this, colorTheme)) : nowPlaying;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }

    /**
     * The spinner replaces the refresh item's view when the item exists; otherwise the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag also cancels a spinner requested before the menu existed.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager saves whatever is in its static current playlist, so this screen's playlist is
     * put there before the service starts; its PLAYLIST_SAVED answer needs no handling.
     */
    final void savePlaylist() {
        Intent saveIntent = new Intent("com.calrera.lagurohanilirik.Podcast12948.PlaylistManager.action.SAVE", null, this,
                Podcast12948_PlaylistManager.class);
        saveIntent.putExtra("com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", "Podcast12948_playlist.json");
        Podcast12948_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * From API 33, receivers are registered with RECEIVER_NOT_EXPORTED so only broadcasts from
     * this app are delivered; earlier versions have no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Both flags guard against a second bind; serviceBinding is set before bindService so onStop
     * unbinds a connection still in progress.
     */
    final void startAudioService() {
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.calrera.lagurohanilirik.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
    public void onClick(View v) {
        boolean updateView = false;

        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is requested.
                    intent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
                    startService(intent);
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
                // Moving the index locally lets the user pick a start track without touching
                // another playlist the service is playing.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        updateView = true;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceTrigger.MANUAL);
                        updateView = true;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                ShuffleMode mode = getOrderMode();
                ShuffleMode newMode;

                if (mode == ShuffleMode.SEQUENTIAL) {
                    newMode = ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat_box) {
                // When the service is unbound the cycle starts from OFF, so the first tap sets
                // ONE_TRACK.
                RepeatMode repeatMode = audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
                RepeatMode newMode;
                String toastMessage;

                switch (repeatMode) {
                    case OFF:
                        newMode = RepeatMode.ONE_TRACK;
                        toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(newMode, toastMessage);
                        break;

                    case ONE_TRACK:
                        newMode = RepeatMode.ALL_TRACKS;
                        toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(newMode, toastMessage);
                        break;

                    case ALL_TRACKS:
                        newMode = RepeatMode.OFF;
                        toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(newMode, toastMessage);
                        break;

                    default:
                        break;
                }
            }

            if (updateView) {
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Item ids are adapter positions, and playlistOffset is added to get the playlist index; group
     * ids choose the action and match those added in onCreateContextMenu. For example, offset 0
     * and position 4 act on track 4.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handled = false;
        int index = menuItem.getItemId();
        // An item id of -1 is not a track row, so super handles it.
        if (index != -1) {
            index += playlistOffset;
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            // The share text uses buildNowPlayingText, with the screen title as a
                            // fallback if it is empty.
                            AudioItem track = playlist.getItem(index);

                            if (track != null) {
                                String nowPlaying = buildNowPlayingText(track);
                                if (nowPlaying == null || nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, ActionBarHelper.getTitle(this, colorTheme));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    handled = true;
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);

                        if (track != null) {
                            track.getTrackType().isLiveStream();
                            trackInfoItem = track;
                            // Shows the progress dialog; onPrepareDialog then starts the lookup
                            // for trackInfoItem.
                            showDialog(PLAYLIST_UPDATE_INFO_DLGID);
                        }
                    }
                    handled = true;
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);

                        if (track != null) {
                            if (track.isDownloadable() && !track.getTrackType().isLiveStream()) {
                                if (audioCache != null) {
                                    // Group 11 downloads and then plays, group 12 only downloads.
                                    // Without a bound cache, the DOWNLOAD intent carries the same
                                    // autoplay choice, and AudioCacheServiceReceiver starts
                                    // playback when the download broadcast arrives.
                                    audioCache.download(track.getUri(), false, true);
                                } else {
                                    Intent download = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", track.getUri());
                                    download.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", true);
                                    startService(download);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);

                        if (track != null) {
                            if (track.isDownloadable() && !track.getTrackType().isLiveStream()) {
                                if (audioCache != null) {
                                    audioCache.download(track.getUri(), false, false);
                                } else {
                                    Intent download = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", track.getUri());
                                    download.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
                                    startService(download);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13:
                    if (playlist != null && audioCache != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Cancelling needs the bound cache; without it the item is ignored.
                            audioCache.cancelDownload(track.getUri());
                        }
                    }
                    handled = true;
                    break;

                case 14:
                    // Groups 14 (stream) and 15 (play) take the same path.
                    playTrackAt(index);
                    handled = true;
                    break;

                case 15:
                    playTrackAt(index);
                    handled = true;
                    break;

                case 16:
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        audioService.updatePlaylist();
                        audioService.setCacheEnabled(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.updatePlaylist();
                        audioService.setCacheEnabled(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;

                case 18:
                    boolean updateView2 = false;
                    if (audioService != null && playlist != null) {
                        // If we're playing this media, seek the audio playback
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // Rewinding the playing row seeks the service to 0 and resets the
                            // stored offset. For other rows only the offset is reset, so the next
                            // playTrackAt starts from the beginning.
                            audioService.updatePlaylist();
                            audioService.setCacheEnabled(true);
                            audioService.seekTo(0);
                            if (audioCache != null) audioCache.setIndex(playlist.getUri(index), 0);
                            updateView2 = true;
                        } else {
                            if (audioCache != null) {
                                audioCache.setIndex(playlist.getUri(index), 0);
                                updateView2 = true;
                            }
                        }
                    }
                    if (updateView2) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    handled = true;
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCache != null) {
                                // The cache service then broadcasts DELETED, which shows a toast
                                // for this playlist's files.
                                audioCache.deleteAudio(track.getUri());
                            } else {
                                Intent delete = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", track.getUri());
                                startService(delete);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    // Unknown groups return super's result directly.
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // colorTheme starts at -1, so a new instance always resolves its theme here.
        if (colorTheme == -1) colorTheme = ActionBarHelper.resolveThemeId((Context) this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, themeHelper.getResourceId(this, "button_grid"));
            ActionBarHelper.applyTheme(this, actionBar, colorTheme);
        }

        final ListView listView = getListView();
        registerForContextMenu(listView);

        this.backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            int backgroundResId = R.drawable.podcast12948_background_image;
            ImageLoader.load(backgroundImage, getResources(), backgroundResId);
        }

        // Make the background slightly translucent
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // Alpha 0x7F is 127 of 255, about half opacity, over the gray 0x333333.
            int translucentGray = 0x7F333333;
            frosting.setBackgroundColor(translucentGray);
        }

        // RESTORE ACTIVITY STATE
        autoPlayPending = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            String msg = "got mLastBad7Html: " + lastBadHtml;

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was pending or a dialog that was showing both count as getting track
            // info.
            gettingTrackInfo = trackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring through setStatusText puts the saved text back into the title view.
            if (statusText != null) setStatusText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A recreated activity must not start a second load while one is still running in the
        // manager.
        boolean managingPlaylist = Podcast12948_PlaylistManager.isLoadingOrExpanding(this);
        if (!managingPlaylist) {
            // Load the base playlist, expand it if necessary
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12948_track_types, R.array.Podcast12948_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 while track info was in progress, one day otherwise.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : MILLISECS_PER_DAY);
            } else {
                playlist = new PlaylistExpander(this)
                        .setFolder("Podcast12948/podcast_playlist_478088_495624_12948")
                        .setTracks(this,
                                R.array.Podcast12948_track_files,
                                R.array.Podcast12948_track_titles,
                                R.array.Podcast12948_track_descriptions,
                                R.array.Podcast12948_track_types)
                        .setTrigger(PlaylistTrigger.MANUAL)
                        .setShuffleMode(this.getOrderMode()) // playback order (user's choice)
                        .setRepeatMode(RepeatMode.OFF)
                        .setEpisodeActivity("com.calrera.lagurohanilirik.Podcast12948_Episode")
                        .build();

                // A static playlist is bound at once; an expandable one is bound later by
                // PlaylistManagerReceiver.
                bindListAdapter(listView);
            }
        } else {
            // After recreation the restored flags stand; on a fresh start they are recomputed from
            // the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast12948_track_types,
                        R.array.Podcast12948_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast12948_PlaylistManager.isExpanding(this)) {
                // expanding started, but not yet finished
                showRefreshProgress();
            }
        }

        // The volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // CONFIGURE CONTENT VIEW
        final LinearLayout contentView = (LinearLayout) findViewById(R.id.contentLayout);
        LifecycleHooks.setupLayout(this, contentView);

        ActivityHelper.applyTheme(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu covers only valid playlist indexes.
        int index = info.position + playlistOffset;

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);

            if (track != null) {
                menu.setHeaderTitle(track.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            boolean canControl = false;
            boolean canDownload = false;

            if (audioCache != null) {
                // This branch is for remote, downloadable tracks that are not cached yet.
                if (track != null && track.isDownloadable() && !track.isLocal() && !audioCache.isCached(track.getUri())) {
                    if (downloadMenuEnabled) {
                        // Only show cache menu items if the track can be cached
                        canDownload = false;
                        String key = track.getUri();
                        CacheStatus status;

                        if (audioCache != null) {
                            status = audioCache.getStatus(key);
                            // Download is offered unless the track is queued, downloading,
                            // downloaded or playing, and download-and-play is further hidden while
                            // the track streams.
                            canDownload = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
                        }

                        if (canDownload) {
                            if (audioCache.getStatus(track.getUri()) != CacheStatus.STREAMING)
                                menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, info.position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean downloading = false;
                    String key = track.getUri();
                    if (audioCache != null) {
                        downloading = audioCache.getStatus(key) == CacheStatus.DOWNLOADING;
                    }

                    if (downloading) {
                        // Cancel appears only during an active download.
                        menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    canDownload = false;
                    key = track.getUri();
                    CacheStatus status;

                    if (audioCache != null) {
                        status = audioCache.getStatus(key);
                        // Stream is offered unless the track is already streaming, downloading,
                        // downloaded or playing.
                        canDownload = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
                    }

                    if (canDownload) {
                        menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
                    }

                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        canControl = true;
                    }

                    // In this branch the service's own state decides pause and stop; the cached
                    // branch below uses the playlist's player state instead.
                    if (canControl && audioService.isPlaying()) {
                        menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                    }

                    if (canControl && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // Rewind for a row that is not being played appears only when the cache
                        // holds a positive resume offset.
                        if (audioCache.getIndex(track.getUri()) > 0) {
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Only show audio control menu items if the track can be controlled on this device
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        canControl = true;
                    }

                    PlayerState state = playlist.getPlayerState();

                    // Play is offered unless this row is the current, playing track.
                    if (!canControl || state != PlayerState.Playing) {
                        menu.add(15, info.position, 0, R.string.audio_context_menu_play);
                    }

                    if (canControl) {
                        // A preparing track counts as pausable.
                        if (state == PlayerState.Playing || state == PlayerState.Preparing) {
                            menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != PlayerState.Stopped) {
                            menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCache.getIndex(track.getUri()) > 0) {
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered only for tracks present in the cache.
                    if (track != null && audioCache.isCached(track.getUri())) {
                        menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The progress dialog (3) has a cancel listener that stops the lookup. The info dialog (2)
        // inflates a view kept in trackInfoView so onPrepareDialog can fill it; each dialog is
        // created once and reused until removeDialog.
        Dialog dialog;

        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;

            case PLAYLIST_UPDATE_INFO_DLGID:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new ProgressCancelListener(this));
                break;

            case AUDIO_TRACK_INFO_DLGID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new InfoDismissListener(this)).setOnCancelListener(new InfoCancelListener(this));

                dialog = builder.create();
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

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built once here, from the state at menu creation.
                    shareProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.inflateCommonMenu(inflater, menu, true);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending info loader, drops the service reference and releases the background
        // image; receivers and bindings were already released in onStop.
        LifecycleHooks.onDestroy(this);

        super.onDestroy();

        AudioService theService = audioService;

        if (pendingLoader != null) {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }

        trackInfoItem = null;
        audioService = null;

        // BROADCAST RECEIVERS ARE UNREGISTERED IN onStop()

        // Release the background image explicitly.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Rows start the episode activity with the playlist index. The static current playlist is
        // set first because the episode screen reads the playlist from there.
        int index = position + playlistOffset;
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast12948_Episode.class);

            // clear top so hitting back merely exits this activity
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("TRACK_INDEX", index);
            Podcast12948_PlaylistManager.setCurrentPlaylist(playlist);
            // The start goes through LifecycleHooks.runAction instead of startActivity directly.
            LifecycleHooks.runAction(this, new IntentRunnable(this, intent));
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.preferences:
                Intent settings = new Intent(this, com.calrera.lagurohanilirik.PodcastPreferences.class);
                startActivity(settings);
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                ShuffleMode shuffleOn = ShuffleMode.SHUFFLE;
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                ShuffleMode shuffleOff = ShuffleMode.SEQUENTIAL;
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();

                    // Go to current track needs the service to be playing this playlist with a
                    // current index, the same rule onPrepareOptionsMenu uses to show the item.
                    if (isActivePlaylist && index != -1) {
                        Intent intent = new Intent(this, Podcast12948_Episode.class);

                        // clear top so hitting back merely exits this activity
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // start the episode activity with the current track selected
                        intent.putExtra("TRACK_INDEX", index);

                        Podcast12948_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    toast.show();
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (!ActionBarHelper.handleMenuItem(this, item)) {
                handled = super.onOptionsItemSelected(item);
            } else {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        LifecycleHooks.onPause(this);

        super.onPause();
        // Saving on every pause keeps the scroll and player state current for bindListAdapter and
        // the next start.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == AUDIO_TRACK_INFO_DLGID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View labelLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (labelLineView != null) labelLineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (labelLineView != null) labelLineView.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                labelLineView = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (labelLineView != null) labelLineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (labelLineView != null) labelLineView.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                labelLineView = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (labelLineView != null) labelLineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (labelLineView != null) labelLineView.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                labelLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (labelLineView != null) labelLineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (labelLineView != null) labelLineView.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                labelLineView = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (labelLineView != null) labelLineView.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Scrolling is posted so it runs after the new text is laid out.
                        if (scrollView != null) scrollView.post(new ScrollToEndRunnable(this, scrollView));
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (labelLineView != null) labelLineView.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }
            }
        } else if (id == PLAYLIST_UPDATE_INFO_DLGID) {
            AudioItem track = trackInfoItem;

            if (track != null) {
                if (track.getTrackType().isLiveStream()) {
                    // Streaming media (i.e. shoutcast)
                    if (isDifferentHtml(track.getUri())) {
                        trackInfoItem = track;
                        StreamInfoCallback callback = new StreamInfoCallback(this, track);
                        StreamInfoTask loadTask = new StreamInfoTask(callback);
                        pendingLoader = loadTask;
                        loadTask.execute(track.getUri());
                    } else {
                        showTrackInfo(track, ListenerStats.empty());
                    }
                } else {
                    trackInfoItem = track;
                    TrackLoadCallback callback = new TrackLoadCallback(this, track);

                    if (track.isAsset()) {
                        // asset
                        AssetInfoTask loadTask = new AssetInfoTask(callback);
                        pendingLoader = loadTask;
                        try {
                            String s = track.getUri();
                            String assetPath = playlist.getFolder();
                            if (assetPath != null && !"".equals(assetPath)) {
                                // Assets live under the playlist folder: folder "F" and URI
                                // "a.mp3" open "F/a.mp3".
                                s = assetPath + "/" + s;
                            }
                            loadTask.execute(getAssets().openFd(s));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the loader state is cleared and an
                            // error runnable is posted instead of a result.
                            e.printStackTrace();

                            // unable to open the asset
                            pendingLoader = null;
                            trackInfoItem = null;

                            if (mainHandler != null)
                                mainHandler.post(new IoErrorRunnable(this, track));
                        }
                    } else {
                        // remote stream or local file
                        RemoteInfoTask loadTask = new RemoteInfoTask(callback);
                        pendingLoader = loadTask;
                        loadTask.execute(track.getUri());
                    }
                }
            } else if (mainHandler != null) {
                // With no track to describe, the progress dialog is removed.
                mainHandler.post(new NoTrackRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item is visible only when the service is playing this playlist and it has a current
        // index.
        MenuItem gotoTrack = menu.findItem(R.id.goto_current_track);
        if (gotoTrack != null) {
            if (playlist != null && audioService != null) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                gotoTrack.setVisible(isActive && currentIndex != -1);
            } else {
                gotoTrack.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react: a saved status of EXPANDED expands again and SAVED
        // reloads with a one-day max age, while any other status does nothing.
        if (playlistExpandable) {
            LifecycleHooks.onRestart();
            PlaylistStatus status = Podcast12948_PlaylistManager.getSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // The list state is applied in onResume and then cleared, so it is used only once.
        listState = inState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            ListView list = getListView();
            list.onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration-change recreation; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // store the list state
        ListView listView = getListView();
        // The list state is saved under "listState" for onRestoreInstanceState; the other keys
        // match those read in onCreate.
        listState = listView.onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The dialog scroll offset is captured only while the info dialog is showing.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the audio list activity becomes visible to the user. This happens after onCreate()
     * when the activity starts, and after onRestart() when the activity is redisplayed after being
     * hidden.
     * <p>
     * This override reads the player type preference, binds the audio and cache services and
     * registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHooks.onStart(this);

        ActionBarHelper.setActionBarTheme(this.getSupportActionBar(), colorTheme);

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayMode(this);

        startAudioService();

        // The cache is bound only when it is neither bound nor binding; the flag is set first so
        // onStop can unbind early.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent bind = new Intent("com.calrera.lagurohanilirik.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(bind, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            // Each filter lists exactly the actions its receiver checks; a new action must be
            // added both here and in the receiver.
            IntentFilter statusFilter = new IntentFilter("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED");
            statusFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE");
            statusFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE");
            statusFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED");
            statusFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED");
            statusFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED");
            statusFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new Podcast12948$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null) registerAppReceiver(cacheReceiver, statusFilter);
        }

        if (stateReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.calrera.lagurohanilirik.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new Podcast12948$AudioServiceReceiver(this);
            if (stateReceiver != null) registerAppReceiver(stateReceiver, stateFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.calrera.lagurohanilirik.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.calrera.lagurohanilirik.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast12948$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) registerAppReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter requestFilter = new IntentFilter("com.calrera.lagurohanilirik.Podcast12948.PlaylistManager.broadcast.PLAYLIST_LOADED");
            requestFilter.addAction("com.calrera.lagurohanilirik.Podcast12948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            requestFilter.addAction("com.calrera.lagurohanilirik.Podcast12948.PlaylistManager.broadcast.PLAYLIST_SAVED");
            requestFilter.addAction("com.calrera.lagurohanilirik.Podcast12948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            requestFilter.addAction("com.calrera.lagurohanilirik.Podcast12948.PlaylistManager.broadcast.ERROR");
            requestFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast12948$PlaylistManagerReceiver(this);
            if (playlistReceiver != null)
                registerAppReceiver(playlistReceiver, requestFilter);
        }
    }

    /**
     * Called when the application/activity is no longer visible to the user. This override unbinds
     * the services and stops listening for broadcasts.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Podcast12948_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in progress, and both flags are reset so onStart
            // binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        // The adapter drops its playback monitor while the screen is stopped.
        if (adapter != null) adapter.setPlaybackMonitor((PlaybackMonitor) null);

        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped; setStatusText and the position receiver look them up again.
        trackTitleView = null;
        seekBar = null;

        // Hiding also clears startProgressWhenReady, so a spinner is not restarted on the next
        // menu creation.
        hideRefreshProgress();

        LifecycleHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService theService = audioService;
    }

    /**
     * Holds the bound AudioService while it is connected. A pending automatic start is applied
     * once the service is there.
     */
    private static class AudioServiceConnection implements ServiceConnection {
        private final Podcast12948 activity;

        AudioServiceConnection(Podcast12948 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to AudioService's own binder type to reach the service object.
            activity.audioService = ((AudioService.AudioServiceBinder) service).getService();
            activity.serviceBound = true;
            // The deferred start runs on every connection, including reconnections after onStart.
            activity.deferredRunnable.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.audioService = null;
            activity.serviceBound = false;
        }
    }

    /**
     * Holds the bound AudioCacheService while it is connected, hands it to the list adapter and
     * selects this screen's cache file, which onStop saves.
     */
    private static class AudioCacheConnection implements ServiceConnection {
        private final Podcast12948 activity;

        AudioCacheConnection(Podcast12948 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            activity.audioCache = ((AudioCacheService.AudioCacheServiceBinder) service).getService();
            activity.audioCacheBound = true;
            PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
            if (adapter != null) adapter.setAudioCacheService(activity.audioCache);
            // Selecting this file name is what makes the cache later broadcast LOADED with the
            // name AudioCacheServiceReceiver checks.
            activity.audioCache.select("Podcast12948_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.audioCache = null;
            activity.audioCacheBound = false;
        }
    }

    /**
     * Cancelling the "getting track info" dialog stops the lookup, so no late result opens the
     * info dialog.
     */
    private static class ProgressCancelListener implements DialogInterface.OnCancelListener {
        private final Podcast12948 activity;

        ProgressCancelListener(Podcast12948 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling the task and clearing trackInfoItem means a recreated activity does not
            // resume the lookup.
            if (activity.pendingLoader != null) activity.pendingLoader.cancel(true);
            activity.pendingLoader = null;
            activity.trackInfoItem = null;
        }
    }

    /**
     * Closes the "getting track info" dialog when there is no track to describe.
     */
    private static class NoTrackRunnable implements Runnable {
        private final Podcast12948 activity;

        NoTrackRunnable(Podcast12948 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // removeDialog discards the dialog, so the next showDialog creates it anew.
            activity.removeDialog(PLAYLIST_UPDATE_INFO_DLGID);
        }
    }

    /**
     * Stream statistics for the info dialog. A stream whose page could not be read is remembered
     * in lastBadHtml and shown without statistics.
     */
    private static class StreamInfoCallback implements StreamInfoListener {
        private final Podcast12948 activity;
        private final AudioItem item;

        StreamInfoCallback(Podcast12948 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onStreamInfo(ListenerStats stats) {
            activity.showTrackInfo(item, stats);
        }

        @Override
        public void onStreamInfoFailed() {
            // Recording the URI makes onPrepareDialog skip fetching for this stream next time.
            activity.lastBadHtml = item.getUri();
            activity.showTrackInfo(item, ListenerStats.empty());
        }
    }

    /**
     * Result of the asset or file lookup: the info dialog shows the item, or the error dialog
     * when the file could not be read.
     */
    private static class TrackLoadCallback implements TrackTagsListener {
        private final Podcast12948 activity;
        private final AudioItem item;

        TrackLoadCallback(Podcast12948 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackTags(String title, String artist, String album, String year) {
            activity.showTrackInfo(item, ListenerStats.empty());
        }

        @Override
        public void onTrackTagsFailed() {
            // The loader state is cleared before posting the error, so a later cancel finds
            // nothing to stop.
            activity.pendingLoader = null;
            activity.trackInfoItem = null;
            activity.runOnUiThread(new IoErrorRunnable(activity, item));
        }
    }
}
