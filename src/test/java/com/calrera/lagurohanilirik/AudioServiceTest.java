/*
 * Exercises AudioService on a directly built instance, with ShadowMediaPlayer in place of
 * decoding. The playlist holds two remote files on the arrays' host port and one bundled asset,
 * each given a 3000 ms duration; the URLs only key the shadow's media info. Tracks are started
 * through start intents, and results are read from the service's getters, the playlist's state and
 * the most recent broadcast of each action. Time moves only as the main looper's clock is idled,
 * so a 3000 ms idle runs a track to completion. The cache test binds a separately built
 * AudioCacheService before a fresh AudioService is created.
 */
package com.calrera.lagurohanilirik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String HOST = "http://127.0.0.1:8765/";
    /**
     * Asset folder of the podcast, under which welcome.ogg is looked up for its package offset.
     */
    private static final String FOLDER = "Podcast12945/podcast_playlist_478088_495624_12945";

    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // The player decodes nothing: each source gets a 3 s duration. The asset is told by its
        // offset in the package.
        for (String file : new String[] {"episode1.ogg", "episode3.ogg"}) {
            // MediaInfo(duration, preparation delay): 3000 ms long and prepared at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOST + file), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.assetSource(FOLDER + "/welcome.ogg")),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Indices used throughout: 0 is episode1 (remote), 1 is welcome (asset), 2 is episode3
        // (remote).
        playlist = new Playlist("p", "Podcast", Arrays.asList(item("episode1.ogg"),
                new AudioItem("welcome.ogg", "Welcome", "", TrackType.ASSET), item("episode3.ogg")));
        // Gives the playlist FOLDER, the folder whose welcome.ogg got media info above.
        playlist.setHeader(FOLDER, "", "", "", "", "", "", PlaylistTrigger.MANUAL);
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        service.updatePlaylist();
    }

    private static AudioItem item(String file) {
        return new AudioItem(HOST + file, file, "", TrackType.REMOTE);
    }

    private void send(String action) {
        service.onStartCommand(new Intent(action, null, service, AudioService.class), 0, 1);
        // Idling runs the handlers and broadcasts the command queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        Intent intent = new Intent(service.getPlayAction(), null, service, AudioService.class);
        intent.putExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", index);
        // The player type comes back in the STATE_CHANGED broadcast.
        intent.putExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 2);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf((Application)RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Walks backwards to the latest broadcast of the action; null if none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().equals("com.calrera.lagurohanilirik.broadcast." + action)) {
                return sent.get(i);
            }
        }
        return null;
    }

    private void finishTrack() {
        // 3000 ms equals one track's duration, so the completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }

    @Test
    public void playOfAnAssetReachesPlayingAndBroadcastsStateTrackAndPosition() {
        play(1);

        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(1, service.getTrackIndex());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(Arrays.asList(1), service.getPlayHistory());
        assertEquals(PlayerState.Playing, playlist.getPlayerState());
        assertEquals("Welcome", service.getNowPlayingText());
        Intent state = lastBroadcast("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra("com.calrera.lagurohanilirik.extra.STATE"));
        assertEquals(2, state.getIntExtra("com.calrera.lagurohanilirik.extra.PLAYER_TYPE", 0));
        assertTrue(playlist.getCurrentItem().isSameAs((AudioItem)state.getParcelableExtra("com.calrera.lagurohanilirik.extra.CURRENT_ITEM")));
        assertEquals(1, lastBroadcast("TRACK_CHANGED").getIntExtra("com.calrera.lagurohanilirik.extra.TRACK_INDEX", -1));

        // After one second the position broadcast names the item's file and reports 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent position = lastBroadcast("POSITION_CHANGED");
        assertEquals("welcome.ogg", position.getStringExtra("com.calrera.lagurohanilirik.extra.FILE"));
        assertEquals(1000, position.getIntExtra("com.calrera.lagurohanilirik.extra.SEEK_POSITION", 0));
    }

    @Test
    public void pauseResumesOnPlayAndStopEnds() {
        play(0);
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        assertEquals("Paused", lastBroadcast("STATE_CHANGED").getStringExtra("com.calrera.lagurohanilirik.extra.STATE"));

        // A play of the paused track resumes it: the history stays [0] rather than gaining a
        // second 0.
        play(0);
        assertTrue(service.isPlaying());
        assertEquals(Arrays.asList(0), service.getPlayHistory());

        send(service.getStopAction());
        assertTrue(service.isStopped());
        assertEquals(0, service.getPosition());
        assertEquals("No track", service.getNowPlayingText());
        assertEquals("Stopped", lastBroadcast("STATE_CHANGED").getStringExtra("com.calrera.lagurohanilirik.extra.STATE"));

        // A pause while the track still prepares holds it once prepared, until the next play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOST + "episode3.ogg"), new ShadowMediaPlayer.MediaInfo(3000, 1000));
        play(2);
        send(service.getPauseAction());
        finishTrack();
        assertTrue(service.isPaused());
        play(2);
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // Trace: play 2 gives history [2]; with ONE_TRACK, completion replays 2 for [2,2]; with
        // ALL_TRACKS, the next completion wraps to 0; with OFF it goes to 1, then 2, then stops
        // after the last track, for [2,2,0,1,2].
        play(2);
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals(2, service.getTrackIndex());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals(0, service.getTrackIndex());

        service.setRepeatMode(RepeatMode.OFF);
        finishTrack();
        assertEquals(1, service.getTrackIndex());
        finishTrack();
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList(2, 2, 0, 1, 2), service.getPlayHistory());
    }

    @Test
    public void cachedRemoteTrackPlaysFromItsCopyOnlyWhenTheCacheIsEnabled() {
        // The cache instance is made first and bound, so the AudioService created afterwards
        // connects to it; the idle delivers the connection.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setPath(HOST + "episode3.ogg", "/cache/episode3.ogg");
        cache.setCompleted(HOST + "episode3.ogg", true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/cache/episode3.ogg"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        service.setPlaylist(playlist);

        // With the cache still disabled, track 2 streams. Track 0 is played between the two plays
        // of track 2, so the second play starts track 2 afresh and takes the completed copy at
        // /cache/episode3.ogg.
        play(2);
        assertTrue(service.isStreaming());
        service.setCacheEnabled(true);
        play(0);
        play(2);
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingCached());
        assertFalse(service.isStreaming());
    }

    @Test
    public void failingSourceBroadcastsError() {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(3000, 0);
        // The shadow raises the error 500 ms into playback; the idle below reaches it.
        broken.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOST + "episode1.ogg"), broken);
        play(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(service.isStopped());
        assertEquals("Unable to play episode1.ogg",
                lastBroadcast("ERROR").getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE"));

        // A missing asset fails before the player starts.
        Playlist assets = new Playlist("a", "Assets", Arrays.asList(new AudioItem("missing.ogg", "", "", TrackType.ASSET)));
        service.setPlaylist(assets);
        play(0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play missing.ogg",
                lastBroadcast("ERROR").getStringExtra("com.calrera.lagurohanilirik.extra.ERROR_MESSAGE"));
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat() {
        // With repeat OFF, next on the last track stays on 2 and previous on the first stays on 0;
        // with ALL_TRACKS both wrap, 0 to 2 and 2 to 0.
        play(2);
        send(service.getNextAction());
        assertEquals(2, service.getTrackIndex());
        send(service.getPrevAction());
        assertEquals(1, service.getTrackIndex());
        assertTrue(service.isPlaying());

        play(0);
        send(service.getPrevAction());
        assertEquals(0, service.getTrackIndex());
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(service.getPrevAction());
        assertEquals(2, service.getTrackIndex());
        send(service.getNextAction());
        assertEquals(0, service.getTrackIndex());
        assertNotNull(lastBroadcast("TRACK_CHANGED"));
    }
}
