/*
 * Episode screen of one podcast. It shows a track of the current playlist and lets the user play,
 * pause, download or delete it. onStart loads the playlist, shows the track, binds the audio and
 * cache services, and registers three receivers. Connection objects fill audioService and
 * audioCacheService. onStop saves the cache file, unbinds and unregisters, so those references are
 * live only between the two calls. Either service can be null at any moment: most methods check
 * first, and some send a service intent instead. The shown track is currentTrackIndex into
 * playlist, and getCurrentUri gives the URI the receivers compare against.
 */
package com.calrera.lagurohanilirik;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

public class Podcast12945_Episode extends SherlockActivity {
    /**
     * Shared by all instances; used only to look up the action bar's button_grid resource by name.
     */
    private static ResourceLookup themeHelper = new ResourceLookup();
    /**
     * Options-menu items kept from onCreateOptionsMenu. They are null until the menu is inflated,
     * so every use checks.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Views found lazily on first use. onStop clears statusText and seekBar so that the next
     * lookup finds the current views.
     */
    TextView currentTimeText;
    private TextView totalTimeText;
    ProgressBar downloadProgress;
    private TextView statusText;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    SeekBar seekBar;
    /**
     * -1 until onCreate looks up the title id. A negative value afterwards means no title was
     * found and the app name is used.
     */
    int iconResId = -1;
    /**
     * Index into playlist of the track on screen. -1 means none, and getCurrentUri then returns
     * "".
     */
    int currentTrackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item instead of filling in its intent.
     */
    private boolean shareEnabled = false;
    /**
     * Gates the download entries of the context menu and the download items in
     * onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Mode used by the play button and the play context entry; reloaded from preferences in each
     * onStart.
     */
    PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Created with the activity on the UI thread, so runnables posted to it run there.
     */
    final Handler handler = new Handler();
    private PlayClickListener playClickListener = new PlayClickListener(this);
    private PauseClickListener pauseClickListener = new PauseClickListener(this);
    Playlist playlist;
    AudioService audioService;
    /**
     * Set by AudioServiceConnection. Bound says a connection exists.
     */
    boolean audioServiceBound;
    /**
     * Marks a bind in flight so onStart does not bind again. onStop unbinds when either flag is
     * set.
     */
    private boolean audioServiceBinding;
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    private Podcast12945_Episode$AudioServiceReceiver audioServiceReceiver;
    private Podcast12945_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast12945_Episode$AudioCacheServiceReceiver audioCacheReceiver;
    AudioCacheService audioCacheService;
    boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * True when the connected cache had not loaded its file yet and the loading dialog was shown.
     */
    boolean cacheStarted;
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);
    /**
     * Each tick calls TimerCallback, which posts its work to handler.
     */
    private ProgressTimer progressTimer = new ProgressTimer(new TimerCallback(this));
    /**
     * Reposts itself every second while the service plays. SeekBarListener removes it for the
     * length of a drag.
     */
    Runnable progressUpdater = new ProgressUpdater(this);

    /**
     * Finds the seek bar once and caches it. Callers use the result as a null check and then read
     * the field.
     */
    final SeekBar getSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * Returns the file's cache status, or defaultState when no cache service is bound or the cache
     * reports NONE. E.g. with defaultState PLAYING, a track unknown to the cache shows PLAYING,
     * while one marked DOWNLOADED shows DOWNLOADED.
     */
    final CacheStatus resolveCacheStatus(String fileName, CacheStatus defaultState) {
        CacheStatus result = CacheStatus.NONE;
        if(this.audioCacheService != null) {
            result = this.audioCacheService.getStatus(fileName);
        }

        return result == CacheStatus.NONE?defaultState:result;
    }

    /**
     * Makes index the shown track and redraws the screen from its AudioItem. A null playlist, or
     * an index with no item, leaves everything unchanged, including currentTrackIndex. Title,
     * count, date and description come first. Then status, duration and saved position come from
     * the cache, then the menu items. Last, when the service is bound, the buttons and status
     * follow its player state.
     */
    void showTrack(int index) {
        if(this.playlist != null) {
            AudioItem currentItem = this.playlist.getItem(index);
            if(currentItem != null) {
                this.currentTrackIndex = index;
                String episodeTitle = currentItem.getTitle();
                String episodeDescription = currentItem.getDescription();
                String episodeDate = "";
                if(currentItem.getDate() != null && currentItem.getDate().length() > 0) {
                    // A parseable date becomes relative text, measured against now at a resolution
                    // of 60000 ms (one minute). An unparseable date is shown as given. An empty or
                    // missing date hides the date view below.
                    Date trackTitle = DateParser.parse(currentItem.getDate());
                    Date trackCountText = new Date();
                    if(trackTitle != null) {
                        episodeDate = DateUtils.getRelativeTimeSpanString(trackTitle.getTime(), trackCountText.getTime(), 60000L, 327680).toString();
                    } else {
                        episodeDate = currentItem.getDate();
                    }
                }

                TextView trackTitle1 = (TextView)this.findViewById(R.id.title_text);
                if(trackTitle1 != null) {
                    trackTitle1.setText(episodeTitle);
                }

                TextView trackCountText1 = (TextView)this.findViewById(R.id.track_text);
                if(this.currentTrackIndex != -1 && this.playlist != null) {
                    // The count is 1-based, e.g. index 2 in a 5-item playlist passes 3 and 5 to
                    // the x_of_y format.
                    String dateView = this.getString(R.string.x_of_y, new Object[]{Integer.valueOf(this.currentTrackIndex + 1), Integer.valueOf(this.playlist.size())});
                    if(trackCountText1 != null) {
                        trackCountText1.setText(dateView);
                        trackCountText1.setVisibility(View.VISIBLE);
                    }
                } else if(trackCountText1 != null) {
                    trackCountText1.setVisibility(View.GONE);
                }

                TextView dateView1 = (TextView)this.findViewById(R.id.date_text);
                if(episodeDate != null && episodeDate.length() > 0) {
                    if(dateView1 != null) {
                        dateView1.setText(episodeDate);
                        dateView1.setVisibility(View.VISIBLE);
                    }
                } else if(dateView1 != null) {
                    dateView1.setVisibility(View.GONE);
                }

                TextView episodeDescriptionView = (TextView)this.findViewById(R.id.description_text);
                if(episodeDescriptionView != null) {
                    if(episodeDescription != null) {
                        episodeDescriptionView.setText(episodeDescription);
                    } else {
                        episodeDescriptionView.setText(this.getString(R.string.no_description));
                    }
                }

                TextView showTitleView1 = (TextView)this.findViewById(R.id.artist_heading);
                View showTitleLine1 = this.findViewById(R.id.artist_line);
                TextView showTitleText = (TextView)this.findViewById(R.id.artist_text);
                if("".length() > 0) {
                    if(showTitleView1 != null) {
                        showTitleView1.setVisibility(View.VISIBLE);
                    }

                    if(showTitleLine1 != null) {
                        showTitleLine1.setVisibility(View.VISIBLE);
                    }

                    if(showTitleText != null) {
                        showTitleText.setText("");
                        showTitleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(showTitleView1 != null) {
                        showTitleView1.setVisibility(View.GONE);
                    }

                    if(showTitleLine1 != null) {
                        showTitleLine1.setVisibility(View.GONE);
                    }

                    if(showTitleText != null) {
                        showTitleText.setVisibility(View.GONE);
                    }
                }

                // The status is set first from the cache. The player-state block below may replace
                // it when the service is bound.
                this.updateCacheStatus(currentItem.getUri());
                // Duration is in seconds, but the seek bar works in milliseconds, e.g. 1800 s
                // gives a max of 1,800,000. A duration of 0 or less leaves the max and the total
                // text untouched.
                int episodeLength = currentItem.getDuration();
                if(episodeLength > 0) {
                    this.setTotalTime(FormatUtils.formatSeconds(episodeLength));
                    if(this.getSeekBar() != null) {
                        this.seekBar.setMax(episodeLength * 1000);
                    }
                }
                // Restores the position saved in the cache for this track, when it is above 0.
                this.updateProgressFor(currentItem.getUri());

                this.updateGoToTrackItem();
                this.updateDownloadItems();
                if(this.audioService != null) {
                    // The same cases as updatePlayerState, but read from the service's current
                    // state instead of a broadcast. The buttons follow isPlaying rather than the
                    // state value.
                    this.updateButtons(this.audioService.isPlaying());
                    PlayerState state = this.audioService.getState();
                    if(state == PlayerState.Playing) {
                        this.updateSeekBar();
                        this.startProgressTimer();
                        this.updateStatusText(this.resolveCacheStatus(this.getCurrentUri(), CacheStatus.PLAYING));
                    } else if(state == PlayerState.Paused) {
                        this.stopProgressTimer();
                        this.updateStatusText(CacheStatus.PAUSED);
                    } else if(state == PlayerState.Stopped) {
                        this.resetProgress();
                        this.startProgressTimer();
                        this.updateStatusText(this.resolveCacheStatus(this.getCurrentUri(), CacheStatus.STOPPED));
                    } else if(state == PlayerState.Preparing) {
                        this.startProgressTimer();
                        if(this.playlist != null) {
                            AudioItem station = this.playlist.getItem(this.currentTrackIndex);
                            // Buffering shows only for a downloadable item that is not in the
                            // cache, or when no cache service is bound to ask.
                            if(station != null && station.isDownloadable() && (this.audioCacheService == null || !this.audioCacheService.isCached(station.getUri()))) {
                                this.setStatusText(this.getString(R.string.buffering));
                            }
                        }
                    }
                }

                String currentTitle1 = "Podcast (" + ActionBarHelper.getTitle(this, this.iconResId) + ")";
            }
        }
    }

    /**
     * startService keeps the service running after an unbind. Binding happens only when not yet
     * bound, and the connection then refreshes the seek bar on connect. When already bound, the
     * seek bar is refreshed here at once.
     */
    void startAudioService(Intent intent) {
        this.startService(intent);
        if(!this.audioServiceBound) {
            this.audioServiceBinding = true;
            this.bindService(intent, this.audioServiceConnection, 1);
        } else {
            this.updateSeekBar();
        }
    }

    /**
     * Skips ids already in the menu, so each entry appears at most once.
     */
    private static void addContextItem(ContextMenu menu, int id, int resId) {
        if(menu.findItem(id) == null) {
            menu.add(0, id, 0, resId);
        }

    }

    /**
     * Plays the shown track, choosing the path by the kind of item. Local files and live streams
     * go straight to the service with the seek position. Remote downloadable items need the cache
     * service. They play from the cache when cached, stream in STREAM mode, or otherwise start a
     * download that plays when finished. Remote items that are external links, or not
     * downloadable, take no action here.
     */
    void startPlayback(PlayMode playbackMode) {
        if(this.playlist != null && this.playlist.isValidIndex(this.currentTrackIndex)) {
            // TRACK_INDEX in the PLAY intent indexes this playlist, so the playlist is set on the
            // bound service first.
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.updatePlaylist();
                this.audioService.setCacheEnabled(true);
            }

            AudioItem currentTitle = this.playlist.getItem(this.currentTrackIndex);
            if(currentTitle != null) {
                Intent waitMessage;
                if(!currentTitle.isLocal() && !currentTitle.isLiveStream()) {
                    if(!currentTitle.isExternalLink() && currentTitle.isDownloadable()) {
                        if(this.audioCacheService != null) {
                            int seekTo1;
                            if(this.audioCacheService.isCached(currentTitle.getUri())) {
                                waitMessage = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                waitMessage.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", this.currentTrackIndex);
                                waitMessage.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
                                // The seek position is both sent as SEEK_TO and saved as the cache
                                // index for the URI.
                                seekTo1 = this.getSeekBarProgress();
                                waitMessage.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", seekTo1);
                                this.audioCacheService.setIndex(currentTitle.getUri(), seekTo1);
                                // The file is cached, but if the service is already streaming this
                                // same track, the status reads STREAMING.
                                if(this.audioService != null && this.isCurrentTrack(this.audioService.getCurrentItem().getUri()) && this.audioService.isStreaming()) {
                                    this.updateStatusText(CacheStatus.STREAMING);
                                } else {
                                    this.updateStatusText(CacheStatus.PLAYING);
                                }

                                this.startAudioService(waitMessage);
                            } else if(playbackMode == PlayMode.STREAM) {
                                waitMessage = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                waitMessage.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", this.currentTrackIndex);
                                waitMessage.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
                                seekTo1 = this.getSeekBarProgress();
                                waitMessage.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", seekTo1);
                                this.audioCacheService.setIndex(currentTitle.getUri(), seekTo1);
                                // Mirror case: in stream mode, a service already playing this
                                // track from the cache shows PLAYING.
                                if(this.audioService != null && this.isCurrentTrack(this.audioService.getCurrentItem().getUri()) && this.audioService.isPlayingCached()) {
                                    this.updateStatusText(CacheStatus.PLAYING);
                                } else {
                                    this.updateStatusText(CacheStatus.STREAMING);
                                }

                                this.startAudioService(waitMessage);
                            } else if(this.isDownloadable(currentTitle.getUri())) {
                                String fileName = currentTitle.getUri();
                                if(fileName != null && fileName.length() > 0) {
                                    if(StorageUtils.isExternalStorageAvailable()) {
                                        seekTo1 = this.getSeekBarProgress();
                                        this.audioCacheService.setIndex(currentTitle.getUri(), seekTo1);
                                        // The third argument matches the AUTOPLAY value: the
                                        // download-and-play menu path passes true here, and plain
                                        // download passes false. A false return means the download
                                        // did not start.
                                        if(!this.audioCacheService.download(fileName, false, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and live streams skip the cache. The index is saved only when a
                    // cache service is bound.
                    waitMessage = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    waitMessage.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", this.currentTrackIndex);
                    waitMessage.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
                    int seekTo2 = this.getSeekBarProgress();
                    waitMessage.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", seekTo2);
                    if(this.audioCacheService != null) {
                        this.audioCacheService.setIndex(currentTitle.getUri(), seekTo2);
                    }
                    this.updateStatusText(CacheStatus.PLAYING);
                    this.startAudioService(waitMessage);
                }
            }
        }

    }

    /**
     * Exactly one of play and pause is visible (8 is View.GONE, 0 is View.VISIBLE). A tap on the
     * surrounding buttons view does what the visible button does.
     */
    void updateButtons(boolean isPlaying) {
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if(this.buttonsView != null) {
            this.buttonsView.setOnClickListener(isPlaying?this.pauseClickListener:this.playClickListener);
        }

        if(this.playButton != null) {
            this.playButton.setVisibility(isPlaying?8:0);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying?0:8);
        }

    }

    /**
     * True only with a bound cache service and a status other than QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING. So NONE, CANCELLED or ERROR, for instance, allow a new download.
     */
    private boolean isDownloadable(String uri) {
        boolean result = false;
        if(this.audioCacheService != null) {
            CacheStatus status = this.audioCacheService.getStatus(uri);
            if(status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Whether the service holds this screen's playlist, whatever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null?this.playlist.isSamePlaylist(this.audioService.getPlaylist()):false;
    }

    /**
     * Queued or downloading, the statuses in which cancel is offered in the menus.
     */
    private boolean isDownloading(String uri) {
        boolean result = false;
        if(this.audioCacheService != null) {
            CacheStatus status = this.audioCacheService.getStatus(uri);
            if(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Stricter than isPlaylistPlaying: the service's track index must also be the shown one. It
     * does not say whether audio is actually playing.
     */
    private boolean isCurrentTrackPlaying() {
        return this.audioService != null && this.playlist != null?this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentTrackIndex:false;
    }

    /**
     * Null or empty never matches. This keeps an empty name from equalling the "" that
     * getCurrentUri returns when no track is shown.
     */
    final boolean isCurrentTrack(String fileName) {
        return fileName != null && fileName.length() > 0?fileName.equals(this.getCurrentUri()):false;
    }

    /**
     * Acts only when the service is on the shown track of this playlist. The cache status is set
     * to PAUSED before the PAUSE intent is sent.
     */
    final void pausePlayback() {
        if(this.audioService != null && this.playlist != null) {
            boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentTrackIndex;
            if(isCurrentPlaylist) {
                if(this.audioCacheService != null) {
                    this.audioCacheService.setStatus(this.getCurrentUri(), CacheStatus.PAUSED);
                }

                Intent intent = new Intent("com.calrera.lagurohanilirik.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
                this.startService(intent);
            }
        }

    }

    final void setStatusText(String text) {
        if(this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if(this.statusText != null) {
            this.statusText.setText(text);
        }

    }

    /**
     * 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekBarProgress() {
        return this.getSeekBar() != null?this.seekBar.getProgress():0;
    }

    /**
     * Without a cache service, the status text is left as it is.
     */
    final void updateCacheStatus(String fileName) {
        if(this.audioCacheService != null) {
            CacheStatus status = this.audioCacheService.getStatus(fileName);
            this.updateStatusText(status);
        }

    }

    /**
     * Returns "", never null, when there is no playlist or no item at the index.
     */
    final String getCurrentUri() {
        AudioItem currentItem = this.playlist != null?this.playlist.getItem(this.currentTrackIndex):null;
        return currentItem != null?currentItem.getUri():"";
    }

    /**
     * Only positive saved indexes move the bar. 0, or a file with no saved index, leaves it where
     * it is.
     */
    final void updateProgressFor(String fileName) {
        if(this.audioCacheService != null) {
            int cacheProgress = this.audioCacheService.getIndex(fileName);
            if(cacheProgress > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(cacheProgress);
                this.setCurrentTime(FormatUtils.formatMillis(cacheProgress));
            }
        }

    }

    /**
     * Shown when the service holds this playlist but the playlist's current index differs from the
     * shown track. The menu is invalidated only when the visibility actually changes.
     */
    final void updateGoToTrackItem() {
        if(this.goToTrackItem != null) {
            boolean isEnabled = this.goToTrackItem.isVisible();
            boolean shouldBeEnabled = this.audioService != null && this.currentTrackIndex != -1 && this.isPlaylistPlaying() && (this.playlist == null || this.playlist.getCurrentIndex() != this.currentTrackIndex);
            if(isEnabled != shouldBeEnabled) {
                this.goToTrackItem.setVisible(shouldBeEnabled);
                this.invalidateOptionsMenu();
            }
        }

    }

    private void setTotalTime(String text) {
        if(this.totalTimeText == null) {
            this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }

    }

    /**
     * Download and cancel apply only to remote items not yet cached, delete only to cached ones.
     * Without a cache service or playlist, all three are hidden. The menu is rebuilt once at the end,
     * however many items changed.
     */
    final void updateDownloadItems() {
        // Changes are collected here so that invalidateOptionsMenu runs at most once.
        boolean needToInvalidate = false;
        if(this.audioCacheService != null && this.playlist != null) {
            String fileName = this.getCurrentUri();
            AudioItem currentItem = this.playlist.getItem(this.currentTrackIndex);
            // isStream: a downloadable item not yet in the cache, the only case in which download
            // and cancel apply.
            boolean isStream = currentItem != null && currentItem.isDownloadable() && !this.audioCacheService.isCached(fileName);
            boolean isEnabled;
            boolean shouldBeEnabled;
            if(this.downloadItem != null) {
                isEnabled = this.downloadItem.isVisible();
                shouldBeEnabled = isStream && this.isDownloadable(fileName);
                if(isEnabled != shouldBeEnabled) {
                    this.downloadItem.setVisible(shouldBeEnabled);
                    needToInvalidate = true;
                }
            }

            if(this.cancelDownloadItem != null) {
                isEnabled = this.cancelDownloadItem.isVisible();
                // Cancel needs the status DOWNLOADING exactly; a QUEUED file does not show it
                // here.
                shouldBeEnabled = isStream && this.audioCacheService != null && this.audioCacheService.getStatus(fileName) == CacheStatus.DOWNLOADING;
                if(isEnabled != shouldBeEnabled) {
                    this.cancelDownloadItem.setVisible(shouldBeEnabled);
                    needToInvalidate = true;
                }
            }

            if(this.deleteItem != null) {
                isEnabled = this.deleteItem.isVisible();
                // Delete depends only on the file being cached, whatever kind of item it is.
                shouldBeEnabled = this.audioCacheService.isCached(this.getCurrentUri());
                if(isEnabled != shouldBeEnabled) {
                    this.deleteItem.setVisible(shouldBeEnabled);
                    needToInvalidate = true;
                }
            }
        } else {
            if(this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                needToInvalidate = true;
            }

            if(this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                needToInvalidate = true;
            }

            if(this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                needToInvalidate = true;
            }
        }

        if(needToInvalidate) {
            this.invalidateOptionsMenu();
        }

    }

    final void setCurrentTime(String text) {
        if(this.currentTimeText == null) {
            this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }

    }

    /**
     * Puts the bar at 0 and the time at 0:00. The max and the total time are kept.
     */
    final void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Re-finds the seek bar every time. With a bound service, position and duration come from the
     * player when it is prepared on the shown track of this playlist, and from the cache's saved
     * index otherwise. A fresh SeekBarListener is then attached and the buttons are synced.
     * Without a service, nothing past the lookup happens.
     */
    final void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null && this.audioService != null) {
            boolean isCurrentPlaylist = this.playlist != null?this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentTrackIndex:false;
            if(this.audioService.isPrepared() && isCurrentPlaylist) {
                this.seekBar.setMax(this.audioService.getDuration());
                int totalDuration = this.audioService.getPosition();
                // Position and duration are in milliseconds and are formatted by formatMillis.
                // Values of 0 or less show 0:00.
                if(totalDuration > 0) {
                    this.seekBar.setProgress(totalDuration);
                    this.setCurrentTime(FormatUtils.formatMillis(totalDuration));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }

                int duration = this.audioService.getDuration();
                if(duration > 0) {
                    this.setTotalTime(FormatUtils.formatMillis(duration));
                } else {
                    this.setTotalTime("0:00");
                }

                if(this.audioService.isPlaying()) {
                    // Starts the one-second update loop only when audio is playing now.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                AudioItem currentItem;
                if(this.playlist != null) {
                    currentItem = this.playlist.getItem(this.currentTrackIndex);
                } else {
                    currentItem = null;
                }

                if(this.audioCacheService != null && currentItem != null) {
                    int cacheProgress = this.audioCacheService.getIndex(currentItem.getUri());
                    if(cacheProgress > 0) {
                        this.seekBar.setProgress(cacheProgress);
                        this.setCurrentTime(FormatUtils.formatMillis(cacheProgress));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                } else {
                    // Without cache data the bar goes to 0, but the current-time text keeps its
                    // old value.
                    this.seekBar.setProgress(0);
                }
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
            this.updateButtons(this.audioService.isPlaying() && isCurrentPlaylist);
        }

    }

    final void stopProgressTimer() {
        if(this.progressTimer != null) {
            this.progressTimer.stop();
        }

    }

    /**
     * Runs only after the current-time view has been found. Before that the call does nothing, and
     * the timer does not start.
     */
    final void startProgressTimer() {
        if(this.progressTimer != null && this.currentTimeText != null) {
            this.progressTimer.start();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }

    }

    public void onBackPressed() {
        LifecycleHooks.onBackPressed(this);
        this.finish();
    }

    /**
     * Ids 11 to 19 are those added in onCreateContextMenu. Download entries call the bound cache
     * service directly, or send an intent that starts it when unbound; 11 and 12 differ only in
     * autoplay. Cancel needs a bound service. Stop and rewind act only while the service holds
     * this playlist. Every handled id returns true.
     */
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {
        case 11:
            if(this.audioCacheService != null) {
                String fileName = this.getCurrentUri();
                this.audioCacheService.download(fileName, false, true);
            } else {
                Intent fileName1 = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                fileName1.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", this.getCurrentUri());
                fileName1.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", true);
                this.startService(fileName1);
            }

            result = true;
            break;
        case 12:
            if(this.audioCacheService != null) {
                String fileName2 = this.getCurrentUri();
                this.audioCacheService.download(fileName2, false, false);
            } else {
                Intent downloadIntent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", this.getCurrentUri());
                downloadIntent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
            }

            result = true;
            break;
        case 13:
            if(this.audioCacheService != null) {
                String fileName3 = this.getCurrentUri();
                this.audioCacheService.cancelDownload(fileName3);
            }

            result = true;
            break;
        case 14:
            // 14 always streams. 15 uses the mode from preferences.
            this.startPlayback(PlayMode.STREAM);
            result = true;
            break;
        case 15:
            this.startPlayback(this.playbackMode);
            result = true;
            break;
        case 16:
            // Pause is sent only when the service is on the shown track.
            if(this.isCurrentTrackPlaying()) {
                this.pausePlayback();
            }

            result = true;
            break;
        case 17:
            if(this.isPlaylistPlaying()) {
                Intent fileName8 = new Intent("com.calrera.lagurohanilirik.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                this.startService(fileName8);
            }

            result = true;
            break;
        case 18:
            if(this.isPlaylistPlaying()) {
                // Rewind clears the saved index of the playlist's current item, which may differ
                // from the shown track. The bar on screen resets only when the shown track is the
                // one playing.
                this.audioService.seekTo(0);
                if(this.audioCacheService != null && this.playlist != null) {
                    AudioItem fileName4 = this.playlist.getCurrentItem();
                    if(fileName4 != null) {
                        this.audioCacheService.setIndex(fileName4.getUri(), 0);
                    }
                }

                if(this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
            }

            result = true;
            break;
        case 19:
            if(this.audioCacheService != null) {
                String fileName5 = this.getCurrentUri();
                this.audioCacheService.deleteAudio(fileName5);
            } else {
                Intent fileName9 = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                fileName9.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", this.getCurrentUri());
                this.startService(fileName9);
            }

            result = true;
            break;
        default:
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Wires views, listeners, the action bar title and the background. The saved track index is
     * restored here, and onStart shows it once the playlist is loaded.
     */
    public void onCreate(Bundle savedInstanceState) {
        int savedTrackIndex;
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.podcast_episode_podcast12945);
        TextView statusText = (TextView)this.findViewById(R.id.status_text);
        if(statusText != null) {
            try {
                // A colour that fails to parse leaves the layout's default text colour.
                statusText.setTextColor(ColorParser.parseColor("#fff2fe"));
            } catch (IllegalArgumentException playButton1) {
                ;
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // Play, pause and the buttons view all open the same context menu on a long press.
            this.registerForContextMenu(this.playButton);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if(this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if(this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        if(this.iconResId == -1) {
            this.iconResId = ActionBarHelper.getTitleId(this, "com.calrera.lagurohanilirik.Podcast12945");
        }

        ActionBar playButton1 = this.getSupportActionBar();
        if(playButton1 != null) {
            ActionBarHelper.setupActionBar(playButton1, true, themeHelper.getResourceId(this, "button_grid"));
            // A negative id means no title was found, so the app name is shown.
            if(this.iconResId >= 0) {
                ActionBarHelper.setTitle(playButton1, ActionBarHelper.getTitle(this, this.iconResId));
            } else {
                ActionBarHelper.setTitle(playButton1, this.getString(R.string.app_name));
            }
        }

        this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if(this.backgroundImage != null) {
            ImageLoader.load(this.backgroundImage, this.getResources(), R.drawable.podcast12945_background_image);
        }

        View episodeDescription = this.findViewById(R.id.background_frosting);
        if(episodeDescription != null) {
            episodeDescription.setBackgroundColor(2134061875);
        }

        if(savedInstanceState != null) {
            // The key "Track" matches onSaveInstanceState; the saved value may be -1.
            savedTrackIndex = savedInstanceState.getInt("Track");
            this.currentTrackIndex = savedTrackIndex;
            if(this.playlist != null && this.currentTrackIndex != -1) {
                this.showTrack(this.currentTrackIndex);
            }
        }

        if(this.playlist != null && this.currentTrackIndex == -1) {
            Intent intent = this.getIntent();
            if(intent != null) {
                savedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast12945_PlaylistManager.getCurrentPlaylist();
                this.showTrack(savedTrackIndex);
            }
        }

        LifecycleHooks.onCreate(this);
        this.setVolumeControlStream(3);
    }

    /**
     * The entries depend on whether the shown item is a remote download that is not cached yet. If
     * so, download, cancel, stream, pause and stop are offered by cache status. Otherwise play,
     * pause and stop follow the service. Rewind and delete are added either way. Without a cache
     * service or a playlist, only the header title is set.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if(this.audioCacheService != null && this.playlist != null) {
                AudioItem currentItem = this.playlist.getItem(this.currentTrackIndex);
                if(currentItem != null && currentItem.isDownloadable() && !this.audioCacheService.isCached(this.getCurrentUri())) {
                    // Download entries need downloadEnabled and a status that allows a new
                    // download.
                    if(downloadEnabled && this.isDownloadable(this.getCurrentUri())) {
                        addContextItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addContextItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if(this.isDownloading(this.getCurrentUri())) {
                        addContextItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String uri = this.getCurrentUri();
                    boolean increaseTime = true;
                    CacheStatus quantity;
                    if(this.audioCacheService != null) {
                        quantity = this.audioCacheService.getStatus(uri);
                        // Stream is hidden when the cache already has the item streaming,
                        // downloading, downloaded, playing or paused.
                        if(quantity == CacheStatus.STREAMING || quantity == CacheStatus.DOWNLOADING || quantity == CacheStatus.DOWNLOADED || quantity == CacheStatus.PLAYING || quantity == CacheStatus.PAUSED) {
                            increaseTime = false;
                        }
                    }

                    if(increaseTime) {
                        addContextItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if(this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                        addContextItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if(this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addContextItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if(this.audioService != null) {
                    if(!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                        addContextItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if(this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                        addContextItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if(this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addContextItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if(!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                    addContextItem(menu, 15, R.string.audio_context_menu_play);
                }

                // Rewind is offered only when the bar is past 0. seekBar may be null after onStop,
                // and the entry is then left out.
                if(this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addContextItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                if(this.audioCacheService.isCached(this.getCurrentUri())) {
                    addContextItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }

    }

    /**
     * Dialog 0 is the one CacheServiceConnection shows while the cache file is not yet loaded.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch(id) {
        case 0:
            result = DialogFactory.create(this);
            break;
        default:
            result = super.onCreateDialog(id);
        }

        return result;
    }

    /**
     * Keeps the four toggled items for updateDownloadItems and onPrepareOptionsMenu, then fills in
     * the share intent or drops the share item.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.goToTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if(this.shareEnabled) {
            MenuItem showTitle = menu.findItem(R.id.share);
            if(showTitle != null) {
                ShareActionProvider provider = (ShareActionProvider)showTitle.getActionProvider();
                if(provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    // Share text example: title T, artist A, album S and a parseable date give "T
                    // (A, S, <short date>) <uri>". A date alone gives "T (<date>) <uri>". A date
                    // that fails to parse adds nothing. With no item at the index the text stays
                    // empty, and with no playlist it is the screen title.
                    String text = "";
                    String appTitle = this.getTitle().toString();
                    if(this.playlist != null) {
                        AudioItem currentItem = this.playlist.getItem(this.currentTrackIndex);
                        if(currentItem != null) {
                            String episodeTitle = currentItem.getTitle();
                            String episodeAuthor = currentItem.getArtist();
                            String episodeShow = currentItem.getAlbum();
                            String episodeDate = currentItem.getDate();
                            boolean hasAuthor = episodeAuthor != null && episodeAuthor.length() > 0;
                            boolean hasShow = episodeShow != null && episodeShow.length() > 0;
                            boolean hasDate = episodeDate != null && episodeDate.length() > 0;
                            if(hasAuthor || hasShow || hasDate) {
                                episodeTitle = episodeTitle + " (";
                                if(hasAuthor) {
                                    episodeTitle = episodeTitle + episodeAuthor;
                                    if(hasShow) {
                                        episodeTitle = episodeTitle + ", " + episodeShow;
                                    }

                                    if(hasDate) {
                                        Date episodeUrl = DateParser.parse(episodeDate);
                                        if(episodeUrl != null) {
                                            episodeTitle = episodeTitle + ", " + DateUtils.formatDateTime(this, episodeUrl.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if(hasShow) {
                                    episodeTitle = episodeTitle + episodeShow;
                                    if(hasDate) {
                                        Date episodeUrl1 = DateParser.parse(episodeDate);
                                        if(episodeUrl1 != null) {
                                            episodeTitle = episodeTitle + ", " + DateUtils.formatDateTime(this, episodeUrl1.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if(hasDate) {
                                    Date episodeUrl2 = DateParser.parse(episodeDate);
                                    if(episodeUrl2 != null) {
                                        episodeTitle = episodeTitle + DateUtils.formatDateTime(this, episodeUrl2.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }

                                episodeTitle = episodeTitle + ")";
                            }

                            episodeTitle = episodeTitle + " ";
                            text = episodeTitle + currentItem.getUri();
                        }
                    } else {
                        text = appTitle;
                    }

                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, new Object[]{text}));
                    provider.setShareIntent(intent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.inflateCommonMenu(inflater, menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the timer and clears the background drawables and the field, so the view no longer
     * references the image.
     */
    protected void onDestroy() {
        LifecycleHooks.onDestroy(this);
        this.stopProgressTimer();
        super.onDestroy();
        if(this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }

    }

    /**
     * A new intent replaces the playlist only if the manager has one. Its track is shown only for
     * an index other than -1.
     */
    protected void onNewIntent(Intent newIntent) {
        if(newIntent != null) {
            this.setIntent(newIntent);
            Playlist newPlaylist = Podcast12945_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) {
                this.playlist = newPlaylist;
            }

            int newIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if(newIndex != -1) {
                this.showTrack(newIndex);
            }
        }

    }

    /**
     * The options items mirror the context entries, except that download here never autoplays. The
     * default case gives the shared menu helper the first chance, then the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {
        case R.id.stop:
            if(this.isPlaylistPlaying()) {
                Intent stopScreen = new Intent("com.calrera.lagurohanilirik.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                this.startService(stopScreen);
            }

            result = true;
            break;
        case R.id.preferences:
            Intent stopScreen1 = new Intent(this, PodcastPreferences.class);
            this.startActivity(stopScreen1);
            result = true;
            break;
        case R.id.download:
            if(this.audioCacheService != null) {
                String fileName = this.getCurrentUri();
                this.audioCacheService.download(fileName, false, false);
            } else {
                Intent fileName1 = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                fileName1.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", this.getCurrentUri());
                fileName1.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
                this.startService(fileName1);
            }

            result = true;
            break;
        case R.id.cancel_download:
            if(this.audioCacheService != null) {
                String fileName2 = this.getCurrentUri();
                this.audioCacheService.cancelDownload(fileName2);
            }

            result = true;
            break;
        case R.id.goto_current_track:
            if(this.playlist != null) {
                // -1 means the playlist has no current track, and a toast says so.
                int trackIndex = this.playlist.getCurrentIndex();
                if(trackIndex != -1) {
                    this.showTrack(trackIndex);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            result = true;
            break;
        case R.id.rewind:
            if(this.isPlaylistPlaying()) {
                this.audioService.seekTo(0);
                if(this.audioCacheService != null && this.playlist != null) {
                    AudioItem seektoFileName = this.playlist.getCurrentItem();
                    if(seektoFileName != null) {
                        this.audioCacheService.setIndex(seektoFileName.getUri(), 0);
                    }
                }

                if(this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
            }

            result = true;
            break;
        case R.id.delete:
            if(this.audioCacheService != null) {
                String fileName3 = this.getCurrentUri();
                this.audioCacheService.deleteAudio(fileName3);
            } else {
                Intent fileName4 = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                fileName4.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", this.getCurrentUri());
                this.startService(fileName4);
            }

            result = true;
            break;
        default:
            result = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        }

        return result;
    }

    protected void onPause() {
        LifecycleHooks.onPause(this);
        super.onPause();
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Sets visibility from scratch each time the menu is shown, with no comparison first.
     * downloadEnabled false, or a missing cache service or playlist, hides all three download
     * items.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(this.goToTrackItem != null) {
            if(this.playlist != null && this.audioService != null) {
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                // Example: the service plays index 4 of this playlist while index 1 is shown, so
                // the go-to item is visible.
                this.goToTrackItem.setVisible(isCurrentPlaylist && currentIndex != -1 && currentIndex != this.currentTrackIndex);
            } else {
                this.goToTrackItem.setVisible(false);
            }
        }

        if(downloadEnabled && this.audioCacheService != null && this.playlist != null) {
            String downloadableUri = this.getCurrentUri();
            AudioItem currentItem = this.playlist.getItem(this.currentTrackIndex);
            boolean isStream = currentItem != null && currentItem.isDownloadable() && !this.audioCacheService.isCached(downloadableUri);
            if(this.downloadItem != null) {
                this.downloadItem.setVisible(isStream && this.isDownloadable(downloadableUri));
            }

            if(this.cancelDownloadItem != null) {
                // Unlike updateDownloadItems, cancel here also shows for a QUEUED file.
                this.cancelDownloadItem.setVisible(isStream && this.isDownloading(downloadableUri));
            }

            if(this.deleteItem != null) {
                this.deleteItem.setVisible(this.audioCacheService.isCached(this.getCurrentUri()));
            }
        } else {
            if(this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if(this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }

            if(this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
        LifecycleHooks.onResume(this);
    }

    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putInt("Track", this.currentTrackIndex);
    }

    /**
     * Order: load the playlist, show the track, read the play mode, bind both services, register
     * the receivers, refresh the seek bar. A bind or registration is skipped when its flag or
     * field shows it was already done. onStop clears those, so the next onStart repeats them.
     */
    protected void onStart() {
        super.onStart();
        LifecycleHooks.onStart(this);
        if(this.playlist == null) {
            this.playlist = Podcast12945_PlaylistManager.getCurrentPlaylist();
            this.playlist = Podcast12945_PlaylistManager.getCurrentPlaylist();
        }

        if(this.playlist != null) {
            // A restored or earlier index wins over the launching intent's TRACK_INDEX.
            if(this.currentTrackIndex != -1) {
                this.showTrack(this.currentTrackIndex);
            } else {
                Intent audioIntent = this.getIntent();
                if(audioIntent != null) {
                    int audioIntent2 = audioIntent.getIntExtra("TRACK_INDEX", -1);
                    if(audioIntent2 != -1) {
                        this.showTrack(audioIntent2);
                    }
                }
            }
        }

        this.playbackMode = PodcastPreferences.getPlayMode(this);
        if(!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent audioIntent1 = new Intent("com.calrera.lagurohanilirik.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            audioIntent1.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
            // Here the service is only bound, without startService. startAudioService adds
            // startService when playback starts.
            this.bindService(audioIntent1, this.audioServiceConnection, 1);
        }

        if(!this.cacheServiceBound && !this.cacheServiceBinding) {
            this.cacheServiceBinding = true;
            this.bindService(new Intent("com.calrera.lagurohanilirik.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class), this.cacheServiceConnection, 1);
        }

        IntentFilter audioServiceFilter;
        // Each receiver is created and registered once. A null field is what marks it as
        // unregistered.
        if(this.audioServiceReceiver == null) {
            audioServiceFilter = new IntentFilter("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.calrera.lagurohanilirik.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Podcast12945_Episode$AudioServiceReceiver(this);
            if(this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }

        if(this.fileDownloaderReceiver == null) {
            audioServiceFilter = new IntentFilter("com.calrera.lagurohanilirik.FileDownloader.broadcast.DOWNLOADED");
            audioServiceFilter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.PROGRESS");
            audioServiceFilter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.CANCELLED");
            audioServiceFilter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new Podcast12945_Episode$FileDownloaderReceiver(this);
            if(this.fileDownloaderReceiver != null) {
                this.registerReceiver(this.fileDownloaderReceiver, audioServiceFilter);
            }
        }

        if(this.audioCacheReceiver == null) {
            audioServiceFilter = new IntentFilter("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED");
            audioServiceFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE");
            audioServiceFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioServiceFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED");
            audioServiceFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED");
            audioServiceFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR");
            audioServiceFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED");
            audioServiceFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADING");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new Podcast12945_Episode$AudioCacheServiceReceiver(this);
            if(this.audioCacheReceiver != null) {
                this.registerReceiver(this.audioCacheReceiver, audioServiceFilter);
            }
        }

        // Binding is asynchronous and onStop nulls audioService, so this call only looks up the
        // seek bar. onServiceConnected calls updateSeekBar again once the service is there.
        this.updateSeekBar();
    }

    /**
     * Saves the cache file through the bound service, or through a SAVE_CACHE intent when unbound.
     * Then it unbinds both services, including binds still pending, and unregisters every
     * receiver. Nulling statusText and seekBar makes the next lookup find fresh views.
     */
    protected void onStop() {
        super.onStop();
        if(this.audioCacheService != null) {
            this.audioCacheService.saveCache("Podcast12945_cache.dat");
        } else {
            Intent sayAlexa = new Intent("com.calrera.lagurohanilirik.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
            sayAlexa.putExtra("com.calrera.lagurohanilirik.extra.FILENAME", "Podcast12945_cache.dat");
            this.startService(sayAlexa);
        }

        if(this.audioServiceBound || this.audioServiceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
            this.audioService = null;
        }

        if(this.cacheServiceBound || this.cacheServiceBinding) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
            this.audioCacheService = null;
        }

        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.fileDownloaderReceiver != null) {
            this.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if(this.audioCacheReceiver != null) {
            this.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        this.statusText = null;
        this.seekBar = null;
        LifecycleHooks.onStop(this);
    }

    /**
     * STOPPED and READY clear the text. Every other status shows its own label.
     */
    void updateStatusText(CacheStatus status) {
        if(this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if(this.statusText != null) {
            if(status != CacheStatus.STOPPED && status != CacheStatus.READY) {
                this.statusText.setText(status.getLabel(this));
            } else {
                this.statusText.setText("");
            }
        }

    }

    // Refreshes buttons, progress and status text for a player state reported by the audio service.
    void updatePlayerState(PlayerState state) {
        this.updateButtons(state == PlayerState.Playing);
        if(state == PlayerState.Playing) {
            this.updateSeekBar();
            this.startProgressTimer();
            this.updateStatusText(this.resolveCacheStatus(this.getCurrentUri(), CacheStatus.PLAYING));
        } else if(state == PlayerState.Paused) {
            this.stopProgressTimer();
            this.updateStatusText(CacheStatus.PAUSED);
        } else if(state == PlayerState.Stopped) {
            // Stopped rewinds the display to 0:00 but keeps the timer running. Paused is the only
            // state that stops it.
            this.resetProgress();
            this.startProgressTimer();
            this.updateStatusText(this.resolveCacheStatus(this.getCurrentUri(), CacheStatus.STOPPED));
        } else if(state == PlayerState.Preparing) {
            this.startProgressTimer();
            if(this.playlist != null) {
                AudioItem currentItem = this.playlist.getItem(this.currentTrackIndex);
                if(currentItem != null && currentItem.isDownloadable() && (this.audioCacheService == null || !this.audioCacheService.isCached(currentItem.getUri()))) {
                    this.setStatusText(this.getString(R.string.buffering));
                }
            }
        }

    }

    /** Play button: plays the shown track in the play mode of the preferences. */
    static class PlayClickListener implements View.OnClickListener {
        final Podcast12945_Episode episode;

        PlayClickListener(Podcast12945_Episode episode) {
            this.episode = episode;
        }

        public void onClick(View v) {
            this.episode.startPlayback(this.episode.playbackMode);
        }
    }

    /**
     * Handles the pause button and, while audio plays, a tap on the buttons view, as set by
     * updateButtons.
     */
    static class PauseClickListener implements View.OnClickListener {
        final Podcast12945_Episode episode;

        PauseClickListener(Podcast12945_Episode episode) {
            this.episode = episode;
        }

        public void onClick(View v) {
            this.episode.pausePlayback();
        }
    }

    /** The only writer of audioService and its bound flag; a new connection refreshes the seek bar. */
    static class AudioServiceConnection implements ServiceConnection {
        final Podcast12945_Episode episode;

        AudioServiceConnection(Podcast12945_Episode episode) {
            this.episode = episode;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            this.episode.audioServiceBound = true;
            this.episode.audioServiceBinding = false;
            // The binder must be an AudioService.AudioServiceBinder, or the cast fails.
            this.episode.audioService = ((AudioService.AudioServiceBinder)service).getService();
            this.episode.updateSeekBar();
        }

        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, audioServiceBinding is false, so the next onStart binds again.
            this.episode.audioServiceBound = false;
            this.episode.audioServiceBinding = false;
            this.episode.audioService = null;
        }
    }

    /**
     * The only writer of audioCacheService and its bound flag. It selects the cache file onStop
     * saves; while no cache file is loaded yet dialog 0 shows, else the seek bar is refreshed.
     */
    static class CacheServiceConnection implements ServiceConnection {
        final Podcast12945_Episode episode;

        CacheServiceConnection(Podcast12945_Episode episode) {
            this.episode = episode;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            this.episode.cacheServiceBound = true;
            this.episode.cacheServiceBinding = false;
            this.episode.audioCacheService = ((AudioCacheService.AudioCacheServiceBinder)service).getService();
            // select names the cache file before isLoaded is asked. onStop saves under the same
            // name.
            this.episode.audioCacheService.select("Podcast12945_cache.dat");
            if(!this.episode.audioCacheService.isLoaded()) {
                this.episode.cacheStarted = true;
                this.episode.showDialog(0);
            } else {
                this.episode.cacheStarted = false;
                this.episode.updateSeekBar();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            this.episode.cacheServiceBound = false;
            this.episode.cacheServiceBinding = false;
            this.episode.audioCacheService = null;
        }
    }

    /** Tick of the progress timer, off the UI thread: the time text is shown once it is hidden. */
    static class TimerCallback implements Runnable {
        final Podcast12945_Episode episode;

        TimerCallback(Podcast12945_Episode episode) {
            this.episode = episode;
        }

        public void run() {
            this.episode.handler.post(new Runnable() {
                public void run() {
                    TextView timeText = TimerCallback.this.episode.currentTimeText;
                    // 8 is View.GONE. A visible view is left alone.
                    if(timeText != null && timeText.getVisibility() == 8) {
                        timeText.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /** Moves the seek bar and time with the service's position every second while it plays. */
    static class ProgressUpdater implements Runnable {
        final Podcast12945_Episode episode;

        ProgressUpdater(Podcast12945_Episode episode) {
            this.episode = episode;
        }

        public void run() {
            AudioService audioService = this.episode.audioService;
            if(audioService != null && this.episode.seekBar != null && audioService.isPlaying()) {
                int position = audioService.getPosition();
                // Negative positions are skipped, but the loop continues. It ends once playback
                // stops or the service or seek bar is gone, and something else must post it again
                // to restart.
                if(position >= 0) {
                    this.episode.seekBar.setProgress(position);
                    this.episode.setCurrentTime(FormatUtils.formatMillis(position));
                }

                this.episode.seekBar.postDelayed(this, 1000L);
            }
        }
    }

    /** A drag of the seek bar seeks the service; the position updates pause while it is held. */
    static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        final Podcast12945_Episode episode;

        SeekBarListener(Podcast12945_Episode episode) {
            this.episode = episode;
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, so setProgress calls from the updater and the receivers do not
            // feed back into the service.
            if(fromUser && this.episode.audioService != null) {
                this.episode.audioService.seekTo(progress);
                this.episode.setCurrentTime(FormatUtils.formatMillis(progress));
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops the once-a-second updates so they do not move the thumb under the finger.
            seekBar.removeCallbacks(this.episode.progressUpdater);
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeks again to the release position and restarts the update loop, but only while
            // audio plays.
            if(this.episode.audioService != null && this.episode.audioService.isPlaying()) {
                this.episode.audioService.seekTo(seekBar.getProgress());
                seekBar.post(this.episode.progressUpdater);
            }
        }
    }
}
