/*
 * Robolectric tests that drive Podcast12953's list screen and its episode screen through AppHost
 * and check what they show, along with playback in AudioService, downloads in AudioCacheService,
 * playlist refresh, save and load, repeat mode and the download-first preference. Each test calls
 * launch first, because the row helpers and the expected counts (five rows, "2 of 5") only hold
 * once the expanded playlist is in the adapter. setUp resets state that outlives a single test:
 * the external storage state and the static current playlist in Podcast12953_PlaylistManager. It
 * also gives the shadow media player a duration for every source a track can play from.
 */
package com.calrera.lagurohanilirik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The list screen of podcast 12953 and its episode screen, started from the launcher entry, with
 * the app's services and the stand-in host serving the remote tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast12953Test {
    /**
     * URL of the track behind row 1, the one the episode screen numbers "2 of 5"; tests use it to
     * query cache status and to find the cached file's path.
     */
    private static final String EPISODE1 = "http://127.0.0.1:8765/episode1.ogg";

    /**
     * Used for the launcher query, string resources, shared preferences and the shadow that
     * records started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private AudioService player;
    private AudioCacheService cache;
    /**
     * Kept so the refresh test can drive the list through pause, stop and restart.
     */
    private ActivityController<Podcast12953> controller;
    private Podcast12953 list;

    @Before
    public void setUp() throws Exception {
        // Downloads need mounted storage, so it is the default here; the last test unmounts it on
        // purpose.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.startPodcastHost();
        // Clears any playlist a previous test installed, such as the one-track playlist in
        // cancelStopsADownloadUnderWay, so each launch starts from the podcast's own playlist.
        Podcast12953_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost();
        player = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
        // The player decodes nothing: the remote tracks and their cached copies last 10 s.
        for (String file : new String[] {"episode1.ogg", "episode2.ogg"}) {
            String url = "http://127.0.0.1:8765/" + file;
            // Both the remote URL and its cache path are registered, because a track may play
            // streamed or from its downloaded copy. MediaInfo(10000, 0) gives a 10000 ms duration
            // and no preparation delay, so a track finishes after 10 s of idle clock.
            for (String source : new String[] {url, cache.createPath(url)}) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(10000, 0));
            }
        }
    }

    /** Starts the list from the launcher and waits for the expanded playlist. */
    private void launch() {
        controller = host.launch(Podcast12953.class);
        list = controller.get();
        // The null check comes first, because the adapter is only set once the playlist arrives.
        // Five rows means the expansion is done, and isLoaded means the cache state that the
        // context menus depend on is read.
        host.runUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 5 && cache.isLoaded());
    }

    private View row(int index) {
        // getChildAt counts child views, not adapter positions, so index and position agree only
        // while the first row is the first child.
        return list.getListView().getChildAt(index);
    }

    @Test
    public void launcherEntryShowsThePodcastsTracksOverItsBackgroundWithRefresh() {
        // The launcher intent is limited to this app's package, so only its own entries are
        // resolved.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        boolean listed = false;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // The |= keeps a match found in any resolved activity; both the class name and the
            // label must match.
            listed |= info.activityInfo.name.equals(Podcast12953.class.getName())
                    && info.loadLabel(app.getPackageManager()).toString().equals("Podcast 12953");
        }
        assertTrue(listed);

        launch();
        assertEquals("Podcast 12953", list.getSupportActionBar().getTitle());
        assertNotNull(((ImageView) list.findViewById(R.id.background_image)).getDrawable());
        assertEquals("Welcome", ((TextView) row(0).findViewById(R.id.title_text)).getText());
        assertEquals("episode2.ogg", ((TextView) row(2).findViewById(R.id.title_text)).getText());
        assertTrue(AppHost.optionsMenu(list).findItem(R.id.refresh).isVisible());
    }

    @Test
    public void rowOpensItsEpisodeWhichPlaysPausesFollowsRewindsAndStops() {
        launch();
        // Row 1 is the second track, which is why the episode reports "2 of 5".
        Podcast12953_Episode episode = (Podcast12953_Episode) host.openEpisode(list, 1);
        assertEquals("Episode 1", AppHost.text(episode, R.id.title_text));
        assertEquals("2 of 5", AppHost.text(episode, R.id.track_text));
        assertEquals("Episode 1, downloaded or streamed from the host.", AppHost.text(episode, R.id.description_text));
        assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility());

        episode.findViewById(R.id.play).performClick();
        host.runUntil(() -> player.isPlaying());
        // Nothing has been downloaded yet, so the play button must stream.
        assertTrue(player.isStreaming());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        // Advances the clock 2100 ms. The check below asks only for at least 1000 ms of progress,
        // so the seek bar may trail the time played.
        AppHost.idleFor(2100);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 1000);
        // The time label must be the seek bar's progress formatted, keeping the two views
        // consistent.
        assertEquals(FormatUtils.formatMillis(seekBar.getProgress()), AppHost.text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        host.runUntil(() -> player.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        host.pickMenuItem(episode, R.id.rewind);
        // Rewind works while paused and resets the player position, the seek bar and the label
        // together.
        assertEquals(0, player.getPosition());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", AppHost.text(episode, R.id.time_current));
        host.pickMenuItem(episode, R.id.stop);
        // Stop takes effect asynchronously, so the test waits for it.
        host.runUntil(() -> player.isStopped());
    }

    @Test
    public void rowContextMenuOffersWhatTheTracksStateAllows() {
        launch();
        // Row 0 (Welcome) offers only Play and Share, while remote row 1 offers the download and
        // stream choices.
        assertEquals(Arrays.asList("Play", "Share"), host.contextMenu(row(0)));
        assertEquals(Arrays.asList("Download and play", "Download", "Stream", "Share"), host.contextMenu(row(1)));

        host.pickContextItem(row(1), "Stream");
        host.runUntil(() -> player.isPlaying());
        // Streaming from the context menu plays the row's own index (1) in the player.
        assertEquals(1, player.getTrackIndex());
        AppHost.idleFor(1500);
        host.pickContextItem(row(1), "Pause");
        host.runUntil(() -> player.isPaused());
        // Once paused, the menu no longer offers Pause.
        assertFalse(host.contextMenu(row(1)).contains("Pause"));
        host.pickContextItem(row(1), "Rewind");
        assertEquals(0, player.getPosition());
        host.pickContextItem(row(1), "Stop");
        host.runUntil(() -> player.isStopped());

        host.pickContextItem(row(1), "Download and play");
        // Download and play must end with playback from the cached copy, not a stream.
        host.runUntil(() -> player.isPlaying() && player.isPlayingCached());
        List<String> items = host.contextMenu(row(1));
        // Once cached, the track no longer offers Download, and since it is playing it offers
        // Stop.
        assertFalse(items.contains("Download"));
        assertTrue(items.contains("Stop"));
        // Deleting while the cached copy plays must remove the cache entry and the file, and show
        // the deleted toast.
        host.pickContextItem(row(1), app.getString(R.string.audio_context_menu_delete));
        host.runUntil(() -> app.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cache.isCached(EPISODE1));
        assertFalse(new File(cache.createPath(EPISODE1)).exists());
    }

    @Test
    public void episodeDownloadShowsProgressThenTheCachedFilePlaysAndDeleteClears() {
        launch();
        Podcast12953_Episode episode = (Podcast12953_Episode) host.openEpisode(list, 1);
        host.pickMenuItem(episode, R.id.download);
        host.runUntil(() -> cache.isCached(EPISODE1));
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        // Progress max is the length of the local stubs/media copy of the track, converted with
        // FormatUtils.toProgressUnits.
        assertEquals(FormatUtils.toProgressUnits(new File("stubs/media/episode1.ogg").length()), progress.getMax());
        // The progress bar is hidden once the download completes.
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(CacheStatus.DOWNLOADED.getLabel(episode), AppHost.text(episode, R.id.status_text));

        episode.findViewById(R.id.play).performClick();
        host.runUntil(() -> player.isPlaying());
        assertTrue(player.isPlayingCached());
        host.pickMenuItem(episode, R.id.stop);
        host.runUntil(() -> player.isStopped());

        // The delete item is reached through the context menu of the buttons view.
        host.pickContextItem(episode.findViewById(R.id.buttons), app.getString(R.string.audio_context_menu_delete));
        host.runUntil(() -> AppHost.text(episode, R.id.status_text).equals(app.getString(R.string.status_deleted)));
        assertFalse(cache.isCached(EPISODE1));
        // The "deleted" status is temporary: after 4500 ms of idle clock the label is empty again.
        AppHost.idleFor(4500);
        assertEquals("", AppHost.text(episode, R.id.status_text));
    }

    @Test
    public void cancelStopsADownloadUnderWay() {
        // The podcast's episodes download in an instant; an endless download stays under way.
        String live = "http://127.0.0.1:8765/live";
        launch();
        // Replaces the current playlist after launch with one remote track served without end, so
        // its download stays under way long enough to cancel.
        Podcast12953_PlaylistManager.setCurrentPlaylist(new Playlist("endless", "Endless",
                Arrays.asList(new AudioItem(live, "Endless", "", TrackType.REMOTE))));
        // Builds the episode directly with TRACK_INDEX 0 so that it reads the replaced playlist
        // rather than a list row.
        Intent intent = new Intent(list, Podcast12953_Episode.class).putExtra("TRACK_INDEX", 0);
        Podcast12953_Episode episode = Robolectric.buildActivity(Podcast12953_Episode.class, intent).setup().get();
        // Lets the work queued by the episode's setup run before the menu is used.
        host.run();

        host.pickMenuItem(episode, R.id.download);
        host.runUntil(() -> AppHost.text(episode, R.id.status_text).startsWith("Downloading"));
        host.pickMenuItem(episode, R.id.cancel_download);
        // Cancelling must leave the status CANCELLED with nothing cached.
        host.runUntil(() -> cache.getStatus(live) == CacheStatus.CANCELLED);
        assertEquals(CacheStatus.CANCELLED.getLabel(episode), AppHost.text(episode, R.id.status_text));
        assertFalse(cache.isCached(live));
    }

    @Test
    public void refreshExpandsWithTheSpinnerAndARestartLoadsTheSavedPlaylist() {
        // The manager saves after each expansion and when the list stops.
        String saved = AppHost.C + "Podcast12953.PlaylistManager.broadcast.PLAYLIST_SAVED";
        launch();
        // Kept by reference, so the identity check below proves that the refresh produced a new
        // Playlist.
        Playlist expanded = list.playlist;
        Menu menu = AppHost.optionsMenu(list);
        // Selects refresh the way the options panel does, through onMenuItemSelected.
        list.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.refresh));
        // The refresh item carries an action view (the spinner) while expanding and loses it when
        // done.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.runUntil(() -> menu.findItem(R.id.refresh).getActionView() == null);
        assertTrue(list.playlist != expanded);
        assertEquals(5, list.getListAdapter().getCount());

        // Two saves: one after the launch expansion and one after the refresh.
        host.runUntil(() -> AppHost.broadcasts(saved) == 2);
        Playlist before = list.playlist;
        controller.pause().stop();
        // Stopping the list causes the third save.
        host.runUntil(() -> AppHost.broadcasts(saved) == 3);
        controller.restart();
        // Restarting the list asks the manager's service to LOAD the saved playlist.
        assertEquals("com.calrera.lagurohanilirik.Podcast12953.PlaylistManager.action.LOAD",
                shadowOf(app).peekNextStartedService().getAction());
        host.runUntil(() -> list.playlist != before);
        assertEquals(5, list.getListAdapter().getCount());
        // The loaded playlist is a new object with the same URI at position 3 as the one saved.
        assertEquals(before.getUri(3), list.playlist.getUri(3));
    }

    @Test
    public void repeatItemSetsTheModeEverywhereAndTheTrackRepeats() {
        launch();
        // Picking single repeat sets the playlist's mode and stores "ONE_TRACK" under REPEAT_MODE
        // in the SoundBoardActivity preferences.
        host.pickMenuItem(list, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.calrera.lagurohanilirik.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));

        host.pickContextItem(row(2), "Stream");
        host.runUntil(() -> player.isPlaying());
        // A track started after the choice plays with the mode in the service too.
        assertEquals(RepeatMode.ONE_TRACK, player.getRepeatMode());
        // 10500 ms passes the 10000 ms duration, so the track completes; a history of [2, 2] shows
        // row 2 replayed instead of moving on to row 3.
        AppHost.idleFor(10500);
        host.run();
        assertTrue(player.isPlaying());
        assertEquals(Arrays.asList(2, 2), player.getPlayHistory());
    }

    @Test
    public void downloadFirstPreferencePlaysAfterDownloadingAndGotoOpensThePlayingTrack() {
        launch();
        host.pickMenuItem(list, R.id.preferences);
        // follow returns the activity that the list just started, here the preferences screen.
        PodcastPreferences preferences = (PodcastPreferences) host.follow(list).get();
        ((ListPreference) preferences.findPreference("DEFAULT_PLAY_MODE")).setValue("DOWNLOAD");
        preferences.finish();

        Podcast12953_Episode episode = (Podcast12953_Episode) host.openEpisode(list, 1);
        episode.findViewById(R.id.play).performClick();
        host.runUntil(() -> player.isPlaying());
        assertTrue(cache.isCached(EPISODE1));
        assertTrue(player.isPlayingCached());

        // Go-to-current-track on the list opens the episode of the playing track, index 1, which
        // shows "2 of 5".
        host.pickMenuItem(list, R.id.goto_current_track);
        Podcast12953_Episode current = (Podcast12953_Episode) host.follow(list).get();
        assertEquals("2 of 5", AppHost.text(current, R.id.track_text));
    }

    @Test
    public void downloadWithoutExternalStorageSaysSoAndStartsNothing() {
        // commit writes synchronously, so the preference is in place before the list and episode
        // read it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        launch();
        Podcast12953_Episode episode = (Podcast12953_Episode) host.openEpisode(list, 1);
        // Storage is unmounted only after the episode opens, so only the play path meets it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        episode.findViewById(R.id.play).performClick();
        assertEquals(app.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        // No service start is queued: the toast is the only reaction.
        assertNull(shadowOf(app).peekNextStartedService());
        host.run();
        assertEquals(CacheStatus.NONE, cache.getStatus(EPISODE1));
        assertTrue(player.isStopped());
        // The episode screen stays open after the error.
        assertFalse(episode.isFinishing());
    }
}
