/*
 * Shows one track of this podcast's playlist and drives playback and caching for it through two
 * bound services, the player and the audio cache. onStart loads the playlist, shows the track
 * chosen by the saved index or the launching intent, binds both services and registers three
 * broadcast receivers; onStop saves the cache file and undoes the rest, so service fields are
 * usable only between those calls. Buttons, the context menu and the options menu lead to
 * startPlayback, pausePlayback or the cache service. The services answer through broadcasts that
 * the receivers pass back to playTrack, setStatusText, updateProgress and updateMenuItems, all
 * keyed on currentTrackIndex.
 */
package com.calrera.lagurohanilirik;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast12950_Episode extends SherlockActivity {
    /**
     * Shared by all instances; looked up once in onCreate for the action bar's grid icon.
     */
    private static ResourceLookup resourceHelper = new ResourceLookup();

    /**
     * Cache file that onStop saves and the cache connection selects when the service has nothing
     * loaded; the cache receiver refreshes the menus only for LOADED broadcasts naming it.
     */
    public static final String CACHE_FILENAME = "Podcast12950_cache.dat";
    /**
     * Bundle key under which onSaveInstanceState stores currentTrackIndex and onCreate reads it
     * back.
     */
    private static final String CURRENT_TRACK_INDEX_KEY = "Track";

	/**
	 * Player type sent with the PLAY and START intents; the player receiver accepts state
	 * broadcasts only when they carry the same value.
	 */
	static final int PLAYER_TYPE = 2;

    /**
     * Static flag gating the download entries of the context menu and the cache items in
     * onPrepareOptionsMenu for every instance.
     */
    private static boolean optionsEnabled = true;

	private ImageView backgroundImage;

    /**
     * Looked up lazily by setCurrentTime; startProgressTimer does nothing until that lookup has
     * happened once.
     */
    TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Cleared in onStop and looked up again on the next status update.
     */
    private TextView statusText;
    /**
     * Shared with the receivers, the position loop and the seek listener; onStop clears it and
     * getSeekBar or updateProgress look it up again.
     */
    SeekBar seekBar;
    /**
     * Looked up lazily by the download and cache receivers, which fill or hide it.
     */
    ProgressBar downloadProgress;

    /**
     * Cached view references; updatePlayButtons shows one of the two buttons and points clicks on
     * the buttons area at the matching listener.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Options menu items saved by onCreateOptionsMenu; they stay null until the menu exists, and
     * each updater checks for that.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Each receiver is created and registered in onStart only while null, and unregistered and
     * nulled in onStop, so each is registered at most once at a time.
     */
    private Podcast12950_Episode$AudioServiceReceiver audioServiceReceiver;
    private Podcast12950_Episode$AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast12950_Episode$FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * -1 means no track is shown; it is saved across recreation and compared with the player's and
     * playlist's track indexes.
     */
    int currentTrackIndex = -1;

    // Index of this podcast's section, looked up on first creation
    int themeId = -1;

    // Whether the share action is shown in the options menu
    private boolean showShareAction = false;

    // The media to be played
    Playlist playlist;
    // The default play mode
    PlayMode playMode = PlayMode.STREAM;

    // The background service that runs the player
    AudioService audioService;
    /**
     * True from onServiceConnected until onStop or a disconnection.
     */
    boolean audioServiceBound;
    /**
     * Set when bindService is called and cleared on connection; together with audioServiceBound it
     * keeps onStart from binding twice and lets onStop release a pending bind.
     */
    private boolean audioServiceBindRequested;

    // The background service that manages the cache
    AudioCacheService audioCacheService;
    /**
     * True when the cache service had nothing loaded on connection and had to select the cache
     * file, false when it was already loaded.
     */
    boolean cacheFlag;
    boolean audioCacheBound;
    /**
     * Same role as audioServiceBindRequested, for the cache service binding.
     */
    private boolean audioCacheBindRequested;

    // Handlers and listeners

    // Listen for Play button clicks
    private PlayClickListener playClickListener = new PlayClickListener(this);

    // Listen for Pause button clicks
    private PauseClickListener pauseClickListener = new PauseClickListener(this);


    // Connection to AudioService
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

    // Connection to AudioCacheService
    private ServiceConnection audioCacheServiceConnection = new AudioCacheServiceConnection(this);


    // Handler for delayed status updates
    final Handler handler = new Handler();
    // Timer for the playback progress display
    private ProgressTimer progressTimer = new ProgressTimer(new Podcast12950_Episode$ProgressTimerCallback(this));
    // Updates the playback position while playing
    Runnable positionUpdater = new PositionUpdater(this);

    /**
     * Adds an entry only if none with the same id exists, so adding id 16 twice still leaves a
     * single Pause entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, stringId);
        }
    }

    /**
     * Looks the bar up only while the field is null, since onStop clears it; callers still check
     * for null in case the layout has no seek bar.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The cache's status for the file wins; the default is used when no cache is bound or the
     * cache reports NONE, e.g. a file marked DOWNLOADING keeps that label while one with NONE gets
     * PLAYING.
     */
    final CacheStatus resolveStatus(String file, CacheStatus defaultStatus) {
        CacheStatus status = CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(file);
        }
        if (status == CacheStatus.NONE) {
            status = defaultStatus;
        }

        return status;
    }

    /**
     * Shows the specified playlist track
     *
     * @param trackIndex
     *            The playlist track to be shown
     */
    void playTrack(int trackIndex) {
        // Nothing changes, not even currentTrackIndex, when there is no playlist or no item at the
        // given index.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
            	// Set the current track index
                currentTrackIndex = trackIndex;
                
                String displayTitle = item.getTitle();
                String displayDescription = item.getDescription();
                String displayDate = "";
                // An empty or missing date hides the date view; a date DateParser cannot read is
                // shown as the raw string.
                if (item.getDate() != null && item.getDate().length() > 0) {
                    Date dt = DateParser.parse(item.getDate());
                    Date now = new Date();
                    if (dt != null) {
                        // Renders the date relative to now in minute steps, with abbreviated
                        // relative words and month names.
                        CharSequence timeSpanText = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        displayDate = timeSpanText.toString();
                    }
                    else {
                        displayDate = item.getDate();
                    }
                }
                    
                TextView view;
                view = (TextView) findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(displayTitle);
                }

                view = (TextView) findViewById(R.id.track_text);
                String displayTrackNumber = null;
                if (currentTrackIndex != -1 && playlist != null) {
                	// Shown one-based: index 0 of a 12-item playlist reads as item 1 of 12 through
                	// the x_of_y string.
                	displayTrackNumber = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
                }
                // The track line is hidden when there is no number to show.
                if (displayTrackNumber == null) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                else {
                    if (view != null) {
                        view.setText(displayTrackNumber);
                        view.setVisibility(View.VISIBLE);
                    }
                }

                view = (TextView) findViewById(R.id.date_text);
                if (displayDate == null || displayDate.length() == 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                else {
                    if (view != null) {
                        view.setText(displayDate);
                        view.setVisibility(View.VISIBLE);
                    }
                }

                view = (TextView) findViewById(R.id.description_text);
                if (view != null) {
                    // A null description shows the no_description text instead of a blank view.
                    if (displayDescription != null) {
                        view.setText(displayDescription);
                    }
                    else {
                    	view.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = (View) findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                
                // With the name empty, the else branch below runs and the artist heading, line and
                // text are hidden.
                String displayArtistName = "";

                if (!"".equals(displayArtistName)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(displayArtistName);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Update the cache status label
                updateStatusFor(item.getUri());

                // Duration is in seconds: 95 gives a total time from formatSeconds and a seek bar
                // max of 95000, the millisecond scale the player reports positions in.
                if (item.getDuration() > 0) {
                    setTotalTime(FormatUtils.formatSeconds(item.getDuration()));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.getDuration() * 1000);
                    }
                }

                // Runs after the max is set, because SeekBar clamps progress to its max and a
                // saved position would otherwise be cut short.
                restoreSavedProgress(item.getUri());
             
                // Both menu updates run after currentTrackIndex changes, since they compare it
                // with the playlist's current index and read the new track's cache status.
                updateGotoMenu();
                updateMenuItems();

                // With a bound player the screen also mirrors its current state, using the same
                // steps as the player receiver's state branch; without one only the cached values
                // set above remain.
                if (audioService != null) {
                    updatePlayButtons(audioService.isPlaying());

                    PlayerState currentState = audioService.getState();
                    // Update the player progress
                    if (currentState == PlayerState.Playing) {
                        updateProgress();
                        startProgressTimer();
                        // Update the download or cache status
                        setStatusText(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
                    }
                    else if (currentState == PlayerState.Paused) {
                        pauseProgressTimer();
                        setStatusText(CacheStatus.PAUSED);
                    }
                    else if (currentState == PlayerState.Stopped) {
                        resetProgress();
                        startProgressTimer();
                        setStatusText(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
                    }
                    else if (currentState == PlayerState.Preparing) {
                        startProgressTimer();
                        if (playlist != null) {
                        	AudioItem currentAudioItem = playlist.getItem(currentTrackIndex);
                        	if (currentAudioItem != null) {
	                        	if (currentAudioItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(currentAudioItem.getUri()))) {
	                                setStatusMessage(getString(R.string.buffering));
	                            }
                        	}
                        }
                    }
                }

                String title = "Podcast (" + ActionBarHelper.getTitle(this, themeId) + ")";
            }
        }
    }

    // ------------------------------------------------------------
    // Audio service
    // ------------------------------------------------------------
    void startAudioService(Intent intent) {
        // Ensure the audio service is running so it continues to run when we unbind
        startService(intent);

        // Only an unbound screen binds; an already bound one refreshes the progress at once, since
        // no connection callback will follow.
        if (!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateProgress();
        }
    }


    /**
     * Lazy lookup of the status view, because onStop clears the field.
     */
    void setStatusText(CacheStatus cacheStatus) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY blank the line; every other status shows its label text.
            if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * True when the player holds this screen's playlist, whatever track it is on;
     * isPlayingCurrentTrack also compares the track index.
     */
    private boolean isPlaylistTrackActive() {
        boolean result = false;

        if (audioService != null) {
            Playlist playlist = this.playlist;
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Chooses how to play the shown track: local, asset and live items go straight to the player,
     * cached downloadable items play from the cache, uncached ones stream in STREAM mode and
     * otherwise start a download with the same flags as Download and play. External links, items
     * that are not downloadable and calls without a valid track index do nothing.
     */
    private void startPlayback(PlayMode playMode) {
        boolean isPlayableFile;
        String file;
        Intent intent;
        int seekTo;

        boolean startOver = true;

        if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
            // The player gets this playlist before the intent is sent, so the track index in the
            // intent refers to it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.updatePlaylist();
                audioService.setCacheEnabled(startOver);
            }

            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                // Files and live streams are handed to the player directly
                isPlayableFile = item.isLocal() || item.isAsset() || item.isLiveStream();

                if (isPlayableFile) {
                    intent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", PLAYER_TYPE);

                    // The start point is the seek bar's position in milliseconds, e.g. 30000 after
                    // restoreSavedProgress put back a saved position of 30 s.
                    seekTo = getSeekPosition();

                    intent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", seekTo);

                    // Remember the requested position in the audio cache
                    if (audioCacheService != null) {
                        // Stored before playing so the cache remembers where this play began.
                        audioCacheService.setIndex(item.getUri(), seekTo);
                    }

                    setStatusText(CacheStatus.PLAYING);

                    startAudioService(intent);
                }
                else if (!item.isExternalLink() && item.isDownloadable()) {
                    // The file is downloadable
                    if (audioCacheService != null) {
                        // A cached copy is played even when the play mode is STREAM.
                        if (audioCacheService.isCached(item.getUri())) {
                            intent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", currentTrackIndex);
                            intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", PLAYER_TYPE);

                            seekTo = getSeekPosition();

                            intent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", seekTo);

                            // Remember the requested position in the audio cache
                            audioCacheService.setIndex(item.getUri(), seekTo);

                            // The player's current item must be this track before it is asked
                            // whether it is streaming; only then does the label stay STREAMING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
                                // The player is still streaming this file
                                setStatusText(CacheStatus.STREAMING);
                            }
                            else {
                                setStatusText(CacheStatus.PLAYING);
                            }

                            startAudioService(intent);
                        }
                        else if (playMode == PlayMode.STREAM) {
                            // STREAM mode plays from the network because the file is not cached.
                            intent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", currentTrackIndex);
                            intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", PLAYER_TYPE);

                            seekTo = getSeekPosition();

                            intent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", seekTo);

                            // Remember the requested position in the audio cache
                            audioCacheService.setIndex(item.getUri(), seekTo);

                            // PLAYING is shown only when the player is on this file and already
                            // reading the cache; in every other case the label says STREAMING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingCached()) {
                                // The player is already playing this file from the cache
                                setStatusText(CacheStatus.PLAYING);
                            }
                            else {
                                setStatusText(CacheStatus.STREAMING);
                            }

                            startAudioService(intent);
                        }
                        else if (isDownloadable(item.getUri())) {
                            // Reached in download-first mode for a file whose status is not
                            // queued, downloading, downloaded or playing; in those states this
                            // branch is skipped and nothing happens.
                            file = item.getUri();
                            if (file != null && file.length() > 0) {
                                // Downloads need external storage; without it a toast explains and
                                // nothing is requested.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // Start downloading the file and remember the requested position
                                    audioCacheService.setIndex(item.getUri(), getSeekPosition());

                                    // A false result means the download could not start, reported
                                    // by a toast.
                                    if (!audioCacheService.download(file, false, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else {
                        // Without a bound cache service a downloadable item can be neither played
                        // nor downloaded from here.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Looks up the three views lazily, then shows one of play or pause and routes clicks on the
     * whole buttons area to the matching action.
     */
    void updatePlayButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }

        // When playing, a click on the buttons area pauses
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Is the file queued or being downloaded?
     */
    private boolean isDownloadingOrQueued(String file) {
        // True only for QUEUED or DOWNLOADING; false without a cache service.
        boolean result = false;

        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(file);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                result = true;
            }
        }

        return result;
    }

    /**
     * True when the cache's status for the file is anything but queued, downloading, downloaded or
     * playing, e.g. NONE, CANCELLED or ERROR; false without a cache service.
     */
    private boolean isDownloadable(String file) {
    	boolean result = false;
    	
    	if (audioCacheService != null) {
	        CacheStatus status = audioCacheService.getStatus(file); 
    		if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
    			result = true;
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Is the current track the track referred by the specified file URL?
     */
    final boolean isCurrentFile(String file) {
        // Null or empty names never count as current, which keeps an empty URI from matching
        // getCurrentUri's empty result.
        boolean result = false;
        String currentFile = null;

        if (file != null && file.length() > 0) {
            currentFile = getCurrentUri();
            if (file.equals(currentFile)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * True when the player holds this playlist and sits on the shown index, e.g. both at index 2;
     * false without a bound player.
     */
    private boolean isPlayingCurrentTrack() {
        boolean result = false;

        if (audioService != null) {
            Playlist playlist = this.playlist;
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                int currentTrackIndex = audioService.getTrackIndex();
                if (currentTrackIndex == this.currentTrackIndex) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Sends PAUSE only when the player is on this playlist and on the shown track, so a pause from
     * this screen does not reach another track.
     */
    final void pausePlayback() {
        boolean isPlaylistTrackActive = isPlaylistTrackActive();
        boolean isCurrentTrackIndex = false;

        if (isPlaylistTrackActive) {
            int currentTrackIndex = audioService.getTrackIndex();
            if (currentTrackIndex == this.currentTrackIndex) {
                isCurrentTrackIndex = true;
            }
        }
        if (isPlaylistTrackActive && isCurrentTrackIndex) {
            if (audioCacheService != null) {
                // The cache records PAUSED before the PAUSE intent goes out.
                audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            }

            startService(new Intent("com.calrera.lagurohanilirik.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Writes free text to the status line, for messages without a CacheStatus such as buffering,
     * deletions and errors.
     */
    final void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns the seek bar's progress in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        int result = 0;
        if (getSeekBar() != null) {
            result = seekBar.getProgress();
        }

        return result;
    }

    /**
     * Leaves the label as it is when the cache service is not bound.
     */
    final void updateStatusFor(String file) {
        CacheStatus cacheStatus = null;

        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getStatus(file);
            setStatusText(cacheStatus);
        }
    }

    /**
     * Returns the shown track's URI, or an empty string when there is no playlist or no item at
     * currentTrackIndex; the receivers drop empty URIs before comparing with it.
     */
    final String getCurrentUri() {
        String result = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                result = item.getUri();
            }
        }

        return result;
    }

    /**
     * Only a position above 0 is applied; 0 or an unbound cache leaves the bar as it is.
     */
    final void restoreSavedProgress(String file) {
        int cachedSeekPosition = 0;

        if (audioCacheService != null) {
            cachedSeekPosition = audioCacheService.getIndex(file);
            if (cachedSeekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(cachedSeekPosition);
                setCurrentTime(FormatUtils.formatMillis(cachedSeekPosition));
            }
        }
    }

    /**
     * Shows Go to current track only when a player holds this playlist, a track is shown and it
     * differs from the playlist's current track, e.g. showing track 2 while the playlist is at 5.
     */
    final void updateGotoMenu() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean isAudioService = audioService != null;
            boolean isInvalidIndex = currentTrackIndex == -1;
            boolean isValidTrack = isPlaylistTrackActive();
            boolean isPlaylistTrackIndex = playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
            
            boolean makeVisible = true;

            // The empty branch keeps makeVisible true; any other combination hides the item.
            if (isAudioService && !isInvalidIndex && isValidTrack && !isPlaylistTrackIndex) {

            }
            else {
                makeVisible = false;
            }

            // The menu is rebuilt only on a real change, so repeated calls with unchanged state
            // leave it alone.
            if (isVisible != makeVisible) {
                gotoCurrentTrackItem.setVisible(makeVisible);

                // Ensure options menu is re-created when it is next opened
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies cache-based visibility to the Download, Cancel and Delete items and rebuilds the
     * options menu once if any changed; without a cache service or playlist all three are hidden.
     */
    final void updateMenuItems() {
        boolean isVisible;
        boolean makeVisible;
        boolean invalidateOptions = false;

        if (audioCacheService != null && playlist != null) {
            boolean streamable = false;
            String file = getCurrentUri();

            AudioItem currentAudioItem = playlist.getItem(currentTrackIndex);
            // Streamable means downloadable and not cached yet; Download and Cancel appear only
            // for such tracks, while Delete depends only on the cache.
            streamable = currentAudioItem != null && currentAudioItem.isDownloadable() && !audioCacheService.isCached(file);

            if (this.downloadItem != null) {
                isVisible = this.downloadItem.isVisible();
                makeVisible = streamable && isDownloadable(file);

                if (isVisible != makeVisible) {
                    downloadItem.setVisible(makeVisible);
                    invalidateOptions = true;
                }
            }

            if (this.cancelDownloadItem != null) {
                isVisible = cancelDownloadItem.isVisible();
                // Cancel shows only while the cache status is DOWNLOADING.
                makeVisible = streamable && audioCacheService != null && audioCacheService.getStatus(file) == CacheStatus.DOWNLOADING;

                if (isVisible != makeVisible) {
                    this.cancelDownloadItem.setVisible(makeVisible);
                    invalidateOptions = true;
                }
            }

            if (this.deleteItem != null) {
                isVisible = this.deleteItem.isVisible();
                makeVisible = audioCacheService.isCached(getCurrentUri());

                if (isVisible != makeVisible) {
                    this.deleteItem.setVisible(makeVisible);
                    invalidateOptions = true;
                }
            }
        }
        else {
            // There is no valid track on the playlist
            if (downloadItem != null) {
                if (this.downloadItem.isVisible()) {
                    this.downloadItem.setVisible(false);
                    invalidateOptions = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidateOptions = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidateOptions = true;
                }
            }
        }

        // One rebuild covers all changes made above.
        if (invalidateOptions) {
            // Ensure options menu is re-created when it is next opened
            invalidateOptionsMenu();
        }
    }

    final void setCurrentTime(String formattedTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(formattedTime);
        }
    }

    private void setTotalTime(String formattedTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(formattedTime);
        }
    }

    /**
     * Moves the bar and the current time back to the start without touching the player.
     */
    final void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Copies the player's duration and position into the seek bar when the player is prepared on
     * this playlist and track; otherwise it shows the cache's saved position for the shown track.
     * It then attaches the seek listener and sets the play buttons. Nothing happens without a seek
     * bar or a bound player.
     */
    final void updateProgress() {
        boolean isPlaylistTrackActive = false;
        boolean isCurrentTrackIndex = false;

        // The bar is looked up on every call here, not only while the field is null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                isPlaylistTrackActive = true;
            }
            // Only the index is compared here; the playlist check above must hold too before the
            // player's values are used.
            if (audioService.getTrackIndex() == currentTrackIndex) {
                isCurrentTrackIndex = true;
            }

            if (audioService.isPrepared() && isPlaylistTrackActive && isCurrentTrackIndex) {
                seekBar.setMax(audioService.getDuration());
                int progress = audioService.getPosition();
                // A position of 0 or less shows as 0:00.
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatMillis(progress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int audioLength = 0;
                audioLength = audioService.getDuration();
                if (audioLength > 0) {
                    setTotalTime(FormatUtils.formatMillis(audioLength));
                }
                else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Starts the one-second position loop; PositionUpdater keeps reposting itself
                    // while the player plays.
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
            else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(currentTrackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int cachedSeekPosition = 0;
                    // Falls back to the position the cache saved for this URI, e.g. a saved 60000
                    // puts the bar 60 s in.
                    cachedSeekPosition = audioCacheService.getIndex(item.getUri());
                    if (cachedSeekPosition > 0) {
                        seekBar.setProgress(cachedSeekPosition);
                        setCurrentTime(FormatUtils.formatMillis(cachedSeekPosition));

                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener is attached on each refresh and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));

            boolean isPlaying = false;
            // Pause shows only when the player is playing this exact playlist and track.
            if (audioService.isPlaying() && isPlaylistTrackActive && isCurrentTrackIndex) {
               isPlaying = true;
            }

            updatePlayButtons(isPlaying);
        }
    }

    /**
     * Stops the timer without resetting the displayed time.
     */
    final void pauseProgressTimer() {
        if (progressTimer != null) {
            progressTimer.stop();
        }
    }

    final void startProgressTimer() {
        // The timer starts only once setCurrentTime has looked up the time view; until then this
        // call does nothing.
        if (progressTimer != null && currentTimeText != null) {
            progressTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // The hook runs before finish closes the screen.
        LifecycleHooks.onBackPressed(this);
        finish();
    }

    /**
     * Handles the ids added in onCreateContextMenu; download and delete go through the bound cache
     * service, or through a started service intent carrying the URI when it is not bound.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Context menu items
            case 11: // Download and play
                if (audioCacheService != null) {
                    // The arguments false, true match the AUTOPLAY true of the intent fallback
                    // below.
                    audioCacheService.download(getCurrentUri(), false, true);
                }
                else {
                    // Started rather than bound, so the request reaches the cache service even
                    // before this screen is connected.
                    Intent downloadServiceIntent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadServiceIntent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentUri());
                    downloadServiceIntent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", true);
                    startService(downloadServiceIntent);
                }
                break;
            case 12: // Download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false, false);
                }
                else {
                    Intent downloadServiceIntent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadServiceIntent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentUri());
                    downloadServiceIntent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
                    startService(downloadServiceIntent);
                }
                break;

            case 19: // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteAudio(getCurrentUri());
                }
                else {
                    Intent deleteServiceIntent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteServiceIntent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentUri());
                    startService(deleteServiceIntent);
                }
                break;

            case 14: // Stream
                // Stream forces STREAM mode, while Play below uses the mode read from the
                // preferences in onStart.
                startPlayback(PlayMode.STREAM);
                break;

            case 15: // Play
                startPlayback(playMode);
                break;

            case 16: // Pause
                // Pause applies only when the player is on this playlist and track; pausePlayback
                // checks the same again.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;

            case 13: // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                break;

            case 17: // Stop
                boolean isPlaylistTrackActive = isPlaylistTrackActive();
                // Stop is sent whenever the player holds this playlist, even if it is on a track
                // other than the one shown.
                if (isPlaylistTrackActive) {
                    startService(new Intent("com.calrera.lagurohanilirik.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;

            case 18: // Rewind
                isPlaylistTrackActive = isPlaylistTrackActive();
                if (isPlaylistTrackActive) {
                    // audioService is non-null here because isPlaylistTrackActive required it.
                    audioService.seekTo(0);

                    // Clear the saved seek position for this track
                    if (audioCacheService != null && playlist != null) {
                        // The saved position cleared is that of the playlist's current item rather
                        // than necessarily the shown track.
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setIndex(currentItem.getUri(), 0);
                        }
                    }

                    // If the player is cued up on this track, reset the position in the view
                    if (getSeekBar() != null) {
                        // The view is reset only if the shown track is the one the player is on.
                        boolean isCurrentTrackIndex = isPlayingCurrentTrack();

                        if (isCurrentTrackIndex) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;

            default:
                // Activate standard behavior for other menu items
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    // ------------------------------------------------------------
    // Activity
    // ------------------------------------------------------------

    @Override
    public void onCreate(Bundle bundle) {
        // Builds the view, wires the buttons and action bar, and shows a track if a playlist is
        // already set; onStart later loads the playlist and binds the services.
        super.onCreate(bundle);

        setContentView(R.layout.podcast_episode_podcast12950);

        // Tint the status text
        TextView cacheStatusText = (TextView) findViewById(R.id.status_text);
        if (cacheStatusText != null) {
            // A color string the parser rejects leaves the default text color in place.
            try {
                int color = ColorParser.parseColor("#fff2fe");
                cacheStatusText.setTextColor(color);
            } catch (IllegalArgumentException e) {
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Play, pause and the buttons area all open the same context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        int actionBarThemeIndex = this.themeId;
        // The section index is looked up only while it is still -1.
        if (actionBarThemeIndex == -1) {
        	this.themeId = actionBarThemeIndex = ActionBarHelper.getTitleId(this, "com.calrera.lagurohanilirik.Podcast12950");
        }

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            ActionBarHelper.setupActionBar(actionbar, true, resourceHelper.getResourceId(this, "button_grid"));

            // A negative index makes the app name the title.
            if (actionBarThemeIndex >= 0) {
                String actionBarThemeName = ActionBarHelper.getTitle(this, actionBarThemeIndex);
                ActionBarHelper.setTitle(actionbar, actionBarThemeName);
            }
            else {
                ActionBarHelper.setTitle(actionbar, getString(R.string.app_name));
            }
        }

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.podcast12950_background_image);
        	}

        View frostingView = (View) findViewById(R.id.background_frosting);
        if (frostingView != null) {
            // Fixed packed ARGB value for the frosting layer over the background image.
            frostingView.setBackgroundColor(2134061875);
        }

        // Restores the saved track index; the track is drawn here only if a playlist is already
        // set, otherwise onStart draws it.
        if (bundle != null) {
            int savedTrackIndex;

            savedTrackIndex = bundle.getInt(CURRENT_TRACK_INDEX_KEY);
            currentTrackIndex = savedTrackIndex;
            if (playlist != null && currentTrackIndex != -1) {
                int trackIndex = currentTrackIndex;
                playTrack(trackIndex);
            }
        }

        // With no saved track, the launching intent's TRACK_INDEX is shown after fetching the
        // current playlist.
        if (playlist != null && currentTrackIndex == -1) {
            int trackIndex = -1;
            Intent intent = getIntent();

            if (intent != null) {
                trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast12950_PlaylistManager.getCurrentPlaylist();
                playTrack(trackIndex);
            }
        }

        LifecycleHooks.onCreate(this);

        // Hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Builds the context menu from cache and player state; without a cache service or playlist
     * only the header is set. A streamable track gets download, cancel, stream, pause and stop
     * entries as they apply, any other track play, pause and stop; rewind and delete can be added
     * in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AudioItem currentAudioItem;
        boolean isDownloadable = false;

        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null) {
                if (playlist != null) {
                    currentAudioItem = playlist.getItem(currentTrackIndex);
                    boolean streamable = currentAudioItem != null && currentAudioItem.isDownloadable() && !audioCacheService.isCached(getCurrentUri());
                    if (streamable) {
                        // Network
                        if (optionsEnabled && isDownloadable(getCurrentUri())) {
                            isDownloadable = true;
                        }

                        if (isDownloadable) {
                            // Display download menu items
                            Podcast12950_Episode.addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                            Podcast12950_Episode.addMenuItem(menu, 12, R.string.audio_context_menu_download);
                        }

                        if (isDownloadingOrQueued(getCurrentUri())) {
                            // Display the cancel download menu item
                            Podcast12950_Episode.addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                        }

                        String file = getCurrentUri();
                        CacheStatus cacheStatus = null;

                        if (audioCacheService != null) {
                            cacheStatus = audioCacheService.getStatus(file);
                            // Stream is offered only when the track is not already streaming,
                            // downloading, downloaded, playing or paused.
                            if (cacheStatus != CacheStatus.STREAMING && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING
                                    && cacheStatus != CacheStatus.PAUSED) {
                                Podcast12950_Episode.addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                            }
                        }

                        // isPlayingCurrentTrack is checked first, so audioService is non-null when
                        // isPlaying is called.
                        if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                            Podcast12950_Episode.addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }

                        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            Podcast12950_Episode.addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                    else if (audioService != null) {
                        // Cached or not downloadable
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                            Podcast12950_Episode.addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                            Podcast12950_Episode.addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }

                        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            Podcast12950_Episode.addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                    else if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        // No player is bound here, so isPlayingCurrentTrack is false and Play is
                        // added without reading audioService.
                        Podcast12950_Episode.addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    // Rewind appears once the bar has moved past 0.
                    if (seekBar != null && seekBar.getProgress() > 0) {
                        Podcast12950_Episode.addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                    }

                    boolean deletable = audioCacheService.isCached(getCurrentUri());

                    if (deletable) {
                        Podcast12950_Episode.addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                    }
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Dialog 0 is the one the cache connection shows while the cache file is selected.
            case 0:
                dialog = DialogFactory.create(this);
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Save references to the menu items so we can update their visibility when switching tracks
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share entry is set up only when showShareAction is true; otherwise it is removed
        // from the menu.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");

                    String displayAudioTitle = "";
                    String albumTitle = getTitle().toString();
                    String shareText = "";

                    if (playlist != null) {
                        AudioItem currentShareItem = playlist.getItem(currentTrackIndex);
                        if (currentShareItem != null) {
                            displayAudioTitle = currentShareItem.getTitle();
                            String artistName = currentShareItem.getArtist();
                            String albumName = currentShareItem.getAlbum();
                            String releaseDate = currentShareItem.getDate();

                            boolean showArtist = false;
                            boolean showAlbum = false;
                            boolean showYear = false;

                            // Each switch sets its flag for any non-empty string; null counts as
                            // length 0.
                            switch (artistName != null ? artistName.length() : 0) {
                                case 0:
                                    break;
                                default:
                                    showArtist = true;
                                    break;
                            }

                            switch (albumName != null ? albumName.length() : 0) {
                                case 0:
                                    break;
                                default:
                                    showAlbum = true;
                                    break;
                            }

                            switch (releaseDate != null ? releaseDate.length() : 0) {
                                case 0:
                                    break;
                                default:
                                    showYear = true;
                                    break;
                            }

                            // Builds title (artist, album, date) from the parts present; e.g.
                            // artist and date give title (artist, date), album and date give title
                            // (album, date), and date alone gives title (date). An unreadable date
                            // is left out.
                            if (showArtist || showAlbum || showYear) {
                                displayAudioTitle += " (";

                                if (showArtist) {
                                    displayAudioTitle += artistName;
                                    if (showAlbum) {
                                        displayAudioTitle += ", " + albumName;
                                    }
                                    if (showYear) {
                                        Date releaseDateValue = DateParser.parse(releaseDate);
                                        if (releaseDateValue != null) {
                                            displayAudioTitle += ", " + DateUtils.formatDateTime(this, releaseDateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                                else if (showAlbum) {
                                    displayAudioTitle += albumName;
                                    if (showYear) {
                                        Date releaseDateValue = DateParser.parse(releaseDate);
                                        if (releaseDateValue != null) {
                                            displayAudioTitle += ", " + DateUtils.formatDateTime(this, releaseDateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }

                                if (showYear && !showArtist && !showAlbum) {
                                    Date releaseDateValue = DateParser.parse(releaseDate);
                                    if (releaseDateValue != null) {
                                        displayAudioTitle += DateUtils.formatDateTime(this, releaseDateValue.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }

                                displayAudioTitle += ")";
                            }

                            // The share text is the title line, a space and the track URI.
                            shareText = displayAudioTitle + " ";
                            shareText += currentShareItem.getUri();
                        }
                    }
                    else {
                        // Without a playlist the screen title is shared instead.
                        shareText = albumTitle;
                    }

                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // The text is wrapped in the listening_to string before it is shared.
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));

                    shareActionProvider.setShareIntent(shareIntent);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Common menu entries are added after the screen's own.
        ActionBarHelper.inflateCommonMenu(menuInflater, menu, true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The timer is stopped before the activity is torn down, and the background image's
        // drawables are released afterwards.
        LifecycleHooks.onDestroy(this);
        pauseProgressTimer();
        super.onDestroy();

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A reused screen takes the newest playlist, keeping the old one if none is returned, and
        // shows the requested track when TRACK_INDEX is given.
        if (intent != null) {
        	setIntent(intent);

            Playlist currentPlaylistResult = null;
            // Ensure we get the latest version of the playlist
            currentPlaylistResult = Podcast12950_PlaylistManager.getCurrentPlaylist();
            
            if (currentPlaylistResult != null) {
                this.playlist = currentPlaylistResult;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                playTrack(trackIndex);
            }
        }
    }

    /**
     * Mirrors the context menu actions for the options menu; unknown ids go to ActionBarHelper
     * first and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;

        switch (menuItem.getItemId()) {
            case R.id.stop:
                boolean isPlaylistTrackActive = isPlaylistTrackActive();
                if (isPlaylistTrackActive) {
                    startService(new Intent("com.calrera.lagurohanilirik.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;

            case R.id.preferences:
                Intent launchPreferencesIntent = new Intent().setClass(this, PodcastPreferences.class);
                startActivity(launchPreferencesIntent);
                break;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false, false);
                }
                else {
                    Intent downloadServiceIntent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadServiceIntent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentUri());
                    downloadServiceIntent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
                    startService(downloadServiceIntent);
                }
                break;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentPlaylistTrack = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, which is reported by a toast.
                    if (currentPlaylistTrack != -1) {
                        playTrack(currentPlaylistTrack);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Same steps as the context menu's Rewind: seek to 0, clear the saved index, reset the
            // view if the player is on the shown track.
            case R.id.rewind:
                isPlaylistTrackActive = isPlaylistTrackActive();
                if (isPlaylistTrackActive) {
                    audioService.seekTo(0);

                    // Clear the saved seek position for this track
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            audioCacheService.setIndex(item.getUri(), 0);
                        }
                    }

                    // If the player is cued up on this track, reset the position in the view
                    if (getSeekBar() != null) {
                        boolean isCurrentTrackIndex = isPlayingCurrentTrack();
                        if (isCurrentTrackIndex) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteAudio(getCurrentUri());
                }
                else {
                    Intent deleteServiceIntent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteServiceIntent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentUri());
                    startService(deleteServiceIntent);
                }
                break;

            default:
                if (!ActionBarHelper.handleMenuItem(this, menuItem)) {
                    handled = super.onOptionsItemSelected(menuItem);
                }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        LifecycleHooks.onPause(this);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Sets item visibility each time the menu is prepared, unlike updateMenuItems, which only
     * changes items that differ.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistTrackActive = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    isPlaylistTrackActive = true;
                }
                int currentPlaylistTrack = playlist.getCurrentIndex();
                // Go to current track shows when the player holds this playlist, the playlist has
                // a current track and it differs from the shown one.
                boolean showItem = isPlaylistTrackActive && currentPlaylistTrack != -1 && currentPlaylistTrack != currentTrackIndex;
                gotoCurrentTrackItem.setVisible(showItem);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // optionsEnabled gates all three cache items here; when it is false they are hidden.
        if (Podcast12950_Episode.optionsEnabled && audioCacheService != null && playlist != null) {
            boolean streamable = false;
            String file = getCurrentUri();

            AudioItem currentAudioItem = playlist.getItem(currentTrackIndex);
            streamable = currentAudioItem != null && currentAudioItem.isDownloadable() && !audioCacheService.isCached(file);

            if (downloadItem != null) {
                downloadItem.setVisible(streamable && isDownloadable(file));
            }

            if (cancelDownloadItem != null) {
                // Cancel here covers both QUEUED and DOWNLOADING.
                cancelDownloadItem.setVisible(streamable && isDownloadingOrQueued(file));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
            }
        }
        else {
            // The playlist is not valid so we have no current track
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();

        LifecycleHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Saved after the superclass call so onCreate can read it back under
        // CURRENT_TRACK_INDEX_KEY.
        bundle.putInt(CURRENT_TRACK_INDEX_KEY, currentTrackIndex);
    }

    @Override
    protected void onStart() {
        // Loads the playlist if needed, redraws the shown or requested track, reads the play mode,
        // binds both services and registers the receivers, then refreshes the progress.
        super.onStart();

        LifecycleHooks.onStart(this);
        if (playlist == null) {
            playlist = Podcast12950_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast12950_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A kept index takes precedence over the intent's TRACK_INDEX.
            if (currentTrackIndex != -1) {
                playTrack(currentTrackIndex);
            }
            else {
                int trackIndex = -1;
                Intent intent = getIntent();

                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        playTrack(trackIndex);
                    }
                }
            }
        }

        // Restore the play mode (stream or download first)
        playMode = PodcastPreferences.getPlayMode(this);

        // The bind flags keep a second onStart from binding again while a bind is pending; onStop
        // resets them.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;

            // Bind to the player service so we can interact via class methods
            Intent intent = new Intent("com.calrera.lagurohanilirik.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Uses the same PLAYER_TYPE as the PLAY intents.
            intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", PLAYER_TYPE);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;

            // Bind to the cache service so we can interact with it via class methods
            Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each filter lists the actions its receiver compares against; the strings must match
        // exactly for a broadcast to arrive.
        if (audioServiceReceiver == null) {
            IntentFilter activityFilter = new IntentFilter("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED");
            activityFilter.addAction("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            activityFilter.addAction("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED");
            activityFilter.addAction("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED");
            activityFilter.addAction("com.calrera.lagurohanilirik.broadcast.ERROR");
            activityFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast12950_Episode$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, activityFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter activityFilter = new IntentFilter("com.calrera.lagurohanilirik.FileDownloader.broadcast.DOWNLOADED");
            activityFilter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.PROGRESS");
            activityFilter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.CANCELLED");
            activityFilter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.ERROR");
            activityFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new Podcast12950_Episode$FileDownloaderReceiver(this);
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, activityFilter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter activityFilter = new IntentFilter("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED");
            activityFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE");
            activityFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE");
            activityFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED");
            activityFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED");
            activityFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR");
            activityFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED");
            activityFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADING");
            activityFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast12950_Episode$AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, activityFilter);
            }
        }

        // Ensure the player progress is up-to-date
        updateProgress();
    }

    @Override
    protected void onStop() {
        // Saves the cache file, directly when the cache is bound or through a SAVE_CACHE intent
        // otherwise, then releases bindings and receivers.
        super.onStop();

        if (audioCacheService != null) {
            audioCacheService.saveCache(Podcast12950_Episode.CACHE_FILENAME);
        }
        else {
            Intent saveCacheIntent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            saveCacheIntent.putExtra("com.calrera.lagurohanilirik.extra.FILENAME", Podcast12950_Episode.CACHE_FILENAME);
            startService(saveCacheIntent);
        }

        // A pending bind is released as well, and the flags are reset so the next onStart binds
        // anew.
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
            audioService = null;
        }

        if (audioCacheBound || audioCacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // The view fields are dropped here and looked up again after a restart.
        statusText = null;

        seekBar = null;

        // The hook runs last, after everything is released.
        LifecycleHooks.onStop(this);
    }

    /** Play button: plays the shown track in the play mode of the preferences. */
    static class PlayClickListener implements View.OnClickListener {
        final Podcast12950_Episode episode;

        PlayClickListener(Podcast12950_Episode episode) {
            this.episode = episode;
        }

        public void onClick(View v) {
            episode.startPlayback(episode.playMode);
        }
    }

    /**
     * Pause button: sends a pause through pausePlayback, which only acts when the player is on
     * this screen's track.
     */
    static class PauseClickListener implements View.OnClickListener {
        final Podcast12950_Episode episode;

        PauseClickListener(Podcast12950_Episode episode) {
            this.episode = episode;
        }

        public void onClick(View v) {
            episode.pausePlayback();
        }
    }

    /**
     * The only writer of audioService and audioServiceBound. The connection callback only follows
     * a new bind, so an already bound service gets its progress refresh in startAudioService.
     */
    static class AudioServiceConnection implements ServiceConnection {
        final Podcast12950_Episode episode;

        AudioServiceConnection(Podcast12950_Episode episode) {
            this.episode = episode;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            episode.audioServiceBound = true;
            episode.audioServiceBindRequested = false;
            // The binder is cast to the service's own binder class to reach the AudioService
            // instance directly.
            episode.audioService = ((AudioService.AudioServiceBinder) service).getService();
            episode.updateProgress();
        }

        /**
         * On loss the screen drops the service, so the null checks elsewhere treat it as unbound
         * until onStart binds again.
         */
        public void onServiceDisconnected(ComponentName name) {
            episode.audioServiceBound = false;
            episode.audioServiceBindRequested = false;
            episode.audioService = null;
        }
    }

    /**
     * The only writer of audioCacheService and audioCacheBound. A cache file not loaded yet is
     * loaded (the one onStop saves) and dialog 0 shows meanwhile; else the progress is refreshed.
     */
    static class AudioCacheServiceConnection implements ServiceConnection {
        final Podcast12950_Episode episode;

        AudioCacheServiceConnection(Podcast12950_Episode episode) {
            this.episode = episode;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            episode.audioCacheBound = true;
            episode.audioCacheBindRequested = false;
            episode.audioCacheService = ((AudioCacheService.AudioCacheServiceBinder) service).getService();
            // While the cache file is selected, cacheFlag is true and the progress refresh is not
            // done here.
            if (!episode.audioCacheService.isLoaded()) {
                episode.cacheFlag = true;
                // Selects this screen's cache file; the LOADED broadcast naming it later refreshes
                // the menus.
                episode.audioCacheService.select(CACHE_FILENAME);
                episode.showDialog(0);
            }
            else {
                episode.cacheFlag = false;
                episode.updateProgress();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            episode.audioCacheBound = false;
            episode.audioCacheBindRequested = false;
            episode.audioCacheService = null;
        }
    }

    /** Moves the seek bar and time with the service's position every second while it plays. */
    static class PositionUpdater implements Runnable {
        final Podcast12950_Episode episode;

        PositionUpdater(Podcast12950_Episode episode) {
            this.episode = episode;
        }

        public void run() {
            // The loop ends once the player stops playing, the bar is cleared by onStop or the
            // service unbinds.
            if (episode.audioService != null && episode.seekBar != null && episode.audioService.isPlaying()) {
                int position = episode.audioService.getPosition();
                // Negative positions are skipped, but the loop carries on.
                if (position >= 0) {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTime(FormatUtils.formatMillis(position));
                }
                // Reposts every 1000 ms on the seek bar's message queue.
                episode.seekBar.postDelayed(this, 1000);
            }
        }
    }

    /** A drag of the seek bar seeks the service; the position updates pause while it is held. */
    static class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        final Podcast12950_Episode episode;

        SeekBarChangeListener(Podcast12950_Episode episode) {
            this.episode = episode;
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek; progress set from code, such as the position ticks, does not.
            if (fromUser && episode.audioService != null) {
                episode.audioService.seekTo(progress);
                episode.setCurrentTime(FormatUtils.formatMillis(progress));
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops the position loop so ticks do not move the thumb during the drag.
            seekBar.removeCallbacks(episode.positionUpdater);
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            // The final position is sent again and the loop restarts only while playing; while
            // paused the loop stays off.
            if (episode.audioService != null && episode.audioService.isPlaying()) {
                episode.audioService.seekTo(seekBar.getProgress());
                seekBar.post(episode.positionUpdater);
            }
        }
    }
}
