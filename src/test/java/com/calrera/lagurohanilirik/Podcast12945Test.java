/*
 * Drives the Podcast12945 list and its Podcast12945_Episode screen end to end through an AppHost,
 * and checks that rows, menus, buttons and preferences reach AudioService and AudioCacheService
 * and show their state back. setUp starts the podcast host and gives ShadowMediaPlayer a 3000 ms
 * duration for every source a test may play. It then launches the list and waits for its five
 * rows. Each test acts through the host, waits on service state with runUntil and only then
 * asserts. The tests share only what setUp builds: the host, the launched controller, the list
 * activity and the two service references.
 */
package com.calrera.lagurohanilirik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcast12945 and its episode screen as the launcher starts them, with the app's services and
 * the stand-in host serving the remote tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast12945Test {
    /**
     * Base of every remote track URI. The same strings are registered with ShadowMediaPlayer in
     * setUp, so playing them has a known length.
     */
    private static final String HOST = "http://127.0.0.1:8765/";
    private static final String EPISODE1 = HOST + "episode1.ogg";
    /**
     * Prefix of the playlist manager's broadcast actions. The refresh test appends PLAYLIST_SAVED
     * and PLAYLIST_LOADED and counts each with AppHost.broadcasts.
     */
    private static final String MANAGER = AppHost.C + "Podcast12945.PlaylistManager.broadcast.";

    private AppHost host;
    private ActivityController<Podcast12945> launched;
    private Podcast12945 list;
    /**
     * Taken from the host once in setUp and queried by the tests for playback and cache state
     * instead of reading it off the views.
     */
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Started first, before the services are fetched and the list is launched, so the URIs
        // under HOST can be reached when the list and the services first use them.
        AppHost.startPodcastHost();
        host = new AppHost();
        audio = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
        // The player decodes nothing: every source the app plays gets a duration of 3 s.
        for (String source : new String[] {EPISODE1, HOST + "episode2.ogg", HOST + "live", cache.createPath(EPISODE1),
                AppHost.assetSource("Podcast12945/podcast_playlist_478088_495624_12945/welcome.ogg")}) {
            // MediaInfo(3000, 0) gives the data source a 3000 ms duration and no preparation
            // delay. A source with no registered info cannot be played by the shadow player. That
            // is why the cached path of EPISODE1 and the welcome asset are listed as well as the
            // remote files.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        launched = host.launch(Podcast12945.class);
        list = launched.get();
        // The adapter fills after launch, and five rows is the expanded playlist. Row 0 is the
        // welcome asset, row 1 is Episode 1 and row 4 is Live.
        host.runUntil(() -> rowCount() == 5);
    }

    /**
     * Returns 0 while the adapter is still null, so runUntil can poll it before the list has
     * loaded.
     */
    private int rowCount() {
        return list.getListAdapter() == null ? 0 : list.getListAdapter().getCount();
    }

    /**
     * Binds a fresh view for the position with no convertView and joins title and status with a
     * bar. "Episode 1|" means an empty status; "Episode 1|Paused" means the status reads Paused.
     */
    private String row(int position) {
        View row = list.getListAdapter().getView(position, null, list.getListView());
        return ((TextView)row.findViewById(R.id.title_text)).getText() + "|" + ((TextView)row.findViewById(R.id.status_text)).getText();
    }

    /** The view of a list row. */
    private View rowView(int position) {
        // Unlike row, this returns the laid-out child that a context menu opens on. getChildAt
        // counts from the first visible row, so it matches the adapter position only while the
        // list is unscrolled.
        return list.getListView().getChildAt(position);
    }

    /**
     * Clicks the play or pause button by id, then runs the host once before the caller checks
     * service state.
     */
    private void play(Activity episode, int playOrPause) {
        episode.findViewById(playOrPause).performClick();
        host.run();
    }

    @Test
    public void launcherEntryShowsTheExpandedPlaylistWithBackgroundTitleAndRefresh() {
        // The empty text after each bar shows that nothing is downloaded or playing yet when the
        // screen opens.
        assertEquals("Welcome|", row(0));
        assertEquals("Episode 1|", row(1));
        assertEquals("Live|", row(4));
        assertEquals("Podcast 12945", list.getActionBar().getTitle());
        assertNotNull(((ImageView)list.findViewById(R.id.background_image)).getDrawable());
        assertNotNull(AppHost.optionsMenu(list).findItem(R.id.refresh));
        // The options menu offers refresh but no share item. Share is reached per row through the
        // context menu, as the next test shows.
        assertNull(AppHost.optionsMenu(list).findItem(R.id.share));
    }

    @Test
    public void rowOpensItsEpisodeWhosePlayPauseSeekRewindAndStopDriveAudioService() {
        // Opening row 1 gives the episode track index 1. It is shown as "2 of 5" because the track
        // text counts from one.
        Podcast12945_Episode episode = (Podcast12945_Episode)host.openEpisode(list, 1);
        assertEquals("Episode 1", AppHost.text(episode, R.id.title_text));
        assertEquals("2 of 5", AppHost.text(episode, R.id.track_text));
        assertEquals("Episode 1, downloaded or streamed from the host.", AppHost.text(episode, R.id.description_text));
        assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility());

        play(episode, R.id.play);
        // With the default play mode the remote track is streamed, not downloaded first. Compare
        // the download-first test below, where the copy is played.
        host.runUntil(() -> audio.isPlaying());
        assertTrue(audio.isStreaming());
        assertEquals(1, audio.getTrackIndex());
        // Two seconds into the 3000 ms track, the seek bar is at least 2000 and the clock reads
        // 0:02, well before the track ends.
        AppHost.idleFor(2000);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertTrue(((SeekBar)episode.findViewById(R.id.seekbar)).getProgress() >= 2000);
        assertEquals("0:02", AppHost.text(episode, R.id.time_current));

        play(episode, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        // Rewinding while paused puts the service position at 0, and the seek bar and clock follow
        // without further running of the host.
        host.pickMenuItem(episode, R.id.rewind);
        assertEquals(0, audio.getPosition());
        assertEquals(0, ((SeekBar)episode.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", AppHost.text(episode, R.id.time_current));
        host.pickMenuItem(episode, R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void contextMenuOffersWhatTheTracksStateAllows() {
        // The welcome asset offers only Play and Share. The remote Episode 1 offers the download
        // and stream choices instead.
        assertEquals(Arrays.asList("Play", "Share"), host.contextMenu(rowView(0)));
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), host.contextMenu(rowView(1)));

        // Download and play fetches the file first, so once playing the service plays the cached
        // copy.
        host.pickContextItem(rowView(1), "Download and play");
        host.runUntil(() -> audio.isPlaying());
        assertTrue(audio.isPlayingCached());
        // A second of playback is let pass and the host is run before the row's menu is read
        // again.
        AppHost.idleFor(1000);
        host.run();
        // While a downloaded track plays, the download choices give way to Pause, Stop, Rewind and
        // Delete download. Once paused, Pause turns into Play.
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind", "Delete download", "Share"), host.contextMenu(rowView(1)));
        host.pickContextItem(rowView(1), "Pause");
        assertTrue(audio.isPaused());
        assertEquals("Episode 1|Paused", row(1));
        assertEquals(Arrays.asList("Play", "Stop", "Rewind", "Delete download", "Share"), host.contextMenu(rowView(1)));
        host.pickContextItem(rowView(1), "Rewind");
        assertEquals(0, audio.getPosition());
        host.pickContextItem(rowView(1), "Play");
        assertTrue(audio.isPlaying());
        host.pickContextItem(rowView(1), "Stop");
        assertTrue(audio.isStopped());
        // Deleting the copy of the stopped track brings the row's menu back to the same four
        // choices it had at launch.
        host.pickContextItem(rowView(1), "Delete download");
        host.runUntil(() -> !cache.isCached(EPISODE1));
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), host.contextMenu(rowView(1)));

        // Download alone caches the file without starting playback, so the service stays stopped
        // and the row's status reads Downloaded.
        host.pickContextItem(rowView(1), "Download");
        host.runUntil(() -> cache.isCached(EPISODE1));
        assertTrue(audio.isStopped());
        assertEquals("Episode 1|Downloaded", row(1));
    }

    @Test
    public void episodeDownloadsWithProgressThenPlaysTheCopyCancelsAndDeletes() {
        Podcast12945_Episode episode = (Podcast12945_Episode)host.openEpisode(list, 1);
        host.pickMenuItem(episode, R.id.download);
        host.runUntil(() -> cache.isCached(EPISODE1));
        ProgressBar progress = (ProgressBar)episode.findViewById(R.id.download_progress);
        // The expected maximum is the byte length of the stub episode1.ogg on disk, run through
        // the same FormatUtils.toProgressUnits conversion. The bar is hidden once the download is
        // done.
        assertEquals(FormatUtils.toProgressUnits(new File("stubs/media/episode1.ogg").length()), progress.getMax());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("Downloaded", AppHost.text(episode, R.id.status_text));

        play(episode, R.id.play);
        host.runUntil(() -> audio.isPlaying());
        assertTrue(audio.isPlayingCached());
        host.pickMenuItem(episode, R.id.stop);

        // On the episode screen, Delete download is reached through the play button's context
        // menu.
        host.pickContextItem(episode.findViewById(R.id.play), "Delete download");
        host.runUntil(() -> !cache.isCached(EPISODE1));
        assertEquals("Deleted", AppHost.text(episode, R.id.status_text));
        // The Deleted status clears on its own after a delay, and 4500 ms is enough for it to read
        // empty.
        AppHost.idleFor(4500);
        assertEquals("", AppHost.text(episode, R.id.status_text));

        // An endless remote file stays downloading until cancelled.
        Podcast12945_PlaylistManager.setCurrentPlaylist(new Playlist("live", "Live",
                Arrays.asList(new AudioItem(HOST + "live", "Live", "", TrackType.REMOTE))));
        // setCurrentPlaylist swaps in a one-track playlist. onNewIntent with TRACK_INDEX 0 then
        // points the already open episode at that live track without starting another activity.
        episode.onNewIntent(new Intent(episode, Podcast12945_Episode.class).putExtra("TRACK_INDEX", 0));
        host.pickMenuItem(episode, R.id.download);
        // Waits for DOWNLOADING before cancelling, so the cancel meets a running download.
        // Afterwards the status reads Download cancelled and nothing is cached.
        host.runUntil(() -> cache.getStatus(HOST + "live") == CacheStatus.DOWNLOADING);
        host.pickMenuItem(episode, R.id.cancel_download);
        host.runUntil(() -> "Download cancelled".equals(AppHost.text(episode, R.id.status_text)));
        assertFalse(cache.isCached(HOST + "live"));
    }

    @Test
    public void refreshExpandsWithTheSpinnerAndARestartLoadsTheSavedPlaylist() {
        Playlist expanded = list.playlist;
        MenuItem refresh = AppHost.optionsMenu(list).findItem(R.id.refresh);
        // onMenuItemSelected with FEATURE_OPTIONS_PANEL delivers the item as the options panel
        // would. While the expansion runs, the item carries a spinner action view that is cleared
        // when it ends.
        list.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
        assertNotNull(refresh.getActionView());
        host.runUntil(() -> refresh.getActionView() == null);
        // The refresh yields a new playlist object that still has five rows.
        assertNotSame(expanded, list.playlist);
        assertEquals(5, rowCount());

        // Both expansions were saved; stopping saves once more.
        host.runUntil(() -> AppHost.broadcasts(MANAGER + "PLAYLIST_SAVED") == 2);
        Playlist refreshed = list.playlist;
        launched.pause().stop();
        host.runUntil(() -> AppHost.broadcasts(MANAGER + "PLAYLIST_SAVED") == 3);
        // Restarting loads the saved playlist. The result is a new object that isSamePlaylist
        // matches to the refreshed one, with exactly one PLAYLIST_LOADED broadcast and the same
        // five rows.
        launched.restart().resume();
        host.runUntil(() -> list.playlist != refreshed);
        assertEquals(1, AppHost.broadcasts(MANAGER + "PLAYLIST_LOADED"));
        assertTrue(list.playlist.isSamePlaylist(refreshed));
        assertEquals("Episode 1|", row(1));
        assertEquals(5, rowCount());
    }

    @Test
    public void repeatModeGoesToServicePlaylistAndPreferencesAndTheTrackRepeats() {
        // Single repeat sets ONE_TRACK on the playlist and stores the mode's name under
        // REPEAT_MODE in the SoundBoardActivity preferences file; mode 0 is MODE_PRIVATE.
        host.pickMenuItem(list, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
        assertEquals("ONE_TRACK", list.getSharedPreferences("com.calrera.lagurohanilirik.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        host.pickContextItem(rowView(1), "Stream");
        host.runUntil(() -> audio.isPlaying());
        assertEquals(RepeatMode.ONE_TRACK, audio.getRepeatMode());
        // The track lasts 3000 ms, so a 3000 ms wait plays it through once. With ONE_TRACK the
        // service starts index 1 again, which the play history records as [1, 1].
        AppHost.idleFor(3000);
        assertTrue(audio.isPlaying());
        assertEquals(Arrays.asList(1, 1), audio.getPlayHistory());

        // Turning repeat off reaches the running service at once. The next completion, another
        // 3000 ms on, moves to index 2.
        host.pickMenuItem(list, R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, audio.getRepeatMode());
        AppHost.idleFor(3000);
        assertEquals(2, audio.getTrackIndex());
    }

    @Test
    public void downloadFirstFromThePreferencesThenGoToTheCurrentTrack() {
        host.pickMenuItem(list, R.id.preferences);
        // The activity the list started is checked to be PodcastPreferences before its
        // DEFAULT_PLAY_MODE is set to DOWNLOAD.
        Activity preferences = host.follow(list).get();
        assertTrue(preferences instanceof PodcastPreferences);
        ((ListPreference)((PodcastPreferences)preferences).findPreference("DEFAULT_PLAY_MODE")).setValue("DOWNLOAD");

        // With DOWNLOAD chosen, play first caches the file and then plays the copy.
        Podcast12945_Episode episode = (Podcast12945_Episode)host.openEpisode(list, 1);
        play(episode, R.id.play);
        host.runUntil(() -> audio.isPlaying());
        assertTrue(cache.isCached(EPISODE1));
        assertTrue(audio.isPlayingCached());

        // The episode is finished so goto_current_track must open a new one. Its TRACK_INDEX extra
        // is that of the playing track, 1.
        episode.finish();
        host.pickMenuItem(list, R.id.goto_current_track);
        Podcast12945_Episode current = (Podcast12945_Episode)host.follow(list).get();
        assertEquals(1, current.getIntent().getIntExtra("TRACK_INDEX", -1));
        assertEquals("Episode 1", AppHost.text(current, R.id.title_text));
    }

    @Test
    public void downloadWithoutExternalStorageShowsItsMessageAndStartsNothing() {
        // commit writes the preference synchronously, so the episode already sees DOWNLOAD when
        // play is clicked.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // With storage unmounted, the download-first path only shows a toast. The cache status
        // stays NONE, the service stays stopped and the play button stays visible.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Podcast12945_Episode episode = (Podcast12945_Episode)host.openEpisode(list, 1);
        play(episode, R.id.play);
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        assertEquals(CacheStatus.NONE, cache.getStatus(EPISODE1));
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }
}
