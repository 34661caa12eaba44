/*
 * Shows one episode from the shared podcast playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel or delete it. onStart binds to the audio player service and the audio
 * cache service and registers three broadcast receivers; onStop saves the cache file, unbinds both
 * services and unregisters the receivers. Between onStop and the next connection callback both
 * service fields are null, and most actions then either send an intent or do nothing. currentIndex
 * names the shown track, getCurrentUri maps it to a URI, and the cache service keys each track's
 * status and saved position by that URI. Menu items, the status line and the seek bar are
 * recomputed from that status whenever a receiver or a user action changes it.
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

public class Podcast12947_Episode extends SherlockActivity {
    /**
     * Bound player service; null until AudioConnection connects, and null again after onStop or a
     * disconnect.
     */
    AudioService audioService;
    /**
     * Bound cache service, with the same lifetime as audioService; with it null the menus hide the
     * cache items and actions fall back to service intents.
     */
    AudioCacheService audioCacheService;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private Podcast12947_Episode$AudioServiceReceiver audioServiceReceiver;
    private Podcast12947_Episode$AudioCacheServiceReceiver cacheReceiver;
    private Podcast12947_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Set when bindService is called and cleared by the connection callback; together with
     * serviceBound it stops onStart from binding twice and lets onStop unbind a connection that is
     * still pending.
     */
    private boolean serviceBinding;
    boolean serviceBound;
    /**
     * Same binding bookkeeping as serviceBinding, for the cache service connection.
     */
    private boolean cacheBinding;
    boolean cacheBound;
    /**
     * Shared playlist taken from Podcast12947_PlaylistManager; null until onStart or onNewIntent
     * fetches it.
     */
    Playlist playlist;
    private TextView statusText;
    /**
     * Found lazily and also set and shown or hidden by the cache and file downloader receivers.
     */
    ProgressBar downloadProgress;
    /**
     * Static switch read by the menus; while it is false the options menu shows no download,
     * cancel or delete item and the context menu leaves out both download entries.
     */
    private static boolean downloadsEnabled = true;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoTrackItem;
    private static ResourceLookup resourceLookup = new ResourceLookup();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private Podcast12947_Episode.PlayClickListener playClickListener = new Podcast12947_Episode.PlayClickListener();
    private Podcast12947_Episode.PauseClickListener pauseClickListener = new Podcast12947_Episode.PauseClickListener();
    /**
     * Created with the activity, so posted tasks run on its thread; used by TickCallback and by
     * the cache receiver's delayed status reset.
     */
    final Handler handler = new Handler();
    private ImageView backgroundImage;
    /**
     * Title resource id; -1 means it has not been looked up yet, and a negative result after the
     * lookup makes the title fall back to app_name.
     */
    int iconResId;
    /**
     * Index of the shown track in playlist, or -1 before any track is shown; saved across
     * recreation under the key Track.
     */
    int currentIndex;
    private boolean shareEnabled;
    /**
     * Mode used by the play button and the play context entry; STREAM until onStart reads it from
     * preferences.
     */
    PlayMode playbackMode;
    private ProgressTimer playbackTimer;
    SeekBar seekBar;
    TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * While the player plays, it reposts itself on the seek bar every 1000 ms to move the bar.
     */
    Runnable positionUpdater;
    /**
     * True when the cache file was not loaded at connection time and dialog 0 was shown.
     */
    boolean pendingCacheFlag;

    /**
     * Connections, timer and position updater are made once per instance, so the same objects
     * reach bindService and unbindService, and post and removeCallbacks.
     */
    public Podcast12947_Episode() {
        this.iconResId = -1;
        this.currentIndex = -1;
        this.shareEnabled = false;
        this.playbackMode = PlayMode.STREAM;
        this.audioConnection = new Podcast12947_Episode.AudioConnection();
        this.cacheConnection = new Podcast12947_Episode.CacheConnection();
        this.playbackTimer = new ProgressTimer(new Podcast12947_Episode.TickCallback());
        this.positionUpdater = new Podcast12947_Episode.PositionRunnable();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-track shows only when the player holds this screen's playlist and the playlist's
        // current index is set and differs from the shown one, e.g. current index 2 while index 4
        // is shown.
        if(this.gotoTrackItem != null) {
            if(this.playlist != null && this.audioService != null) {
                boolean flag = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int i = this.playlist.getCurrentIndex();
                this.gotoTrackItem.setVisible(flag && i != -1 && i != this.currentIndex);
            } else {
                this.gotoTrackItem.setVisible(false);
            }
        }

        if(downloadsEnabled && this.audioCacheService != null && this.playlist != null) {
            String s = this.getCurrentUri();
            AudioItem audioitem = this.playlist.getItem(this.currentIndex);
            // A track still needs downloading when it is downloadable and not cached; download and
            // cancel both need this and then split on the cache status, queued or downloading for
            // cancel and neither for download, so at most one of them shows.
            boolean stillLoading = audioitem != null && audioitem.isDownloadable() && !this.audioCacheService.isCached(s);
            boolean flag2;
            if(this.downloadItem != null) {
                flag2 = stillLoading && this.isDownloadable(s);
                this.downloadItem.setVisible(flag2);
            }

            if(this.cancelDownloadItem != null) {
                flag2 = stillLoading && this.isQueuedOrDownloading(s);
                this.cancelDownloadItem.setVisible(flag2);
            }

            if(this.deleteItem != null) {
                // Delete is offered whenever the shown item's URI is cached.
                flag2 = audioitem != null && this.audioCacheService.isCached(s);
                this.deleteItem.setVisible(flag2);
            }
        } else {
            // Without downloads enabled, a cache service or a playlist, every cache item is
            // hidden.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = this.getSupportMenuInflater();
        menuinflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // References are kept so later status changes can switch visibility without being handed
        // the menu.
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        // With sharing off, the share item is removed from the menu entirely rather than hidden.
        if(this.shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if(shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    // Share text is the track title, then in parentheses whichever of artist,
                    // album and parsed date are present, then the track URI; e.g. title T, artist
                    // A, no album and a readable date give T (A, date) uri. With a playlist but no
                    // item at currentIndex the text stays empty, and without a playlist the
                    // activity title is used.
                    String text = "";
                    String s = this.getTitle().toString();
                    if(this.playlist != null) {
                        AudioItem audioitem = this.playlist.getItem(this.currentIndex);
                        if(audioitem != null) {
                            String trackTitle = audioitem.getTitle();
                            String artist = audioitem.getArtist();
                            String album = audioitem.getAlbum();
                            String datePosted = audioitem.getDate();

                            Date postDate;
                            boolean hasArtist = artist != null && artist.length() > 0;
                            boolean hasAlbum = album != null && album.length() > 0;
                            boolean hasDate  = datePosted != null && datePosted.length() > 0;

                            if(hasArtist || hasAlbum || hasDate) {
                                trackTitle += " (";
                                if(hasArtist) {
                                    trackTitle += artist;
                                    if(hasAlbum) {
                                        trackTitle += ", " + album;
                                    }

                                    if(hasDate) {
                                        // A date that DateParser cannot turn into a Date adds
                                        // nothing, and the parentheses still close.
                                        postDate = DateParser.parse(datePosted);
                                        if(postDate != null) {
                                            trackTitle += ", " + DateUtils.formatDateTime(this, postDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if(hasAlbum) {
                                    trackTitle += album;
                                    if(hasDate) {
                                        postDate = DateParser.parse(datePosted);
                                        if(postDate != null) {
                                            trackTitle += ", " + DateUtils.formatDateTime(this, postDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }

                                // A lone date gets no leading comma, since it is the first thing
                                // inside the parentheses.
                                if(hasDate && !hasArtist && !hasAlbum) {
                                    postDate = DateParser.parse(datePosted);
                                    if(postDate != null) {
                                        trackTitle += DateUtils.formatDateTime(this, postDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }

                                trackTitle += ")";
                            }

                            trackTitle += " ";
                            trackTitle += audioitem.getUri();
                            text = trackTitle;
                        }
                    } else {
                        text = s;
                    }

                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setType("text/plain");
                    // The built text is placed into the listening_to format string.
                    shareIntent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, text));
                    shareActionProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The shared items are added after the episode's own items.
        ActionBarHelper.inflateCommonMenu(menuinflater, menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        LifecycleHooks.onBackPressed(this);
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.download:
                // With the cache service bound the download is requested directly; otherwise a
                // DOWNLOAD intent carries the same URI and AUTOPLAY false, so the request still
                // reaches the service while it is unbound.
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentUri(), false, false);
                } else {
                    Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", this.getCurrentUri());
                    intent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                break;

            // Cancel needs the bound service; with none bound the item does nothing.
            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentUri());
                }
                break;

            case R.id.goto_current_track:
                if (this.playlist != null) {
                    // The jump goes to the playlist's own current index; -1 means no track is
                    // current and a toast says so.
                    int i = this.playlist.getCurrentIndex();
                    if (i != -1) {
                        this.showTrack(i);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteAudio(this.getCurrentUri());
                } else {
                    Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", this.getCurrentUri());
                    this.startService(intent);
                }
                break;

            case R.id.stop:
                // Stop and rewind act whenever the player holds this playlist, even when it is on
                // another track.
                if (this.isPlaylistActive()) {
                    Intent intent = new Intent("com.calrera.lagurohanilirik.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }
                break;

            case R.id.rewind:
                if (this.isPlaylistActive()) {
                    // Rewind seeks the player to 0 and saves 0 for the playlist's current item,
                    // which can differ from the shown track; the bar is reset only when the player
                    // is on the shown track.
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setIndex(currentItem.getUri(), 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isServiceOnCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                break;

            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                break;

            default:
                // Ids not handled here go to the shared helper first and only then to the
                // superclass.
                if(!ActionBarHelper.handleMenuItem(this, item)) {
                    result = super.onOptionsItemSelected(item);
                }
        }

        return result;
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;
        Intent intent;
        // Ids 11 to 19 are the entries onCreateContextMenu adds: 11 download and play, 12
        // download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
        switch(item.getItemId()) {
            case 11:
                if(this.audioCacheService != null) {
                    // The direct call passes true as its last argument where the intent path sets
                    // AUTOPLAY true; id 12 passes false in both.
                    this.audioCacheService.download(this.getCurrentUri(), false, true);
                } else {
                    intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", this.getCurrentUri());
                    intent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", true);
                    this.startService(intent);
                }
                break;
            case 12:
                if(this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentUri(), false, false);
                } else {
                    intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", this.getCurrentUri());
                    intent.putExtra("com.calrera.lagurohanilirik.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                break;
            case 13:
                if(this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentUri());
                }
                break;
            case 14:
                // Stream always uses STREAM mode, while play uses the mode read from preferences.
                this.startPlayback(PlayMode.STREAM);
                break;
            case 15:
                this.startPlayback(this.playbackMode);
                break;
            case 16:
                if(this.isServiceOnCurrentTrack()) {
                    this.pausePlayback();
                }
                break;
            case 17:
                if(this.isPlaylistActive()) {
                    intent = new Intent("com.calrera.lagurohanilirik.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }
                break;
            case 18:
                if(this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if(this.audioCacheService != null && this.playlist != null) {
                        AudioItem audioitem = this.playlist.getCurrentItem();
                        if(audioitem != null) {
                            this.audioCacheService.setIndex(audioitem.getUri(), 0);
                        }
                    }

                    if(this.getSeekBar() != null && this.isServiceOnCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                break;
            case 19:
                if(this.audioCacheService != null) {
                    this.audioCacheService.deleteAudio(this.getCurrentUri());
                } else {
                    intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.calrera.lagurohanilirik.extra.FROM_URI", this.getCurrentUri());
                    this.startService(intent);
                }
                break;
            default:
                result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Only the header is set until both the cache service and the playlist are available.
            if(this.audioCacheService != null && this.playlist != null) {
                AudioItem audioitem = this.playlist.getItem(this.currentIndex);
                // This branch covers a downloadable track that is not cached. The download entries
                // need downloadsEnabled and a status outside queued, downloading, downloaded and
                // playing; cancel needs queued or downloading.
                if(audioitem != null && audioitem.isDownloadable() && !this.audioCacheService.isCached(this.getCurrentUri())) {
                    if(downloadsEnabled && this.isDownloadable(this.getCurrentUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if(this.isQueuedOrDownloading(this.getCurrentUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String currentUri = this.getCurrentUri();
                    CacheStatus status;
                    // Stream is offered only when the status is none of streaming, downloading,
                    // downloaded, playing or paused, e.g. NONE or CANCELLED.
                    boolean showItem = this.audioCacheService != null
                            && (status = this.audioCacheService.getStatus(currentUri)) != CacheStatus.STREAMING
                            && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
                            && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
                    if(showItem) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if(this.isServiceOnCurrentTrack() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if(this.isServiceOnCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if(this.audioService != null) {
                    // For cached or non-downloadable tracks with the player bound, play is offered
                    // unless the player is already playing the shown track, and pause and stop
                    // follow the same rules as above.
                    if(!this.isServiceOnCurrentTrack() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if(this.isServiceOnCurrentTrack() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if(this.isServiceOnCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if(!this.isServiceOnCurrentTrack() || !this.audioService.isPlaying()) {
                    // With no player bound, isServiceOnCurrentTrack is false, so play is always
                    // added and audioService is never dereferenced here.
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                // Rewind and delete apply in both branches: rewind when the bar is past 0, delete
                // when the URI is cached.
                if(this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                if(this.audioCacheService.isCached(this.getCurrentUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }

    }

    private static void addMenuItem(ContextMenu menu, int id, int resource) {
        // An id already in the menu is skipped, so no entry is ever added twice.
        if(menu.findItem(id) == null) {
            menu.add(0, id, 0, resource);
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            // Dialog 0 is the one CacheConnection shows when the podcast's cache file is not
            // loaded.
            case 0:
                dialog = DialogFactory.create(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.podcast_episode_podcast12947);
        TextView statusText = (TextView)this.findViewById(R.id.status_text);
        if(statusText != null) {
            // If ColorParser rejects the colour string with IllegalArgumentException, the layout's
            // default text colour stays.
            try {
                statusText.setTextColor(ColorParser.parseColor("#fff2fe"));
            } catch (IllegalArgumentException illegalargumentexception) {
                ;
            }
        }

        // Play, pause and the buttons container all open the context menu on long press;
        // setPlayPauseVisibility later decides what a click on the container does.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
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

        // The title id is looked up once per instance; a negative result makes the title fall back
        // to app_name.
        if(this.iconResId == -1) {
            this.iconResId = ActionBarHelper.getTitleId(this, "com.calrera.lagurohanilirik.Podcast12947");
        }

        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, true, resourceLookup.getResourceId(this, "button_grid"));
            if(this.iconResId >= 0) {
                ActionBarHelper.setTitle(actionBar, ActionBarHelper.getTitle(this, this.iconResId));
            } else {
                ActionBarHelper.setTitle(actionBar, this.getString(R.string.app_name));
            }
        }

        this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if(this.backgroundImage != null) {
            ImageLoader.load(this.backgroundImage, this.getResources(), R.drawable.podcast12947_background_image);
        }

        View backgroundFrosting = this.findViewById(R.id.background_frosting);
        if(backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(2134061875);
        }

        // A restored index is kept even when no playlist is loaded yet, so onStart can show it
        // once it fetches the playlist.
        if(savedInstanceState != null) {
            this.currentIndex = savedInstanceState.getInt("Track");
            if(this.playlist != null && this.currentIndex != -1) {
                this.showTrack(this.currentIndex);
            }
        }

        // When a playlist is already present and no track is chosen, the launching intent's
        // TRACK_INDEX picks the track.
        if(this.playlist != null && this.currentIndex == -1) {
            Intent result = this.getIntent();
            if(result != null) {
                int i = result.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast12947_PlaylistManager.getCurrentPlaylist();
                this.showTrack(i);
            }
        }

        LifecycleHooks.onCreate(this);
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
    }

    @Override
    protected void onDestroy() {
        LifecycleHooks.onDestroy(this);
        // The timer is stopped before teardown; afterwards the background view's drawables are
        // cleared and the view reference is dropped.
        this.pauseTicker();
        super.onDestroy();
        if(this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt("Track", this.currentIndex);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The cache is saved under this podcast's file name, through the bound service or, when
        // unbound, a SAVE_CACHE intent.
        if(this.audioCacheService != null) {
            this.audioCacheService.saveCache("Podcast12947_cache.dat");
        } else {
            Intent intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.calrera.lagurohanilirik.extra.FILENAME", "Podcast12947_cache.dat");
            this.startService(intent);
        }

        // Unbinding also covers a bind still pending, and the flags are cleared so the next
        // onStart binds again.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
            this.audioService = null;
        }

        if(this.cacheBound || this.cacheBinding) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
            this.audioCacheService = null;
        }

        // Receivers are unregistered and set to null, so onStart registers fresh ones.
        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.fileDownloaderReceiver != null) {
            this.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if(this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // View references are dropped so later lookups go through findViewById again.
        this.statusText = null;
        this.seekBar = null;

        LifecycleHooks.onStop(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if(intent != null) {
            this.setIntent(intent);
            // A new intent replaces the playlist only when the manager has one, and changes the
            // track only when TRACK_INDEX is present.
            Playlist playlist = Podcast12947_PlaylistManager.getCurrentPlaylist();
            if(playlist != null) {
                this.playlist = playlist;
            }

            int i = intent.getIntExtra("TRACK_INDEX", -1);
            if(i != -1) {
                this.showTrack(i);
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHooks.onStart(this);

        // The playlist comes from the manager the first time; later starts keep the one already
        // held.
        if (this.playlist == null) {
            this.playlist = Podcast12947_PlaylistManager.getCurrentPlaylist();
            this.playlist = Podcast12947_PlaylistManager.getCurrentPlaylist();
        }

        // A known currentIndex, from saved state or an earlier start, takes precedence over the
        // launching intent's TRACK_INDEX.
        if (this.playlist != null) {
            if (this.currentIndex != -1) {
                this.showTrack(this.currentIndex);
            } else {
                Intent result = this.getIntent();
                if (result != null) {
                    int i = result.getIntExtra("TRACK_INDEX", -1);
                    if (i != -1) {
                        this.showTrack(i);
                    }
                }
            }
        }

        // Preferences are read again on every start, so a mode changed in PodcastPreferences
        // applies on return.
        this.playbackMode = PodcastPreferences.getPlayMode(this);
        Intent intent;
        // Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if needed; the
        // binding flag blocks a second bind until the callback or onStop clears it.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            intent = new Intent("com.calrera.lagurohanilirik.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, 1);
        }

        if(!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            intent = new Intent("com.calrera.lagurohanilirik.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.bindService(intent, this.cacheConnection, 1);
        }

        // Receivers exist only between onStart and onStop; a null field means none is registered.
        if(this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.calrera.lagurohanilirik.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.calrera.lagurohanilirik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.calrera.lagurohanilirik.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.calrera.lagurohanilirik.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.calrera.lagurohanilirik.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Podcast12947_Episode$AudioServiceReceiver(this);
            if(this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }

        if(this.fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.calrera.lagurohanilirik.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.calrera.lagurohanilirik.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new Podcast12947_Episode$FileDownloaderReceiver(this);
            if(this.fileDownloaderReceiver != null) {
                this.registerReceiver(this.fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        if(this.cacheReceiver == null) {
            IntentFilter cacheReceiverFilter = new IntentFilter("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADED");
            cacheReceiverFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.STATUS_CHANGE");
            cacheReceiverFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheReceiverFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DELETED");
            cacheReceiverFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.CANCELLED");
            cacheReceiverFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.ERROR");
            cacheReceiverFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.LOADED");
            cacheReceiverFilter.addAction("com.calrera.lagurohanilirik.AudioCache.broadcast.DOWNLOADING");
            cacheReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new Podcast12947_Episode$AudioCacheServiceReceiver(this);
            if(this.cacheReceiver != null) {
                this.registerReceiver(this.cacheReceiver, cacheReceiverFilter);
            }
        }

        // If the player is not bound yet, this only looks up the seek bar; the connection
        // callbacks refresh it again once the services arrive.
        this.refreshProgressDisplay();
    }

    @Override
    protected void onPause() {
        LifecycleHooks.onPause(this);
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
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

    /**
     * True when the player holds this screen's playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Adds to isPlaylistActive the check that the player's track index is the shown one.
     */
    private boolean isServiceOnCurrentTrack() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentIndex;
    }

    /**
     * An empty URI never matches, so with no track shown no broadcast counts as current.
     */
    final boolean isCurrentTrack(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(this.getCurrentUri());
    }

    /**
     * Gives an empty string when there is no playlist or no item at currentIndex.
     */
    final String getCurrentUri() {
        AudioItem item = this.playlist != null ? this.playlist.getItem(this.currentIndex) : null;
        return item != null ? item.getUri() : "";
    }

    /**
     * Position in milliseconds to resume from; 0 when the layout has no seek bar.
     */
    private int getSeekProgress() {
        return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    /**
     * Shows go-to-track when the player holds this playlist and the playlist's current index
     * differs from the shown track; the options menu is invalidated only on an actual change, such
     * as hidden to visible, so frequent playing broadcasts do not rebuild it each time.
     */
    final void updateMenuVisibility() {
        if(this.gotoTrackItem != null) {
            boolean wasVisible = this.gotoTrackItem.isVisible();
            boolean playlistActive = this.audioService != null && this.currentIndex != -1 && this.isPlaylistActive();
            if(playlistActive && this.playlist != null && this.playlist.getCurrentIndex() == this.currentIndex) {
                playlistActive = false;
            }

            if(wasVisible != playlistActive) {
                this.gotoTrackItem.setVisible(playlistActive);
                this.invalidateOptionsMenu();
            }
        }

    }

    /**
     * A download can be offered unless the status is queued, downloading, downloaded or playing;
     * with no cache service the answer is false.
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
     * True only for queued or downloading; false with no cache service.
     */
    private boolean isQueuedOrDownloading(String uri) {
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
     * Recomputes the download, cancel and delete items from the cache status, compares each with
     * its current visibility, and calls invalidateOptionsMenu once, only if at least one changed.
     * Cancel here follows the DOWNLOADING status alone.
     */
    final void updateDownloadMenu() {
        boolean menuChanged = false;
        if(this.audioCacheService != null && this.playlist != null) {
            String currentUri = this.getCurrentUri();
            AudioItem audioitem = this.playlist.getItem(this.currentIndex);
            boolean flag1;
            boolean flag = audioitem != null && audioitem.isDownloadable() && !this.audioCacheService.isCached(currentUri);
            if(this.downloadItem != null) {
                flag1 = this.downloadItem.isVisible();
                boolean flag2 = flag && this.isDownloadable(currentUri);
                if(flag1 != flag2) {
                    this.downloadItem.setVisible(flag2);
                    menuChanged = true;
                }
            }

            if(this.cancelDownloadItem != null) {
                flag1 = this.cancelDownloadItem.isVisible();
                boolean flag2 = flag && this.audioCacheService != null && this.audioCacheService.getStatus(currentUri) == CacheStatus.DOWNLOADING;
                if(flag1 != flag2) {
                    this.cancelDownloadItem.setVisible(flag2);
                    menuChanged = true;
                }
            }

            if(this.deleteItem != null) {
                boolean isVisible = this.deleteItem.isVisible();
                boolean shouldShow = audioitem != null && this.audioCacheService.isCached(currentUri);
                if(isVisible != shouldShow) {
                    this.deleteItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }
        } else {
            // Without a cache service or a playlist, any visible cache item is hidden.
            if(this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                menuChanged = true;
            }

            if(this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }

            if(this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                menuChanged = true;
            }
        }

        if(menuChanged) {
            this.invalidateOptionsMenu();
        }

    }

    /**
     * Shows the cache service's status for the given URI; does nothing while the service is
     * unbound.
     */
    final void updateStatusFor(String fileName) {
        if(this.audioCacheService != null) {
            this.updateStatusText(this.audioCacheService.getStatus(fileName));
        }

    }

    /**
     * The status view is looked up on first use and again after onStop clears it.
     */
    void updateStatusText(CacheStatus status) {
        if(this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if(this.statusText != null) {
            // Stopped and ready states show no status text
            if(status != CacheStatus.STOPPED && status != CacheStatus.READY) {
                this.statusText.setText(status.getLabel(this));
            } else {
                this.statusText.setText("");
            }
        }

    }

    /**
     * The cache's own status wins, and defaultStatus is used only when that status is NONE or no
     * service is bound; e.g. a DOWNLOADED track asked about with default PLAYING stays DOWNLOADED.
     */
    final CacheStatus resolveStatus(String fileName, CacheStatus defaultStatus) {
        CacheStatus result = this.audioCacheService != null ? this.audioCacheService.getStatus(fileName) : CacheStatus.NONE;
        return result == CacheStatus.NONE ? defaultStatus : result;
    }

    final void refreshProgressDisplay() {
        // Fetched fresh on every call, since onStop sets the field to null.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null && this.audioService != null) {
            // True when the player holds this playlist and is on the shown track.
            boolean serviceActive = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentIndex;
            // When the player is prepared on this track, its duration and position drive the bar;
            // a position of 0 or less shows 0:00.
            if(this.audioService.isPrepared() && serviceActive) {
                this.seekBar.setMax(this.audioService.getDuration());
                int progress = this.audioService.getPosition();
                if(progress > 0) {
                    this.seekBar.setProgress(progress);
                    this.setCurrentTime(FormatUtils.formatMillis(progress));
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

                // The updater is posted only while playing, and it stops reposting itself once
                // playback stops.
                if(this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.positionUpdater, 1000L);
                }
            } else {
                // Otherwise the position saved in the cache for the shown track is shown; with no
                // cache service or item the bar just goes to 0.
                AudioItem existingProgress;
                if(this.playlist != null) {
                    existingProgress = this.playlist.getItem(this.currentIndex);
                } else {
                    existingProgress = null;
                }

                if(this.audioCacheService != null && existingProgress != null) {
                    int progress = this.audioCacheService.getIndex(existingProgress.getUri());
                    if(progress > 0) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTime(FormatUtils.formatMillis(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            // A new listener is set on every refresh, replacing the earlier one.
            this.seekBar.setOnSeekBarChangeListener(new Podcast12947_Episode.SeekListener());
            // Pause shows only when the player is playing the shown track.
            this.setPlayPauseVisibility(this.audioService.isPlaying() && serviceActive);
        }

    }

    /**
     * Moves the bar only for a saved position above 0, so a track without one keeps what the bar
     * already showed.
     */
    final void updateProgressFor(String fileName) {
        if(this.audioCacheService != null) {
            int progress = this.audioCacheService.getIndex(fileName);
            if(progress > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                this.setCurrentTime(FormatUtils.formatMillis(progress));
            }
        }

    }

    /**
     * The label is looked up once and reused.
     */
    private void setTotalTime(String time) {
        if(this.totalTimeText == null) {
            this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeText != null) {
            this.totalTimeText.setText(time);
        }

    }

    /**
     * The label is looked up once and reused; startTicker needs it set before it will start the
     * timer.
     */
    final void setCurrentTime(String time) {
        if(this.currentTimeText == null) {
            this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeText != null) {
            this.currentTimeText.setText(time);
        }

    }

    /**
     * Puts the bar at 0 and the time at 0:00 without touching the player.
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
     * Playing shows pause and hides play (8 is View.GONE, 0 View.VISIBLE) and makes a click on the
     * container pause; not playing does the reverse, so the container always acts like the visible
     * button.
     */
    final void setPlayPauseVisibility(boolean playing) {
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
            if(playing) {
                this.buttonsView.setOnClickListener(this.pauseClickListener);
            } else {
                this.buttonsView.setOnClickListener(this.playClickListener);
            }
        }

        if(this.playButton != null) {
            this.playButton.setVisibility(playing ? 8 : 0);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? 0 : 8);
        }
    }

    /**
     * Starts the player with the intent and binds if not bound; when already bound the bar is
     * refreshed at once, otherwise AudioConnection refreshes it on connect.
     */
    void startAndBind(Intent intent) {
        this.startService(intent);
        if(!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.audioConnection, 1);
        } else {
            this.refreshProgressDisplay();
        }
    }

    /**
     * Does nothing until the current-time label has been found, as it is made visible here.
     */
    final void startTicker() {
        if(this.playbackTimer != null && this.currentTimeText != null) {
            this.playbackTimer.start();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the timer; the label keeps its last text.
     */
    final void pauseTicker() {
        if(this.playbackTimer != null) {
            this.playbackTimer.stop();
        }
    }

    /**
     * Picks how to play the shown track and sends the PLAY intent, or starts a download, updating
     * the status line first.
     */
    private void startPlayback(PlayMode mode) {
        Intent intent;
        // An invalid currentIndex does nothing. The bound player is given this playlist with
        // caching enabled before any PLAY intent is sent.
        if(this.playlist != null && this.playlist.isValidIndex(this.currentIndex)) {
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.updatePlaylist();
                this.audioService.setCacheEnabled(true);
            }

            AudioItem audioitem = this.playlist.getItem(this.currentIndex);
            if(audioitem != null) {
                // Local, asset and live-stream items skip every cache check and play at once in
                // the last branch.
                if(!audioitem.isLocal() && !audioitem.isAsset() && !audioitem.isLiveStream()) {
                    if(!audioitem.isLiveStream() && audioitem.isDownloadable()) {
                        if(this.audioCacheService != null) {
                            // Remote downloadable items take one of three paths: a cached item
                            // plays, STREAM mode streams, and any other mode starts a download
                            // passing true, as the download-and-play entry does, when a download
                            // can be offered.
                            if(this.audioCacheService.isCached(audioitem.getUri())) {
                                intent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", this.currentIndex);
                                intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
                                // The bar position is both sent as SEEK_TO and saved in the cache,
                                // so playback resumes where the bar shows.
                                int seekto = this.getSeekProgress();
                                intent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", seekto);
                                this.audioCacheService.setIndex(audioitem.getUri(), seekto);
                                // STREAMING is shown only if the player is already streaming this
                                // track; otherwise PLAYING.
                                if(this.audioService != null && this.isCurrentTrack(this.audioService.getCurrentItem().getUri()) && this.audioService.isStreaming()) {
                                    this.updateStatusText(CacheStatus.STREAMING);
                                } else {
                                    this.updateStatusText(CacheStatus.PLAYING);
                                }

                                this.startAndBind(intent);
                            } else if(mode == PlayMode.STREAM) {
                                intent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", this.currentIndex);
                                intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
                                int seekto = this.getSeekProgress();
                                intent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", seekto);
                                this.audioCacheService.setIndex(audioitem.getUri(), seekto);
                                if(this.audioService != null && this.isCurrentTrack(this.audioService.getCurrentItem().getUri()) && this.audioService.isPlayingCached()) {
                                    this.updateStatusText(CacheStatus.PLAYING);
                                } else {
                                    this.updateStatusText(CacheStatus.STREAMING);
                                }

                                this.startAndBind(intent);
                            } else if(this.isDownloadable(audioitem.getUri())) {
                                String currentUri = audioitem.getUri();
                                if(currentUri != null && currentUri.length() > 0) {
                                    // Downloads need external storage; if download returns false,
                                    // an error toast is shown instead.
                                    if(StorageUtils.isExternalStorageAvailable()) {
                                        this.audioCacheService.setIndex(audioitem.getUri(), this.getSeekProgress());
                                        if(!this.audioCacheService.download(currentUri, false, true)) {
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
                    intent = new Intent("com.calrera.lagurohanilirik.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", this.currentIndex);
                    intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
                    int seekto = this.getSeekProgress();
                    intent.putExtra("com.calrera.lagurohanilirik.extra.SEEK_TO", seekto);
                    if(this.audioCacheService != null) {
                        this.audioCacheService.setIndex(audioitem.getUri(), seekto);
                    }
                    this.updateStatusText(CacheStatus.PLAYING);
                    this.startAndBind(intent);
                }
            }
        }

    }

    /**
     * Acts only when the player is on the shown track of this playlist; PAUSED is written to the
     * cache before the PAUSE intent, so the status holds even before the player broadcasts its
     * state.
     */
    final void pausePlayback() {
        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentIndex) {
            if(this.audioCacheService != null) {
                this.audioCacheService.setStatus(this.getCurrentUri(), CacheStatus.PAUSED);
            }

            Intent intent = new Intent("com.calrera.lagurohanilirik.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            this.startService(intent);
        }

    }

    /**
     * Free-text counterpart of updateStatusText, used for progress, error, deleted and buffering
     * messages.
     */
    final void setStatusText(String text) {
        if(this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if(this.statusText != null) {
            this.statusText.setText(text);
        }
    }

    /**
     * Fills every field of the screen from the item at index and syncs the status, seek bar, menus
     * and controls with the cache and the player.
     */
    void showTrack(int index) {
        if(this.playlist != null) {
            AudioItem audioitem = this.playlist.getItem(index);
            // An index with no item leaves currentIndex and the whole screen unchanged.
            if(audioitem != null) {
                this.currentIndex = index;
                String title = audioitem.getTitle();
                String description = audioitem.getDescription();
                String dateText = "";
                String datetext = audioitem.getDate();
                // A readable date is shown relative to now with one-minute resolution (60000 ms);
                // an unreadable one is shown as its raw text.
                if(datetext != null && datetext.length() > 0) {
                    Date datePosted = DateParser.parse(datetext);
                    Date currentTime = new Date();

                    if(datePosted != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(datePosted.getTime(), currentTime.getTime(), 60000L, 327680).toString();
                    } else {
                        dateText = datetext;
                    }
                }

                TextView titleText = (TextView)this.findViewById(R.id.title_text);
                if(titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView)this.findViewById(R.id.track_text);

                if(this.currentIndex != -1 && this.playlist != null) {
                    // The track number is one-based, e.g. index 0 of 12 tracks passes 1 and 12 to
                    // x_of_y.
                    String trackNumberString = this.getString(R.string.x_of_y, this.currentIndex + 1, this.playlist.size());
                    if(trackText != null) {
                        trackText.setText(trackNumberString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if(trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateTextView = (TextView)this.findViewById(R.id.date_text);
                if(dateText != null && dateText.length() > 0) {
                    if(dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else if(dateTextView != null) {
                    dateTextView.setVisibility(View.GONE);
                }

                TextView descriptionTextView = (TextView)this.findViewById(R.id.description_text);
                if(descriptionTextView != null) {
                    // A null description shows the no_description text.
                    if(description != null) {
                        descriptionTextView.setText(description);
                    } else {
                        descriptionTextView.setText(this.getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
                View artistLine = this.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.findViewById(R.id.artist_text);
                if("".length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // After the text fields, the status, duration and saved position come from the
                // cache, and then the menus and controls are synced with the player.
                this.updateStatusFor(audioitem.getUri());
                if(audioitem.getDuration() > 0) {
                    this.setTotalTime(FormatUtils.formatSeconds(audioitem.getDuration()));
                    if(this.getSeekBar() != null) {
                        // The item duration is in seconds and the bar works in milliseconds, e.g.
                        // 300 s gives a maximum of 300000.
                        this.seekBar.setMax(audioitem.getDuration() * 1000);
                    }
                }
                this.updateProgressFor(audioitem.getUri());

                this.updateMenuVisibility();
                this.updateDownloadMenu();

                // Applies the same steps for each player state as the receiver's STATE_CHANGED
                // branch, using the player's current state directly.
                if (this.audioService != null) {
                    this.setPlayPauseVisibility(this.audioService.isPlaying());
                    PlayerState state = this.audioService.getState();
                    if(state == PlayerState.Playing) {
                        this.refreshProgressDisplay();
                        this.startTicker();
                        this.updateStatusText(this.resolveStatus(this.getCurrentUri(), CacheStatus.PLAYING));
                    } else if(state == PlayerState.Paused) {
                        this.pauseTicker();
                        this.updateStatusText(CacheStatus.PAUSED);
                    } else if(state == PlayerState.Stopped) {
                        this.resetProgress();
                        this.startTicker();
                        this.updateStatusText(this.resolveStatus(this.getCurrentUri(), CacheStatus.STOPPED));
                    } else if(state == PlayerState.Preparing) {
                        this.startTicker();
                        if(this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(this.currentIndex);
                            if(audioItem != null && (audioItem.isDownloadable() && (this.audioCacheService == null || !this.audioCacheService.isCached(audioItem.getUri())))) {
                                this.setStatusText(this.getString(R.string.buffering));
                            }
                        }
                    }
                }

                String service = "Podcast (" + ActionBarHelper.getTitle(this, this.iconResId) + ")";
            }
        }

    }

    /**
     * Finds the seek bar on first use and after onStop clears it; still null when the layout has
     * none.
     */
    final SeekBar getSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * Runs on the seek bar's queue every 1000 ms while the player plays and does not repost once
     * playing stops, so the loop ends on its own.
     */
    private class PositionRunnable implements Runnable {
        private PositionRunnable() {
        }

        public void run() {
            if(Podcast12947_Episode.this.audioService != null && Podcast12947_Episode.this.seekBar != null) {
                if(Podcast12947_Episode.this.audioService.isPlaying()) {
                    int currentPosition = Podcast12947_Episode.this.audioService.getPosition();
                    // A negative position is skipped, but the loop continues.
                    if(currentPosition >= 0) {
                        Podcast12947_Episode.this.seekBar.setProgress(currentPosition);
                        Podcast12947_Episode.this.setCurrentTime(FormatUtils.formatMillis(currentPosition));
                    }

                    Podcast12947_Episode.this.seekBar.postDelayed(this, 1000L);
                }

            }
        }
    }

    /**
     * Timer callback that moves to the handler's thread before touching the view, since views must
     * be changed on the thread that created them; 8 is View.GONE.
     */
    private class TickCallback implements Runnable {
        private TickCallback() {
        }

        public void run() {
            Podcast12947_Episode.this.handler.post(new Runnable() {
                public void run() {
                    if(Podcast12947_Episode.this.currentTimeText != null && Podcast12947_Episode.this.currentTimeText.getVisibility() == 8) {
                        Podcast12947_Episode.this.currentTimeText.setVisibility(View.VISIBLE);
                    }

                }
            });
        }
    }

    private class CacheConnection implements ServiceConnection {
        private CacheConnection() {
        }

        /**
         * Selects this podcast's cache file on connect; if it is not loaded, dialog 0 is shown and
         * pendingCacheFlag is set, otherwise the bar is refreshed from the saved positions.
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
            Podcast12947_Episode.this.cacheBound = true;
            Podcast12947_Episode.this.cacheBinding = false;
            AudioCacheService.AudioCacheServiceBinder binder = (AudioCacheService.AudioCacheServiceBinder)service;
            Podcast12947_Episode.this.audioCacheService = binder.getService();
            if(Podcast12947_Episode.this.audioCacheService != null) {
                Podcast12947_Episode.this.audioCacheService.select("Podcast12947_cache.dat");
                boolean loaded = Podcast12947_Episode.this.audioCacheService.isLoaded();
                if(!loaded) {
                    Podcast12947_Episode.this.pendingCacheFlag = true;
                    Podcast12947_Episode.this.showDialog(0);
                } else {
                    Podcast12947_Episode.this.pendingCacheFlag = false;
                    Podcast12947_Episode.this.refreshProgressDisplay();
                }
            }

        }

        /**
         * With the service cleared, actions fall back to intents and the menus hide the cache
         * items.
         */
        public void onServiceDisconnected(ComponentName name) {
            Podcast12947_Episode.this.cacheBound = false;
            Podcast12947_Episode.this.cacheBinding = false;
            Podcast12947_Episode.this.audioCacheService = null;
        }
    }

    private class AudioConnection implements ServiceConnection {
        private AudioConnection() {
        }

        /**
         * Stores the player service and refreshes the bar and the play/pause buttons from it.
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
            Podcast12947_Episode.this.serviceBound = true;
            Podcast12947_Episode.this.serviceBinding = false;
            AudioService.AudioServiceBinder binder = (AudioService.AudioServiceBinder)service;
            Podcast12947_Episode.this.audioService = binder.getService();
            Podcast12947_Episode.this.refreshProgressDisplay();
        }

        public void onServiceDisconnected(ComponentName name) {
            Podcast12947_Episode.this.serviceBound = false;
            Podcast12947_Episode.this.serviceBinding = false;
            Podcast12947_Episode.this.audioService = null;
        }
    }

    /**
     * Pause applies only when the player is on the shown track; see pausePlayback.
     */
    private class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        public void onClick(View v) {
            Podcast12947_Episode.this.pausePlayback();
        }
    }

    private class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        /**
         * Uses the preferred play mode, the same as the play context entry.
         */
        public void onClick(View v) {
            Podcast12947_Episode.this.startPlayback(Podcast12947_Episode.this.playbackMode);
        }
    }

    /**
     * Ties the seek bar to the player while the user drags it.
     */
    private class SeekListener implements SeekBar.OnSeekBarChangeListener {
        private SeekListener() {
        }

        /**
         * Only user drags (isChanged true) seek the player; setProgress calls from the updater are
         * ignored.
         */
        public void onProgressChanged(SeekBar seekBar, int progressValue, boolean isChanged) {
            if(isChanged && Podcast12947_Episode.this.audioService != null) {
                Podcast12947_Episode.this.audioService.seekTo(progressValue);
                Podcast12947_Episode.this.setCurrentTime(FormatUtils.formatMillis(progressValue));
            }

        }

        /**
         * The updater is stopped while dragging so it does not move the thumb under the finger.
         */
        public void onStartTrackingTouch(SeekBar seekBar) {
            Podcast12947_Episode.this.seekBar.removeCallbacks(Podcast12947_Episode.this.positionUpdater);
        }

        /**
         * On release the player seeks to the final spot and the updater restarts, only while
         * playing.
         */
        public void onStopTrackingTouch(SeekBar seekBar) {
            if(Podcast12947_Episode.this.audioService != null && Podcast12947_Episode.this.audioService.isPlaying()) {
                Podcast12947_Episode.this.audioService.seekTo(seekBar.getProgress());
                Podcast12947_Episode.this.seekBar.post(Podcast12947_Episode.this.positionUpdater);
            }

        }
    }
}
