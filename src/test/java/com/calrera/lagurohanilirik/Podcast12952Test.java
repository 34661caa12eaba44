/*
 * Exercises the Podcast12952 list and its episode screen under Robolectric: launcher title and
 * rows, playback with the seek bar, context menus for each track state, a download whose cancel
 * comes late, delete, refresh and saving the playlist, repeat mode, and the download-first
 * preference with its storage check. setUp starts the podcast host and gives a 3000 ms duration to
 * the remote episode, the welcome.ogg asset and the episode's cache path. It then builds an
 * AppHost and fetches the AudioService and AudioCacheService the assertions read. The launch
 * helper waits for the cache to load before any test reads the rows.
 */
package com.calrera.lagurohanilirik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcast12952 and its episode screen as the launcher starts them, with the app's services and
 * the stand-in host serving the remote track.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast12952Test {
    /**
     * Remote URL of row 1, "Episode 1". The cache status, path and cached flag are all queried by
     * it.
     */
    private static final String EPISODE1 = "http://127.0.0.1:8765/episode1.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        AppHost.startPodcastHost();
        // The player decodes nothing: each source the app plays gets a 3 s duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE1), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The asset is opened only to learn its start offset. The descriptor is closed once its
        // media info is registered.
        AssetFileDescriptor asset = app.getAssets().openFd("Podcast12952/podcast_playlist_478088_495624_12952/welcome.ogg");
        // Robolectric names a file-descriptor data source through this transform. "asset@" plus
        // the offset therefore becomes the key that the next registration matches when the asset
        // is played from its descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + asset.getStartOffset()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        asset.close();
        // The host is built after the asset is registered, and the cache path is registered last
        // because it needs the cache service.
        host = new AppHost();
        audio = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.createPath(EPISODE1)), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** The list as the launcher opens it, once its cache file is loaded. */
    private Podcast12952 launch() {
        Podcast12952 list = host.launch(Podcast12952.class).get();
        // Every test that calls launch() therefore starts with the cache already loaded.
        host.runUntil(cache::isLoaded);
        return list;
    }

    /**
     * Counts laid-out children: 0 is "Welcome", 1 is "Episode 1".
     */
    private static View row(Podcast12952 list, int position) {
        return list.getListView().getChildAt(position);
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both give false.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void launcherShowsTheTracksOverTheBackgroundWithoutRefreshForAFixedPlaylist() {
        Podcast12952 list = launch();

        // The title is read from the activity itself.
        assertEquals("Podcast 12952", list.getTitle().toString());
        ListView rows = list.getListView();
        assertEquals(4, rows.getCount());
        assertEquals("Welcome", ((TextView) rows.getChildAt(0).findViewById(R.id.title_text)).getText().toString());
        assertEquals("About", ((TextView) rows.getChildAt(3).findViewById(R.id.title_text)).getText().toString());
        // The background is checked by the resource it was created from, not just by a drawable
        // being present.
        assertEquals(R.drawable.podcast12952_background_image,
                shadowOf(((ImageView) list.findViewById(R.id.background_image)).getDrawable()).getCreatedFromResId());
        // No track is a web playlist: the list is built at once and offers no refresh.
        assertNull(AppHost.optionsMenu(list).findItem(R.id.refresh));
        // Preferences stays visible even though refresh is absent.
        assertTrue(AppHost.optionsMenu(list).findItem(R.id.preferences).isVisible());
    }

    @Test
    public void rowOpensItsEpisodeWhichPlaysPausesFollowsTheSeekBarRewindsAndStops() {
        // Row 1 opens as "2 of 4".
        Podcast12952_Episode episode = (Podcast12952_Episode) host.openEpisode(launch(), 1);
        assertEquals("Episode 1", AppHost.text(episode, R.id.title_text));
        assertEquals("2 of 4", AppHost.text(episode, R.id.track_text));
        assertEquals("Episode 1, downloaded or streamed from the host.", AppHost.text(episode, R.id.description_text));
        assertFalse(shown(episode, R.id.date_text));

        // performClick starts no wait of its own, so runUntil waits for the service to report
        // playing.
        episode.findViewById(R.id.play).performClick();
        host.runUntil(audio::isPlaying);
        assertTrue(audio.isStreaming());
        assertTrue(shown(episode, R.id.pause));
        assertFalse(shown(episode, R.id.play));

        AppHost.idleFor(1000);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", AppHost.text(episode, R.id.time_current));
        // Calls the seek bar's listener directly with fromUser true, as a drag would. After
        // host.run(), the service position is 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, audio.getPosition());

        // Pause needs its own host.run() before the paused state and the Play button show.
        episode.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(audio.isPaused());
        assertTrue(shown(episode, R.id.play));

        host.pickMenuItem(episode, R.id.rewind);
        assertEquals(0, audio.getPosition());
        assertEquals("0:00", AppHost.text(episode, R.id.time_current));

        host.pickMenuItem(episode, R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void rowContextMenuOffersWhatTheTrackStateAllows() {
        Podcast12952 list = launch();
        // Row 0, "Welcome", offers only Play and Share, with no download items.
        assertEquals(Arrays.asList("Play", "Share"), host.contextMenu(row(list, 0)));
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), host.contextMenu(row(list, 1)));

        host.pickContextItem(row(list, 1), "Stream");
        host.runUntil(audio::isPlaying);
        AppHost.idleFor(1000);
        // While streaming, the start items stay next to Pause, Stop and Rewind, because nothing is
        // cached. Compare the cached playback below, where they go.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Pause", "Stop", "Rewind", "Share"),
                host.contextMenu(row(list, 1)));
        host.pickContextItem(row(list, 1), "Pause");
        assertTrue(audio.isPaused());
        host.pickContextItem(row(list, 1), "Rewind");
        assertEquals(0, audio.getPosition());
        host.pickContextItem(row(list, 1), "Stop");
        assertTrue(audio.isStopped());

        // After Stop, "Download and play" fetches the file and then plays the local copy.
        host.pickContextItem(row(list, 1), "Download and play");
        host.runUntil(audio::isPlaying);
        assertTrue(audio.isPlayingCached());
        AppHost.idleFor(1000);
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind", "Delete download", "Share"), host.contextMenu(row(list, 1)));
        host.pickContextItem(row(list, 1), "Stop");
        // Once stopped with the file cached, the menu offers Play, Delete download and Share.
        assertEquals(Arrays.asList("Play", "Delete download", "Share"), host.contextMenu(row(list, 1)));
        host.pickContextItem(row(list, 1), "Delete download");
        host.runUntil(() -> !cache.isCached(EPISODE1));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void episodeDownloadShowsProgressOffersCancelPlaysTheCachedFileAndDeletes() throws InterruptedException {
        Podcast12952_Episode episode = (Podcast12952_Episode) host.openEpisode(launch(), 1);
        // Records every status text the view passes through, since the "Downloading ..." text is
        // replaced before the end of the test.
        List<String> status = new ArrayList<>();
        ((TextView) episode.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                status.add(s.toString());
            }
        });

        // Selects Download through onMenuItemSelected, then hands the next started service intent
        // to FileDownloader.onStartCommand with start id 1.
        episode.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, AppHost.optionsMenu(episode).findItem(R.id.download));
        host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // One message at a time, to the moment the cache reports DOWNLOADING. The stand-in's short
        // file is then complete, so the cancel comes too late for it (AudioCacheServiceTest stops a
        // long one).
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        File file = new File(cache.getPath(EPISODE1));
        // The loop ends once the cache reads DOWNLOADING and the file exists. When the status
        // already reads DOWNLOADING, or the main looper is idle, it sleeps 10 ms so other threads
        // can move on. Otherwise it runs one main-looper task.
        for (int i = 0; cache.getStatus(EPISODE1) != CacheStatus.DOWNLOADING || !file.exists(); i++) {
            // Fails after 1000 rounds instead of hanging.
            assertTrue(i < 1000);
            if (cache.getStatus(EPISODE1) == CacheStatus.DOWNLOADING || main.isIdle()) {
                Thread.sleep(10);
            } else {
                main.runOneTask();
            }
        }
        MenuItem cancel = AppHost.optionsMenu(episode).findItem(R.id.cancel_download);
        // Cancel is offered while the download is under way.
        assertTrue(cancel.isVisible());
        episode.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, cancel);
        // peekNextStartedService leaves the intent queued. The CANCEL action and the FROM_URI
        // extra, which equals EPISODE1, are checked on it.
        Intent stop = shadowOf(app).peekNextStartedService();
        assertEquals("com.calrera.lagurohanilirik.FileDownloader.action.CANCEL", stop.getAction());
        assertEquals(EPISODE1, stop.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI"));

        // The wait is for the file being cached, not for CANCELLED.
        host.runUntil(() -> cache.isCached(EPISODE1));
        // The message holds the whole list, so a failure shows every status seen. Both sizes in
        // the text are the same, so the download reached its end.
        assertTrue(status.toString(), status.contains("Downloading 3.43 kB of 3.43 kB"));
        assertEquals("Downloaded", AppHost.text(episode, R.id.status_text));

        episode.findViewById(R.id.play).performClick();
        host.runUntil(audio::isPlaying);
        assertTrue(audio.isPlayingCached());
        host.pickMenuItem(episode, R.id.stop);

        host.pickContextItem(episode.findViewById(R.id.play), "Delete download");
        // Waits on the file itself rather than on the cache status.
        host.runUntil(() -> !file.exists());
        assertEquals("Deleted", AppHost.text(episode, R.id.status_text));
        // After 4500 ms, "Deleted" has been cleared to an empty string.
        AppHost.idleFor(4500);
        assertEquals("", AppHost.text(episode, R.id.status_text));
    }

    @Test
    public void refreshExpandsThePlaylistThroughTheManagerIntoTheListAndSavesIt() {
        Podcast12952 list = launch();
        // The reference is kept so the wait ends only when refresh replaces the playlist object.
        Playlist built = list.playlist;

        // The item the screen handles as refresh; its menu offers it only for tracks with a web playlist.
        shadowOf(list).clickMenuItem(R.id.refresh);
        host.runUntil(() -> list.playlist != built);

        assertSame(Podcast12952_PlaylistManager.getCurrentPlaylist(), list.playlist);
        assertEquals(4, list.getListView().getCount());
        // The adapter serves the playlist's own item objects: the same instance at index 1.
        assertSame(list.playlist.getItem(1), list.getListAdapter().getItem(1));
        // The refreshed playlist is then saved as Podcast12952_playlist.json in the app's files
        // directory.
        host.runUntil(() -> new File(app.getFilesDir(), "Podcast12952_playlist.json").exists());
    }

    @Test
    public void repeatItemsSetTheModeOnServiceAndPlaylistKeepItAndTheTrackRepeats() {
        Podcast12952 list = launch();
        // Playing row 0 makes it the current track for the repeat items.
        host.pickContextItem(row(list, 0), "Play");
        host.runUntil(audio::isPlaying);

        host.pickMenuItem(list, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
        // Mode 0 is Context.MODE_PRIVATE.
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.calrera.lagurohanilirik.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));

        // 3500 ms passes the 3000 ms duration once, so a history of [0, 0] shows row 0 started
        // again.
        AppHost.idleFor(3500);
        assertEquals(Arrays.asList(0, 0), audio.getPlayHistory());
        assertTrue(audio.isPlaying());
    }

    @Test
    public void downloadFirstFromPreferencesDownloadsThenPlaysAndGotoOpensThePlayingTrack() {
        // This class's setUp sets no storage state, so mounted is set here before launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast12952 list = launch();
        host.pickMenuItem(list, R.id.preferences);
        PodcastPreferences preferences = (PodcastPreferences) host.follow(list).get();
        ((ListPreference) preferences.findPreference("DEFAULT_PLAY_MODE")).setValue("DOWNLOAD");
        // The preferences screen is finished before the episode opens.
        preferences.finish();

        Podcast12952_Episode episode = (Podcast12952_Episode) host.openEpisode(list, 1);
        episode.findViewById(R.id.play).performClick();
        host.runUntil(audio::isPlaying);
        assertTrue(audio.isPlayingCached());
        // The episode is finished, so goto_current_track has to open a new screen.
        episode.finish();

        host.pickMenuItem(list, R.id.goto_current_track);
        Podcast12952_Episode current = (Podcast12952_Episode) host.follow(list).get();
        assertEquals("Episode 1", AppHost.text(current, R.id.title_text));
        assertTrue(shown(current, R.id.pause));
    }

    @Test
    public void playingDownloadFirstWithoutExternalStorageSaysSoAndStartsNothing() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // Both the preference and the unmounted storage are set before launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Podcast12952_Episode episode = (Podcast12952_Episode) host.openEpisode(launch(), 1);

        episode.findViewById(R.id.play).performClick();
        host.run();

        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        assertEquals(CacheStatus.NONE, cache.getStatus(EPISODE1));
        // isActive is false, so nothing was started. The episode screen stays open with its title.
        assertFalse(audio.isActive());
        assertEquals("Episode 1", AppHost.text(episode, R.id.title_text));
    }
}
