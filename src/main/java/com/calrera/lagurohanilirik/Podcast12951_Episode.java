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

/**
 * Shows one episode of the current podcast playlist with play, pause, seek and download controls.
 * AudioService and AudioCacheService are bound, and three receivers registered, from onStart until
 * onStop. Any state held from those services is only valid between those two calls.
 */
public class Podcast12951_Episode extends SherlockActivity {

    /**
     * Shared by all instances; used here only to look up the action bar drawable by name.
     */
    private static ResourceLookup themeHelper = new ResourceLookup();

    private ImageView backgroundImage;
    private TextView statusText;
    /**
     * Package-visible because the download receivers look it up lazily and show or hide it.
     */
    ProgressBar downloadProgress;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Package-visible because the receivers and listeners update it directly. It is set to null in
     * onStop, so a restarted activity looks the view up again.
     */
    SeekBar seekBar;
    TextView currentTimeText;
    private TextView totalTimeText;
    private MenuItem gotoCurrentItem;
    private MenuItem deleteItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    /**
     * Non-null only while the audio service is bound; onStop sets it back to null. Check it before
     * every use.
     */
    AudioService audioService;
    AudioCacheService cacheService;
    /**
     * The *Binding flags mark a bindService call that has been issued but not yet completed. They
     * stop onStart from binding a second time. onStop clears each flag together with its *Bound
     * partner.
     */
    private boolean cacheServiceBinding;
    boolean cacheServiceBound;
    boolean serviceBound;
    private boolean serviceBinding;
    boolean seeking;
    private Podcast12951_Episode$AudioServiceReceiver audioServiceReceiver;
    private Podcast12951_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast12951_Episode$AudioCacheServiceReceiver cacheReceiver;
    /**
     * -1 means no title id has been looked up yet. onCreate treats a negative id as "use the app
     * name".
     */
    int titleId = -1;
    /**
     * -1 means no track is shown. It changes only through showTrack, and only to an index that has
     * an item.
     */
    int trackIndex = -1;
    private boolean showShareMenu = false;
    Playlist playlist;
    /**
     * Read only by the context menu and the options menu to decide whether download entries are
     * offered.
     */
    private static boolean downloadEnabled = true;
    /**
     * Starts as STREAM and is replaced in every onStart from the user's preference. The context
     * menu "Play" entry uses it; "Stream" always forces STREAM.
     */
    PlayMode playerMode = PlayMode.STREAM;
    /**
     * Created with the activity, so delayed tasks posted to it run on the UI thread.
     */
    final Handler handler = new Handler();

