/*
 * Runs a podcast screen that lists one playlist and lets the user play, stream, download, rewind,
 * delete or share its tracks, and view per-track info in dialogs. Playback goes through a bound
 * AudioService and downloads through a bound AudioCacheService. Both are bound in onStart and
 * released in onStop, and their reference fields are set from the two ServiceConnection classes
 * near the end. The playlist is either built directly from resource arrays or, when those tracks
 * are expandable, loaded, expanded and saved by the Podcast12954_PlaylistManager service. That
 * service's results come back as broadcasts, and the playlist itself is passed through that
 * class's static current playlist. Track info follows a fixed chain: the progress dialog is shown,
 * onPrepareDialog starts a background task, its callback reaches applyMetadata, and a posted
 * runnable swaps in the info dialog.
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

public class Podcast12954
    extends SherlockListActivity
    implements View.OnClickListener
{
    /**
     * Playlist file name sent with every LOAD, EXPAND and SAVE request to the playlist manager.
     * The cache name is selected on the cache service when it connects. The cache service's LOADED
     * broadcast is acted on only when its FILENAME extra equals this name.
     */
    private static final String FILENAME_PLAYLIST       = "Podcast12954_playlist.json";
    private static final String FILENAME_CACHE          = "Podcast12954_cache.dat";

    /**
     * Keys in this activity's private preferences, all written together by savePosition.
     * LIST_INDEX and LIST_TOP are read back by updateListAdapter to restore the scroll position.
     */
    private static final String CURRENT_TRACK           = "currentTrack";
    private static final String PLAYER_STATE            = "playerState";
    private static final String LIST_INDEX              = "listIndex";
    private static final String LIST_TOP                = "listTop";
    /**
     * Bundle keys for the refresh-icon flag and the expandable flag. Both are restored in onCreate
     * so a rotation keeps the refresh action even while the playlist manager is still busy.
     */
    private static final String NEED_REFRESH_ACTION     = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE  = "PlaylistIsExpandable";
    /**
     * Asset folder given to PlaylistExpander in both onCreate and expandPlaylist. onPrepareDialog
     * prefixes asset track URIs with the playlist's folder before opening them, so these two must
     * agree.
     */
    private static final String AUDIO_PATH              = "Podcast12954/podcast_playlist_478088_495624_12954";

    /**
     * Bundle keys written by onSaveInstanceState. LIST_STATE is read in onRestoreInstanceState;
     * the rest are read in onCreate. Renaming one side without the other silently loses that value
     * after rotation or process death.
     */
    private final static String LIST_STATE              = "listState";
    private final static String SHOWING_TRACK_INFO      = "ShowingTrackInfo";
    private final static String GETTING_TRACK_INFO      = "GettingTrackInfo";
    private final static String AUDIO_TITLE             = "TrackInfoTitle";
    private final static String AUDIO_ALBUM             = "TrackInfoAlbum";
    private final static String AUDIO_ARTIST            = "TrackInfoArtist";
    private final static String AUDIO_YEAR              = "TrackInfoYear";
    private final static String AUDIO_SHOUTCAST         = "TrackInfoShoutcast";
    private final static String AUDIO_DESCRIPTION       = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLLY      = "TrackInfoScrollY";
    private final static String LAST_BAD7_HTML          = "LastBad7Html";
    private final static String STATUS_TEXT             = "StatusText";
    /**
     * Bundle key for progressPending, so a refresh spinner requested before the options menu
     * existed still appears after the activity is recreated.
     */
    private final static String START_PROGRESS_WHEN_FULLY_READY = "StartProgressWhenActionReady";

    /**
     * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog. The error dialog comes from DialogFactory. The getting-info dialog is a
     * progress dialog whose preparation starts the fetch.
     */
    private static final int DIALOG_ERROR               = 0;
    private static final int DIALOG_TRACK_INFO          = 2;
    private static final int DIALOG_GETTING_TRACK_INFO  = 3;

    //- Context menu group ids.
    //
    private static final int AUDIO_TYPE_RINGTONE            = 1;
    /**
     * Each context menu entry carries one of these as its group id, which picks the action in
     * onContextItemSelected. Its item id carries the raw list row, which gets playlistOffset added
     * on the way back.
     */
    private static final int AUDIO_TYPE_NOTIFICATION        = 2;
    private static final int AUDIO_TYPE_ALARM               = 3;
    private static final int AUDIO_TYPE_SHARE               = 4;
    private static final int AUDIO_TYPE_TRACK_INFO          = 6;
    /**
     * Download-and-play and plain download differ only in autoplay. Autoplay makes the cache
     * service's DOWNLOADED broadcast start playback through AudioCacheServiceReceiver.
     */
    private static final int AUDIO_TYPE_DOWNLOAD_AND_PLAY   = 11;
    private static final int AUDIO_TYPE_DOWNLOAD            = 12;
    private static final int AUDIO_TYPE_CANCEL              = 13;
    private static final int AUDIO_TYPE_STREAM              = 14;
    private static final int AUDIO_TYPE_PLAY                = 15;
    private static final int AUDIO_TYPE_PAUSE               = 16;
    private static final int AUDIO_TYPE_STOP                = 17;
    private static final int AUDIO_TYPE_REWIND              = 18;
    private static final int AUDIO_TYPE_DELETE              = 19;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. Sent as the maximum age in loadPlaylist from onCreate
     * and onRestart. onCreate sends 0 instead when the track info dialog is showing or a fetch was
     * in progress.
     */
    private static final long ONE_DAY                   = 24 * 60 * 60 * 1000;  // milliseconds in a day.

    /**
     * Static, so it holds for every instance of this screen. onCreateContextMenu adds the Download
     * and Download-and-play entries only while this is true.
     */
    private static boolean showDownloadActions          = true;

    /**
     * Gates for context actions. onContextItemSelected calls setAsSound only when the flag for
     * that sound type is true. shareEnabled decides both whether a Share entry is added and
     * whether it is acted on.
     */
    private boolean ringtoneEnabled                     = false;
    private boolean notificationEnabled                 = false;
    private boolean alarmEnabled                        = false;
    private boolean shareEnabled                        = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of attaching a
     * ShareActionProvider. The R.id.share case in onOptionsItemSelected can then only be reached
     * if that item survives.
     */
    private boolean shareMenuEnabled                    = false;

    /* Looks up the ActionBar navigation icon resource. */
    private static ResourceLookup themeHelper           = new ResourceLookup();

    /**
     * Set only by PlaybackServiceConnection and cleared in onDestroy, so it is null before the
     * first bind completes. serviceBinding is true between bindService and onServiceConnected,
     * which keeps startAudioService and playTrack from binding twice. onStop clears both flags
     * when it unbinds.
     */
    AudioService audioService;
    private ServiceConnection serviceConnection;
    boolean serviceBound                    = false;
    private boolean serviceBinding          = false;

    /**
     * Same binding pattern as the audio service, set only by CacheServiceConnection. Code that can
     * run before the bind completes falls back to sending intents to AudioCacheService instead of
     * calling it directly.
     */
    AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Latest reconciliation task started by startCacheLoad; onStop cancels it and drops the
     * reference.
     */
    LoadCacheTask loadCacheTask;

    /**
     * Created and registered in onStart only when null, then unregistered and nulled in onStop.
     * The null check keeps a second onStart from registering a receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Replaced whenever the playlist manager broadcasts PLAYLIST_LOADED or PLAYLIST_EXPANDED, or
     * built directly in onCreate for non-expandable tracks. It can be null until a load finishes,
     * which is why almost every user action checks it first.
     */
    Playlist playlist;
    PlaybackMonitor playbackMonitor;
    /**
     * Refreshed from PodcastPreferences on every onStart, so a change made in the preferences
     * screen takes effect when the user comes back.
     */
    private PlayMode playMode               = PlayMode.STREAM;

    private ImageView backgroundImage;
    private TextView trackTitleText;
    TextView currentTimeText;
    SeekBar seekBar;

    // Most recent text to show in UI status area. We save it to restore when resuming activity
    // in case of orientation change or Android killing activity during onPause().
    //
    private String statusText;

    // Dialog that displays track info - title, album, artist, etc. Depending on track type.
    //
    private View trackInfoView;
    /**
     * The background fetch behind the getting-info dialog. applyMetadata and the failure paths
     * clear it. Cancelling the progress dialog and onDestroy cancel it with interruption before
     * clearing it.
     */
    TrackLoadTask trackLoadTask;

    /**
     * -1 marks an unresolved theme. onCreate resolves it once through ActionBarHelper, and onStart
     * and the share fallback text use the result.
     */
    int themeId                             = -1;

    /**
     * Added to every list row position to get the playlist index. With the value 0 used here, row
     * 3 maps to playlist item 3. Context menu entries store the unadjusted row, so the offset is
     * added exactly once, on selection.
     */
    private int playlistOffset              = 0;
    private MenuItem refreshMenuItem;
    /**
     * URI of the last live stream whose status fetch failed, written by StreamInfoCallback and
     * read by isNewLastHtml. It is volatile because the callback may write it off the UI thread.
     * Saved in the bundle, so after a restore the same stream is not fetched again.
     */
    volatile String lastHtml;
    private boolean progressPending;                    // A refresh progress indicator was requested too early.
    private boolean needRefreshAction;                  // Whether refresh icon should be shown in ActionBar.

    /**
     * Comes from Playlist.isExpandable over the track type and file arrays. When true, the
     * playlist comes from the playlist manager: onRestart may reload or re-expand it, and onStop
     * saves it. When false, onCreate builds it directly from the arrays.
     */
    private boolean playlistExpandable;

    /**
     * True from the moment MetadataRunnable shows the info dialog until the user presses OK or
     * cancels. onPrepareDialog fills the dialog and ScrollRunnable scrolls it only while this
     * holds. onCreate also reloads the playlist with no age limit when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll offset of the info dialog's description, captured in onSaveInstanceState and
     * reapplied by ScrollRunnable. The OK and cancel listeners reset it to 0 so the next dialog
     * starts at the top.
     */
    int trackInfoScrollY;

    //- Strings shown in the track info dialog.
    //
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown, because
     * onPrepareDialog reads it to start the task. It is cleared on result, error or cancel. A
     * non-null value in the saved bundle means a fetch was interrupted, and onCreate treats that
     * as a request to refetch.
     */
    AudioItem trackInfoItem;
    /**
     * Set in onRetainNonConfigurationInstance, which runs only on a configuration change, and
     * reset in every onPause.
     */
    private boolean retaining;

    // Whether the first track should start playing once the playlist has been loaded.
    //
    boolean pendingStart;
    boolean unusedFlag                      = false;

    /**
     * List view state captured in onSaveInstanceState and handed back by onRestoreInstanceState.
     * onResume applies it once and then nulls it, so later resumes keep the user's current scroll
     * position.
     */
    private Parcelable listState;
    /**
     * One Toast reused for repeat-mode messages, so several quick taps replace the visible text
     * instead of queueing a toast per tap.
     */
    private Toast toast                     = null;

    /**
     * Created with the activity on the main thread, so runnables posted here from task callbacks
     * run on the UI thread where dialogs can be shown.
     */
    private final Handler uiHandler         = new Handler();
    /**
     * Timer whose listener hops to the UI thread and runs progressRunnable, which copies the
     * service's play position into the seek bar and time text.
     */
    private ProgressTimer progressTimer;
    Runnable progressRunnable;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation                = -1;

    /**
     * Builds the helper objects that hold a reference back to this activity. They exist before
     * onStart, which needs both ServiceConnection objects to bind.
     */
    public Podcast12954()
    {
        serviceConnection = new PlaybackServiceConnection( this );
        cacheConnection = new CacheServiceConnection( this );
        progressTimer = new ProgressTimer( new ProgressTimerListener( this ) );
        progressRunnable = new ProgressRunnable( this );
    }

    /* Build descriptive string to show in UI and elsewhere to describe item to user. */
    private String describeItem( AudioItem item )
    {
        String desc = "";
        if ( item != null )
        {
            final String title = item.getTitle();
            if ( title != null && title.length() > 0 )
            {
                desc = title;
                final String album = item.getAlbum();
                final String artist = item.getArtist();
                final String year = item.getYear();
                final boolean hasAlbum = ( album != null && album.length() > 0 );
                final boolean hasArtist = ( artist != null && artist.length() > 0 );
                final boolean hasYear = ( year != null && year.length() > 0 );
                if ( hasAlbum || hasArtist || hasYear )
                {
                    desc += " (";
                    if ( hasAlbum )
                    {
                        desc += album;
                        if ( hasArtist )
                            desc += ", " + artist;
                        if ( hasYear )
                            desc += ", " + DateUtils.formatDateTime( this, DateParser.parse( year ).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH );
                    }
                    else if ( hasArtist )
                    {
                        desc += artist;
                        if ( hasYear )
                            desc += ", " + DateUtils.formatDateTime( this, DateParser.parse( year ).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH );
                    }
                    else if ( hasYear )
                        desc += DateUtils.formatDateTime( this, DateParser.parse( year ).getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH );
                    desc += ")";
                }
                // desc holds at least the title on this path, so one space always separates the
                // bracketed text from the URI.
                if ( desc.length() > 0 )
                    desc += " ";    //- Add spacer before audio URI.

                // Always add item's audio URI.
                //
                desc += item.getUri();
            }
            else
            {
                // Track has no title. Use just its URI (or empty string).
                //
                String uri = item.getUri();
                desc = uri != null && uri.length() > 0 ? item.getUri() : "";
            }
        }

        // Create "Listening to..." string and return.
        //
        return getString( R.string.listening_to, desc );
    }

    /* Set item as ringtone, notification sound or alarm sound. */
    private void setAsSound( int position, int ringtoneType )
    {
        // Checks run in a fixed order, each failure ending in its own toast: external storage
        // mounted, playlist present, valid index and non-null item, not a live stream, and finally
        // phone capability, which is needed only for the ringtone type. The work itself is handed
        // to SetRingtoneService, which reports back through SetRingtoneReceiver.
        boolean available = false;

        // Ensure external storage is available before doing anything.
        //
        final String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals( state ) )
            available = true;

        if ( available )
        {
            AudioItem item = null;

            // Get playlist item referenced by context menu click position.
            //
            if ( playlist != null )
            {
                if ( playlist.isValidIndex( position ) )
                    item = playlist.getItem( position );

                if ( item != null )
                {
                    // A live stream has no single file that could be copied into a sound slot, so
                    // it is refused up front with a message naming the sound type.
                    if ( item.getTrackType().isLiveStream() )
                    {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream,
                            ringtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        // First, make sure device has a phone capability, if we're going to set RINGTONE.
                        // If we're not setting RINGTONE, then no issue with phone or not.
                        //
                        boolean hasPhone = true;
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
                        // PHONE_TYPE_NONE marks a device without a phone radio. A null
                        // TelephonyManager is treated as having a phone, so only a positive
                        // no-phone answer blocks the ringtone type.
                        if ( telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
                            hasPhone = false;

                        if ( hasPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE )
                        {
                            // The service gets the item, the playlist's asset folder and the
                            // RingtoneManager type, all it needs to locate the audio without this
                            // activity.
                            Intent intent = new Intent( this, SetRingtoneService.class );
                            intent.putExtra( "com.calrera.lagurohanilirik.SetRingtoneService.AUDIO_ITEM", item );
                            intent.putExtra( "com.calrera.lagurohanilirik.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder() );
                            intent.putExtra( "com.calrera.lagurohanilirik.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                            startService( intent );
                        }
                        else
                        {
                            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText( this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage,
                ringtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
        }
    }

    /* Start loading podcast playlist using PlaylistManager service. */
    private void loadPlaylist( long minAge )
    {
        // Asks the playlist manager to load the saved playlist file no older than the given age.
        // The outcome arrives as PLAYLIST_LOADED, which installs the playlist, or
        // PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        Intent intent = new Intent( "com.calrera.lagurohanilirik.Podcast12954.PlaylistManager.action.LOAD",
            null, this, Podcast12954_PlaylistManager.class );
        intent.putExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST );
        intent.putExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge );
        startService( intent );
    }

    /* Create playlist adapter for current playlist and arrange to start playing pending track
       if so requested and needed. */
    private void updateListAdapter( ListView list )
    {
        if ( list != null )
        {
            // The first call creates the adapter with the current playlist and whatever cache
            // service is bound, possibly null. Later calls only swap in the new playlist and, once
            // bound, the cache service. This runs from onCreate, from the cache connection and
            // from both playlist broadcasts, so it must tolerate any of these arriving first.
            if ( getListAdapter() == null )
                setListAdapter( new PlaylistAdapter( this,
                    this.playlist, cacheService, R.layout.podcast_list_row_podcast12954 ) );
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if ( adapter != null )
                {
                    adapter.setPlaylist( playlist );
                    if ( cacheService != null )
                        adapter.setAudioCacheService( cacheService );
                }
            }

            // Get previous list position.
            //
            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            // Every call jumps back to the position savePosition last stored. After a refresh,
            // which calls savePosition before expanding, the list therefore reopens where the user
            // was.
            if ( prefs != null )
            {
                int index = prefs.getInt( LIST_INDEX, 0 );
                int top = prefs.getInt( LIST_TOP, 0 );
                getListView().setSelectionFromTop( index, top );
            }

            // Start the pending track if one was requested before the playlist finished loading.
            //
            if ( pendingStart && playlist != null && audioService != null )
            {
                boolean isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );

                if ( audioService.isStopped() || ( audioService.isPaused() && !isSamePlaylist ) )
                    playTrack( 0 );
                pendingStart = false;
            }
        }
    }

    /* Apply metadata to an audio item. */
    private void applyMetadata( AudioItem item, final ListenerStats metadata )
    {
        // The references are cleared on the calling thread so a late cancel finds nothing to
        // cancel. The dialog work is posted because callbacks may arrive off the UI thread.
        trackLoadTask = null;
        trackInfoItem = null;

        if ( uiHandler != null )
            uiHandler.post( new MetadataRunnable( this, item, metadata ) );
    }

    /* Fill the track info strings from a stream's metadata. */
    private void applyStreamMetadata( AudioItem item, ListenerStats metadata )
    {
        // Stream stats exist only when the fetch succeeded: ListenerStats.empty() is compared by
        // identity and means no data. With a song title the dialog title becomes the item title, a
        // blank line, then the song, e.g. "Radio\n\nSong". Otherwise it is just the item title.
        if ( metadata != null && metadata != ListenerStats.empty() )
        {
            String separator = System.getProperty( "line.separator" );
            if ( metadata.getSongTitle().length() > 0 )
                trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
            else
                trackInfoTitle = item.getTitle();

            // Five lines: online or offline (server status 0 means offline), current and unique
            // listeners, peak listeners, max listeners, and bitrate, each filled into a localized
            // format string.
            trackInfoShoutcast = new StringBuilder()
                .append( metadata.getServerStatus() != 0
                    ? getString( R.string.metadata_status_online )
                    : getString( R.string.metadata_status_offline ) )
                .append( separator )
                .append( getString( R.string.metadata_current_listeners,
                    Integer.valueOf( metadata.getCurrentListeners() ),
                    Integer.valueOf( metadata.getUniqueListeners() ) ) )
                .append( separator )
                .append( getString( R.string.metadata_peak_listeners,
                    Integer.valueOf( metadata.getPeakListeners() ) ) )
                .append( separator )
                .append( getString( R.string.metadata_max_listeners,
                    Integer.valueOf( metadata.getMaxListeners() ) ) )
                .append( separator )
                .append( getString( R.string.metadata_bitrate,
                    Integer.valueOf( metadata.getBitrate() ) ) )
                .toString();
        }
        else
        {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked on every path. TrackInfoCallback also passes empty
        // stats, so for files the dialog shows only the title and the playlist description.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /* Returns whether the downloaded file for the URI exists on disk. */
    private boolean isDownloadedFilePresent( String uri )
    {
        // Called from LoadCacheTask's background thread. It returns false when no cache service is
        // bound, so an unbound service never marks files missing through this check.
        return cacheService != null && uri != null && uri.length() > 0
            && new File( cacheService.getPath( uri ) ).exists();
    }

    /* Returns whether the URI differs from the last one fetched. */
    private boolean isNewLastHtml( String uri )
    {
        // True only for a non-null URI other than the last stream that failed. A null URI makes it
        // false, so the dialog opens at once without fetching.
        return uri != null && !uri.equals( lastHtml );
    }

    /* Play the track at the position through the audio service. */
    private void playTrack( int position )
    {
        // Marks the position as current before handing the playlist to the service, so the service
        // starts from that index. The item comes from the list adapter, so the position must be
        // valid there as well. A saved position of 0 or more is sent as SEEK_TO so playback
        // resumes where it stopped.
        if ( playlist != null )
            playlist.setCurrentIndex( position );

        AudioItem item = (AudioItem) getListAdapter().getItem( position );
        if ( item != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.updatePlaylist();
            audioService.setCacheEnabled( true );

            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.calrera.lagurohanilirik.extra.TRACK_INDEX", position );

            // Resume from saved progress, if any.
            //
            if ( cacheService != null )
            {
                int seekPosition = cacheService.getIndex( item.getUri() );
                if ( seekPosition >= 0 )
                    intent.putExtra( "com.calrera.lagurohanilirik.extra.SEEK_TO", seekPosition );
            }
            startService( intent );

            // Nulled so the next setTrackTitle looks the view up again. Binding right after
            // startService gives this screen a service reference for later pause, stop and
            // position queries.
            trackTitleText = null;
            if ( !serviceBound )
            {
                serviceBinding = true;
                bindService( intent, serviceConnection, BIND_AUTO_CREATE );
            }
        }
    }

    /* Hand a new playlist to the audio service, keeping its current item and repeat mode. */
    private void updateServicePlaylist( Playlist newPlaylist )
    {
        // Can't do anything if service or the new playlist is null.
        //
        if ( audioService == null || newPlaylist == null )
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if ( servicePlaylist != null )
        {
            // Runs Playlist's comparison preparation before isIdentical and isSamePlaylist are
            // called below.
            Playlist.prepareComparison();

            // When the service already holds an identical copy, only the repeat mode is carried
            // over. Otherwise the new playlist must be the same playlist, or it is rejected, and
            // the service's current track is located in it so playback stays on the same item.
            if ( !servicePlaylist.isIdentical( playlist ) )
            {
                // If playlists don't match up, we've been given an invalid playlist.
                //
                if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
                    return;

                AudioItem currentItem = null;
                int index = servicePlaylist.getCurrentIndex();

                // If the service playlist's selected item is not the service's current item,
                // look up the service's current item in the new playlist.
                //
                if ( index == -1 || !AudioItem.isSameItem( servicePlaylist.getItem( index ),
                    audioService.getCurrentItem() ) )
                {
                    currentItem = audioService.getCurrentItem();
                    if ( currentItem != null )
                    {
                        index = newPlaylist.indexOf( currentItem );

                        // If still no match, search new playlist for the item's URI.
                        //
                        if ( index == -1 )
                            index = newPlaylist.indexOfUrl( currentItem.getUri() );
                    }
                    else
                        //- Set index of new playlist to -1 so it has no selected item.
                        //
                        index = -1;
                }

                // If we found active item in new playlist, set its active index now.
                //
                if ( newPlaylist.isValidIndex( index ) )
                    newPlaylist.setCurrentIndex( index );
            }

            // Give new playlist the repeat mode that is in the service.
            //
            newPlaylist.setRepeatMode( audioService.getRepeatMode() );
        }

        // Now tell audio service to use new playlist.
        //
        audioService.setPlaylist( newPlaylist );
        audioService.updatePlaylist();
    }

    /**
     * Also remembers the text so onSaveInstanceState can restore it. The view is looked up lazily
     * because onStop and playTrack drop the reference. A layout without R.id.track_title just
     * keeps the text.
     */
    private void setTrackTitle( String message )
    {
        this.statusText = message;
        if ( this.trackTitleText == null )
            this.trackTitleText = (TextView) findViewById( R.id.track_title );
        if ( this.trackTitleText != null )
            this.trackTitleText.setText( message );
    }

    /**
     * Lazy lookup like setTrackTitle. Receives the formatted play position from the position
     * broadcast and from ProgressRunnable.
     */
    private void updateCurrentTime( String time )
    {
        if ( this.currentTimeText == null )
            this.currentTimeText = (TextView) findViewById( R.id.time_current );
        if ( this.currentTimeText != null )
            this.currentTimeText.setText( time );
    }

    /* Get ringtone name from type. */
    private String ringtoneTypeName( int ringtoneType )
    {
        // Maps the three RingtoneManager types to display names for toasts. Any other value
        // throws, so callers pass only those three constants.
        switch ( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString( R.string.ringtone );
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString( R.string.notification_sound );
            case RingtoneManager.TYPE_ALARM:
                return getString( R.string.alarm_sound );
            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }
    }

    /* Set repeat mode on service and playlist, remember it and optionally tell the user. */
    private void setRepeatMode( RepeatMode repeatMode, String message )
    {
        // Applies the mode to the service and the playlist, then stores its enum name as
        // REPEAT_MODE in a shared preferences file of its own. The toast appears only for a
        // non-empty message, so the options menu, which passes null, changes the mode silently.
        if ( audioService != null )
            audioService.setRepeatMode( repeatMode );
        if ( playlist != null )
            playlist.setRepeatMode( repeatMode );

        SharedPreferences prefs = getSharedPreferences( "com.calrera.lagurohanilirik.SoundBoardActivity", MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /* Start expanding the podcast playlist using PlaylistManager service. */
    final void expandPlaylist()
    {
        // Builds a track-less playlist carrying only the folder, trigger, shuffle, repeat and
        // episode settings, and publishes it as the manager's current playlist. The manager then
        // fills it from the four resource arrays, saves it, and answers with PLAYLIST_EXPANDED.
        // The spinner starts now and is hidden by that broadcast or by ERROR_EXPANDING.
        Intent intent = new Intent( "com.calrera.lagurohanilirik.Podcast12954.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast12954_PlaylistManager.class );

        Playlist expanded = new PlaylistExpander( this )
            .setFolder( AUDIO_PATH )
            .setTrigger( PlaylistTrigger.MANUAL )
            .setShuffleMode( getShuffleMode() )
            .setRepeatMode( RepeatMode.OFF )
            .setEpisodeActivity( "com.calrera.lagurohanilirik.Podcast12954_Episode" )
            .build();

        if ( expanded != null )
        {
            Podcast12954_PlaylistManager.setCurrentPlaylist( expanded );
            intent.putExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast12954_track_files );
            intent.putExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast12954_track_titles );
            intent.putExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast12954_track_descriptions );
            intent.putExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast12954_track_types );
            intent.putExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST );
            intent.putExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
            startService( intent );
            showRefreshProgress();
        }
        else
        {
            // If nothing could be built, the existing playlist stays and the adapter is refreshed
            // so the list still reflects it.
            Toast.makeText( this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG ).show();
            updateListAdapter( getListView() );
        }
    }

    /**
     * Priority order: the activity's playlist, then the service, then SEQUENTIAL as the default
     * when neither exists yet.
     */
    final ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        if ( shuffleMode == null )
        {
            if ( playlist != null )
                shuffleMode = playlist.getShuffleMode();
            else if ( audioService != null )
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        // The hook runs before super, which finishes the activity.
        LifecycleHooks.onBackPressed( this );
        super.onBackPressed();
    }

    @Override
    public void onClick( View button )
    {
        // Play restarts the service on the current index, or on 0 without a playlist, using the
        // same PLAYER_TYPE 2 as startAudioService. Pause and stop only send intents. Previous and
        // next drive the service when it plays this playlist. Otherwise they just move the
        // playlist's own cursor and redraw the list.
        if ( button != null )
        {
            // Implements click handler for play (start) button.
            //
            int id = button.getId();
            if ( id == R.id.play )
            {
                if ( audioService != null )
                {
                    audioService.setPlaylist( playlist );
                    audioService.updatePlaylist();
                    Intent intent = new Intent( audioService.getPlayAction(),
                        null, this, audioService.getClass() );
                    intent.putExtra( "com.calrera.lagurohanilirik.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2 );
                    startService( intent );
                }
            }

            // Implements click handler for pause button.
            //
            else if ( id == R.id.pause )
            {
                if ( audioService != null )
                    startService( new Intent( audioService.getPauseAction(), null,
                        this, audioService.getClass() ) );
            }

            // Implements click handler for stop button.
            //
            else if ( id == R.id.stop )
            {
                if ( audioService != null )
                    startService( new Intent( audioService.getStopAction(), null,
                        this, audioService.getClass() ) );
            }

            else if ( id == R.id.prev )
            {
                // isPlayingThisPlaylist returns true only with a non-null service, so audioService
                // is set inside the true branch below.
                boolean isSamePlaylist = isPlayingThisPlaylist();

                if ( isSamePlaylist )
                    startService( new Intent( audioService.getPrevAction(), null,
                        this, audioService.getClass() ) );
                else
                    if ( playlist != null )
                    {
                        playlist.moveToPrevious();

                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }

            // Implements click handler for next button.
            //
            else if ( id == R.id.next )
            {
                boolean isSamePlaylist = isPlayingThisPlaylist();

                if ( isSamePlaylist )
                    startService( new Intent( audioService.getNextAction(), null,
                        this, audioService.getClass() ) );
                else
                    if ( playlist != null )
                    {
                        playlist.moveToNext( AdvanceTrigger.MANUAL );

                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }

            // Implements click handler for shuffle mode indicator.
            //
            else if ( id == R.id.indicator_shuffle_box )
            {
                ShuffleMode shuffleMode = getShuffleMode();
                ShuffleMode newShuffleMode = null;
                String message = null;
                if ( shuffleMode == ShuffleMode.SEQUENTIAL )
                {
                    newShuffleMode = ShuffleMode.SHUFFLE;
                    message = getString( R.string.audio_shuffle_is_on );
                }
                else
                {
                    newShuffleMode = ShuffleMode.SEQUENTIAL;
                    message = getString( R.string.audio_shuffle_is_off );
                }
            }

            // Implements click handler for repeat mode indicator.
            //
            else if ( id == R.id.indicator_repeat_box )
            {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the service's mode.
                // Without a service the start is OFF, so the first tap selects ONE_TRACK and shows
                // its message.
                RepeatMode current = audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
                switch ( current )
                {
                    case OFF:
                        setRepeatMode( RepeatMode.ONE_TRACK,
                            getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( RepeatMode.ALL_TRACKS,
                            getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( RepeatMode.OFF,
                            getString( R.string.repeat_is_off ) );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected( android.view.MenuItem menuItem )
    {
        boolean result = false;

        // The item id is the list row stored by onCreateContextMenu. -1 marks an entry not built
        // there and goes to super. Unknown groups also go to super, and every handled group
        // returns true.
        int position = menuItem.getItemId();
        if ( position != -1 )
        {
            AudioItem item;
            position += playlistOffset;

            switch ( menuItem.getGroupId() )
            {
                case AUDIO_TYPE_RINGTONE:
                    if ( ringtoneEnabled )
                        setAsSound( position, RingtoneManager.TYPE_RINGTONE );
                    break;

                case AUDIO_TYPE_NOTIFICATION:
                    if ( notificationEnabled )
                        setAsSound( position, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case AUDIO_TYPE_ALARM:
                    if ( alarmEnabled )
                        setAsSound( position, RingtoneManager.TYPE_ALARM );
                    break;

                case AUDIO_TYPE_SHARE:
                    if ( shareEnabled )
                    {
                        Intent intent = null;

                        if ( playlist != null )
                        {
                            AudioItem selectedItem = playlist.getItem( position );
                            if ( selectedItem != null )
                            {
                                // Share a description of the item together with its URI.
                                //
                                String shareMessage = describeItem( selectedItem );
                                // Fallback text names the screen title when the description came
                                // out empty.
                                if ( shareMessage.length() == 0 )
                                    shareMessage = getString( R.string.listening_to,
                                        ActionBarHelper.getTitle( this, themeId ) );

                                intent = new Intent( Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( Intent.EXTRA_TEXT, shareMessage );
                            }
                            else
                                Toast.makeText( this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                        else
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

                        if ( intent != null )
                            startActivity( intent );
                    }
                    break;

                case AUDIO_TYPE_TRACK_INFO:
                    if ( playlist != null )
                    {
                        item = playlist.getItem( position );
                        if ( item != null )
                        {
                            item.getTrackType().isLiveStream();

                            // Remember the item whose info is fetched, then show the progress dialog.
                            //
                            trackInfoItem = item;
                            // trackInfoItem must be set first, because onPrepareDialog reads it
                            // when the dialog is shown in order to start the fetch.
                            showDialog( DIALOG_GETTING_TRACK_INFO );
                        }
                    }
                    break;

                case AUDIO_TYPE_DOWNLOAD_AND_PLAY:
                    if ( playlist != null )
                    {
                        item = playlist.getItem( position );
                        // Only downloadable, non-live items are fetched. A bound cache service is
                        // called directly. Otherwise an intent starts it with the same URI and an
                        // AUTOPLAY extra of true, matching the last argument of the direct call.
                        if ( item != null && item.isDownloadable() && !item.getTrackType().isLiveStream() )
                        {
                            if ( cacheService != null )
                                cacheService.download( item.getUri(), false, true );
                            else
                            {
                                Intent intent = new Intent( "com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.calrera.lagurohanilirik.extra.FROM_URI", item.getUri() );
                                intent.putExtra( "com.calrera.lagurohanilirik.extra.AUTOPLAY", true );
                                startService( intent );
                            }
                        }
                    }
                    break;

                case AUDIO_TYPE_DOWNLOAD:
                    if ( playlist != null )
                    {
                        item = playlist.getItem( position );
                        if ( item != null && item.isDownloadable() && !item.getTrackType().isLiveStream() )
                        {
                            if ( cacheService != null )
                                cacheService.download( item.getUri(), false, false );
                            else
                            {
                                Intent intent = new Intent( "com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.calrera.lagurohanilirik.extra.FROM_URI", item.getUri() );
                                intent.putExtra( "com.calrera.lagurohanilirik.extra.AUTOPLAY", false );
                                startService( intent );
                            }
                        }
                    }
                    break;

                case AUDIO_TYPE_CANCEL:
                    // Cancelling needs the bound service. With no binding the selection is ignored
                    // but still reported as handled.
                    if ( playlist != null && cacheService != null )
                    {
                        item = playlist.getItem( position );
                        if ( item != null )
                            cacheService.cancelDownload( item.getUri() );
                    }
                    break;

                // Stream and Play share one path. Whether audio is streamed or read from the cache
                // is left to the services.
                case AUDIO_TYPE_STREAM:
                    playTrack( position );
                    break;

                case AUDIO_TYPE_PLAY:
                    playTrack( position );
                    break;

                case AUDIO_TYPE_PAUSE:
                    // Pause applies only to the row that is current in the playlist the service is
                    // playing. For any other row the selection does nothing.
                    if ( audioService != null && playlist != null )
                    {
                        boolean isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                        // Pause and stop apply only when this list is the service's and the row is
                        // the current one.
                        if ( isSamePlaylist && playlist.isCurrentIndex( position ) )
                        {
                            audioService.updatePlaylist();
                            audioService.setCacheEnabled( true );
                            startService( new Intent( audioService.getPauseAction(), null,
                                this, audioService.getClass() ) );
                        }
                    }
                    break;

                case AUDIO_TYPE_STOP:
                    if ( audioService != null && playlist != null )
                    {
                        boolean isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                        if ( isSamePlaylist && playlist.isCurrentIndex( position ) )
                        {
                            audioService.updatePlaylist();
                            audioService.setCacheEnabled( true );
                            startService( new Intent( audioService.getStopAction(), null,
                                this, audioService.getClass() ) );
                        }
                    }
                    break;

                // For the playing row the player seeks to 0 and the saved position is cleared. For
                // any other row only the saved position, which playTrack would resume from, is
                // reset to 0. The list redraws when either happened, so rewind markers update.
                case AUDIO_TYPE_REWIND:
                    if ( audioService != null && playlist != null )
                    {
                        boolean handled = false;
                        boolean isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                        if ( isSamePlaylist && playlist.isCurrentIndex( position ) )
                        {
                            //- Reset player and allow playback to continue.
                            //
                            audioService.updatePlaylist();
                            audioService.setCacheEnabled( true );
                            audioService.seekTo( 0 );
                            if ( cacheService != null )
                                cacheService.setIndex( playlist.getUri( position ), 0 );
                            handled = true;
                        }
                        else
                        {
                            //- Item is not playing: just clear its saved progress.
                            //
                            if ( cacheService != null )
                            {
                                cacheService.setIndex( playlist.getUri( position ), 0 );
                                handled = true;
                            }
                        }

                        if ( handled )
                        {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if ( adapter != null )
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletion completes asynchronously. The DELETED broadcast then shows a toast if
                // the URI belongs to this playlist.
                case AUDIO_TYPE_DELETE:
                    if ( playlist != null )
                    {
                        item = playlist.getItem( position );
                        if ( item != null )
                            if ( cacheService != null )
                                cacheService.deleteAudio( item.getUri() );
                            else
                            {
                                Intent intent = new Intent( "com.calrera.lagurohanilirik.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.calrera.lagurohanilirik.extra.FROM_URI", item.getUri() );
                                startService( intent );
                            }
                    }
                    break;

                default:
                    return super.onContextItemSelected( menuItem );
            }
            result = true;
        }
        else
            result = super.onContextItemSelected( menuItem );

        return result;
    }

    @SuppressWarnings( "deprecation" )
    @Override
    public void onCreate( Bundle state )
    {
        // Order matters: the content view must exist before the list, background and action bar
        // are set up. Saved state is read before the playlist decision, because showingTrackInfo
        // and an interrupted fetch change the load age.
        super.onCreate( state );

        // Select content view.
        //
        setContentView( R.layout.audio_list );

        if ( this.themeId == -1 )
            this.themeId = ActionBarHelper.resolveThemeId( this );

        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null )
        {
            // Configure actionbar in the appropriate style.
            //
            ActionBarHelper.setupActionBar( actionBar, false,
                themeHelper.getResourceId( this, "button_grid" ) );

            // Style action bar for theme.
            //
            ActionBarHelper.applyTheme( this, actionBar, this.themeId );
        }

        ListView list = getListView();
        registerForContextMenu( list );

        backgroundImage = (ImageView) findViewById( R.id.background_image );
        if ( backgroundImage != null )
            ImageLoader.load( backgroundImage, getResources(), R.drawable.podcast12954_background_image );
        View frosting = findViewById( R.id.background_frosting );
        // 0x7F333333 is ARGB: about half-opaque dark grey laid over the background image.
        if ( frosting != null )
            frosting.setBackgroundColor( 0x7F333333 );

        boolean startDownload = false;

        // If we're restoring, grab saved state first.
        //
        long cacheMilliseconds = ONE_DAY;
        if ( state != null )
        {
            this.showingTrackInfo = state.getBoolean( SHOWING_TRACK_INFO );
            this.lastHtml = state.getString( LAST_BAD7_HTML );

            // Item whose track info is being fetched.
            //
            this.trackInfoItem = state.getParcelable( GETTING_TRACK_INFO );
            // A saved item means the info fetch was cut off. Its effect here is to force a
            // playlist load with no age limit.
            if ( this.trackInfoItem != null )
                startDownload = true;

            // Restore saved track info dialog items.
            //
            this.trackInfoTitle = state.getString( AUDIO_TITLE );
            this.trackInfoAlbum = state.getString( AUDIO_ALBUM );
            this.trackInfoArtist = state.getString( AUDIO_ARTIST );
            this.trackInfoYear = state.getString( AUDIO_YEAR );
            this.trackInfoShoutcast = state.getString( AUDIO_SHOUTCAST );
            this.trackInfoDescription = state.getString( AUDIO_DESCRIPTION );
            this.trackInfoScrollY = state.getInt( TRACK_INFO_SCROLLY, 0 );

            // Restore status text saved with bundle.
            //
            this.statusText = state.getString( STATUS_TEXT );
            if ( statusText != null )
                setTrackTitle( this.statusText );

            // Restore data members that need to be refreshed after change in configuration.
            // (e.g., rotation from portrait to landscape or vice-versa.)
            //
            this.progressPending = state.getBoolean( START_PROGRESS_WHEN_FULLY_READY );
            this.needRefreshAction = state.getBoolean( NEED_REFRESH_ACTION );
            this.playlistExpandable = state.getBoolean( PLAYLIST_IS_EXPANDABLE );
        }

        pendingStart = false;

        // If we're not refreshing/expanding, then try loading any stored playlist and
        // figure out if playlist should be expanded or not.
        //
        if ( !Podcast12954_PlaylistManager.isLoading( this ) )
        {
            this.playlistExpandable = Playlist.isExpandable( this,
                R.array.Podcast12954_track_types,
                R.array.Podcast12954_track_files );

            // If the tracks are expandable, then need a refresh action.
            //
            if ( this.playlistExpandable )
            {
                this.needRefreshAction = true;
                loadPlaylist( this.showingTrackInfo || startDownload ? 0 : cacheMilliseconds );
            }
            else
            {
                // Build the playlist from the track resources.
                //
                PlaylistExpander expander = new PlaylistExpander( this );
                playlist = expander
                    .setFolder( AUDIO_PATH )
                    .setTracks( this,
                        R.array.Podcast12954_track_files,
                        R.array.Podcast12954_track_titles,
                        R.array.Podcast12954_track_descriptions,
                        R.array.Podcast12954_track_types )
                    .setTrigger( PlaylistTrigger.MANUAL )
                    .setShuffleMode( getShuffleMode() )
                    .setRepeatMode( RepeatMode.OFF )
                    .setEpisodeActivity( "com.calrera.lagurohanilirik.Podcast12954_Episode" )
                    .build();

                updateListAdapter( list );
            }
        }
        else    //- Playlist is being loaded or expanded.
        {
            // While the manager is busy, a fresh start recomputes the flags, and a restore keeps
            // the bundle's values. An expansion in progress gets its spinner back, deferred
            // through progressPending until the menu exists.
            if ( state == null )
            {
                this.playlistExpandable = Playlist.isExpandable( this,
                    R.array.Podcast12954_track_types,
                    R.array.Podcast12954_track_files );
                this.needRefreshAction = this.playlistExpandable;
            }

            // Playlist manager is expanding: show refresh progress again.
            //
            if ( Podcast12954_PlaylistManager.isExpanding( this ) )
                showRefreshProgress();
        }

        // Lets the hardware volume keys change music volume even while nothing is playing.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LifecycleHooks.setupLayout( this, (LinearLayout) findViewById( R.id.contentLayout ) );

        ActivityHelper.applyTheme( this );

        // Save initial display orientation at activity start.
        //
        Display display = ( ( WindowManager ) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null )
            lastRotation = display.getRotation();
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu,
        View view, ContextMenu.ContextMenuInfo info )
    {
        // Entries store the raw row as item id. Offset-adjusted positions are used only for
        // lookups here. The remote branch covers downloadable, non-local, uncached items. The
        // other branch covers local, non-downloadable or already cached items.
        super.onCreateContextMenu( menu, view, info );

        // Get selected item position and associated playlist item.
        //
        AdapterView.AdapterContextMenuInfo appInfo = (AdapterView.AdapterContextMenuInfo) info;
        int position = appInfo.position;
        position += playlistOffset;
        AudioItem item;

        if ( playlist != null && playlist.isValidIndex( position ) )
        {
            item = playlist.getItem( position );

            // Set context menu title based on selected track's title.
            //
            if ( item != null )
                menu.setHeaderTitle( item.getTitle() );
            else
                menu.setHeaderTitle( R.string.audio_context_menu_title );

            if ( cacheService != null )
            {
                // Downloadable remote items that are not cached yet.
                //
                if ( item != null && item.isDownloadable() &&
                    !item.isLocal() && !cacheService.isCached( item.getUri() ) )
                {
                    if ( showDownloadActions )
                    {
                        // Determine if item can be downloaded based on current status of downloader.
                        //
                        String uri = item.getUri();
                        boolean canDownload = false;
                        CacheStatus status;
                        if ( cacheService != null )
                        {
                            status = cacheService.getStatus( uri );
                            // Downloading is offered unless the item is already queued,
                            // downloading, downloaded or playing. For example, a READY item gets
                            // both entries, while a DOWNLOADING one gets neither and gets Cancel
                            // below instead.
                            if ( status != CacheStatus.QUEUED &&
                                status != CacheStatus.DOWNLOADING &&
                                status != CacheStatus.DOWNLOADED &&
                                status != CacheStatus.PLAYING )
                                canDownload = true;
                        }

                        if ( canDownload )
                        {
                            // Add only if not currently streaming.
                            //
                            if ( cacheService.getStatus( item.getUri() ) != CacheStatus.STREAMING )
                                menu.add( AUDIO_TYPE_DOWNLOAD_AND_PLAY, appInfo.position, 0,
                                    R.string.audio_context_menu_download_and_play );
                            menu.add( AUDIO_TYPE_DOWNLOAD, appInfo.position, 0,
                                R.string.audio_context_menu_download );
                        }
                    }

                    // Add Cancel if downloading.
                    //
                    boolean enabled = false;

                    String uri = item.getUri();
                    if ( cacheService != null )
                        if ( cacheService.getStatus( uri ) == CacheStatus.DOWNLOADING )
                            enabled = true;

                    if ( enabled )
                        menu.add( AUDIO_TYPE_CANCEL, appInfo.position, 0, R.string.audio_context_menu_cancel_download );

                    // Add Stream menu item if not already streaming, downloading, downloaded or playing.
                    //
                    {
                        boolean canStream = false;
                        uri = item.getUri();
                        CacheStatus status;
                        if ( cacheService != null )
                        {
                            status = cacheService.getStatus( uri );
                            // Stream is offered for the same states as download, except that
                            // STREAMING replaces QUEUED: a queued item can still be streamed.
                            if ( status != CacheStatus.STREAMING &&
                                status != CacheStatus.DOWNLOADING &&
                                status != CacheStatus.DOWNLOADED &&
                                status != CacheStatus.PLAYING )
                                canStream = true;
                        }
                        if ( canStream )
                            menu.add( AUDIO_TYPE_STREAM, appInfo.position, 0, R.string.audio_context_menu_stream );
                    }

                    // The pause, stop and rewind entries only make sense when the service plays
                    // this podcast's list and the selected row is the current one.
                    boolean isCurrentServicePlaylist = audioService != null &&
                        this.playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                        this.playlist.isCurrentIndex( position );

                    if ( isCurrentServicePlaylist && audioService.isPlaying() )
                        menu.add( AUDIO_TYPE_PAUSE, appInfo.position, 0, R.string.audio_context_menu_pause );

                    // Show Stop if selected item is the one playing or paused.
                    //
                    if ( isCurrentServicePlaylist &&
                        ( audioService.isPlaying() || audioService.isPaused() ) )
                    {
                        menu.add( AUDIO_TYPE_STOP, appInfo.position, 0, R.string.audio_context_menu_stop );
                        // For the playing or paused row, Rewind depends on the live player
                        // position. Otherwise it depends on the saved resume position, so only
                        // tracks with progress show it.
                        if ( this.audioService != null && this.audioService.getPosition() > 0 )
                            menu.add( AUDIO_TYPE_REWIND, appInfo.position, 0,
                                R.string.audio_context_menu_rewind );
                    }
                    else
                    {
                        // Show rewind option if the item has saved progress.
                        //
                        int seekPosition = cacheService.getIndex( item.getUri() );
                        if ( seekPosition > 0 )
                            menu.add( AUDIO_TYPE_REWIND, appInfo.position, 0,
                                R.string.audio_context_menu_rewind );
                    }
                }
                else
                {
                    boolean isCurrentServicePlaylist = audioService != null &&
                        playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                        playlist.isCurrentIndex( position );

                    // This branch uses the playlist's recorded player state rather than asking the
                    // service.
                    PlayerState playerState = playlist.getPlayerState();

                    // Offer play unless the item is already playing.
                    //
                    if ( !isCurrentServicePlaylist || playerState != PlayerState.Playing )
                        menu.add( AUDIO_TYPE_PLAY, appInfo.position, 0, R.string.audio_context_menu_play );

                    // If item is 'current' track then show pause/stop commands.
                    //
                    if ( isCurrentServicePlaylist )
                    {
                        if ( playerState == PlayerState.Playing ||
                            playerState == PlayerState.Preparing )
                        {
                            menu.add( AUDIO_TYPE_PAUSE, appInfo.position, 0, R.string.audio_context_menu_pause );
                        }

                        if ( playerState != PlayerState.Stopped )
                            menu.add( AUDIO_TYPE_STOP, appInfo.position, 0, R.string.audio_context_menu_stop );

                        // Add Rewind item if service position is > 0.
                        //
                        if ( this.audioService != null && this.audioService.getPosition() > 0 )
                            menu.add( AUDIO_TYPE_REWIND, appInfo.position, 0,
                                R.string.audio_context_menu_rewind );
                    }

                    // Otherwise offer rewind if the item has saved progress.
                    //
                    else
                    {
                        int seekPosition = cacheService.getIndex( item.getUri() );
                        if ( seekPosition > 0 )
                            menu.add( AUDIO_TYPE_REWIND, appInfo.position, 0,
                                R.string.audio_context_menu_rewind );
                    }

                    // Delete menu option if item is cached.
                    //
                    if ( item != null && cacheService.isCached( item.getUri() ) )
                        menu.add( AUDIO_TYPE_DELETE, appInfo.position, 0, R.string.audio_context_menu_delete );
                }
            }

            // Share is offered for any valid row, whether local or remote, cached or not.
            if ( shareEnabled )
                menu.add( AUDIO_TYPE_SHARE, appInfo.position, 0,
                    R.string.audio_context_menu_share );
        }
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        // Each id is created once and then reused until removeDialog, which is why the progress
        // dialog is removed rather than dismissed before the info or error dialog appears. The
        // info layout is inflated here and kept in trackInfoView for onPrepareDialog and
        // onSaveInstanceState.
        Dialog dialog;

        switch ( id )
        {
            // Error dialog. Has a text message.
            //
            case DIALOG_ERROR:
                dialog = DialogFactory.create( this );
                break;

            // Track info dialog.
            //
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from( this );
                this.trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder( this )
                    .setTitle( R.string.track_info_dialog_title )
                    .setView( this.trackInfoView )
                    .setPositiveButton( android.R.string.ok, new DialogOkListener( this ) )
                    .setOnCancelListener( new DialogCancelListener( this ) )
                    .create();
                break;

            // Show progress dialog while track info is fetched.
            //
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new ProgressCancelListener( this ) );
                break;

            default:
                dialog = super.onCreateDialog( id );
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Create menu from XML.
        //
        MenuInflater menuInflater = getSupportMenuInflater();
        // Items not wanted in this state are removed after inflating rather than hidden, so this
        // method fully decides which ones exist.
        menuInflater.inflate( R.menu.podcast_list_options_menu, menu );

        // Provide share intent if share provider is available.
        //
        if ( shareMenuEnabled )
        {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null )
            {
                // The provider gets the share intent built at menu creation time, so its text
                // reflects the track playing when the menu was made.
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                if ( provider != null )
                {
                    // Assign file name and intent to provider.
                    //
                    provider.setShareHistoryFileName( "share_history.xml" );
                    Intent intent = buildShareIntent();
                    provider.setShareIntent( intent );
                }
            }
        }
        else
            menu.removeItem( R.id.share );

        ActionBarHelper.inflateCommonMenu( menuInflater, menu, true );

        // The refresh item reference is kept for showRefreshProgress. A spinner requested before
        // the menu existed is shown now, and showRefreshProgress clears the pending flag.
        if ( this.needRefreshAction )
        {
            // Save menu item reference to show progress indicator in ActionBar.
            //
            refreshMenuItem = menu.findItem( R.id.refresh );

            // Show the progress that was requested before the menu existed.
            //
            if ( progressPending )
                showRefreshProgress();
        }
        else
        {
            this.refreshMenuItem = null;

            //- Not expandable, so it can't be refreshed.
            //
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( menu );
    }

    @SuppressWarnings( "deprecation" )
    @Override
    protected void onDestroy()
    {
        // The service binding was already released in onStop. Here the running fetch is cancelled,
        // the service reference dropped, and the background drawables detached so the image can be
        // freed with the activity.
        LifecycleHooks.onDestroy( this );

        super.onDestroy();

        AudioService service = this.audioService;

        // Cancel any pending track info task.
        //
        if ( trackLoadTask != null )
        {
            trackLoadTask.cancel( true );
            trackLoadTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;

        // Release image background resource.
        //
        if ( backgroundImage != null )
        {
            backgroundImage.setImageDrawable( null );
            backgroundImage.setBackgroundDrawable( null );
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick( ListView list, View view, int position, long id )
    {
        // Opens the episode screen for the tapped track. The playlist is shared through the
        // manager's static current playlist rather than the intent, and CLEAR_TOP reuses an
        // episode screen already on the stack.
        int index = position + playlistOffset;

        if ( index >= 0 )
        {
            // Start episode activity, passing it the clicked track's index.
            //
            Intent intent = new Intent( this, Podcast12954_Episode.class );
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            intent.putExtra( "TRACK_INDEX", index );
            Podcast12954_PlaylistManager.setCurrentPlaylist( this.playlist );
            LifecycleHooks.runAction( this, new IntentRunnable( this, intent ) );
        }
        super.onListItemClick( list, view, position, id );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;

        switch ( item.getItemId() )
        {
            case R.id.stop:
                if ( audioService != null )
                    startService( new Intent( audioService.getStopAction(), null,
                        this, audioService.getClass() ) );

                handled = true;
                break;

            case R.id.preferences:
                Intent intent = new Intent( this, PodcastPreferences.class );
                startActivity( intent );
                handled = true;
                break;

            // Save position and re-expand playlist (basically, do a refresh).
            //
            case R.id.refresh:
                // Saving first lets updateListAdapter restore this scroll position once the
                // expanded playlist arrives.
                savePosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                Intent shareIntent = buildShareIntent();
                startActivity( shareIntent );
                handled = true;
                break;

            case R.id.shuffle_mode_on:
            {
                ShuffleMode newShuffleMode = ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                ShuffleMode newShuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            }

            // Repeat choices apply only once a playlist exists. Otherwise they stay unhandled and
            // fall through to ActionBarHelper and super.
            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    setRepeatMode( RepeatMode.OFF, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode( RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode( RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;

            // Same condition that sets this item's visibility in onPrepareOptionsMenu. When the
            // service is on another playlist or nothing is current, a toast explains instead.
            case R.id.goto_current_track:
            {
                boolean gotTrack = false;
                if ( playlist != null && audioService != null )
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                    int position = playlist.getCurrentIndex();
                    if ( isSamePlaylist && position != -1 )
                    {
                        Intent currentTrackIntent = new Intent( this, Podcast12954_Episode.class );
                        currentTrackIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                        currentTrackIntent.putExtra( "TRACK_INDEX", position );
                        Podcast12954_PlaylistManager.setCurrentPlaylist( playlist );
                        startActivity( currentTrackIntent );
                        gotTrack = true;
                    }
                }
                if ( !gotTrack )
                    Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;
            }

            default:
                break;
        }

        // Anything not handled above goes to the shared action bar handler first, then to super.
        if ( !handled )
            handled = ActionBarHelper.handleMenuItem( this, item ) || super.onOptionsItemSelected( item );

        return handled;
    }

    @Override
    protected void onPause()
    {
        // Saving on every pause means the list position and player state survive even when the
        // process is killed without a later callback.
        LifecycleHooks.onPause( this );

        super.onPause();

        // Always save.
        //
        savePosition();

        this.retaining = false;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        // Runs each time a dialog is shown. For the info dialog, each optional field shows its
        // heading, separator line and text when non-empty, and all three are set to GONE
        // otherwise. The title is always shown, falling back to a no-title string.
        super.onPrepareDialog( id, dialog );

        switch ( id )
        {
            // Show track info dialog using the most recently fetched values.
            //
            case DIALOG_TRACK_INFO:
                if ( this.showingTrackInfo )
                {
                    if ( this.trackInfoView != null )
                    {
                        TextView view;

                        // Set track title.
                        //
                        view = (TextView) this.trackInfoView.findViewById( R.id.title_text );
                        if ( view != null )
                        {
                            if ( this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 )
                                view.setText( this.trackInfoTitle );
                            else
                                view.setText( getString( R.string.track_has_no_title ) );
                        }

                        View heading;
                        View separator;

                        // Set artist name.
                        //
                        heading = this.trackInfoView.findViewById( R.id.artist_heading );
                        separator = this.trackInfoView.findViewById( R.id.artist_line );
                        view = (TextView) trackInfoView.findViewById( R.id.artist_text );
                        if ( this.trackInfoArtist != null && this.trackInfoArtist.length() > 0 )
                        {
                            if ( heading != null )
                                heading.setVisibility( View.VISIBLE );
                            if ( separator != null )
                                separator.setVisibility( View.VISIBLE );
                            if ( view != null )
                            {
                                view.setText( this.trackInfoArtist );
                                view.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if ( heading != null )
                                heading.setVisibility( View.GONE );
                            if ( separator != null )
                                separator.setVisibility( View.GONE );
                            if ( view != null )
                                view.setVisibility( View.GONE );
                        }

                        // Set album title.
                        //
                        heading = this.trackInfoView.findViewById( R.id.album_heading );
                        separator = this.trackInfoView.findViewById( R.id.album_line );
                        view = (TextView) this.trackInfoView.findViewById( R.id.album_text );
                        if ( this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0 )
                        {
                            if ( heading != null )
                                heading.setVisibility( View.VISIBLE );
                            if ( separator != null )
                                separator.setVisibility( View.VISIBLE );
                            if ( view != null )
                            {
                                view.setText( this.trackInfoAlbum );
                                view.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if ( heading != null )
                                heading.setVisibility( View.GONE );
                            if ( separator != null )
                                separator.setVisibility( View.GONE );
                            if ( view != null )
                                view.setVisibility( View.GONE );
                        }

                        // Set release year.
                        //
                        heading = this.trackInfoView.findViewById( R.id.year_heading );
                        separator = this.trackInfoView.findViewById( R.id.year_line );
                        view = (TextView) this.trackInfoView.findViewById( R.id.year_text );
                        if ( this.trackInfoYear != null && this.trackInfoYear.length() > 0 )
                        {
                            if ( heading != null )
                                heading.setVisibility( View.VISIBLE );
                            if ( separator != null )
                                separator.setVisibility( View.VISIBLE );
                            if ( view != null )
                            {
                                view.setText( this.trackInfoYear );
                                view.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if ( heading != null )
                                heading.setVisibility( View.GONE );
                            if ( separator != null )
                                separator.setVisibility( View.GONE );
                            if ( view != null )
                                view.setVisibility( View.GONE );
                        }

                        // Set stream (shoutcast) info.
                        //
                        heading = this.trackInfoView.findViewById( R.id.shoutcast_heading );
                        separator = this.trackInfoView.findViewById( R.id.shoutcast_line );
                        view = (TextView) this.trackInfoView.findViewById( R.id.shoutcast_text );
                        if ( this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0 )
                        {
                            if ( heading != null )
                                heading.setVisibility( View.VISIBLE );
                            if ( separator != null )
                                separator.setVisibility( View.VISIBLE );
                            if ( view != null )
                            {
                                view.setText( this.trackInfoShoutcast );
                                view.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if ( heading != null )
                                heading.setVisibility( View.GONE );
                            if ( separator != null )
                                separator.setVisibility( View.GONE );
                            if ( view != null )
                                view.setVisibility( View.GONE );
                        }

                        // Set description.
                        //
                        heading = this.trackInfoView.findViewById( R.id.description_heading );
                        separator = this.trackInfoView.findViewById( R.id.description_line );
                        view = (TextView) this.trackInfoView.findViewById( R.id.description_text );
                        if ( this.trackInfoDescription != null && this.trackInfoDescription.length() > 0 )
                        {
                            if ( heading != null )
                                heading.setVisibility( View.VISIBLE );
                            if ( separator != null )
                                separator.setVisibility( View.VISIBLE );
                            if ( view != null )
                            {
                                view.setText( this.trackInfoDescription );
                                view.setVisibility( View.VISIBLE );

                                // Posted so the scroll happens after the dialog has laid out its
                                // content. Scrolling earlier would clamp to 0.
                                ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById( R.id.scrollview );
                                if ( scrollView != null )
                                    scrollView.post( new ScrollRunnable( this, scrollView ) );
                            }
                        }
                        else
                        {
                            if ( heading != null )
                                heading.setVisibility( View.GONE );
                            if ( separator != null )
                                separator.setVisibility( View.GONE );
                            if ( view != null )
                                view.setVisibility( View.GONE );
                        }
                    }
                }

            break;

            // Start a task that fetches the track info; its callback shows the info dialog.
            //
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams fetch listener stats unless the URI is the last one that failed; in
                // that case the dialog opens at once with empty stats. Assets are opened from the
                // app package and read by AssetInfoTask. Any other URI goes to RemoteInfoTask.
                // Every path ends in either the info dialog or the error dialog.
                final AudioItem item = this.trackInfoItem;
                if ( item != null )
                {
                    if ( item.getTrackType().isLiveStream() )
                    {
                        // Fetch stream metadata only when the URI differs from the last one.
                        //
                        if ( isNewLastHtml( item.getUri() ) )
                        {
                            this.trackInfoItem = item;
                            StreamInfoCallback headProcessor = new StreamInfoCallback( this, item );
                            StreamInfoTask headTask = new StreamInfoTask( headProcessor );
                            trackLoadTask = headTask;
                            headTask.execute( item.getUri() );
                        }
                        else
                            applyMetadata( item, ListenerStats.empty() );
                    }

                    // Fetch info for non-streaming item.
                    else
                    {
                        this.trackInfoItem = item;

                        TrackInfoCallback processor = new TrackInfoCallback( this, item );

                        if ( item.isAsset() )
                        {
                            AssetInfoTask assetTask = new AssetInfoTask( processor );
                            trackLoadTask = assetTask;
                            try
                            {
                                // Open the asset and read it on a background thread.
                                //
                                String uri = item.getUri();
                                String folder = playlist.getFolder();
                                // Asset paths are relative to the playlist folder: folder "a" and
                                // URI "b.mp3" open "a/b.mp3", while an empty folder leaves the URI
                                // alone.
                                if ( folder != null && !"".equals( folder ) )
                                    uri = folder + "/" + uri;
                                AssetFileDescriptor fd = getAssets().openFd( uri );
                                assetTask.execute( fd );
                            }
                            catch ( IOException ex )
                            {
                                // Failure takes the same route as a failed read: clear the fetch
                                // state and post the swap to the error dialog.
                                ex.printStackTrace();
                                trackLoadTask = null;
                                this.trackInfoItem = null;

                                if ( uiHandler != null )
                                    uiHandler.post( new AssetErrorRunnable( this, item ) );
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask( processor );
                            trackLoadTask = remoteTask;
                            remoteTask.execute( item.getUri() );
                        }
                    }
                }
                else
                    if ( uiHandler != null )
                        uiHandler.post( new NoItemRunnable( this ) );

                break;  //- DIALOG_GETTING_TRACK_INFO
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Go-to-current is visible only while the service plays this playlist and it has a current
        // index. The list uses the same rule before acting on the item.
        MenuItem item = menu.findItem( R.id.goto_current_track );
        if ( item != null )
        {
            if ( playlist != null && audioService != null )
            {
                boolean isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                int position = playlist.getCurrentIndex();
                if ( isSamePlaylist && position != -1 )
                    item.setVisible( true );
                else
                    item.setVisible( false );
            }
            else
                item.setVisible( false );
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    protected void onRestart()
    {
        // Only managed playlists are refreshed. An EXPANDED status leads to another expansion. A
        // SAVED status leads to a reload limited to one day's age. Any other status is left to
        // broadcasts that are still pending.
        super.onRestart();

        if ( this.playlistExpandable )
        {
            LifecycleHooks.onRestart();

            PlaylistStatus status = Podcast12954_PlaylistManager.getStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
                expandPlaylist();
            else
                if ( status == PlaylistStatus.SAVED )
                    loadPlaylist( ONE_DAY );
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle state )
    {
        super.onRestoreInstanceState( state );
        // Runs after onStart and before onResume. The state waits in the field until onResume
        // applies it.
        listState = state.getParcelable( LIST_STATE );
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        ListView listView;

        // Restore saved list position.
        //
        if ( listState != null )
        {
            // Applied once, then cleared so later resumes keep the user's current scroll position.
            listView = getListView();
            listView.onRestoreInstanceState( listState );
            listState = null;
        }

        LifecycleHooks.onResume( this );
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        // Mirrors the restore in onCreate. The dialog's scroll offset is written only while it is
        // showing and its view exists. Otherwise the key is absent and onCreate reads the default
        // 0.
        super.onSaveInstanceState( outState );

        ListView view = getListView();

        // Save current UI list position when saving activity instance, e.g., when
        // a screen rotation is happening.
        //
        listState = view.onSaveInstanceState();
        outState.putParcelable( LIST_STATE, listState );

        // Save item whose track info is being fetched, if any.
        //
        if ( this.trackInfoItem != null )
            outState.putParcelable( GETTING_TRACK_INFO, this.trackInfoItem );

        outState.putString( LAST_BAD7_HTML, this.lastHtml );
        outState.putBoolean( SHOWING_TRACK_INFO, this.showingTrackInfo );

        if ( this.showingTrackInfo )
            if ( this.trackInfoView != null )
            {
                //- Save scroll position within dialog.
                //
                View scrollView = this.trackInfoView.findViewById( R.id.scrollview );
                if ( scrollView != null )
                {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt( TRACK_INFO_SCROLLY, this.trackInfoScrollY );
                }
            }

        outState.putString( AUDIO_TITLE, this.trackInfoTitle );
        outState.putString( AUDIO_ALBUM, this.trackInfoAlbum );
        outState.putString( AUDIO_ARTIST, this.trackInfoArtist );
        outState.putString( AUDIO_YEAR, this.trackInfoYear );
        outState.putString( AUDIO_SHOUTCAST, this.trackInfoShoutcast );
        outState.putString( AUDIO_DESCRIPTION, this.trackInfoDescription );

        // Save other data members that need to be restored across configuration changes.
        //
        outState.putBoolean( START_PROGRESS_WHEN_FULLY_READY, progressPending );
        outState.putBoolean( NEED_REFRESH_ACTION, needRefreshAction );
        outState.putBoolean( PLAYLIST_IS_EXPANDABLE, playlistExpandable );

        // Save current message shown in top-most status area.
        //
        outState.putString( STATUS_TEXT, this.statusText );
    }

    @Override
    protected void onStart()
    {
        // Binds the audio service, then the cache service, then registers all four receivers. The
        // receivers are registered on every start because onStop always unregisters them, so
        // events arrive only while the screen is visible.
        super.onStart();

        LifecycleHooks.onStart( this );

        // Style action bar for theme.
        //
        ActionBarHelper.setActionBarTheme( getSupportActionBar(), themeId );

        playMode = PodcastPreferences.getPlayMode( this );

        startAudioService();

        // Bind to AudioCacheService.
        //
        if ( !cacheBound && !cacheBinding )
        {
            cacheBinding = true;
            Intent cacheIntent = new Intent( "com.calrera.lagurohanilirik.AudioCache.action.START",
                null, this, AudioCacheService.class );
            bindService( cacheIntent, cacheConnection, BIND_AUTO_CREATE );
        }

        // Cache downloader broadcast receiver.
        //
        if ( this.cacheReceiver == null )
        {
            // Every cache event this screen reacts to. DOWNLOADED and ALREADY_IN_CACHE share the
            // autoplay path in the receiver.
            IntentFilter filter = new IntentFilter( "com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED" );
            filter.addAction( "com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE" );
            filter.addAction( "com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE" );
            filter.addAction( "com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED" );
            filter.addAction( "com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED" );
            filter.addAction( "com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED" );
            filter.addAction( "com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            this.cacheReceiver = new AudioCacheServiceReceiver( this );
            if ( this.cacheReceiver != null )
                registerReceiver( this.cacheReceiver, filter );
        }

        // Audio service broadcast receiver.
        //
        if ( this.audioReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.calrera.lagurohanilirik.broadcast.STATE_CHANGED" );
            filter.addAction( "com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.calrera.lagurohanilirik.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            this.audioReceiver = new AudioServiceReceiver( this );
            if ( this.audioReceiver != null )
                registerReceiver( this.audioReceiver, filter );
        }

        // Set ringtone/notification/alarm receiver.
        //
        if ( this.ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.calrera.lagurohanilirik.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.calrera.lagurohanilirik.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            this.ringtoneReceiver = new SetRingtoneReceiver( this );
            if ( this.ringtoneReceiver != null )
                registerReceiver( this.ringtoneReceiver, filter );
        }

        // Playlist manager broadcast receiver.
        //
        if ( this.playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.calrera.lagurohanilirik.Podcast12954.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.calrera.lagurohanilirik.Podcast12954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.calrera.lagurohanilirik.Podcast12954.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.calrera.lagurohanilirik.Podcast12954.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.calrera.lagurohanilirik.Podcast12954.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            this.playlistReceiver = new PlaylistManagerReceiver( this );
            if ( this.playlistReceiver != null )
                registerReceiver( this.playlistReceiver, filter );
        }
    }

    @Override
    protected void onStop()
    {
        // Saves a managed playlist unless a save is already underway, then releases everything
        // onStart acquired. unbindService is also called while a bind is still pending.
        // onServiceDisconnected does not run on unbind, so audioService keeps its last value until
        // onDestroy.
        super.onStop();

        if ( this.playlistExpandable &&
            !Podcast12954_PlaylistManager.isSaving( this ) )
            savePlaylist();

        if ( loadCacheTask != null )
        {
            loadCacheTask.cancel( true );
            loadCacheTask = null;
        }

        if ( serviceBound || serviceBinding )
        {
            unbindService( serviceConnection );
            serviceBound = false;
            serviceBinding = false;
        }

        // Null out list adapter's reference to the playback monitor.
        //
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if ( adapter != null )
            adapter.setPlaybackMonitor( (PlaybackMonitor) null );

        if ( cacheBound || cacheBinding )
        {
            unbindService( cacheConnection );
            cacheBound = false;
            cacheBinding = false;
        }

        if ( cacheReceiver != null )
        {
            unregisterReceiver( cacheReceiver );
            cacheReceiver = null;
        }

        if ( audioReceiver != null )
        {
            unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            unregisterReceiver( ringtoneReceiver );
            this.ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        trackTitleText = null;
        seekBar = null;

        // Hides the spinner, since the broadcast that would hide it can no longer arrive after the
        // receivers are gone.
        hideRefreshProgress();

        LifecycleHooks.onStop( this );
    }

    @Override
    protected void onUserLeaveHint()
    {
        AudioService service = this.audioService;
    }

    /**
     * With an active service, the text is its now-playing title, unless that is empty or the
     * no-track string, followed by the current item's URI. Otherwise the playlist's current item
     * is described. If both yield nothing, the fallback names the screen title.
     */
    private Intent buildShareIntent()
    {
        String shareMessage = "";

        // If audio service has loaded a track, then use its current track title.
        // Otherwise use the playlist's current item.
        //
        if ( audioService != null && audioService.isActive() )
        {
            String title = audioService.getNowPlayingText();
            if ( title != null && title.length() > 0 &&
                !title.equals( getString( R.string.no_track ) ) )
                shareMessage = this.getString( R.string.listening_to, title );

            AudioItem item = audioService.getCurrentItem();
            if ( item != null )
            {
                if ( shareMessage.length() > 0 )
                    shareMessage += " ";
                shareMessage += item.getUri();
            }
        }
        else
        {
            if ( playlist != null && playlist.getCurrentIndex() != -1 )
            {
                AudioItem playlistItem = playlist.getCurrentItem();
                shareMessage = describeItem( playlistItem );
            }
        }
        if ( shareMessage.length() == 0 )
            shareMessage = getString( R.string.listening_to,
                ActionBarHelper.getTitle( this, themeId ) );

        Intent intent = new Intent( Intent.ACTION_SEND );
        intent.setType( "text/plain" );
        intent.putExtra( Intent.EXTRA_TEXT, shareMessage );

        return intent;
    }

    private void showRefreshProgress()
    {
        // Before the options menu exists there is no item to put the spinner on, so the request is
        // parked in progressPending and replayed by onCreateOptionsMenu.
        if ( refreshMenuItem != null )
        {
            refreshMenuItem.setActionView( R.layout.actionbar_indeterminate_progress );
            progressPending = false;
        }
        else
            progressPending = true;
    }

    final void hideRefreshProgress()
    {
        if ( refreshMenuItem != null )
            refreshMenuItem.setActionView( null );
        progressPending = false;
    }

    /* Start loading the cache state for the playlist. */
    private void startCacheLoad()
    {
        // Called for each LOADED broadcast naming this podcast's cache file. Each call starts a
        // fresh reconciliation pass.
        loadCacheTask = new LoadCacheTask( this );
        if ( loadCacheTask != null )
            loadCacheTask.execute( new Void[0] );
    }

    /* Start saving expanded playlist using PlaylistManager service. */
    final void savePlaylist()
    {
        // The manager takes the playlist from its static current-playlist slot, so the slot is set
        // before the intent is sent. The result comes back as PLAYLIST_SAVED.
        Intent intent = new Intent( "com.calrera.lagurohanilirik.Podcast12954.PlaylistManager.action.SAVE",
            null, this, Podcast12954_PlaylistManager.class );

        // Save playlist under specified filename, using current playlist object.
        //
        intent.putExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST );
        Podcast12954_PlaylistManager.setCurrentPlaylist( playlist );

        startService( intent );
    }

    private void savePosition()
    {
        // Stores the first visible row and its top edge in pixels. For example, row 5 scrolled 12
        // px above the top saves index 5 and top -12, which setSelectionFromTop(5, -12) restores
        // exactly.
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt( 0 );
        int top = view == null ? 0 : view.getTop();

        // Save list view position and last known player state and most recent track.
        //
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor e = prefs.edit();
            if ( e != null )
            {
                e.putInt( LIST_INDEX, index );
                e.putInt( LIST_TOP, top );
                if ( playlist != null )
                {
                    e.putString( PLAYER_STATE, playlist.getPlayerState().name() );
                    e.putInt( CURRENT_TRACK, playlist.getCurrentIndex() );
                }
                e.commit();
            }
        }
    }

    /* Bind to the audio service unless already bound or binding. */
    final void startAudioService()
    {
        // Binds with auto-create, so the service lives at least while this screen is bound. The
        // flags ensure one bind at a time. playTrack and the autoplay receiver also call
        // startService, so playback continues after unbinding.
        if ( !serviceBound && !serviceBinding )
        {
            serviceBinding = true;
            Intent intent = new Intent( "com.calrera.lagurohanilirik.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2 );
            bindService( intent, serviceConnection, BIND_AUTO_CREATE );
        }
    }

    /* Returns whether this activity is using the same playlist as the audio service. */
    final boolean isPlayingThisPlaylist()
    {
        // False whenever the service or the playlist is missing. The audio receiver uses this to
        // ignore broadcasts about other playlists.
        boolean result = false;

        if ( audioService != null && playlist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist( servicePlaylist );
        }

        return result;
    }

    /* Receives broadcasts from the audio cache service. */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        final Podcast12954 mPodcast;

        public AudioCacheServiceReceiver( Podcast12954 podcast )
        {
            super();
            this.mPodcast = podcast;
        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
            final Podcast12954 podcast2 = this.mPodcast;
            final String action = intent.getAction();

            // Cache status changed for some URI: redrawing lets each row pick up its new download
            // state.
            if ( "com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE".equals( action ) )
            {
                BaseAdapter adapter = (BaseAdapter) podcast2.getListAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else
                if ( "com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED".equals( action ) ||
                    "com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) )
                {
                    // If the downloaded file is in the playlist and autoplay was requested,
                    // tell the audio service to play it.
                    //
                    final String url = intent.getStringExtra( "com.calrera.lagurohanilirik.extra.FROM_URI" );
                    // Autoplay needs the finished URI to be in this playlist. The service gets the
                    // playlist first so the TRACK_INDEX in the PLAY intent refers to it. Binding
                    // afterwards ensures a service reference exists even if the download finished
                    // before any bind.
                    if ( url != null && url.length() > 0 )
                    {
                        final int index = podcast2.playlist != null ? podcast2.playlist.indexOfUrl( url ) : -1;
                        if ( index != -1 )
                            if ( intent.getBooleanExtra( "com.calrera.lagurohanilirik.extra.AUTOPLAY", false ) )
                            {
                                if ( podcast2.audioService != null )
                                {
                                    podcast2.audioService.setPlaylist( podcast2.playlist );
                                    podcast2.audioService.updatePlaylist();
                                    podcast2.audioService.setCacheEnabled( true );
                                }

                                Intent audioIntent = new Intent( "com.calrera.lagurohanilirik.audio.action.PLAY", null,
                                    podcast2, AudioService.class );
                                audioIntent.putExtra( "com.calrera.lagurohanilirik.extra.TRACK_INDEX", index );
                                audioIntent.putExtra( "com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2 );
                                podcast2.startService( audioIntent );

                                podcast2.startAudioService();
                            }
                    }
                }
                else
                    if ( "com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED".equals( action ) )
                    {
                        // Delete completed - display toast.
                        //
                        final String from = intent.getStringExtra( "com.calrera.lagurohanilirik.extra.FROM_URI" );
                        // The cache service is shared, so the toast appears only when the deleted
                        // URI belongs to this playlist.
                        if ( from != null && from.length() > 0 )
                            if ( podcast2.playlist != null )
                                if ( podcast2.playlist.indexOfUrl( from ) != -1 )
                                    Toast.makeText( podcast2, R.string.downloaded_file_deleted,
                                        Toast.LENGTH_LONG ).show();
                    }

                    else
                        if ( "com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED".equals( action ) )
                        {
                            // Cache file for this podcast was loaded: refresh the list.
                            //
                            String filename = intent.getStringExtra( "com.calrera.lagurohanilirik.extra.FILENAME" );
                            // Other podcasts' cache files are ignored. For this one,
                            // reconciliation starts and the list redraws immediately, and again
                            // when the task finishes.
                            if ( filename != null && filename.equals( FILENAME_CACHE ) )
                            {
                                podcast2.startCacheLoad();
                                BaseAdapter adapter = (BaseAdapter) podcast2.getListAdapter();
                                if ( adapter != null )
                                    adapter.notifyDataSetChanged();
                            }
                        }

                        else
                            if ( "com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED".equals( action ) )
                            { }

                            // Display error message from the cache service.
                            //
                            else
                                if ( "com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR".equals( action ) )
                                {
                                    // Errors are shown raw. An empty or missing message produces
                                    // no toast.
                                    final String errorMessage = intent.getStringExtra( "com.calrera.lagurohanilirik.extra.ERROR_MESSAGE" );
                                    if ( errorMessage != null && errorMessage.length() > 0 )
                                        Toast.makeText( podcast2, errorMessage, Toast.LENGTH_LONG ).show();
                                }
        }
    }

    /* Receives broadcasts from the audio service. */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        final Podcast12954 mPodcast;

        public AudioServiceReceiver( Podcast12954 podcast )
        {
            super();
            this.mPodcast = podcast;
        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
            final Podcast12954 podcast2 = this.mPodcast;
            final String action = intent.getAction();

            // Only handle broadcasts while the service plays this activity's playlist.
            //
            if ( podcast2.isPlayingThisPlaylist() )
            {
                if ( "com.calrera.lagurohanilirik.broadcast.STATE_CHANGED".equals( action ) )
                {
                    String playerStateName = intent.getStringExtra( "com.calrera.lagurohanilirik.extra.STATE" );
                    int playerType = intent.getIntExtra( "com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 0 );
                    BaseAdapter adapter = (BaseAdapter) podcast2.getListAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else
                    if ( "com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED".equals( action ) )
                    {
                        if ( podcast2.seekBar != null )
                        {
                            // The seek bar and the time text always show the same millisecond
                            // position.
                            int progress = intent.getIntExtra( "com.calrera.lagurohanilirik.extra.SEEK_POSITION", 0 );
                            podcast2.seekBar.setProgress( progress );
                            podcast2.updateCurrentTime( FormatUtils.formatMillis( progress ) );
                        }
                    }

                    else
                        if ( "com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
                        { }

                        else
                            if ( "com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED".equals( action ) )
                            { }

                            else
                                if ( "com.calrera.lagurohanilirik.broadcast.ERROR".equals( action ) )
                                {
                                    // Playback errors replace the status line and are stored in
                                    // statusText, so they survive rotation.
                                    String errorMessage = intent.getStringExtra( "com.calrera.lagurohanilirik.extra.ERROR_MESSAGE" );
                                    if ( errorMessage != null )
                                        podcast2.setTrackTitle( errorMessage );
                                }
            }
        }
    }

    /* Receives broadcasts from the set-ringtone service. */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        final Podcast12954 mPodcast;

        public SetRingtoneReceiver( Podcast12954 podcast )
        {
            super();
            this.mPodcast = podcast;
        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();

            if ( "com.calrera.lagurohanilirik.SetRingtoneService.RINGTONE_SET".equals( action ) )
            { }
            else
                if ( "com.calrera.lagurohanilirik.SetRingtoneService.ERROR".equals( action ) )
                { }
        }
    }

    /* Receives broadcasts from the playlist manager. */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        final Podcast12954 mPodcast;

        public PlaylistManagerReceiver( Podcast12954 podcast )
        {
            super();
            this.mPodcast = podcast;
        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // Playlist has loaded. If available, use it as current playlist.
            //
            if ( "com.calrera.lagurohanilirik.Podcast12954.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // The service gets the loaded playlist when it has none or already uses this playlist.
                //
                boolean updating = this.mPodcast.audioService != null &&
                    ( this.mPodcast.audioService.getPlaylist() == null ||
                        this.mPodcast.audioService.getPlaylist().isSamePlaylist( this.mPodcast.playlist ) );

                RepeatMode repeatMode = PodcastPreferences.getRepeatMode( this.mPodcast );
                ShuffleMode shuffleMode = this.mPodcast.getShuffleMode();

                Playlist playlist2 = Podcast12954_PlaylistManager.getCurrentPlaylist();
                if ( playlist2 != null )
                {
                    this.mPodcast.playlist = playlist2;
                    this.mPodcast.playlist.setRepeatMode( repeatMode );
                    this.mPodcast.playlist.setShuffleMode( shuffleMode );

                    this.mPodcast.updateServicePlaylist( this.mPodcast.playlist );
                    this.mPodcast.updateListAdapter( this.mPodcast.getListView() );
                    // A freshly loaded playlist is saved straight back, so its file is rewritten
                    // in the current format.
                    this.mPodcast.savePlaylist();

                    if ( updating )
                    {
                        this.mPodcast.audioService.setPlaylist( this.mPodcast.playlist );
                        this.mPodcast.audioService.updatePlaylist();
                    }

                    // Rebuilds the options menu so go-to-current visibility matches the new
                    // playlist.
                    this.mPodcast.invalidateOptionsMenu();
                }
            }

            // Playlist is not available; expand playlist. A later broadcast
            // will result in playlist being loaded and used.
            //
            else
                if ( "com.calrera.lagurohanilirik.Podcast12954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
                    this.mPodcast.expandPlaylist();

                else
                    if ( "com.calrera.lagurohanilirik.Podcast12954.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
                    {
                        // The service gets the expanded playlist when it has none or already uses this playlist.
                        //
                        boolean updating = this.mPodcast.audioService != null &&
                            ( this.mPodcast.audioService.getPlaylist() == null ||
                                this.mPodcast.audioService.getPlaylist().isSamePlaylist( this.mPodcast.playlist ) );

                        // Same installation as the loaded case but without saving, since the
                        // expand request already asked the manager to save. The spinner is hidden
                        // even when no playlist came back.
                        RepeatMode repeatMode = PodcastPreferences.getRepeatMode( this.mPodcast );
                        ShuffleMode shuffleMode = this.mPodcast.getShuffleMode();

                        Playlist playlist2 = Podcast12954_PlaylistManager.getCurrentPlaylist();
                        if ( playlist2 != null )
                        {
                            this.mPodcast.playlist = playlist2;
                            this.mPodcast.playlist.setRepeatMode( repeatMode );
                            this.mPodcast.playlist.setShuffleMode( shuffleMode );

                            this.mPodcast.updateServicePlaylist( this.mPodcast.playlist );
                            this.mPodcast.updateListAdapter( this.mPodcast.getListView() );

                            if ( updating )
                            {
                                this.mPodcast.audioService.setPlaylist( this.mPodcast.playlist );
                                this.mPodcast.audioService.updatePlaylist();
                            }

                            this.mPodcast.invalidateOptionsMenu();
                        }

                        this.mPodcast.hideRefreshProgress();
                    }

                    else
                        if ( "com.calrera.lagurohanilirik.Podcast12954.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
                        {
                        }
                        else
                            if ( "com.calrera.lagurohanilirik.Podcast12954.PlaylistManager.broadcast.ERROR".equals( action ) )
                            {
                                String status = intent.getStringExtra( "com.calrera.lagurohanilirik.PlaylistManager.extra.STATUS" );
                                if ( status != null )
                                {
                                    // The status extra must be the exact name of a
                                    // PlaylistStatus constant. Enum.valueOf throws
                                    // IllegalArgumentException for any other string.
                                    PlaylistStatus statusValue = PlaylistStatus.valueOf( status );
                                    // Only a failed expansion stops the spinner. Other error
                                    // statuses leave the UI unchanged.
                                    switch ( statusValue )
                                    {
                                        case ERROR_EXPANDING:
                                            this.mPodcast.hideRefreshProgress();
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }
        }
    }

    /* Connection to the audio service. It alone sets audioService and serviceBound. */
    static class PlaybackServiceConnection
        implements ServiceConnection
    {
        final Podcast12954 mPodcast;

        PlaybackServiceConnection( Podcast12954 podcast )
        {
            this.mPodcast = podcast;
        }

        @Override
        public void onServiceConnected( ComponentName name, IBinder binder )
        {
            // The binder is cast to the service's own binder type. Once bound, serviceBinding
            // drops so a later onStop sees only the bound state.
            mPodcast.audioService = ( (AudioService.AudioServiceBinder) binder ).getService();
            mPodcast.serviceBound = true;
            mPodcast.serviceBinding = false;
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // Called when the service's process goes away, not on unbind. The connection stays
            // registered, and Android may reconnect it later.
            mPodcast.audioService = null;
            mPodcast.serviceBound = false;
        }
    }

    /* Connection to the cache service: hands it to the list and selects this podcast's cache file. */
    static class CacheServiceConnection
        implements ServiceConnection
    {
        final Podcast12954 mPodcast;

        CacheServiceConnection( Podcast12954 podcast )
        {
            this.mPodcast = podcast;
        }

        @Override
        public void onServiceConnected( ComponentName name, IBinder binder )
        {
            // The adapter is refreshed first so rows can show cache state, then this podcast's
            // cache file is selected. A LOADED broadcast naming that file starts the
            // reconciliation task.
            mPodcast.cacheService = ( (AudioCacheService.AudioCacheServiceBinder) binder ).getService();
            mPodcast.cacheBound = true;
            mPodcast.cacheBinding = false;
            mPodcast.updateListAdapter( mPodcast.getListView() );
            mPodcast.cacheService.select( FILENAME_CACHE );
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            mPodcast.cacheService = null;
            mPodcast.cacheBound = false;
        }
    }

    /* Timer tick, off the UI thread: runs progressRunnable on the UI thread. */
    static class ProgressTimerListener
        implements Runnable
    {
        final Podcast12954 mPodcast;

        ProgressTimerListener( Podcast12954 podcast )
        {
            this.mPodcast = podcast;
        }

        @Override
        public void run()
        {
            // Timer ticks run off the UI thread, and views may be touched only on it.
            mPodcast.runOnUiThread( mPodcast.progressRunnable );
        }
    }

    /* Shows the service's play position on the seek bar and time text, when there is a seek bar. */
    static class ProgressRunnable
        implements Runnable
    {
        final Podcast12954 mPodcast;

        ProgressRunnable( Podcast12954 podcast )
        {
            this.mPodcast = podcast;
        }

        @Override
        public void run()
        {
            // Does nothing while the seek bar or the service is missing, so ticks after onStop or
            // before binding are harmless.
            if ( mPodcast.seekBar != null && mPodcast.audioService != null )
            {
                int position = mPodcast.audioService.getPosition();
                mPodcast.seekBar.setProgress( position );
                mPodcast.updateCurrentTime( FormatUtils.formatMillis( position ) );
            }
        }
    }

    /* Fills the track info from the fetched metadata and swaps the progress dialog for the info dialog. */
    static class MetadataRunnable
        implements Runnable
    {
        final Podcast12954 mPodcast;
        final AudioItem mItem;
        final ListenerStats mMetadata;

        MetadataRunnable( Podcast12954 podcast, AudioItem item, ListenerStats metadata )
        {
            this.mPodcast = podcast;
            this.mItem = item;
            this.mMetadata = metadata;
        }

        @SuppressWarnings( "deprecation" )
        @Override
        public void run()
        {
            // Removing the progress dialog instead of dismissing it makes the next info request
            // create a fresh one.
            mPodcast.applyStreamMetadata( mItem, mMetadata );
            // Set before showing: onPrepareDialog fills the dialog only while it is true.
            mPodcast.showingTrackInfo = true;
            mPodcast.removeDialog( DIALOG_GETTING_TRACK_INFO );
            mPodcast.showDialog( DIALOG_TRACK_INFO );
        }
    }

    /* OK of the track info dialog: it is no longer showing. */
    static class DialogOkListener
        implements DialogInterface.OnClickListener
    {
        final Podcast12954 mPodcast;

        DialogOkListener( Podcast12954 podcast )
        {
            this.mPodcast = podcast;
        }

        @Override
        public void onClick( DialogInterface dialog, int which )
        {
            // Resetting the offset here means reopening the dialog later starts at the top rather
            // than at the old position.
            mPodcast.showingTrackInfo = false;
            mPodcast.trackInfoScrollY = 0;
        }
    }

    /* Cancel of the track info dialog: it is no longer showing. */
    static class DialogCancelListener
        implements DialogInterface.OnCancelListener
    {
        final Podcast12954 mPodcast;

        DialogCancelListener( Podcast12954 podcast )
        {
            this.mPodcast = podcast;
        }

        @Override
        public void onCancel( DialogInterface dialog )
        {
            mPodcast.showingTrackInfo = false;
            mPodcast.trackInfoScrollY = 0;
        }
    }

    /* Cancel of the progress dialog: stops the fetch and forgets its item. */
    static class ProgressCancelListener
        implements DialogInterface.OnCancelListener
    {
        final Podcast12954 mPodcast;

        ProgressCancelListener( Podcast12954 podcast )
        {
            this.mPodcast = podcast;
        }

        @Override
        public void onCancel( DialogInterface dialog )
        {
            // cancel(true) interrupts the task's thread if running. The later callback, if any,
            // still goes through applyMetadata, which expects these fields may already be null.
            if ( mPodcast.trackLoadTask != null )
                mPodcast.trackLoadTask.cancel( true );
            mPodcast.trackLoadTask = null;
            mPodcast.trackInfoItem = null;
        }
    }

    /* Restores the saved scroll offset of the track info dialog. */
    static class ScrollRunnable
        implements Runnable
    {
        final Podcast12954 mPodcast;
        final ScrollView mScrollView;

        ScrollRunnable( Podcast12954 podcast, ScrollView scrollView )
        {
            this.mPodcast = podcast;
            this.mScrollView = scrollView;
        }

        @Override
        public void run()
        {
            // Rechecked because the dialog may have closed between posting and running this.
            if ( mPodcast.showingTrackInfo )
                mScrollView.scrollTo( 0, mPodcast.trackInfoScrollY );
        }
    }

    /* Result of a stream's status page. A page that failed is remembered in lastHtml. */
    static class StreamInfoCallback
        implements StreamInfoListener
    {
        final Podcast12954 mPodcast;
        final AudioItem mItem;

        StreamInfoCallback( Podcast12954 podcast, AudioItem item )
        {
            this.mPodcast = podcast;
            this.mItem = item;
        }

        @Override
        public void onStreamInfo( ListenerStats stats )
        {
            mPodcast.applyMetadata( mItem, stats );
        }

        @Override
        public void onStreamInfoFailed()
        {
            // The failed URI is remembered so the next info request for the same stream skips the
            // network and shows empty stats. A different stream URI is fetched again.
            mPodcast.lastHtml = mItem.getUri();
            mPodcast.applyMetadata( mItem, ListenerStats.empty() );
        }
    }

    /* Result of reading an asset or remote file: the dialog shows the item's own title and description. */
    static class TrackInfoCallback
        implements TrackTagsListener
    {
        final Podcast12954 mPodcast;
        final AudioItem mItem;

        TrackInfoCallback( Podcast12954 podcast, AudioItem item )
        {
            this.mPodcast = podcast;
            this.mItem = item;
        }

        @Override
        public void onTrackTags( String title, String artist, String album, String year )
        {
            // The read tags are not used: the dialog shows the playlist's title and description. A
            // successful read only decides success over the error dialog.
            mPodcast.applyMetadata( mItem, ListenerStats.empty() );
        }

        @Override
        public void onTrackTagsFailed()
        {
            // Clears the fetch state before posting, as the asset-open failure in onPrepareDialog
            // does.
            mPodcast.trackLoadTask = null;
            mPodcast.trackInfoItem = null;
            mPodcast.uiHandler.post( new AssetErrorRunnable( mPodcast, mItem ) );
        }
    }

    /* The track info could not be read: the progress dialog gives way to the error dialog. */
    static class AssetErrorRunnable
        implements Runnable
    {
        final Podcast12954 mPodcast;

        AssetErrorRunnable( Podcast12954 podcast, AudioItem item )
        {
            this.mPodcast = podcast;
        }

        @SuppressWarnings( "deprecation" )
        @Override
        public void run()
        {
            // The progress dialog is removed first so only the error dialog remains on screen.
            mPodcast.removeDialog( DIALOG_GETTING_TRACK_INFO );
            mPodcast.showDialog( DIALOG_ERROR );
        }
    }

    /* The progress dialog was shown without an item: it closes. */
    static class NoItemRunnable
        implements Runnable
    {
        final Podcast12954 mPodcast;

        NoItemRunnable( Podcast12954 podcast )
        {
            this.mPodcast = podcast;
        }

        @SuppressWarnings( "deprecation" )
        @Override
        public void run()
        {
            // No item means nothing to fetch, so the progress dialog simply closes.
            mPodcast.removeDialog( DIALOG_GETTING_TRACK_INFO );
        }
    }

    /* Once the cache file is loaded, items whose downloaded file is gone become READY again; then the rows redraw. */
    static class LoadCacheTask
        extends AsyncTask<Void, Void, Void>
    {
        final Podcast12954 mPodcast;

        LoadCacheTask( Podcast12954 podcast )
        {
            this.mPodcast = podcast;
        }

        @Override
        protected Void doInBackground( Void... params )
        {
            // Runs off the UI thread. It walks the playlist and stops early once cancelled. An
            // item the cache records as downloaded but whose file is gone from disk is marked
            // incomplete and READY. For example, a deleted file makes its row offer Download
            // again.
            AudioCacheService service = mPodcast.cacheService;
            Playlist playlist = mPodcast.playlist;
            if ( service != null && playlist != null )
                for ( int i = 0; i < playlist.size() && !isCancelled(); i++ )
                {
                    String uri = playlist.getUri( i );
                    if ( service.isCached( uri ) && !mPodcast.isDownloadedFilePresent( uri ) )
                    {
                        service.setCompleted( uri, false );
                        service.setStatus( uri, CacheStatus.READY );
                    }
                }
            return null;
        }

        @Override
        protected void onPostExecute( Void result )
        {
            // onPostExecute runs on the UI thread, so the redraw is safe even though the loop ran
            // in the background.
            BaseAdapter adapter = (BaseAdapter) mPodcast.getListAdapter();
            if ( adapter != null )
                adapter.notifyDataSetChanged();
        }
    }
}
