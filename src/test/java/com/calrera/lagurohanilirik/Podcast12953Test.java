package com.calrera.lagurohanilirik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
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
 * The list screen of podcast 12953 and its episode screen, started from the launcher entry, with
 * the app's services and the stand-in host serving the remote tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast12953Test {
    private static final String EPISODE1 = "http://127.0.0.1:8765/episode1.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private ActivityController<Podcast12953> controller;
    private Podcast12953 list;

    @Before
    public void setUp() throws IOException {
        AppHost.startPodcastHost();
        // The player decodes nothing: the remote tracks and their cached copies last 10 s.
        for (String file : new String[] {"episode1.ogg", "episode2.ogg", "episode3.ogg"}) {
            String url = "http://127.0.0.1:8765/" + file;
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new AudioCacheMap().createPath(url)),
                    new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast12953_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost();
    }

    /** Starts the list from the launcher and waits for the expanded playlist. */
    private Podcast12953 launch() {
        controller = host.launch(Podcast12953.class);
        list = controller.get();
        host.runUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 5);
        return list;
    }

    /** Taps a row and follows to the episode screen it opens. */
    private Podcast12953_Episode openEpisode(int row) {
        ListView listView = list.getListView();
        listView.performItemClick(null, row, row);
        return (Podcast12953_Episode) host.follow(list).get();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** The options menu as the screen builds it for its action bar. */
    private static Menu menu(Activity screen) {
        Menu menu = new MenuBuilder(screen);
        if (screen instanceof Podcast12953) {
            ((Podcast12953) screen).onCreateOptionsMenu(menu);
            ((Podcast12953) screen).onPrepareOptionsMenu(menu);
        } else {
            ((Podcast12953_Episode) screen).onCreateOptionsMenu(menu);
            ((Podcast12953_Episode) screen).onPrepareOptionsMenu(menu);
        }
        return menu;
    }

    private static void pick(Activity screen, int id) {
        MenuItem item = menu(screen).findItem(id);
        assertTrue(item.isVisible());
        if (screen instanceof Podcast12953) {
            ((Podcast12953) screen).onOptionsItemSelected(item);
        } else {
            ((Podcast12953_Episode) screen).onOptionsItemSelected(item);
        }
    }

    /** The context menu of a list row, or of a view of the episode screen when row is -1. */
    private ContextMenu contextMenu(Activity screen, View view, int row) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, view,
                row >= 0 ? new AdapterView.AdapterContextMenuInfo(null, row, row) : null);
        return menu;
    }

    private List<String> titles(ContextMenu menu) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void choose(Activity screen, ContextMenu menu, int titleId) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(app.getString(titleId))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no item " + app.getString(titleId) + " in " + titles(menu));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String label(CacheStatus status) {
        return status.getLabel(app).toString();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launcherEntryShowsThePodcastsTracksOverItsBackgroundWithRefresh() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        boolean listed = false;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            listed |= info.activityInfo.name.equals(Podcast12953.class.getName())
                    && info.loadLabel(app.getPackageManager()).toString().equals(app.getString(R.string.title_podcast12953));
        }
        assertTrue(listed);

        launch();
        assertEquals(app.getString(R.string.title_podcast12953), list.getSupportActionBar().getTitle().toString());
        assertNotNull(((ImageView) list.findViewById(R.id.background_image)).getDrawable());
        ListView listView = list.getListView();
        View row = listView.getAdapter().getView(2, null, listView);
        assertEquals("episode2.ogg", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Welcome", ((AudioItem) listView.getAdapter().getItem(0)).getTitle());
        assertNotNull(menu(list).findItem(R.id.refresh));
    }

    @Test
    public void rowOpensItsEpisodeWhichPlaysPausesFollowsRewindsAndStops() {
        launch();
        Podcast12953_Episode episode = openEpisode(1);
        assertEquals("Episode 1", text(episode, R.id.title_text));
        assertEquals("2 of 5", text(episode, R.id.track_text));
        assertEquals("Episode 1, downloaded or streamed from the host.", text(episode, R.id.description_text));
        assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility());

        episode.findViewById(R.id.play).performClick();
        host.runUntil(() -> player().isPlaying());
        assertTrue(player().isStreaming());
        assertEquals(label(CacheStatus.PLAYING), text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        idleFor(2100);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals(FormatUtils.formatMillis(seekBar.getProgress()), text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        host.runUntil(() -> player().isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        pick(episode, R.id.rewind);
        host.run();
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(episode, R.id.time_current));
        assertEquals(0, player().getPosition());

        pick(episode, R.id.stop);
        host.runUntil(() -> player().isStopped());
    }

    @Test
    public void rowContextMenuOffersWhatTheTracksStateAllows() {
        launch();
        ContextMenu menu = contextMenu(list, list.getListView(), 1);
        List<String> items = titles(menu);
        assertTrue(items.contains(app.getString(R.string.audio_context_menu_download_and_play)));
        assertTrue(items.contains(app.getString(R.string.audio_context_menu_download)));
        assertFalse(items.contains(app.getString(R.string.audio_context_menu_pause)));

        choose(list, menu, R.string.audio_context_menu_stream);
        host.runUntil(() -> player().isPlaying());
        assertEquals(1, player().getTrackIndex());
        idleFor(1500);
        choose(list, contextMenu(list, list.getListView(), 1), R.string.audio_context_menu_pause);
        host.runUntil(() -> player().isPaused());
        menu = contextMenu(list, list.getListView(), 1);
        assertFalse(titles(menu).contains(app.getString(R.string.audio_context_menu_pause)));
        choose(list, menu, R.string.audio_context_menu_rewind);
        host.run();
        assertEquals(0, player().getPosition());
        choose(list, contextMenu(list, list.getListView(), 1), R.string.audio_context_menu_stop);
        host.runUntil(() -> player().isStopped());

        choose(list, contextMenu(list, list.getListView(), 1), R.string.audio_context_menu_download_and_play);
        host.runUntil(() -> player().isPlaying() && player().isPlayingCached());
        menu = contextMenu(list, list.getListView(), 1);
        assertFalse(titles(menu).contains(app.getString(R.string.audio_context_menu_download)));
        choose(list, menu, R.string.audio_context_menu_delete);
        host.runUntil(() -> app.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cache().isCached(EPISODE1));
        assertFalse(new File(cache().createPath(EPISODE1)).exists());
    }

    @Test
    public void episodeDownloadShowsProgressPlaysCachedDeletesAndCancels() throws InterruptedException {
        launch();
        Podcast12953_Episode episode = openEpisode(1);
        pick(episode, R.id.download);
        host.runUntil(() -> cache().isCached(EPISODE1));
        assertEquals(label(CacheStatus.DOWNLOADED), text(episode, R.id.status_text));
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        long length = new File(cache().getPath(EPISODE1)).length();
        assertEquals(FormatUtils.toProgressUnits(length), progress.getMax());
        assertEquals(View.GONE, progress.getVisibility());

        episode.findViewById(R.id.play).performClick();
        host.runUntil(() -> player().isPlaying());
        assertTrue(player().isPlayingCached());
        pick(episode, R.id.stop);
        host.runUntil(() -> player().isStopped());

        choose(episode, contextMenu(episode, episode.findViewById(R.id.play), -1), R.string.audio_context_menu_delete);
        host.runUntil(() -> text(episode, R.id.status_text).equals(app.getString(R.string.status_deleted)));
        assertFalse(cache().isCached(EPISODE1));
        idleFor(4500);
        assertEquals("", text(episode, R.id.status_text));

        // Cancel is offered while the download runs and asks FileDownloader to stop it.
        pick(episode, R.id.download);
        shadowOf(Looper.getMainLooper()).idle();
        host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        for (int i = 0; cache().getStatus(EPISODE1) != CacheStatus.DOWNLOADING; i++) {
            assertTrue(i < 1000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        pick(episode, R.id.cancel_download);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(EPISODE1, cancel.getStringExtra("com.calrera.lagurohanilirik.extra.FROM_URI"));
    }

    @Test
    public void refreshExpandsWithTheSpinnerAndARestartLoadsTheSavedPlaylist() {
        launch();
        Menu menu = menu(list);
        list.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.runUntil(() -> menu.findItem(R.id.refresh).getActionView() == null);
        assertEquals(5, list.getListAdapter().getCount());
        host.runUntil(() -> Podcast12953_PlaylistManager.getStatus(list) == PlaylistStatus.SAVED);

        Playlist before = list.playlist;
        List<Intent> saved = new ArrayList<Intent>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved.add(intent);
            }
        }, new IntentFilter("com.calrera.lagurohanilirik.Podcast12953.PlaylistManager.broadcast.PLAYLIST_SAVED"));
        controller.stop();
        host.runUntil(() -> !saved.isEmpty());
        controller.restart();
        assertEquals("com.calrera.lagurohanilirik.Podcast12953.PlaylistManager.action.LOAD",
                shadowOf(app).peekNextStartedService().getAction());
        host.runUntil(() -> list.playlist != before);
        assertEquals(5, list.getListAdapter().getCount());
        assertEquals(before.getUri(3), list.playlist.getUri(3));
    }

    @Test
    public void repeatItemSetsTheModeEverywhereAndTheTrackRepeats() {
        launch();
        pick(list, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.calrera.lagurohanilirik.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));

        choose(list, contextMenu(list, list.getListView(), 2), R.string.audio_context_menu_stream);
        host.runUntil(() -> player().isPlaying());
        assertEquals(RepeatMode.ONE_TRACK, player().getRepeatMode());
        idleFor(10500);
        host.run();
        assertTrue(player().isPlaying());
        assertEquals(2, player().getTrackIndex());
        assertEquals("[2, 2]", player().getPlayHistory().toString());
    }

    @Test
    public void downloadFirstPreferencePlaysAfterDownloadingAndGotoOpensThePlayingTrack() {
        launch();
        pick(list, R.id.preferences);
        PodcastPreferences preferences = (PodcastPreferences) host.follow(list).get();
        ((ListPreference) preferences.findPreference("DEFAULT_PLAY_MODE")).setValue("DOWNLOAD");
        preferences.finish();

        Podcast12953_Episode episode = openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        host.runUntil(() -> player().isPlaying());
        assertTrue(cache().isCached(EPISODE1));
        assertTrue(player().isPlayingCached());

        pick(list, R.id.goto_current_track);
        Podcast12953_Episode current = (Podcast12953_Episode) host.follow(list).get();
        assertEquals("2 of 5", text(current, R.id.track_text));
    }

    @Test
    public void downloadWithoutExternalStorageSaysSoAndStartsNothing() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        launch();
        Podcast12953_Episode episode = openEpisode(1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        episode.findViewById(R.id.play).performClick();
        assertEquals(app.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        host.run();
        assertEquals(CacheStatus.NONE, cache().getStatus(EPISODE1));
        assertTrue(player().isStopped());
        assertFalse(episode.isFinishing());
    }
}