    private PlayClickListener playClickListener = new PlayClickListener(this);
    private PauseClickListener pauseClickListener = new PauseClickListener(this);
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);

    private ProgressTimer playbackTimer = new ProgressTimer(new TimerCallback(this));
    /**
     * While playing, syncProgressUi posts this to the seek bar with a 1 second delay.
     */
    Runnable positionUpdater = new PositionUpdater(this);

    /**
     * Get the playback seek bar.
     * @return the playback seek bar
     */
    final SeekBar getSeekBar() {
        // The view is looked up lazily and cached in the field. Callers test getSeekBar() != null
        // and then use the seekBar field directly, which only works because this call assigns it.
        if (seekBar == null) {
           seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    // End getSeekBar method

    /**
     * Resolves the status in effect for file played back from the specified URI.
     * @param uri the URI of the file to get the status for
     * @param fallback the status to return if there is no current status
     * @return the current status or the fallback value
     */
    final CacheStatus resolveStatus(final String uri, final CacheStatus fallback) {
        // The cache status takes precedence. Example: with no bound cache service, or a cache
        // status of NONE, a fallback of PLAYING is returned unchanged.
        CacheStatus status = CacheStatus.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(uri);
        }
        if (status == CacheStatus.NONE) {
            status = fallback;
        }
        return status;
    }
    // End resolveStatus method

    /**
     * Show the track at the specified index and prepare it for playback.
     * @param trackIndex the index of the track to show
     */
    void showTrack(final int trackIndex) {
        // Does nothing without a playlist or when the index has no item. In that case trackIndex
        // and the whole display keep showing the previous track.
        if (playlist != null) {
            AudioItem current = playlist.getItem(trackIndex);
            if (current != null) {
                this.trackIndex = trackIndex;

                // Get the page title
                String newPageTitle = current.getTitle();

                // Get the page summary
                String newSummaryText = current.getDescription();

                // Get the page date as relative time if it can be parsed
                String newDateText = "";
                // A parseable date is shown relative to now at minute resolution. An unparseable
                // date is shown as raw text. A null or empty date leaves the text empty, and the
                // date view is then hidden.
                if (current.getDate() != null && current.getDate().length() > 0) {
                    Date itemDate = DateParser.parse(current.getDate());
                    Date now = new Date();
                    if (itemDate != null) {
                        newDateText = DateUtils.getRelativeTimeSpanString(itemDate.getTime(),
                               now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                               DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                               .toString();
                    }
                    else {
                        newDateText = current.getDate();
                    }
                }

                // Set the page title
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(newPageTitle);
                }

                // Display track/total
                TextView trackText = (TextView) findViewById(R.id.track_text);
                // The position is shown 1-based. Example: index 0 in a 12-item playlist passes 1
                // and 12 to the x_of_y string.
                if (this.trackIndex != -1 && playlist != null) {
                    String trackInfo = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackInfo);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                // Display the item date
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (newDateText != null && newDateText.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(newDateText);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                // Display the summary
                TextView summaryText = (TextView) findViewById(R.id.description_text);
                if (summaryText != null) {
                    // A null description shows a placeholder text; an empty string is shown as it
                    // is.
                    if (newSummaryText != null) {
                        summaryText.setText(newSummaryText);
                    }
                    else {
                        summaryText.setText(getString(R.string.no_description));
                    }
                }

                // Display the artist
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Set the total playing time
                if (current.getDuration() > 0) {
                    setTotalTime(FormatUtils.formatSeconds(current.getDuration()));
                    if (getSeekBar() != null) seekBar.setMax(current.getDuration() * 1000);
                }

                // Restore our place in the track previously played (if available)
                updateStatus(current.getUri());
                restoreProgress(current.getUri());

                updateGotoCurrentItem();
                updateDownloadMenu();

                // Update the current status of the play/pause button and start/stop buttons
                if (audioService != null) {
                    setPlayPauseState(audioService.isPlaying());
                    PlayerState playState = audioService.getState();
                    if (playState == PlayerState.Playing) {
                        syncProgressUi();
                        startPositionTimer();
                        updateStatusText(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
                    }
                    else if (playState == PlayerState.Paused) {
                        stopPositionTimer();
                        updateStatusText(CacheStatus.PAUSED);
                    }
                    else if (playState == PlayerState.Stopped) {
                        // A stopped player resets the display to 0:00. The timer is still started
                        // so the time text stays visible.
                        resetProgress();
                        startPositionTimer();
                        updateStatusText(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
                    }
                    else if (playState == PlayerState.Preparing) {
                        startPositionTimer();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(this.trackIndex);
                            // "Buffering" is shown only for a downloadable item that is not yet in
                            // the cache. A cached file is played locally and never buffers.
                            if (currentItem != null && currentItem.isDownloadable()
                                    && (cacheService == null || !cacheService.isCached(currentItem.getUri()))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }

                final String artistName = "Podcast";
                String tabTitle = artistName + " (" + ActionBarHelper.getTitle(this, titleId) + ")";
            }
        }
    }
    // End showTrack method

    /**
     * Execute the start playback service.
     * @param newServiceIntent the service that will start playback
     */
    void startPlaybackService(final Intent newServiceIntent) {
        // startService comes first so the service keeps running after onStop unbinds it. Binding
        // happens only when not already bound.
        startService(newServiceIntent);
        if (!serviceBound) {
            // Bind to our service
            serviceBinding = true;
            bindService(newServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // An already bound connection gives no new connected callback, so the progress display
            // is synced here instead.
            syncProgressUi();
        }
    }
    // End startPlaybackService method

    /**
     * Adds the menu item if it is not already added to the context menu.
     * @param menu the menu to add the item to
     * @param itemId the identifier of the menu item to add
     * @param textId the id of the string to display as the label
     */
    private static void addMenuItem(final ContextMenu menu, final int itemId, final int textId) {
        // Pause and Stop can be requested from more than one branch of onCreateContextMenu. This
        // check keeps each id in the menu only once.
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, textId);
        }
    }
    // End addMenuItem method

    /**
     * Updates the status text view.
     * @param status the current status
     */
    void updateStatusText(final CacheStatus status) {

        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            // STOPPED and READY show an empty status line instead of their label.
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }
    // End updateStatusText method

    /**
     * Start playback with the specified mode.
     * @param playMode the mode to play back with
     */
    private void startPlayback(final PlayMode playMode) {
        // With no playlist, or an index outside it, the call does nothing.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            // Ensure the audio service has the current playlist
            if (audioService != null) {
                // The service gets this playlist before the PLAY intent arrives, so the
                // TRACK_INDEX extra refers to the same list.
                audioService.setPlaylist(playlist);
                audioService.updatePlaylist();
                audioService.setCacheEnabled(true);
            }
            AudioItem selected = playlist.getItem(trackIndex);
            if (selected != null) {
                // Live and offline items are played straight away without asking the cache. Only
                // non-direct, downloadable items go through the cache. Other items start nothing
                // here.
                if (selected.isLiveStream() || selected.isLocal()) {

                    // Play live or offline items directly
                    Intent serviceIntent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null,
                               getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", trackIndex);
                    // Player type 2 is the value AudioServiceReceiver requires before it acts on a
                    // state change.
                    serviceIntent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
                    // The seek bar position is sent as the start point and also saved in the
                    // cache. Playback started elsewhere later resumes from the same place.
                    int seek = getSeekProgress();
                    serviceIntent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", seek);
                    if (cacheService != null) {
                        cacheService.setIndex(selected.getUri(), seek);
                    }
                    updateStatusText(CacheStatus.PLAYING);
                    startPlaybackService(serviceIntent);
                }
                else if (!selected.isExternalLink() && selected.isDownloadable()) {
                    // Every path below needs the cache service to decide between playing a cached
                    // file, streaming, and downloading. While it is unbound, the user only gets a
                    // toast.
                    if (cacheService != null) {
                        if (cacheService.isCached(selected.getUri())) {

                            // Already downloaded
                            Intent serviceIntent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null,
                                       getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
                            int seek = getSeekProgress();
                            serviceIntent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", seek);
                            cacheService.setIndex(selected.getUri(), seek);
                            if (audioService != null
                                     && isCurrentFile(audioService.getCurrentItem().getUri())
                                     && audioService.isPlayingCached()) {
                                updateStatusText(CacheStatus.STREAMING);
                            }
                            else {
                                updateStatusText(CacheStatus.PLAYING);
                            }
                            startPlaybackService(serviceIntent);
                        }
                        else {
                            // Not cached: in STREAM mode the file plays from the network. In any
                            // other mode the file is downloaded instead.
                            if (playMode == PlayMode.STREAM) {

                                // Stream audio file
                                Intent serviceIntent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null,
                                           getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
                                int seek = getSeekProgress();
                                serviceIntent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", seek);
                                cacheService.setIndex(selected.getUri(), seek);
                                if (audioService != null
                                         && isCurrentFile(audioService.getCurrentItem().getUri())
                                         && audioService.isStreaming()) {
                                    updateStatusText(CacheStatus.PLAYING);
                                }
                                else {
                                    updateStatusText(CacheStatus.STREAMING);
                                }
                                startPlaybackService(serviceIntent);
                            }
                            else {

                                // Download audio file
                                if (isDownloadable(selected.getUri())) {
                                    String audioUri = selected.getUri();
                                    if (audioUri != null && audioUri.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            cacheService.setIndex(selected.getUri(), getSeekProgress());
                                            // The third argument matches the "Download and play"
                                            // menu item, so playback follows the download. A false
                                            // return means the download did not start.
                                            if (!cacheService.download(audioUri, false, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download,
                                                           Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available,
                                                       Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    // End startPlayback method

    /**
     * Sets the state of the play/pause buttons.
     * @param isPlaying the current playing state (true if playing, otherwise false if paused or stopped)
     */
    void setPlayPauseState(final boolean isPlaying) {
        if (playButton == null) playButton  = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton  = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) buttonsView  = findViewById(R.id.buttons);
        if (buttonsView != null) {
           // Tapping the whole buttons area does the same as the visible button. Its listener is
           // switched to match the state, and exactly one of play or pause is shown.
           buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
    // End setPlayPauseState method

    /**
     * Determines the downloadable state of the file specified by the URI by examining
     * the cache status.
     * <p>If the file status is not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, then return true.
     * @param uri the file to query
     * @return true if the file specified by the URI can be downloaded
     */
    private boolean isDownloadable(final String uri) {
        // Returns false while the cache service is unbound, so download options stay hidden until
        // it connects. Any status not listed below, such as NONE, ERROR or CANCELLED, allows a
        // download.
        boolean downloadable = false;
        if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(uri);
            if (status != CacheStatus.QUEUED
                    && status != CacheStatus.DOWNLOADING
                    && status != CacheStatus.DOWNLOADED
                    && status != CacheStatus.PLAYING) {
                downloadable = true;
            }
        }
        return downloadable;
    }
    // End isDownloadable method

    /**
     * Determines whether the item playing in the audio service is part of the current playlist.
     * @return true if the playing item is part of the current playlist
     */
    private boolean isPlaylistActive() {
        // True when the service is playing any item of this playlist, even if that is not the
        // shown track. Compare isCurrentTrackPlaying.
        return audioService != null && playlist != null
                   && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    // End isPlaylistActive method

    /**
     * Determines whether the specified file has the status downloading or queued.
     * @param uri the file to query
     * @return true if the file is in downloading or queued status
     */
    private boolean isQueuedOrDownloading(final String uri) {
        boolean result = false;
        if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(uri);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Determines whether the current item in the playlist is playing.
     * @return true if the current item in the playlist is playing
     */
    private boolean isCurrentTrackPlaying() {
        // Stricter than isPlaylistActive: the service's track index must also equal the shown
        // index.
        return audioService != null
                  && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist())
                  && audioService.getTrackIndex() == trackIndex;
    }
    // End isCurrentTrackPlaying method

    /**
     * Determines whether the specified URI refers to the current item.
     * @param uri the URI to compare to the current item's URI
     * @return true if the URI is the URI for the current item
     */
    final boolean isCurrentFile(final String uri) {
        // A null or empty URI never matches. This also holds when getCurrentUri returns "" because
        // there is no playlist.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }
    // End isCurrentFile method

    /**
     * Pause audio playback.
     */
    final void pausePlayback() {
        // Acts only when the shown track is the one playing. The PAUSED status is written to the
        // cache as well as sent to the service.
        if (audioService != null && playlist != null) {
            boolean isCurrentTrackPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()))
                                                    && audioService.getTrackIndex() == trackIndex;
            if (isCurrentTrackPlaying) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
                }
                startService(new Intent("com.calrera.lagurohanilirik.audio.action.PAUSE", null, getApplicationContext(),
                           AudioService.class));
            }
        }
    }
    // End pausePlayback method

    /**
     * Set the status to the specified status message.
     * @param message the localized status message to display
     */
    final void setStatusText(final String message) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(message);
    }
    // End setStatusText method

    /**
     * If the seek bar exists, return the current progress value, otherwise
     * return 0.
     * @return the current progress value, otherwise 0
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }
    // End getSeekProgress method

    /**
     * Update the current status.
     * @param uri the URI of the current status
     */
    final void updateStatus(final String uri) {
        if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(uri);
            updateStatusText(status);
        }
    }
    // End updateStatus method

    /**
     * Get the URI of the current item.
     * @return the URI of the current item
     */
    final String getCurrentUri() {
        // Returns "" without a playlist or without an item at trackIndex.
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.getUri() : "";
    }
    // End getCurrentUri method

    /**
     * Restore our previous playing position in the specified media file, if there is one.
     * @param uri the media file to restore the progress for
     */
    final void restoreProgress(final String uri) {
        if (cacheService != null) {
            int position = cacheService.getIndex(uri);
            // A saved position of 0 or less leaves the seek bar and time text untouched; it does
            // not reset them.
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(FormatUtils.formatMillis(position));
            }
        }
    }
    // End restoreProgress method

    /**
     * Updates the status of the goto current item menu item.
     * <p>Only show this menu item when the playing track is not the one shown.
     */
    final void updateGotoCurrentItem() {
        if (gotoCurrentItem != null) {
            boolean oldVisibility = gotoCurrentItem.isVisible();
            // Visible only with a bound service, a shown track, the playing item in this playlist,
            // and a playlist current index that differs from the shown one.
            boolean visible = audioService != null && trackIndex != -1;
            if (visible) visible = isPlaylistActive();
            // Hide this item if the current track is shown
            if (visible && playlist != null) visible = playlist.getCurrentIndex() != trackIndex;
            Playlist currentPlaylist = playlist;
            AudioService service = audioService;
            // The options menu is invalidated only on an actual change, so repeated calls do not
            // rebuild it.
            if (oldVisibility != visible) {
                gotoCurrentItem.setVisible(visible);
                invalidateOptionsMenu();
            }
        }
    }
    // End updateGotoCurrentItem method

    /**
     * Set the value of the total time in the media player.
     * @param minutesSeconds the formatted value (in minutes and seconds) of the total time in the media player
     */
    void setTotalTime(final String minutesSeconds) {
        if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setText(minutesSeconds);
    }
    // End setTotalTime method

    /**
     * Update the download menu items based on what is downloaded and playing.
     */
    final void updateDownloadMenu() {
        boolean invalidate = false;
        if (cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // nonLocal means the item can be downloaded and is not in the cache yet. The download
            // and cancel entries depend on it.
            boolean nonLocal = item != null && item.isDownloadable();
            if (nonLocal) {
                nonLocal = !cacheService.isCached(uri);
            }
            if (downloadItem != null) {
                boolean oldVisibility = downloadItem.isVisible();
                boolean visible = false;
                // Hidden while the file is queued, downloading, downloaded or playing.
                if (nonLocal && isDownloadable(uri)) {
                    visible = true;
                }
                if (oldVisibility != visible) {
                    downloadItem.setVisible(visible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisibility = cancelDownloadItem.isVisible();
                boolean visible = false;
                if (nonLocal) {
                    // Only DOWNLOADING shows cancel here. onPrepareOptionsMenu also shows it for
                    // QUEUED.
                    visible = cacheService != null && cacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
                }
                if (oldVisibility != visible) {
                    cancelDownloadItem.setVisible(visible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean oldVisibility = deleteItem.isVisible();
                boolean visible = cacheService.isCached(getCurrentUri());
                if (oldVisibility != visible) {
                    deleteItem.setVisible(visible);
                    invalidate = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        // All three changes share a single invalidate, so the menu is rebuilt at most once.
        if (invalidate) invalidateOptionsMenu();
    }
    // End updateDownloadMenu method

    /**
     * Set the current time in the media player.
     * @param minutesSeconds the formatted value (in minutes and seconds) of the current time in the media player
     */
    final void setCurrentTime(final String minutesSeconds) {
        if (currentTimeText == null) currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setText(minutesSeconds);
    }
    // End setCurrentTime method

    /**
     * Reset the playback progress to the beginning and clear the current progress.
     */
    final void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0" + ":" + "00");
    }
    // End resetProgress method

    /**
     * Synchronize the playback progress to the current position in the track.
     */
    final void syncProgressUi() {
        // Unlike getSeekBar, this always looks the view up again rather than using the cached
        // field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {

            boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                                             && audioService.getTrackIndex() == trackIndex;

            // The service position is trusted only when the service is prepared and playing the
            // shown track. Otherwise the position saved in the cache for the shown item is used.
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());

                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatMillis(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0" + ":" + "00");
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(FormatUtils.formatMillis(duration));
                }
                else {
                    setTotalTime("0" + ":" + "00");
                }
                // Progress keeps updating only while playing; a paused or stopped player schedules
                // nothing.
                if (audioService.isPlaying()) seekBar.postDelayed(positionUpdater, 1000);
            }
            else {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && item != null) {
                    int position = cacheService.getIndex(item.getUri());
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0" + ":" + "00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is attached again on every sync, so a newly found seek bar view also
            // reports seeks.
            seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
            // Pause shows only when the service is playing this exact track.
            setPlayPauseState(audioService.isPlaying() && isCurrentTrack);
        }
    }
    // End syncProgressUi method

    /**
     * Stops the delayed way to update the playback progress bar.
     */
    final void stopPositionTimer() {
        if (playbackTimer != null) playbackTimer.stop();
    }
    // End stopPositionTimer method

    /**
     * Starts the delayed way to update the playback progress bar.
     */
    final void startPositionTimer() {
        // Does nothing until currentTimeText has been looked up, which happens in setCurrentTime.
        // The timer therefore cannot start before the first time update.
        if (playbackTimer != null && currentTimeText != null) {
            playbackTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    // End startPositionTimer method

    /**
     * Notify the lifecycle hooks and close the activity.
     */
    @Override
    public void onBackPressed() {
        LifecycleHooks.onBackPressed(this);

        // Go back to the activity that launched this one when back is pressed by the user
        finish();
    }
    // End onBackPressed method

    /**
     * This code checks the menu selection and sends the results
     * to the correct handling method.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;

        // Ids 11 to 19 are the ones added in onCreateContextMenu. Keep the two lists in step.
        switch (item.getItemId()) {
            case 15: // Play
               startPlayback(playerMode);
               break;
            case 14: // Stream
               startPlayback(PlayMode.STREAM);
               break;
            case 13: // Cancel download
                if (cacheService != null) {
                    // Unlike delete and download, cancel has no intent fallback, so it does
                    // nothing while the cache service is unbound.
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            case 19: // Delete
                if (cacheService != null) {
                    cacheService.deleteAudio(getCurrentUri());
                }
                else {
                    // While unbound, the delete request is sent to AudioCacheService as an intent
                    // that carries the URI.
                    Intent deleteIntent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DELETE", null,
                               getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                break;
            case 18: // Rewind
                // Seeks the service to the start and clears the saved progress of the playlist's
                // current item. The seek bar resets only when the shown track is the one playing.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                       AudioItem item2 = playlist.getCurrentItem();
                       if (item2 != null) {
                           cacheService.setIndex(item2.getUri(), 0);
                       }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case 16: // Pause
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;
            case 17: // Stop
                if (isPlaylistActive()) {
                    Intent playIntent = new Intent("com.calrera.lagurohanilirik.audio.action.STOP", null,
                               getApplicationContext(), AudioService.class);
                    startService(playIntent);
                }
                break;
            case 11: // Download and play
               if (cacheService != null) {
                   // The third argument true matches AUTOPLAY true in the intent fallback below.
                   cacheService.download(getCurrentUri(), false, true);
               }
               else {
                   Intent downloadIntent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                   downloadIntent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentUri());
                   downloadIntent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", true);
                   startService(downloadIntent);
               }
               break;
           case 12: // Download
               if (cacheService != null) {
                   cacheService.download(getCurrentUri(), false, false);
               }
               else {
                   Intent downloadIntent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                   downloadIntent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentUri());
                   downloadIntent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
                   startService(downloadIntent);
               }
               break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }
    // End onContextItemSelected method

    /**
     * Set up the views, the action bar and the track to display.
     */
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.podcast_episode_podcast12951);

        // This local variable hides the field. The field stays null and is looked up by
        // updateStatusText or setStatusText.
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            // If the color cannot be parsed, the layout's default text color stays.
            try {
                statusText.setTextColor(ColorParser.parseColor("#fff2fe"));
            }
            catch (IllegalArgumentException e) {}
        }

        if (playButton == null) playButton  = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton  = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) buttonsView  = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (titleId == -1) {
            // The title id is looked up by name. A negative result falls back to the app name
            // below.
            titleId = ActionBarHelper.getTitleId(this, "com.calrera.lagurohanilirik.Podcast12951");
        }

        // Set up the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, true, themeHelper.getResourceId(this, "button_grid"));
            if (titleId >= 0) {
                ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, titleId));
            }
            else {
                ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
            }
        }

        // Set the background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.podcast12951_background_image);
        }

        // Set the background frosting
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            // ARGB color: alpha 0x7f (127 of 255) makes the dark gray about half transparent over
            // the background image.
            frostingView.setBackgroundColor(0x7f333333);
        }

        // Recover the previously stored instance state
        if (icicle != null) {
            // "Track" is the key written in onSaveInstanceState.
            trackIndex = icicle.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // The intent's TRACK_INDEX is used only when no saved track index was restored.
        if (playlist != null && trackIndex == -1) {

            // If there is no saved position, display the item in the intent
            Intent startIntent = getIntent();
            if (startIntent != null) {
                int index = startIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast12951_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        LifecycleHooks.onCreate(this);

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    // End onCreate method

    /**
     * Called when the context menu for this activity is created.
     * @param menu the context menu that is being built
     * @param view the view for which the context menu is being built
     * @param menuInfo the extra information about the item for which the context menu
     * should be shown
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view,
               final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Until the cache service and a playlist are both available, the menu holds only its
            // title.
            if (cacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                boolean nonLocal = item != null && item.isDownloadable();
                if (nonLocal) {
                    nonLocal = !cacheService.isCached(getCurrentUri());
                }
                // Items that are not cached offer download, cancel and stream. Cached or
                // non-downloadable items offer play instead.
                if (nonLocal) {
                    if (downloadEnabled && isDownloadable(getCurrentUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String uri = getCurrentUri();
                    boolean visible = false;
                    if (cacheService != null) {
                        CacheStatus status = cacheService.getStatus(uri);
                        // Stream is offered only while the file is not already streaming,
                        // downloading, downloaded, playing or paused.
                        if (status != CacheStatus.STREAMING
                                 && status != CacheStatus.DOWNLOADING
                                 && status != CacheStatus.DOWNLOADED
                                 && status != CacheStatus.PLAYING
                                 && status != CacheStatus.PAUSED) {
                            visible = true;
                        }
                    }
                    if (visible) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else if (audioService != null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else {
                    // Here audioService is null, so isCurrentTrackPlaying() is false. The || stops
                    // before audioService.isPlaying() is called, and Play is always added.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                // Show rewind option only if the track has been played at least a little
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                if (cacheService.isCached(getCurrentUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }
    // End onCreateContextMenu method

    /**
     * Create the specified dialog.
     *
     * @param dialogId the identifier of the dialog to create
     * @return the dialog to create
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 0:
                // Dialog id 0 is the only one built here; other ids go to the superclass.
                dialog = DialogFactory.create(this);
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }
    // End onCreateDialog method

    /**
     * Initialize the contents of the activity's standard options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();

        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // References are kept so updateDownloadMenu and onPrepareOptionsMenu can change visibility
        // later. Any of them is null if the menu resource lacks that id.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // showShareMenu is false in this class and never assigned, so the share item is removed.
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                if (provider != null) {

                    // Connect the share history file
                    provider.setShareHistoryFileName("share_history.xml");

                    // Build the share text
                    String text = "";
                    String pageTitle = getTitle().toString();

                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {

                            String title = item2.getTitle();
                            String artist = item2.getArtist();
                            String album = item2.getAlbum();
                            String pubDate = item2.getDate();
                            boolean hasArtist = artist != null && artist.length() > 0;
                            boolean hasAlbum = album != null && album.length() > 0;
                            boolean hasDate = pubDate != null && pubDate.length() > 0;

                            // Format the item details
                            if (hasArtist || hasAlbum || hasDate) {
                                String details = "";
                                details += " (";
                                if (hasArtist) {
                                    details  += artist;
                                    if (hasAlbum) {
                                        details += ", " + album;
                                    }
                                    if (hasDate) {
                                        Date dt = DateParser.parse(pubDate);
                                        if (dt != null) {
                                            details += ", " + DateUtils.formatDateTime(this, dt.getTime(),
                                                                   DateUtils.FORMAT_ABBREV_ALL
                                                                            | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                                else if (hasAlbum) {
                                    details += album;
                                    if (hasDate) {
                                        Date dt = DateParser.parse(pubDate);
                                        if (dt != null) {
                                            details += ", " + DateUtils.formatDateTime(this, dt.getTime(),
                                                                   DateUtils.FORMAT_ABBREV_ALL
                                                                            | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                                else if (hasDate) {
                                    Date dt = DateParser.parse(pubDate);
                                    if (dt != null) {
                                        details += DateUtils.formatDateTime(this, dt.getTime(),
                                                               DateUtils.FORMAT_ABBREV_ALL
                                                                        | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                                details += ")";
                                title += details;
                            }

                            // Format the item data and link
                            title += " ";
                            title += item2.getUri();
                            text = title;
                        }
                    }
                    else {
                        // Without a playlist, the activity title is shared instead.
                        text = pageTitle;
                    }

                    // Create the share intent
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                    provider.setShareIntent(shareIntent);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Let the action bar helper configure the menu
        ActionBarHelper.inflateCommonMenu(menuInflater, menu, true);

        // Menu references are kept even if the superclass returns false.
        return super.onCreateOptionsMenu(menu);
    }
    // End onCreateOptionsMenu method

    /**
     * Perform the final clean up before activity destruction.
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {

        LifecycleHooks.onDestroy(this);

        stopPositionTimer();

        super.onDestroy();

        // Runs after super.onDestroy. Clearing the drawables lets the background bitmap be freed
        // while the view is still referenced elsewhere.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    // End onDestroy method

    /**
     * Called when the activity is ready to receive a new intent.
     *
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(final Intent newIntent) {
        if (newIntent != null) {
            setIntent(newIntent);

            // Recover the playlist from the playlist manager
            Playlist newPlaylist = Podcast12951_PlaylistManager.getCurrentPlaylist();
            // A missing playlist in the manager keeps the current one.
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // Get the index of the playing item
            int index = newIntent.getIntExtra("TRACK_INDEX", -1);
            // A missing TRACK_INDEX extra keeps the track already shown.
            if (index != -1) showTrack(index);
        }
    }
    // End onNewIntent method

    /**
     * This event is triggered when a specific item in the menu is selected.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.download:
               if (cacheService != null) {
                   cacheService.download(getCurrentUri(), false, false);
               }
               else {
                   Intent downloadIntent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                   downloadIntent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentUri());
                   downloadIntent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
                   startService(downloadIntent);
               }
               break;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent playIntent = new Intent("com.calrera.lagurohanilirik.audio.action.STOP", null,
                               getApplicationContext(), AudioService.class);
                    startService(playIntent);
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                   int currentIndex = playlist.getCurrentIndex();
                   if (currentIndex != -1) {
                       showTrack(currentIndex);
                   }
                   else {
                       Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                   }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                       AudioItem item2 = playlist.getCurrentItem();
                       if (item2 != null) {
                           cacheService.setIndex(item2.getUri(), 0);
                       }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteAudio(getCurrentUri());
                }
                else {
                    Intent deleteIntent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DELETE", null,
                               getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                break;
            case R.id.preferences:
                Intent settingsActivity = new Intent(this, PodcastPreferences.class);
                startActivity(settingsActivity);
                break;
            default:
                // Returns false only when neither the action bar helper nor the superclass handles
                // the item.
                if (!ActionBarHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
                    result = false;
                }
                break;
        }
        return result;
    }
    // End onOptionsItemSelected method

    /**
     * Notify the lifecycle hooks when the activity is paused.
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        LifecycleHooks.onPause(this);
        super.onPause();
    }
    // End onPause method

    /**
     * Perform any last update to a dialog before it is shown.
     * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
    }
    // End onPrepareDialog method

    /**
     * Prepare to display the options menu when the user presses a menu.
     * @param menu the menu to prepare
     * @return true to display the menu
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Toggle the goto current item
        if (gotoCurrentItem != null) {
            // Recomputed every time the menu is shown, unlike updateGotoCurrentItem, which only
            // reacts to changes.
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                visible = isQueue && currentIndex != -1 && currentIndex != trackIndex;
            }
            gotoCurrentItem.setVisible(visible);
        }

        // Toggle the download and cancel download options
        if (downloadEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean nonLocal = item != null && item.isDownloadable();
            if (nonLocal) {
                nonLocal = !cacheService.isCached(uri);
            }
            if (downloadItem != null) {
                downloadItem.setVisible(nonLocal && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(nonLocal && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isCached(getCurrentUri()));
            }
        }
        else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    // End onPrepareOptionsMenu method

    /**
     * Restore the state of this instance.
     * @param savedInstanceState the previous state of this instance
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    // End onRestoreInstanceState method

    /**
     * Notify the lifecycle hooks when the activity is resumed.
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        LifecycleHooks.onResume(this);
    }
    // End onResume method

    /**
     * Retain the non-configuration instance of the superclass.
     * @see android.app.Activity#onRetainNonConfigurationInstance()
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }
    // End onRetainNonConfigurationInstance method

    /**
     * Save the state of this instance.
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        // Read back under the same key in onCreate.
        state.putInt("Track", trackIndex);
    }
    // End onSaveInstanceState method

    /**
     * Perform intialization when the activity is starting.
     * <p>Display the current track, bind the audio service and audio cache service and register the
     * receivers.
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHooks.onStart(this);

        // Recreate the playlist if needed
        if (playlist == null) {
            playlist = Podcast12951_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast12951_PlaylistManager.getCurrentPlaylist();
            Playlist currentPlaylist = playlist;
        }

        // Display the current track
        if (playlist != null) {
            // A track index kept from earlier wins over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent startIntent = getIntent();
                if (startIntent != null) {
                    int index = startIntent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) showTrack(index);
                }
            }
        }

        // Get the play mode from the user's preference
        playerMode = PodcastPreferences.getPlayMode(this);

        // Bind the audio service if it is not bound
        if (!serviceBound && !serviceBinding) {
            // Bind to our service
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.calrera.lagurohanilirik.audio.action.START", null,
                       getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the audio cache service if it is not bound
        if (!cacheServiceBound && !cacheServiceBinding) {
            // Bind to our service
            cacheServiceBinding = true;
            Intent serviceIntent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.START", null,
                       getApplicationContext(), AudioCacheService.class);
            bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Filter the broadcasts of interest and create the broadcast receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED");
            filter.addAction("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED");
            filter.addAction("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED");
            filter.addAction("com.calrera.lagurohanilirik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast12951_Episode$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calrera.lagurohanilirik.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new Podcast12951_Episode$FileDownloaderReceiver(this);
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED");
            filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR");
            filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED");
            filter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast12951_Episode$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        // Synchronize to the position in the current item
        syncProgressUi();
    }
    // End onStart method

    /**
     * Perform any final cleanup when the activity is stopped.
     * <p>Save the cache, unbind the services and unregister the receivers.
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Instruct the audio cache service to save the cache list
        if (cacheService != null) {
            // The same file name that AudioCacheServiceReceiver checks when a cache is loaded.
            cacheService.saveCache("Podcast12951_cache.dat");
        }
        else {
            // While unbound, the save request is sent as an intent, so it still happens when the
            // connection never completed.
            Intent saveIntent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.SAVE_CACHE", null,
                       getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.calrera.lagurohanilirik.extra.FILENAME", "Podcast12951_cache.dat");
            startService(saveIntent);
        }

        // Disconnect from our player service
        if (serviceBound || serviceBinding) {
            // Both flags are cleared so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        // Disconnect from our audio cache service
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        // Unregister the receivers
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped and looked up again after a restart.
        statusText = null;
        seekBar = null;

        LifecycleHooks.onStop(this);
    }
    // End onStop method

    /**
     * Play button: plays the shown track in the preferred mode.
     */
    private static class PlayClickListener implements View.OnClickListener {
        final Podcast12951_Episode episode;

        PlayClickListener(final Podcast12951_Episode episode) {
            this.episode = episode;
        }

        public void onClick(final View view) {
            episode.startPlayback(episode.playerMode);
        }
    }
    // End PlayClickListener class

    /**
     * Pause button.
     */
    private static class PauseClickListener implements View.OnClickListener {
        final Podcast12951_Episode episode;

        PauseClickListener(final Podcast12951_Episode episode) {
            this.episode = episode;
        }

        public void onClick(final View view) {
            episode.pausePlayback();
        }
    }
    // End PauseClickListener class

    /**
     * Sets audioService and its flags, then syncs the progress display.
     */
    private static class AudioServiceConnection implements ServiceConnection {
        final Podcast12951_Episode episode;

        AudioServiceConnection(final Podcast12951_Episode episode) {
            this.episode = episode;
        }

        public void onServiceConnected(final ComponentName name, final IBinder service) {
            episode.serviceBound = true;
            episode.serviceBinding = false;
            episode.audioService = ((AudioService.AudioServiceBinder) service).getService();
            episode.syncProgressUi();
        }

        public void onServiceDisconnected(final ComponentName name) {
            episode.serviceBound = false;
            episode.serviceBinding = false;
            episode.audioService = null;
        }
    }
    // End AudioServiceConnection class

    /**
     * Sets cacheService and its flags and selects this podcast's cache file, which onStop saves.
     * While no cache file is loaded the error dialog is shown; otherwise the progress display is
     * synced.
     */
    private static class CacheServiceConnection implements ServiceConnection {
        final Podcast12951_Episode episode;

        CacheServiceConnection(final Podcast12951_Episode episode) {
            this.episode = episode;
        }

        public void onServiceConnected(final ComponentName name, final IBinder service) {
            episode.cacheServiceBound = true;
            episode.cacheServiceBinding = false;
            episode.cacheService = ((AudioCacheService.AudioCacheServiceBinder) service).getService();
            if (episode.cacheService != null) {
                episode.cacheService.select("Podcast12951_cache.dat");
                if (!episode.cacheService.isLoaded()) {
                    episode.seeking = true;
                    episode.showDialog(0);
                }
                else {
                    episode.seeking = false;
                    episode.syncProgressUi();
                }
            }
        }

        public void onServiceDisconnected(final ComponentName name) {
            episode.cacheServiceBound = false;
            episode.cacheServiceBinding = false;
            episode.cacheService = null;
        }
    }
    // End CacheServiceConnection class

    /**
     * Tick of playbackTimer, on the timer's thread: shows the time text again on the UI thread.
     */
    private static class TimerCallback implements Runnable {
        final Podcast12951_Episode episode;

        TimerCallback(final Podcast12951_Episode episode) {
            this.episode = episode;
        }

        public void run() {
            episode.handler.post(new Runnable() {
                public void run() {
                    if (episode.currentTimeText != null && episode.currentTimeText.getVisibility() == View.GONE) {
                        episode.currentTimeText.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }
    // End TimerCallback class

    /**
     * Moves the seek bar and time text with the service's position every second while playing.
     */
    private static class PositionUpdater implements Runnable {
        final Podcast12951_Episode episode;

        PositionUpdater(final Podcast12951_Episode episode) {
            this.episode = episode;
        }

        public void run() {
            if (episode.audioService != null && episode.seekBar != null && episode.audioService.isPlaying()) {
                int position = episode.audioService.getPosition();
                if (position >= 0) {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTime(FormatUtils.formatMillis(position));
                }
                episode.seekBar.postDelayed(this, 1000);
            }
        }
    }
    // End PositionUpdater class

    /**
     * Seeks the service as the user drags the seek bar; position updates pause meanwhile.
     */
    private static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        final Podcast12951_Episode episode;

        SeekBarListener(final Podcast12951_Episode episode) {
            this.episode = episode;
        }

        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            if (fromUser && episode.audioService != null) {
                episode.audioService.seekTo(progress);
                episode.setCurrentTime(FormatUtils.formatMillis(progress));
            }
        }

        public void onStartTrackingTouch(final SeekBar seekBar) {
            episode.seekBar.removeCallbacks(episode.positionUpdater);
        }

        public void onStopTrackingTouch(final SeekBar seekBar) {
            if (episode.audioService != null && episode.audioService.isPlaying()) {
                episode.audioService.seekTo(seekBar.getProgress());
                episode.seekBar.post(episode.positionUpdater);
            }
        }
    }
    // End SeekBarListener class
}
// End Podcast12951_Episode class
