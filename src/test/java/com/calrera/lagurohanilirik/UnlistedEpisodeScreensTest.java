/*
 * Drives episode screens that are reached only by explicit intents, with an AppHost that runs
 * pending work until a condition holds. For each of three podcasts, a playlist built from another
 * podcast's arrays is saved by the manager service's SAVE action, cleared, and read back by LOAD.
 * The screen then opens on track 0, its texts are checked, and its play and pause buttons drive
 * AudioService. Two more tests open a screen with no track index, whose delete item must stay
 * hidden. They also finish a download while track 0 sits paused, and the cache must then give the
 * downloaded URL index -1.
 */
package com.calrera.lagurohanilirik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.view.View;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The episode screens of 12946, 12949 and 12950 have no list screen: a host reaches them by
 * explicit intents, after their manager has loaded a saved playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class UnlistedEpisodeScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void setUp() {
        // The player decodes nothing: the bundled asset, told by its offset, gets a duration.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new AppHost();
    }

    /**
     * Saves a playlist of another podcast's arrays with the manager's SAVE, has it read back by LOAD,
     * starts the episode screen on its bundled track and plays and pauses it with the screen's buttons.
     */
    private void savedPlaylistIsShownAndPlayed(Class<? extends Activity> screen, Class<? extends Service> manager,
            String number, Consumer<Playlist> setCurrent, Supplier<Playlist> current, String other) throws IOException {
        // For example, other "12948" gives the folder
        // "Podcast12948/podcast_playlist_478088_495624_12948", which becomes the playlist id
        // checked after play.
        String folder = "Podcast" + other + "/podcast_playlist_478088_495624_" + other;
        // try-with-resources closes the descriptor once its start offset is read, and that offset
        // alone keys the media info, as in the transform set in setUp.
        try (AssetFileDescriptor asset = app.getAssets().openFd(folder + "/welcome.ogg")) {
            // Gives the bundled track a 3000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + asset.getStartOffset()),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        // With other "12948", the four arrays looked up are Podcast12948_track_files, _titles,
        // _descriptions and _types.
        String arrays = "Podcast" + other + "_track_";
        setCurrent.accept(new PlaylistExpander(app).setFolder(folder)
                .setTracks(app, id(arrays + "files"), id(arrays + "titles"), id(arrays + "descriptions"), id(arrays + "types"))
                .setTrigger(PlaylistTrigger.MANUAL).setEpisodeActivity(screen.getName()).build());
        // With number "12946", the actions are AppHost.C followed by
        // "Podcast12946.PlaylistManager.action.SAVE" or "LOAD".
        String action = AppHost.C + "Podcast" + number + ".PlaylistManager.action.";
        String saved = AppHost.C + "Podcast" + number + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
        String fileName = "Podcast" + number + "_playlist.json";
        app.startService(new Intent(action + "SAVE", null, app, manager)
                .putExtra(AppHost.C + "PlaylistManager.extra.FILENAME", fileName));
        // SAVE works in the background, and waiting for the PLAYLIST_SAVED broadcast makes sure
        // the file is written before the playlist is cleared.
        host.runUntil(() -> AppHost.broadcasts(saved) > 0);
        // After clearing, a non-null current playlist can come only from LOAD reading the saved
        // file.
        setCurrent.accept(null);
        app.startService(new Intent(action + "LOAD", null, app, manager)
                .putExtra(AppHost.C + "PlaylistManager.extra.FILENAME", fileName));
        host.runUntil(() -> current.get() != null);

        // Index 0 is the bundled Welcome track, first of four, so the screen should read "1 of 4".
        Activity episode = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("TRACK_INDEX", 0)).setup().get();
        host.run();
        assertEquals("Welcome", AppHost.text(episode, R.id.title_text));
        assertEquals("1 of 4", AppHost.text(episode, R.id.track_text));
        assertEquals("A short greeting bundled with the app.", AppHost.text(episode, R.id.description_text));

        AudioService audioService = host.service(AudioService.class);
        episode.findViewById(R.id.play).performClick();
        // Playing starts asynchronously, so the test waits until the service reports it before
        // checking the playlist and buttons.
        host.runUntil(audioService::isPlaying);
        // The playlist id is its folder, which shows that the loaded playlist is the one now
        // playing.
        assertEquals(folder, audioService.getPlaylist().getId());
        assertEquals(0, audioService.getTrackIndex());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        episode.findViewById(R.id.pause).performClick();
        // After the pause, the play button must be shown again and the status must read Paused.
        host.runUntil(audioService::isPaused);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", AppHost.text(episode, R.id.status_text));
    }

    private int id(String arrayName) {
        // getIdentifier returns 0 for an unknown name, so the assert fails with the array name
        // instead of passing a bad id on.
        int id = app.getResources().getIdentifier(arrayName, "array", app.getPackageName());
        assertTrue(arrayName, id != 0);
        return id;
    }

    @Test
    public void podcast12946EpisodeShowsAndPlaysTheLoadedPlaylist() throws IOException {
        savedPlaylistIsShownAndPlayed(Podcast12946_Episode.class, Podcast12946_PlaylistManager.class, "12946",
                Podcast12946_PlaylistManager::setCurrentPlaylist, Podcast12946_PlaylistManager::getCurrentPlaylist, "12948");
    }

    @Test
    public void episodeOpenedWithoutATrackIndexPreparesItsMenu() {
        String arrays = "Podcast12948_track_";
        // The folder is just "Podcast12948", and the screen below opens with no TRACK_INDEX extra.
        Podcast12946_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(app).setFolder("Podcast12948")
                .setTracks(app, id(arrays + "files"), id(arrays + "titles"), id(arrays + "descriptions"), id(arrays + "types"))
                .setTrigger(PlaylistTrigger.MANUAL).build());
        Activity episode = Robolectric.buildActivity(Podcast12946_Episode.class).setup().get();
        // Waits for the cache file's load, so that it ends before the next test.
        host.runUntil(() -> !host.service(AudioCacheService.class).loading);
        // With no track index, the delete item must be hidden.
        assertFalse(AppHost.optionsMenu(episode).findItem(R.id.delete).isVisible());
    }

    @Test
    public void downloadFinishedWhileAnotherTrackPlaysKeepsItsPositionOffTheDownload() throws IOException {
        // Starts the host so that the episode1 URL downloaded below is served.
        AppHost.startPodcastHost();
        String folder = "Podcast12952/podcast_playlist_478088_495624_12952";
        // Registers a 3000 ms duration for the bundled track, so that track 0 can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.assetSource(folder + "/welcome.ogg")),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        String arrays = "Podcast12952_track_";
        Podcast12950_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(app).setFolder(folder)
                .setTracks(app, id(arrays + "files"), id(arrays + "titles"), id(arrays + "descriptions"), id(arrays + "types"))
                .setTrigger(PlaylistTrigger.MANUAL).build());
        Activity welcome = Robolectric.buildActivity(Podcast12950_Episode.class,
                new Intent(app, Podcast12950_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
        AudioService audioService = host.service(AudioService.class);
        welcome.findViewById(R.id.play).performClick();
        host.runUntil(audioService::isPlaying);
        // Lets a second of scheduled time pass so that the paused position is above zero.
        AppHost.idleFor(1000);
        welcome.findViewById(R.id.pause).performClick();
        // Waits for both a position above zero and the paused state, so that a saved position
        // exists before the second screen opens.
        host.runUntil(() -> audioService.getPosition() > 0 && audioService.isPaused());

        // A second screen on track 1 of the same playlist, while track 0 stays paused in
        // AudioService.
        Activity episode = Robolectric.buildActivity(Podcast12950_Episode.class,
                new Intent(app, Podcast12950_Episode.class).putExtra("TRACK_INDEX", 1)).setup().get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String episode1 = "http://127.0.0.1:8765/episode1.ogg";
        host.pickMenuItem(episode, R.id.download);
        // The download finishes asynchronously, and the wait ends once the cache holds the URL.
        host.runUntil(() -> cache.isCached(episode1));
        // The finished download must report index -1, so it is not tied to the index of the paused
        // track.
        assertEquals(-1, cache.getIndex(episode1));
    }

    @Test
    public void podcast12949EpisodeShowsAndPlaysTheLoadedPlaylist() throws IOException {
        savedPlaylistIsShownAndPlayed(Podcast12949_Episode.class, Podcast12949_PlaylistManager.class, "12949",
                Podcast12949_PlaylistManager::setCurrentPlaylist, Podcast12949_PlaylistManager::getCurrentPlaylist, "12951");
    }

    @Test
    public void podcast12950EpisodeShowsAndPlaysTheLoadedPlaylist() throws IOException {
        savedPlaylistIsShownAndPlayed(Podcast12950_Episode.class, Podcast12950_PlaylistManager.class, "12950",
                Podcast12950_PlaylistManager::setCurrentPlaylist, Podcast12950_PlaylistManager::getCurrentPlaylist, "12952");
    }
}
