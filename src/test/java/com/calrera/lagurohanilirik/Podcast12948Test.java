/*
 * Exercises Podcast12948 and Podcast12948_Episode through an AppHost and activity controllers,
 * including the stop and restart that come when one screen covers another. open pauses the list,
 * follows the activity it started and stops the list. back pauses that top screen, restarts and
 * resumes the list, then stops and destroys the top. tapRow clicks a row and opens its episode
 * with open. setUp mounts storage, registers 3000 ms media for both remote episodes and their
 * cached paths, launches the list and waits for the cache to load. This playlist has four rows.
 */
package com.calrera.lagurohanilirik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcast12948 and its episode screen, started from the launcher, with the app's services and the
 * stand-in host serving the remote tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast12948Test {
    private static final String EPISODE1 = "http://127.0.0.1:8765/episode1.ogg";
    private static final String EPISODE2 = "http://127.0.0.1:8765/episode2.ogg";
    /**
     * LIVE gets media info only in the test that streams it, so no other test can play it.
     */
    private static final String LIVE = "http://127.0.0.1:8765/live";

    private AppHost host;
    private AudioCacheService cache;
    private ActivityController<Podcast12948> list;
    /** The screen the list opened last. */
    private ActivityController<? extends Activity> top;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.startPodcastHost();
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        // The player decodes nothing: each source, streamed or cached, lasts 3 s.
        for (String url : new String[] {EPISODE1, EPISODE2, cache.createPath(EPISODE1), cache.createPath(EPISODE2)}) {
            // A 3000 ms duration with no preparation delay. The cached paths are registered too,
            // so playback of a downloaded copy finds its media.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        list = host.launch(Podcast12948.class);
        // Only the cache load is awaited here, and the tests read rows right after setUp without
        // further waiting.
        host.runUntil(() -> cache.isLoaded());
    }

    private View row(int index) {
        // getChildAt counts laid-out children from the first visible row, so it matches the index
        // only while the list is unscrolled.
        return list.get().getListView().getChildAt(index);
    }

    /** Opens the screen the list started, stopping the list as the system does. */
    private Activity open() {
        // The list pauses before the new screen is followed and stops only afterwards, the order
        // in which Android moves a covered activity through its callbacks. top is kept for back.
        list.pause();
        top = host.follow(list.get());
        list.stop();
        return top.get();
    }

    /** Back from the screen on top to the list. */
    private void back() {
        // The top pauses, the list restarts and resumes, and only then is the top stopped and
        // destroyed, as on going back. The host then runs once.
        top.pause();
        list.restart().resume();
        top.stop().destroy();
        host.run();
    }

    private Podcast12948_Episode tapRow(int index) {
        // Passes the row's child view, its position and an id equal to it, as a tap on that row
        // would deliver.
        list.get().getListView().performItemClick(row(index), index, index);
        return (Podcast12948_Episode) open();
    }

    @Test
    public void launcherShowsTheTracksOverTheBackgroundUnderThePodcastTitle() {
        Podcast12948 screen = list.get();
        assertEquals("Podcast 12948", screen.getSupportActionBar().getTitle());
        ListView rows = screen.getListView();
        // Four rows, so episode screens report their position out of four.
        assertEquals(4, rows.getCount());
        assertEquals("Episode 1", ((TextView) row(1).findViewById(R.id.title_text)).getText());
        // The drawable is compared by the resource id it was created from, not merely checked for
        // presence.
        assertEquals(R.drawable.podcast12948_background_image,
                shadowOf(((ImageView) screen.findViewById(R.id.background_image)).getDrawable()).getCreatedFromResId());
        // Its playlist has no web playlist to expand: no refresh item.
        Menu menu = AppHost.optionsMenu(screen);
        assertNull(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.preferences).isVisible());
    }

    @Test
    public void rowOpensItsEpisodeWhichPlaysPausesFollowsRewindsAndStops() {
        Podcast12948_Episode episode = tapRow(1);
        assertEquals("Episode 1", AppHost.text(episode, R.id.title_text));
        assertEquals("2 of 4", AppHost.text(episode, R.id.track_text));
        assertEquals("Episode 1, downloaded or streamed from the host.", AppHost.text(episode, R.id.description_text));
        assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility());

        episode.findViewById(R.id.play).performClick();
        host.run();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        AppHost.idleFor(2000);
        // seekBar is read as a field of the episode. Its maximum equals the registered 3000 ms
        // duration.
        assertEquals(3000, episode.seekBar.getMax());
        assertTrue(episode.seekBar.getProgress() >= 2000);
        assertEquals("0:02", AppHost.text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        host.pickMenuItem(episode, R.id.rewind);
        assertEquals(0, service.getPosition());
        assertEquals(0, episode.seekBar.getProgress());
        assertEquals("0:00", AppHost.text(episode, R.id.time_current));

        host.pickMenuItem(episode, R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void liveRowOpensItsEpisodeWhosePlayStreamsIt() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Row 3 is the live track. Play streams it, and the service's current item has the LIVE
        // URI.
        Podcast12948_Episode episode = tapRow(3);
        episode.findViewById(R.id.play).performClick();
        host.run();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(LIVE, service.getCurrentItem().getUri());
    }

    @Test
    public void rowContextMenuOffersWhatTheTrackStateAllows() {
        AudioService service = host.service(AudioService.class);
        // The first row offers only Play and Share. The remote row 1 offers the download and
        // stream choices.
        assertEquals(Arrays.asList("Play", "Share"), host.contextMenu(row(0)));
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), host.contextMenu(row(1)));

        host.pickContextItem(row(1), "Stream");
        assertTrue(service.isPlaying());
        // In this app, streaming keeps the download choices and adds Pause, Stop and Rewind before
        // Share.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Pause", "Stop", "Rewind", "Share"),
                host.contextMenu(row(1)));
        host.pickContextItem(row(1), "Pause");
        assertTrue(service.isPaused());
        host.pickContextItem(row(1), "Rewind");
        assertEquals(0, service.getPosition());
        host.pickContextItem(row(1), "Stop");
        assertTrue(service.isStopped());

        // Once cached and stopped, the menu offers only Play and Delete download besides Share.
        // Deleting the copy shows the downloaded_file_deleted toast.
        host.pickContextItem(row(1), "Download");
        host.runUntil(() -> cache.isCached(EPISODE1));
        assertEquals(Arrays.asList("Play", "Delete download", "Share"), host.contextMenu(row(1)));
        host.pickContextItem(row(1), "Delete download");
        host.runUntil(() -> !cache.isCached(EPISODE1));
        assertEquals(list.get().getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // Download and play on row 2 makes index 2 current and plays the cached copy of EPISODE2.
        host.pickContextItem(row(2), "Download and play");
        host.runUntil(() -> service.isPlaying());
        assertEquals(2, service.getTrackIndex());
        assertTrue(service.isPlayingCached());
    }

    @Test
    public void episodeDownloadShowsProgressThenThePlayerTakesTheCachedFileAndDeleteClears() {
        Podcast12948_Episode episode = tapRow(2);
        host.pickMenuItem(episode, R.id.download);
        host.runUntil(() -> cache.isCached(EPISODE2));
        // The expected units come from the stub file's size. A finished download sets both max and
        // progress to them.
        int kilobytes = FormatUtils.toProgressUnits(new File("stubs/media/episode2.ogg").length());
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertEquals(kilobytes, progress.getMax());
        assertEquals(kilobytes, progress.getProgress());
        assertEquals(CacheStatus.DOWNLOADED.getLabel(episode), AppHost.text(episode, R.id.status_text));

        episode.findViewById(R.id.play).performClick();
        host.run();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingCached());
        episode.findViewById(R.id.pause).performClick();
        host.run();

        // Delete download is taken from the context menu of the buttons container. The file at the
        // cached path is removed, and the status reads status_deleted until it clears within 4500
        // ms.
        host.pickContextItem(episode.findViewById(R.id.buttons), "Delete download");
        host.runUntil(() -> !cache.isCached(EPISODE2));
        assertFalse(new File(cache.createPath(EPISODE2)).exists());
        assertEquals(episode.getString(R.string.status_deleted), AppHost.text(episode, R.id.status_text));
        AppHost.idleFor(4500);
        assertEquals("", AppHost.text(episode, R.id.status_text));
    }

    @Test
    public void cancelStopsADownloadUnderWay() {
        // The podcast's episodes download in an instant; an endless download stays under way.
        list.pause();
        list.stop();
        // The manager's playlist is replaced before the episode is built, so TRACK_INDEX 0 names
        // the endless track.
        Podcast12948_PlaylistManager.setCurrentPlaylist(new Playlist("endless", "Endless",
                Arrays.asList(new AudioItem(LIVE, "Endless", "", TrackType.REMOTE))));
        Intent intent = new Intent(list.get(), Podcast12948_Episode.class).putExtra("TRACK_INDEX", 0);
        // setup() takes the new activity through create, start and resume before the test uses it.
        Podcast12948_Episode episode = Robolectric.buildActivity(Podcast12948_Episode.class, intent).setup().get();
        host.run();

        host.pickMenuItem(episode, R.id.download);
        // Waits for a status beginning with Downloading before cancelling. Afterwards the status
        // shows CANCELLED's label and nothing is cached.
        host.runUntil(() -> AppHost.text(episode, R.id.status_text).startsWith("Downloading"));
        host.pickMenuItem(episode, R.id.cancel_download);
        host.runUntil(() -> cache.getStatus(LIVE) == CacheStatus.CANCELLED);
        assertEquals(CacheStatus.CANCELLED.getLabel(episode), AppHost.text(episode, R.id.status_text));
        assertFalse(cache.isCached(LIVE));
    }

    @Test
    public void refreshExpandsThePlaylistThroughTheManagerWhichSavesIt() {
        Podcast12948 screen = list.get();
        Playlist built = screen.playlist;
        // The item the screen handles as refresh; its menu shows it only for expandable tracks.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runUntil(() -> screen.playlist != built);
        // After the refresh the screen holds the manager's current playlist object itself, and the
        // adapter hands out the same item objects. Podcast12948_playlist.json exists under the
        // files directory.
        assertSame(Podcast12948_PlaylistManager.getCurrentPlaylist(), screen.playlist);
        assertSame(screen.playlist.getItem(2), screen.getListAdapter().getItem(2));
        assertEquals("Episode 2", screen.playlist.getItem(2).getTitle());
        assertTrue(new File(screen.getFilesDir(), "Podcast12948_playlist.json").exists());
    }

    @Test
    public void repeatItemsSetTheModeWhichThePlaylistThenFollows() {
        AudioService service = host.service(AudioService.class);
        // Single repeat, then streaming row 1. After 3000 ms the track has ended and started again
        // at index 1, so the history is [1, 1].
        host.pickMenuItem(list.get(), R.id.repeat_mode_single);
        host.pickContextItem(row(1), "Stream");
        AppHost.idleFor(3000);
        assertEquals(1, service.getTrackIndex());
        assertEquals(Arrays.asList(1, 1), service.getPlayHistory());

        // Off reaches the service at once. After another 3000 ms the track ends and index 2
        // follows, and the stored preference reads OFF.
        host.pickMenuItem(list.get(), R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, service.getRepeatMode());
        AppHost.idleFor(3000);
        assertEquals(2, service.getTrackIndex());
        assertEquals("OFF", list.get().getSharedPreferences("com.calrera.lagurohanilirik.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }

    @Test
    public void downloadFirstChosenInPreferencesMakesPlayDownloadThenPlayAndGotoOpensThePlayingTrack() {
        host.pickMenuItem(list.get(), R.id.preferences);
        // The preferences screen is opened and closed with open and back, so the list goes through
        // its stop and restart around the change.
        PodcastPreferences preferences = (PodcastPreferences) open();
        ((ListPreference) preferences.findPreference("DEFAULT_PLAY_MODE")).setValue("DOWNLOAD");
        back();

        Podcast12948_Episode episode = tapRow(2);
        episode.findViewById(R.id.play).performClick();
        AudioService service = host.service(AudioService.class);
        host.runUntil(() -> service.isPlaying());
        assertTrue(cache.isCached(EPISODE2));
        assertTrue(service.isPlayingCached());

        // Back on the list, goto_current_track opens the episode of the playing track, Episode 2.
        back();
        host.pickMenuItem(list.get(), R.id.goto_current_track);
        assertEquals("Episode 2", AppHost.text(open(), R.id.title_text));
    }

    @Test
    public void playWithDownloadFirstAndNoExternalStorageSaysSoAndDownloadsNothing() {
        // commit writes synchronously, so the episode reads DOWNLOAD on play. With storage
        // unmounted it shows the storage error toast, downloads nothing and leaves the service
        // inactive.
        PreferenceManager.getDefaultSharedPreferences(list.get()).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Podcast12948_Episode episode = tapRow(1);
        episode.findViewById(R.id.play).performClick();
        host.run();
        assertEquals(episode.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(CacheStatus.NONE, cache.getStatus(EPISODE1));
        assertFalse(host.service(AudioService.class).isActive());
    }
}
