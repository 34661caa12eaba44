/*
 * Runs the Podcast12947 list and its Podcast12947_Episode screen through an AppHost, checking
 * playback and downloads on AudioService and AudioCacheService. Context menus are built by the
 * test itself. rowMenu and buttonMenu fill a ContextMenuBuilder through the activity's
 * onCreateContextMenu, and actions reads back group or item ids. chooseRowAction and
 * chooseButtonAction pass the matching items to onContextItemSelected and then run the host. setUp
 * mounts external storage, registers 3000 ms media for the remote files and for the cached copy of
 * episode1, launches the list and waits for five rows and a loaded cache. The services are fetched
 * from the host on each use rather than held in fields.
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
import android.os.Looper;
import android.preference.ListPreference;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcast12947 and its episode screen as the launcher starts them, with the app's services and the
 * stand-in host serving the remote tracks. The expanded list: welcome (asset), episode1, the
 * playlist's episode2 and episode3, live.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast12947Test {
    private static final String HOST = "http://127.0.0.1:8765/";
    private static final String EPISODE1 = HOST + "episode1.ogg";
    /**
     * Extra key under which the downloader's broadcasts and its cancel intent carry the source
     * URI.
     */
    private static final String FROM_URI = AppHost.C + "extra.FROM_URI";

    /**
     * The Robolectric application, used for the launcher query, string resources, sent broadcasts
     * and the queue of started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private ActivityController<Podcast12947> listController;
    private Podcast12947 list;

    @Before
    public void setUp() throws IOException {
        AppHost.startPodcastHost();
        // Each test starts with external storage mounted, which the download and download-first
        // tests rely on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The player decodes nothing: every remote track and the cached copy last 3 s.
        for (String file : new String[] {"episode1.ogg", "episode2.ogg", "episode3.ogg"}) {
            // MediaInfo(3000, 0) gives each remote file a 3000 ms duration with no preparation
            // delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOST + file), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        host = new AppHost();
        // The cached path needs the host's cache service, so its media info is added only after
        // the host is created.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache().createPath(EPISODE1)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        listController = host.launch(Podcast12947.class);
        list = listController.get();
        // Waits for the five rows and also for the cache to finish loading, so isCached and
        // getStatus give settled answers from the first test step.
        host.runUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 5 && cache().isLoaded());
    }

    private AudioCacheService cache() {
        // Fetched from the host on every call instead of being stored in a field.
        return host.service(AudioCacheService.class);
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    /** The context menu of a long-pressed row. */
    private ContextMenu rowMenu(int row) {
        // The activity's own onCreateContextMenu fills a ContextMenuBuilder. The
        // AdapterContextMenuInfo carries the row as both position and id, with no target view.
        ContextMenu menu = new ContextMenuBuilder(list);
        list.onCreateContextMenu(menu, list.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
        return menu;
    }

    /** The context menu of the episode's play button. */
    private static ContextMenu buttonMenu(Podcast12947_Episode episode) {
        ContextMenu menu = new ContextMenuBuilder(episode);
        // menuInfo is null because the play button is not an adapter row.
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.play), null);
        return menu;
    }

    /** The row menu's groups, the episode menu's ids: the actions offered. */
    private static List<Integer> actions(Menu menu, boolean byGroup) {
        // With byGroup true the group ids are read, which is how row menus tell their actions
        // apart; false reads item ids, as the episode menu uses. Ids keep the menu's order, so
        // comparing the list also checks the order.
        List<Integer> actions = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            actions.add(byGroup ? menu.getItem(i).getGroupId() : menu.getItem(i).getItemId());
        }
        return actions;
    }

    private void chooseRowAction(int row, int group) {
        ContextMenu menu = rowMenu(row);
        // Every item in the given group goes to onContextItemSelected. If the group has none,
        // nothing is chosen, but the host still runs.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                list.onContextItemSelected(menu.getItem(i));
            }
        }
        host.run();
    }

    private void chooseButtonAction(Podcast12947_Episode episode, int id) {
        // findItem returns null for an id the menu lacks, and that null is what
        // onContextItemSelected then receives.
        episode.onContextItemSelected(buttonMenu(episode).findItem(id));
        host.run();
    }

    private void play(Podcast12947_Episode episode) {
        episode.findViewById(R.id.play).performClick();
        // Waits until playing, so the caller can check streaming or cached playback at once.
        host.runUntil(() -> audio().isPlaying());
    }

    @Test
    public void launcherOpensTheListWithItsTracksBackgroundTitleAndRefresh() {
        // Asks the package manager for this package's MAIN/LAUNCHER activities. The list counts
        // only if a single entry has both its class name and the title_podcast12947 label.
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        boolean listed = false;
        for (ResolveInfo info : launchers) {
            // The |= keeps listed true once any entry has matched.
            listed |= info.activityInfo.name.equals(Podcast12947.class.getName())
                    && info.loadLabel(app.getPackageManager()).toString().equals(app.getString(R.string.title_podcast12947));
        }
        assertTrue(listed);
        assertEquals(app.getString(R.string.title_podcast12947), list.getSupportActionBar().getTitle());
        assertNotNull(((ImageView)list.findViewById(R.id.background_image)).getDrawable());
        View row = list.getListAdapter().getView(1, null, list.getListView());
        assertEquals("Episode 1", ((TextView)row.findViewById(R.id.title_text)).getText().toString());
        assertEquals(HOST + "episode3.ogg", ((AudioItem)list.getListAdapter().getItem(3)).getUri());
        assertNotNull(AppHost.optionsMenu(list).findItem(R.id.refresh));
    }

    @Test
    public void rowOpensItsEpisodeWherePlayPauseSeekRewindAndStopWork() {
        Podcast12947_Episode episode = (Podcast12947_Episode)host.openEpisode(list, 1);
        assertEquals("Episode 1", AppHost.text(episode, R.id.title_text));
        // x_of_y is formatted with 2 and 5: track index 1 counted from one, out of five tracks.
        assertEquals(app.getString(R.string.x_of_y, 2, 5), AppHost.text(episode, R.id.track_text));
        assertEquals(list.playlist.getItem(1).getDescription(), AppHost.text(episode, R.id.description_text));
        assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility());

        play(episode);
        assertTrue(audio().isStreaming());
        assertEquals(1, audio().getTrackIndex());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        // 2100 ms into a 3000 ms track. The check asks only for 1000 or more and compares the
        // clock with formatMillis of the bar's own progress, so small timing differences cannot
        // fail it.
        AppHost.idleFor(2100);
        SeekBar seekBar = (SeekBar)episode.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals(FormatUtils.formatMillis(seekBar.getProgress()), AppHost.text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(audio().isPaused());
        host.pickMenuItem(episode, R.id.rewind);
        assertEquals(0, audio().getPosition());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", AppHost.text(episode, R.id.time_current));
        host.pickMenuItem(episode, R.id.stop);
        assertTrue(audio().isStopped());
    }

    @Test
    public void rowContextMenuOffersAndRunsTheActionsOfTheTrackState() {
        // Row menus are compared by group id in menu order. The remote row 1 offers four groups
        // and the asset row 0 offers two.
        assertEquals(Arrays.asList(11, 12, 14, 4), actions(rowMenu(1), true));
        assertEquals(Arrays.asList(15, 4), actions(rowMenu(0), true));

        // Choosing group 14 starts playback of row 1, after which the menu gains 16, 17 and 18.
        // The next steps check that 16 pauses, 18 puts the position at 0 and 17 stops.
        chooseRowAction(1, 14);
        host.runUntil(() -> audio().isPlaying());
        // A little over a second of playback passes before the menu is read again.
        AppHost.idleFor(1100);
        assertTrue(actions(rowMenu(1), true).containsAll(Arrays.asList(16, 17, 18)));
        chooseRowAction(1, 16);
        assertTrue(audio().isPaused());
        chooseRowAction(1, 18);
        assertEquals(0, audio().getPosition());
        chooseRowAction(1, 17);
        assertTrue(audio().isStopped());

        // Group 12 caches the file. Once cached, the menu offers 19 and no longer 12, and 19
        // removes the copy. Group 11 then downloads again and plays the cached file.
        chooseRowAction(1, 12);
        host.runUntil(() -> cache().isCached(EPISODE1));
        List<Integer> cached = actions(rowMenu(1), true);
        assertTrue(cached.contains(19));
        assertFalse(cached.contains(12));
        chooseRowAction(1, 19);
        host.runUntil(() -> !cache().isCached(EPISODE1));

        chooseRowAction(1, 11);
        host.runUntil(() -> audio().isPlaying());
        assertTrue(audio().isPlayingCached());
    }

    @Test
    public void episodeDownloadShowsProgressPlaysTheCachedFileDeletesAndCancels() {
        Podcast12947_Episode episode = (Podcast12947_Episode)host.openEpisode(list, 1);
        host.pickMenuItem(episode, R.id.download);
        host.runUntil(() -> cache().isCached(EPISODE1));
        ProgressBar progress = (ProgressBar)episode.findViewById(R.id.download_progress);
        // The maximum comes from the stub file's size through toProgressUnits, and a finished
        // download leaves the progress equal to it.
        assertEquals(FormatUtils.toProgressUnits(new File("stubs/media/episode1.ogg").length()), progress.getMax());
        assertEquals(progress.getMax(), progress.getProgress());
        play(episode);
        assertTrue(audio().isPlayingCached());

        // On the button menu these numbers are item ids: 17 is chosen first, then 19, after which
        // the status reads status_deleted and clears within 4500 ms.
        chooseButtonAction(episode, 17);
        chooseButtonAction(episode, 19);
        host.runUntil(() -> AppHost.text(episode, R.id.status_text).equals(app.getString(R.string.status_deleted)));
        AppHost.idleFor(4500);
        assertEquals("", AppHost.text(episode, R.id.status_text));

        // The downloader is left waiting, as if it had just begun: cancel is offered and asks it to stop.
        episode.onOptionsItemSelected(AppHost.optionsMenu(episode).findItem(R.id.download));
        // A DOWNLOADING broadcast for EPISODE1, with the default category, is sent by hand so the
        // screen sees a download under way.
        app.sendBroadcast(new Intent(AppHost.C + "FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(FROM_URI, EPISODE1));
        // Idling the main looper delivers the broadcast before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.optionsMenu(episode).findItem(R.id.cancel_download).isVisible());
        episode.onOptionsItemSelected(AppHost.optionsMenu(episode).findItem(R.id.cancel_download));
        Intent cancel = null;
        // Drains the started-service queue and keeps the last intent. It must be the downloader's
        // CANCEL action for the same URI.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            cancel = intent;
        }
        assertEquals(AppHost.C + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EPISODE1, cancel.getStringExtra(FROM_URI));
    }

    @Test
    public void refreshExpandsWithTheSpinnerAndARestartLoadsTheSavedPlaylist() {
        String saved = AppHost.C + "Podcast12947.PlaylistManager.broadcast.PLAYLIST_SAVED";
        Menu menu = AppHost.optionsMenu(list);
        Playlist loaded = list.playlist;
        // Refresh puts a spinner action view on the item until the expansion finishes; it is null
        // again afterwards.
        list.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        // Both expansions, at the start and now, are saved by the manager before the screen stops.
        host.runUntil(() -> list.playlist != loaded && AppHost.broadcasts(saved) == 2);
        assertEquals(5, list.getListAdapter().getCount());
        assertNull(menu.findItem(R.id.refresh).getActionView());

        // ONE_TRACK is set before stopping, so the restart can show that the saved playlist keeps
        // its repeat mode.
        host.pickMenuItem(list, R.id.repeat_mode_single);
        listController.pause().stop();
        // Stopping the list makes the third save.
        host.runUntil(() -> AppHost.broadcasts(saved) == 3);
        Playlist expanded = list.playlist;
        listController.restart().resume();
        // After restart there is a new playlist object and one PLAYLIST_LOADED broadcast. The
        // object keeps ONE_TRACK and the expanded episode2 at row 2.
        host.runUntil(() -> list.playlist != expanded);
        assertEquals(1, AppHost.broadcasts(AppHost.C + "Podcast12947.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
        assertEquals(HOST + "episode2.ogg", ((AudioItem)list.getListAdapter().getItem(2)).getUri());
    }

    @Test
    public void repeatModeItemsSetServicePlaylistAndPreferenceAndTheTrackRepeats() {
        host.pickMenuItem(list, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
        // Mode 0 is MODE_PRIVATE, and the repeat mode is stored by its name.
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.calrera.lagurohanilirik.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        chooseRowAction(1, 14);
        host.runUntil(() -> audio().isPlaying());
        assertEquals(RepeatMode.ONE_TRACK, audio().getRepeatMode());
        // 3500 ms passes the 3000 ms end of the track, and ONE_TRACK starts index 1 again.
        // runUntil covers the moment between the end and the restart, and the history reads [1,
        // 1].
        AppHost.idleFor(3500);
        host.runUntil(() -> audio().isPlaying());
        assertEquals(Arrays.asList(1, 1), list.playlist.getPlayHistory());
    }

    @Test
    public void downloadFirstChosenInPreferencesMakesPlayDownloadThenPlay() {
        host.pickMenuItem(list, R.id.preferences);
        PodcastPreferences preferences = (PodcastPreferences)host.follow(list).get();
        ((ListPreference)preferences.findPreference("DEFAULT_PLAY_MODE")).setValue(PlayMode.DOWNLOAD.name());

        // DOWNLOAD was set through the ListPreference, so play caches the file before playing the
        // copy.
        Podcast12947_Episode episode = (Podcast12947_Episode)host.openEpisode(list, 1);
        play(episode);
        assertTrue(cache().isCached(EPISODE1));
        assertTrue(audio().isPlayingCached());
    }

    @Test
    public void gotoCurrentTrackOpensTheEpisodeOfThePlayingTrack() {
        // Plays row 2 so that a track is current and goto_current_track is visible. The episode it
        // opens shows that track's title and 3 of 5.
        chooseRowAction(2, 14);
        host.runUntil(() -> audio().isPlaying());
        assertTrue(AppHost.optionsMenu(list).findItem(R.id.goto_current_track).isVisible());
        host.pickMenuItem(list, R.id.goto_current_track);
        Podcast12947_Episode episode = (Podcast12947_Episode)host.follow(list).get();
        assertEquals(list.playlist.getItem(2).getTitle(), AppHost.text(episode, R.id.title_text));
        assertEquals(app.getString(R.string.x_of_y, 3, 5), AppHost.text(episode, R.id.track_text));
    }

    @Test
    public void gotoCurrentTrackWithNothingPlayingOnlySaysSo() {
        // The item the screen handles; its menu shows it only while a track is current.
        list.onOptionsItemSelected(AppHost.optionsMenu(list).findItem(R.id.goto_current_track));
        // With no current track, the only result is the no_current_track toast, and no activity is
        // started.
        host.run();
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
    }
}
