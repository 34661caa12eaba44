/*
 * Robolectric tests that drive Podcast12954's list and episode screens through AppHost and check
 * display, playback in AudioService, downloads and cancels in AudioCacheService, refresh with save
 * and load, repeat mode and the download-first preference. launch waits for the four expanded rows
 * and the cache state. openEpisode taps a row and then stops the list, so the episode runs with
 * the list in the background; tests that later use the list's menu restart it first. setUp gives
 * each remote and cached source a 3 s duration for the shadow player. Tests that need a download
 * in flight install SlowNetwork, which reroutes connections through a relay that holds the answer;
 * tearDown restores the JVM-wide proxy selector it replaces.
 */
package com.calrera.lagurohanilirik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcast12954's list and episode screens as the launcher starts them, with the app's services and
 * the stand-in host. Its playlist is expanded from the host's web playlist: Welcome (asset),
 * episode2.ogg, episode3.ogg (remote), Live (stream).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast12954Test {
    /**
     * Base URL of the host serving the podcast's remote tracks; EPISODE2 and EPISODE3 are rows 1
     * and 2.
     */
    private static final String HOST = "http://127.0.0.1:8765/";
    private static final String EPISODE2 = HOST + "episode2.ogg";
    private static final String EPISODE3 = HOST + "episode3.ogg";
    /**
     * Prefix of the playlist manager's broadcast actions; tests append PLAYLIST_SAVED or
     * PLAYLIST_LOADED to count them.
     */
    private static final String MANAGER = AppHost.C + "Podcast12954.PlaylistManager.broadcast.";

    /**
     * The default selector is captured before any test, so tearDown can undo the process-wide
     * ProxySelector.setDefault that SlowNetwork performs.
     */
    private final ProxySelector proxySelector = ProxySelector.getDefault();
    private AppHost host;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Podcast12954> listController;
    private Podcast12954 list;

    @Before
    public void setUp() throws IOException {
        host = new AppHost();
        AppHost.startPodcastHost();
        audio = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
        // The player decodes nothing: each source played, streamed or cached, lasts 3 s.
        for (String url : new String[] {EPISODE2, EPISODE3}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.createPath(url)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }

    @After
    public void tearDown() {
        // Without this restore, later tests would still route HTTP through the relay of a finished
        // test.
        ProxySelector.setDefault(proxySelector);
    }

    /** Starts the list from the launcher and waits until the expanded playlist and the cache file are in. */
    private void launch() {
        listController = host.launch(Podcast12954.class);
        list = listController.get();
        // Four rows means the expansion of the web playlist is complete.
        host.runUntil(() -> list.getListAdapter().getCount() == 4 && cache.isLoaded());
    }

    private List<String> rowTitles() {
        // Titles are read from the row views on screen, in child order.
        ListView view = list.getListView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < view.getChildCount(); i++)
            titles.add(((TextView) view.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        return titles;
    }

    /** Taps the row and brings up the episode screen it starts; the list goes to the background. */
    private Podcast12954_Episode openEpisode(int row) {
        Podcast12954_Episode episode = (Podcast12954_Episode) host.openEpisode(list, row);
        // Stopping the list right after the tap puts it in the background the way opening a new
        // screen does; run lets the resulting work settle.
        listController.pause().stop();
        host.run();
        return episode;
    }

    private View row(int position) {
        return list.getListView().getChildAt(position);
    }

    @Test
    public void launcherOpensTheListWithItsTracksBackgroundTitleAndRefresh() {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        boolean listed = false;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0))
            listed |= info.activityInfo.name.equals(Podcast12954.class.getName())
                    && "Podcast 12954".equals(info.loadLabel(app.getPackageManager()).toString());
        assertTrue(listed);

        launch();

        assertEquals(Arrays.asList("Welcome", "episode2.ogg", "episode3.ogg", "Live"), rowTitles());
        assertNotNull(((ImageView) list.findViewById(R.id.background_image)).getDrawable());
        assertEquals("Podcast 12954", list.getSupportActionBar().getTitle());
        assertTrue(AppHost.optionsMenu(list).findItem(R.id.refresh).isVisible());
    }

    @Test
    public void rowOpensItsEpisodeWhichPlaysPausesFollowsRewindsAndStops() {
        launch();
        Podcast12954_Episode episode = openEpisode(1);

        assertEquals("episode2.ogg", AppHost.text(episode, R.id.title_text));
        // Row 1 is the second of four tracks.
        assertEquals("2 of 4", AppHost.text(episode, R.id.track_text));
        assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility());
        assertEquals("An episode from the web playlist, downloaded or streamed from the host.",
                AppHost.text(episode, R.id.description_text));

        episode.findViewById(R.id.play).performClick();
        host.runUntil(() -> audio.isPlaying());
        assertTrue(audio.isStreaming());
        assertEquals(EPISODE2, audio.getCurrentItem().getUri());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        // After 1000 ms of idle clock the seek bar is at or past 1000 ms and the label reads
        // "0:01"; run first delivers the pending update.
        AppHost.idleFor(1000);
        host.run();
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", AppHost.text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        // Here pause is checked right after run, without polling, and the status label reads
        // "Paused".
        host.run();
        assertTrue(audio.isPaused());
        assertEquals("Paused", AppHost.text(episode, R.id.status_text));

        host.pickMenuItem(episode, R.id.rewind);
        assertEquals(0, audio.getPosition());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", AppHost.text(episode, R.id.time_current));

        host.pickMenuItem(episode, R.id.stop);
        // Stop is checked immediately, and the play button returns.
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void welcomeRowOpensItsEpisodeWhosePlayPlaysTheBundledAsset() throws IOException {
        // The bundled welcome.ogg asset is registered as a source with its own 3 s duration, so
        // the Welcome row can play without the network.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                AppHost.assetSource("Podcast12954/podcast_playlist_478088_495624_12954/welcome.ogg")),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        launch();
        Podcast12954_Episode episode = openEpisode(0);

        episode.findViewById(R.id.play).performClick();
        host.runUntil(() -> audio.isPlaying());
        assertEquals("Welcome", audio.getCurrentItem().getTitle());
        // An asset is played locally, so the player does not report streaming.
        assertFalse(audio.isStreaming());
    }

    @Test
    public void rowContextMenuOffersWhatTheTrackStateAllows() throws IOException {
        launch();
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), host.contextMenu(row(1)));

        // Installed before Download, so the download connects through the relay and stalls after
        // its first kilobyte; the status then stays DOWNLOADING long enough to cancel.
        SlowNetwork network = new SlowNetwork();
        host.pickContextItem(row(1), "Download");
        host.runUntil(() -> cache.getStatus(EPISODE2) == CacheStatus.DOWNLOADING);
        host.pickContextItem(row(1), "Cancel download");
        // Released after the cancel, so the held relay thread can finish instead of waiting for
        // ever.
        network.release();
        host.runUntil(() -> cache.getStatus(EPISODE2) == CacheStatus.CANCELLED);
        assertFalse(cache.isCached(EPISODE2));

        host.pickContextItem(row(1), "Download and play");
        host.runUntil(() -> audio.isPlaying());
        assertTrue(audio.isPlayingCached());
        AppHost.idleFor(1000);
        host.run();
        // A cached track that is playing offers Pause, Stop, Rewind, Delete download and Share,
        // but no download choices.
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind", "Delete download", "Share"), host.contextMenu(row(1)));

        host.pickContextItem(row(1), "Pause");
        assertTrue(audio.isPaused());
        // Paused, the same menu offers Play in place of Pause.
        assertEquals(Arrays.asList("Play", "Stop", "Rewind", "Delete download", "Share"), host.contextMenu(row(1)));

        host.pickContextItem(row(1), "Rewind");
        assertEquals(0, audio.getPosition());
        assertEquals(0, cache.getIndex(EPISODE2));

        host.pickContextItem(row(1), "Stop");
        assertTrue(audio.isStopped());
        // Stopped, Stop and Rewind drop out, leaving Play, Delete download and Share.
        assertEquals(Arrays.asList("Play", "Delete download", "Share"), host.contextMenu(row(1)));

        host.pickContextItem(row(1), "Delete download");
        host.runUntil(() -> !cache.isCached(EPISODE2));
        assertFalse(new File(cache.createPath(EPISODE2)).exists());
        // Deleting must remove the file at the cache path and show the toast.
        assertTrue(ShadowToast.showedToast("The downloaded file was deleted"));
    }

    @Test
    public void episodeDownloadsWithProgressPlaysTheCachedFileCancelsAndDeletes() throws IOException {
        launch();
        Podcast12954_Episode episode = openEpisode(2);

        // Same slow relay as in the context-menu test, this time driven from the episode's options
        // menu.
        SlowNetwork network = new SlowNetwork();
        host.pickMenuItem(episode, R.id.download);
        host.runUntil(() -> cache.getStatus(EPISODE3) == CacheStatus.DOWNLOADING);
        host.pickMenuItem(episode, R.id.cancel_download);
        network.release();
        host.runUntil(() -> cache.getStatus(EPISODE3) == CacheStatus.CANCELLED);
        assertEquals("Download cancelled", AppHost.text(episode, R.id.status_text));

        host.pickMenuItem(episode, R.id.download);
        host.runUntil(() -> cache.isCached(EPISODE3));
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        // Progress is counted in whole kilobytes with integer division; a 10,500-byte file, for
        // example, gives 10 for both max and final progress.
        int kilobytes = (int) (new File("stubs/media/episode3.ogg").length() / 1024);
        assertEquals(kilobytes, progress.getMax());
        assertEquals(kilobytes, progress.getProgress());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("Downloaded", AppHost.text(episode, R.id.status_text));

        episode.findViewById(R.id.play).performClick();
        host.runUntil(() -> audio.isPlaying());
        assertTrue(audio.isPlayingCached());
        host.pickMenuItem(episode, R.id.stop);

        // The episode's delete item is reached through the context menu of the play button.
        host.pickContextItem(episode.findViewById(R.id.play), "Delete download");
        host.runUntil(() -> !cache.isCached(EPISODE3));
        assertEquals("Deleted", AppHost.text(episode, R.id.status_text));
        // The "Deleted" label is temporary and is cleared after 4500 ms of idle clock.
        AppHost.idleFor(4500);
        host.run();
        assertEquals("", AppHost.text(episode, R.id.status_text));
    }

    @Test
    public void refreshExpandsThePlaylistWithTheSpinnerAndARestartLoadsTheSavedOne() {
        launch();
        Playlist launched = list.playlist;

        MenuItem refresh = AppHost.optionsMenu(list).findItem(R.id.refresh);
        // Calls onMenuItemSelected as the options panel would; the spinner action view is present
        // until the new playlist arrives.
        list.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
        assertNotNull(refresh.getActionView());
        host.runUntil(() -> list.playlist != launched);
        assertNull(refresh.getActionView());
        assertEquals(4, list.getListAdapter().getCount());

        // Saved after the first expansion, after the refresh and when the screen stops.
        listController.pause().stop();
        host.runUntil(() -> AppHost.broadcasts(MANAGER + "PLAYLIST_SAVED") == 3);
        Playlist expanded = list.playlist;
        // Restarting the list must load the saved playlist exactly once, giving a new Playlist
        // with the same four titles.
        listController.restart().resume();
        host.runUntil(() -> list.playlist != expanded);
        assertEquals(1, AppHost.broadcasts(MANAGER + "PLAYLIST_LOADED"));
        assertEquals(Arrays.asList("Welcome", "episode2.ogg", "episode3.ogg", "Live"), rowTitles());
    }

    @Test
    public void repeatItemsSetTheModeOnServiceAndPlaylistAndKeepIt() {
        launch();
        // Playback starts before the repeat choice, so the test shows the mode reaching a service
        // that is already playing.
        host.pickContextItem(row(1), "Stream");
        host.runUntil(() -> audio.isPlaying());

        host.pickMenuItem(list, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
        assertEquals("ONE_TRACK", list.getSharedPreferences("com.calrera.lagurohanilirik.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));

        // 3000 ms is the track's full duration; a history of [1, 1] shows the track replayed
        // rather than advancing to row 2.
        AppHost.idleFor(3000);
        host.run();
        assertTrue(audio.isPlaying());
        assertEquals(Arrays.asList(1, 1), audio.getPlayHistory());
    }

    @Test
    public void downloadFirstFromPreferencesDownloadsThenPlaysAndGotoOpensThePlayingTrack() {
        launch();
        host.pickMenuItem(list, R.id.preferences);
        ActivityController<? extends Activity> preferences = host.follow(list);
        ((ListPreference) ((PodcastPreferences) preferences.get()).findPreference("DEFAULT_PLAY_MODE")).setValue("DOWNLOAD");
        // The preferences screen is taken through its whole lifecycle so that it is gone before
        // the episode opens.
        preferences.pause().stop().destroy();
        // This setUp leaves storage alone, so the download needs it mounted explicitly.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Podcast12954_Episode episode = openEpisode(2);
        episode.findViewById(R.id.play).performClick();
        host.runUntil(() -> audio.isPlaying());
        assertTrue(cache.isCached(EPISODE3));
        assertTrue(audio.isPlayingCached());

        // openEpisode stopped the list, so it is brought back before its menu is used.
        listController.restart().resume();
        host.run();
        host.pickMenuItem(list, R.id.goto_current_track);
        Podcast12954_Episode current = (Podcast12954_Episode) host.follow(list).get();
        // Go-to-current-track opens the playing track, row 2, shown as "3 of 4".
        assertEquals("3 of 4", AppHost.text(current, R.id.track_text));
        assertEquals("episode3.ogg", AppHost.text(current, R.id.title_text));
    }

    @Test
    public void downloadFirstWithoutExternalStorageOnlyTellsSo() {
        // Storage is unmounted and the DOWNLOAD preference committed before launch, so play meets
        // both at once.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        launch();
        Podcast12954_Episode episode = openEpisode(1);

        episode.findViewById(R.id.play).performClick();
        host.run();

        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        assertEquals(CacheStatus.NONE, cache.getStatus(EPISODE2));
        // Play does nothing but show the toast: no cache entry, an inactive player, and the play
        // button still showing.
        assertFalse(audio.isActive());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    /**
     * A slow network for the downloads that follow: connections go through a relay to the stand-in
     * host that holds each answer after its first kilobyte until released.
     */
    private static final class SlowNetwork extends ProxySelector {
        /**
         * One-shot gate: until it is counted down, each held pump blocks after writing a chunk.
         */
        private final CountDownLatch released = new CountDownLatch(1);
        /**
         * Port 0 picks a free port; the socket is bound only to loopback with a backlog of 50.
         */
        private final ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

        /**
         * A daemon thread accepts each proxied connection, opens a socket to the host on port
         * 8765, and starts one pump each way. Only the host-to-app direction is held, and the app
         * socket closes when the host's answer ends.
         */
        SlowNetwork() throws IOException {
            daemon(() -> {
                while (true) {
                    Socket app = relay.accept();
                    Socket host = new Socket(InetAddress.getLoopbackAddress(), 8765);
                    daemon(() -> pump(app.getInputStream(), host.getOutputStream(), false));
                    daemon(() -> {
                        pump(host.getInputStream(), app.getOutputStream(), true);
                        app.close();
                    });
                }
            });
            // Installing itself as the default selector is what makes the app's connections in the
            // steps that follow use the relay.
            ProxySelector.setDefault(this);
        }

        /**
         * Copies in reads of up to 1024 bytes, flushing each one. With hold set, it waits on the
         * latch after every chunk, so before release at most the first read reaches the app; after
         * release await returns at once and the rest flows.
         */
        private void pump(InputStream in, OutputStream out, boolean hold) throws IOException, InterruptedException {
            byte[] buffer = new byte[1024];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
                out.flush();
                if (hold)
                    released.await();
            }
        }

        void release() {
            // Counting down is permanent: every held pump resumes, and later chunks are no longer
            // held.
            released.countDown();
        }

        @Override
        public List<Proxy> select(URI uri) {
            // Every URI is sent to the relay as an HTTP proxy, whatever its scheme or host.
            return Collections.singletonList(new Proxy(Proxy.Type.HTTP, relay.getLocalSocketAddress()));
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }

        /**
         * Lets the thread bodies throw checked I/O and interruption exceptions.
         */
        private interface Work {
            void run() throws Exception;
        }

        /**
         * Any exception ends the thread quietly. The threads are daemons so that the endless
         * accept loop and the blocked pumps never keep the JVM alive.
         */
        private static void daemon(Work work) {
            Thread thread = new Thread(() -> {
                try {
                    work.run();
                } catch (Exception e) {
                    // the connection is over
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
    }
}
