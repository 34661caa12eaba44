/*
 * Exercises the Podcast12951 list and its episode screen under Robolectric: the launcher entry,
 * the rows, playback controls, context menus, download with cancel and delete, playlist refresh,
 * repeat mode and the download-first preference. Before each test, setUp starts the podcast host
 * and builds an AppHost. It fetches the AudioService and AudioCacheService that the assertions
 * read, marks external storage as mounted and gives every played source a 3000 ms duration. Tests
 * drive the screens through AppHost helpers such as launch, openEpisode, pickMenuItem and
 * pickContextItem. They wait with runUntil or idleFor before checking the services and the views.
 */
package com.calrera.lagurohanilirik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcast12951 and its episode screen as the launcher starts them, with the app's services and the
 * stand-in host serving the remote tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast12951Test {
    /**
     * Remote URL of the second row, "Episode 1". The cache is queried by this URL, and
     * cache.createPath turns it into the local path of its downloaded copy.
     */
    private static final String EPISODE1 = "http://127.0.0.1:8765/episode1.ogg";

    /**
     * The Robolectric application, used for the package manager query, shared preferences and
     * building intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new host is built for each test, and audio and cache are fetched from it once, so every
     * assertion in a test reads through these two references.
     */
    private AppHost host;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // The static start runs before new AppHost(), so the host is up before the services are
        // fetched.
        AppHost.startPodcastHost();
        host = new AppHost();
        audio = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
        // Mounted by default, so download and download-first play can write. The no-storage test
        // switches it to unmounted only after the episode opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The player decodes nothing: the sources played get a 3 s duration.
        for (String source : new String[] {EPISODE1, "http://127.0.0.1:8765/episode3.ogg", cache.createPath(EPISODE1)}) {
            // MediaInfo(3000, 0) means a 3000 ms duration and no preparation delay. The third
            // source is EPISODE1's cache path, so playing the downloaded copy also lasts 3 s.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }

    /**
     * getChildAt counts laid-out children, so position 1 is the second row, "Episode 1". All four
     * rows are laid out here, as the launcher test reads index 3.
     */
    private static View row(Podcast12951 list, int position) {
        return list.getListView().getChildAt(position);
    }

    /**
     * Checking visibility first makes a click on a hidden button fail the test instead of passing
     * unnoticed. host.run() then lets the click's work finish before the caller asserts.
     */
    private void click(Activity activity, int id) {
        assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        activity.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void launcherOpensTheTracksWithBackgroundAndTitleWithoutRefresh() {
        // Limiting the query to this package scans only the app's own MAIN/LAUNCHER activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        boolean listed = false;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Uses |= so the flag stays true once an entry with both the class name and the label
            // matches, whatever order the entries come in.
            listed |= info.activityInfo.name.equals(Podcast12951.class.getName())
                    && "Podcast 12951".equals(info.loadLabel(app.getPackageManager()).toString());
        }
        assertTrue(listed);

        Podcast12951 list = host.launch(Podcast12951.class).get();

        ListView rows = list.getListView();
        // Four rows: index 1 is "Episode 1" and index 3 is "Live".
        assertEquals(4, rows.getCount());
        assertEquals("Episode 1", ((TextView) rows.getChildAt(1).findViewById(R.id.title_text)).getText().toString());
        assertEquals("Live", ((TextView) rows.getChildAt(3).findViewById(R.id.title_text)).getText().toString());
        assertNotNull(((ImageView) list.findViewById(R.id.background_image)).getDrawable());
        assertEquals("Podcast 12951", list.getSupportActionBar().getTitle().toString());
        // The tracks hold no web playlist: nothing to refresh.
        assertNull(AppHost.optionsMenu(list).findItem(R.id.refresh));
    }

    @Test
    public void rowOpensItsEpisodeWhichPlaysPausesFollowsRewindsAndStops() {
        Podcast12951 list = host.launch(Podcast12951.class).get();
        // Position 1 opens the second row, which the screen shows as "2 of 4": the row index plus
        // one, over the row count.
        Podcast12951_Episode episode = (Podcast12951_Episode) host.openEpisode(list, 1);

        assertEquals("Episode 1", AppHost.text(episode, R.id.title_text));
        assertEquals("2 of 4", AppHost.text(episode, R.id.track_text));
        assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility());
        assertEquals("Episode 1, downloaded or streamed from the host.", AppHost.text(episode, R.id.description_text));

        // Play on a track that isn't cached streams it, and the service's track index, 1, matches
        // the opened row.
        click(episode, R.id.play);
        assertTrue(audio.isStreaming());
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getTrackIndex());
        assertEquals("Playing", AppHost.text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        // After 1000 ms of simulated time, the seek bar progress, in milliseconds, is at least
        // 1000, and the label reads "0:01" as minutes and seconds.
        AppHost.idleFor(1000);
        assertTrue(((SeekBar) episode.findViewById(R.id.seekbar)).getProgress() >= 1000);
        assertEquals("0:01", AppHost.text(episode, R.id.time_current));

        click(episode, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals("Paused", AppHost.text(episode, R.id.status_text));

        // Rewind while paused sets the position to 0, and both the seek bar and the label follow
        // it to 0 and "0:00".
        host.pickMenuItem(episode, R.id.rewind);
        assertEquals(0, audio.getPosition());
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", AppHost.text(episode, R.id.time_current));

        // After Stop, Play is visible again so the track can be restarted.
        host.pickMenuItem(episode, R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rowContextMenuFollowsTheTrackState() {
        Podcast12951 list = host.launch(Podcast12951.class).get();
        // With nothing downloaded, the row offers three ways to start the track, plus Share.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), host.contextMenu(row(list, 1)));

        // "Download and play" downloads first, so the wait is for playing, and isPlayingCached
        // confirms that the local copy is what plays.
        host.pickContextItem(row(list, 1), "Download and play");
        host.runUntil(() -> audio.isPlaying());
        assertTrue(audio.isPlayingCached());
        assertEquals("Playing", ((TextView) row(list, 1).findViewById(R.id.status_text)).getText().toString());
        AppHost.idleFor(1000);
        // Once playback from the cache is under way, the start items give way to Pause, Stop,
        // Rewind and Delete download.
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind", "Delete download", "Share"), host.contextMenu(row(list, 1)));

        host.pickContextItem(row(list, 1), "Pause");
        assertTrue(audio.isPaused());
        // Pausing swaps Pause for Play and leaves the rest of the menu as it was.
        assertEquals(Arrays.asList("Play", "Stop", "Rewind", "Delete download", "Share"), host.contextMenu(row(list, 1)));

        host.pickContextItem(row(list, 1), "Rewind");
        assertEquals(0, audio.getPosition());
        // Rewind is checked both on the service position and on cache.getIndex for the URL, which
        // both read 0.
        assertEquals(0, cache.getIndex(EPISODE1));
        host.pickContextItem(row(list, 1), "Stop");
        assertTrue(audio.isStopped());

        // Delete is picked only after Stop. The wait is for the cache to drop the URL, after which
        // the toast, the missing file and the menu all show the uncached state again.
        host.pickContextItem(row(list, 1), "Delete download");
        host.runUntil(() -> !cache.isCached(EPISODE1));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(cache.createPath(EPISODE1)).exists());
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), host.contextMenu(row(list, 1)));
    }

    @Test
    public void downloadShowsProgressThenTheCachedFilePlaysAndDeleteShowsDeletedAWhile() {
        Podcast12951 list = host.launch(Podcast12951.class).get();
        Podcast12951_Episode episode = (Podcast12951_Episode) host.openEpisode(list, 1);
        // Delete is hidden while nothing is downloaded.
        assertFalse(AppHost.optionsMenu(episode).findItem(R.id.delete).isVisible());

        host.pickMenuItem(episode, R.id.download);
        host.runUntil(() -> cache.isCached(EPISODE1));
        // The expected maximum comes from the size of stubs/media/episode1.ogg converted by
        // FormatUtils.toProgressUnits, so it follows that file rather than a fixed number.
        int kilobytes = FormatUtils.toProgressUnits(new File("stubs/media/episode1.ogg").length());
        assertEquals(kilobytes, ((ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
        assertEquals("Downloaded", AppHost.text(episode, R.id.status_text));
        // Once downloaded, the menu hides Download and shows Delete.
        assertFalse(AppHost.optionsMenu(episode).findItem(R.id.download).isVisible());

        assertTrue(AppHost.optionsMenu(episode).findItem(R.id.delete).isVisible());

        click(episode, R.id.play);
        assertTrue(audio.isPlayingCached());
        host.pickMenuItem(episode, R.id.stop);

        // Here Delete download comes from the context menu of the Play button, after playback was
        // stopped.
        host.pickContextItem(episode.findViewById(R.id.play), "Delete download");
        host.runUntil(() -> !cache.isCached(EPISODE1));
        assertEquals("Deleted", AppHost.text(episode, R.id.status_text));
        // After 4500 ms, "Deleted" has been cleared to an empty string, so that status shows only
        // for a while.
        AppHost.idleFor(4500);
        assertEquals("", AppHost.text(episode, R.id.status_text));
    }

    @Test
    public void cancelStopsADownloadInProgress() {
        // The list is launched first. The current playlist is then replaced with a single REMOTE
        // item before the episode screen reads it.
        host.launch(Podcast12951.class);
        // A remote file the host never ends: its download runs until cancelled.
        String live = "http://127.0.0.1:8765/live";
        Podcast12951_PlaylistManager.setCurrentPlaylist(new Playlist("endless", "Endless",
                Arrays.asList(new AudioItem(live, "Endless", "", TrackType.REMOTE))));
        // TRACK_INDEX 0 selects the only item of that playlist.
        Intent intent = new Intent(app, Podcast12951_Episode.class).putExtra("TRACK_INDEX", 0);
        // setup() takes the activity through its start-up lifecycle, and host.run() lets the work
        // queued there finish.
        Podcast12951_Episode episode = (Podcast12951_Episode) Robolectric.buildActivity(Podcast12951_Episode.class, intent).setup().get();
        host.run();

        host.pickMenuItem(episode, R.id.download);
        // Waits until the status text reports a download under way, then confirms that the cache
        // reads DOWNLOADING for the URL.
        host.runUntil(() -> AppHost.text(episode, R.id.status_text).startsWith("Downloading "));
        assertEquals(CacheStatus.DOWNLOADING, cache.getStatus(live));

        // Cancel moves the cache to CANCELLED and the status to "Download cancelled", and leaves
        // nothing cached.
        host.pickMenuItem(episode, R.id.cancel_download);
        host.runUntil(() -> cache.getStatus(live) == CacheStatus.CANCELLED);
        assertEquals("Download cancelled", AppHost.text(episode, R.id.status_text));
        assertFalse(cache.isCached(live));
    }

    @Test
    public void refreshExpandsThePlaylistThroughTheManager() {
        Podcast12951 list = host.launch(Podcast12951.class).get();
        // The reference is kept so that the wait ends when refresh replaces the playlist object,
        // not merely when it edits it.
        Playlist built = list.playlist;

        // The item the screen handles as refresh; its menu shows it only for expandable tracks.
        shadowOf(list).clickMenuItem(R.id.refresh);
        host.runUntil(() -> list.playlist != built);

        // The new playlist is the very object the manager holds now. It still has four rows, with
        // the expected folder and "Episode 3" at index 2.
        assertSame(Podcast12951_PlaylistManager.getCurrentPlaylist(), list.playlist);
        assertEquals(4, list.getListView().getCount());
        assertEquals("Podcast12951/podcast_playlist_478088_495624_12951", list.playlist.getFolder());
        assertEquals("Episode 3", list.playlist.getItem(2).getTitle());
    }

    @Test
    public void repeatItemsSetTheModeOnServiceAndPlaylistAndKeepIt() {
        Podcast12951 list = host.launch(Podcast12951.class).get();
        // Streaming row 2 makes index 2 the current track.
        host.pickContextItem(row(list, 2), "Stream");
        assertEquals(2, audio.getTrackIndex());

        // ONE_TRACK must reach three places: the service, the list's playlist and the REPEAT_MODE
        // key of the preferences file named after SoundBoardActivity.
        host.pickMenuItem(list, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.calrera.lagurohanilirik.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));

        // The registered duration is 3000 ms, so idling 3000 ms ends the track. A history of [2,
        // 2] plus isPlaying shows that index 2 started again.
        AppHost.idleFor(3000);
        assertTrue(audio.isPlaying());
        assertEquals(Arrays.asList(2, 2), audio.getPlayHistory());
    }

    @Test
    public void downloadFirstChosenInPreferencesDownloadsThenPlaysAndGotoOpensThePlayingTrack() {
        Podcast12951 list = host.launch(Podcast12951.class).get();
        // The preferences screen is taken from what the list started, and DEFAULT_PLAY_MODE is set
        // to DOWNLOAD through its ListPreference.
        host.pickMenuItem(list, R.id.preferences);
        PodcastPreferences preferences = (PodcastPreferences) host.follow(list).get();
        ((ListPreference) preferences.findPreference("DEFAULT_PLAY_MODE")).setValue("DOWNLOAD");

        Podcast12951_Episode episode = (Podcast12951_Episode) host.openEpisode(list, 1);
        // With DOWNLOAD as the play mode, Play fetches the file before playing, so both isCached
        // and isPlayingCached hold.
        click(episode, R.id.play);
        host.runUntil(() -> audio.isPlaying());
        assertTrue(cache.isCached(EPISODE1));
        assertTrue(audio.isPlayingCached());

        // goto_current_track opens an episode screen for the playing track, and that screen shows
        // Pause because the track is playing.
        host.pickMenuItem(list, R.id.goto_current_track);
        Podcast12951_Episode current = (Podcast12951_Episode) host.follow(list).get();
        assertEquals("Episode 1", AppHost.text(current, R.id.title_text));
        assertEquals(View.VISIBLE, current.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void downloadFirstWithoutExternalStorageSaysSoAndStartsNothing() {
        // Written with commit() before launch, so the preference is in place before any screen
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast12951 list = host.launch(Podcast12951.class).get();
        Podcast12951_Episode episode = (Podcast12951_Episode) host.openEpisode(list, 1);
        // Storage is unmounted only after the episode opens, so only the Play path meets it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        // The click shows the toast, leaves the cache status at NONE and keeps the player stopped.
        click(episode, R.id.play);

        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        assertEquals(CacheStatus.NONE, cache.getStatus(EPISODE1));
        assertTrue(audio.isStopped());
    }
}
