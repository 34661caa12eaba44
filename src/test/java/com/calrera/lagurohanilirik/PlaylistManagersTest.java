/*
 * Each test walks VARIANTS and installs a playlist through the variant's static setter. It sends
 * an action intent whose name carries the variant number and runs it on a new instance of that
 * manager on the test thread. It then checks the last broadcast's action and its STATUS or id
 * extra, and reads the manager's static current playlist back through the getter. The state shared
 * between steps is that static playlist plus the files in app storage, so each test sets or clears
 * the playlist before a run.
 */
package com.calrera.lagurohanilirik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * LOAD, EXPAND, SAVE and CANCEL through one manager of each code variant, against the stand-in host on
 * port 8765 that the podcasts' arrays name.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Prefix of every extra key; unlike action and broadcast names it carries no variant number,
     * so the keys are the same for all managers.
     */
    private static final String EXTRA = "com.calrera.lagurohanilirik.PlaylistManager.extra.";

    /** A manager and the arrays it expands (12949 has none: it takes those of 12945). */
    private static final class Variant {
        final Class<? extends IntentService> manager;
        final String number;
        /**
         * Resource ids in the order files, titles, descriptions, track types; EXPAND passes them
         * in that order and the checks read index 0 and 3.
         */
        final int[] arrays;
        /**
         * Method references to the manager's static setCurrentPlaylist and getCurrentPlaylist,
         * through which the tests share state with the manager.
         */
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;

        Variant(Class<? extends IntentService> manager, String number, int[] arrays, Consumer<Playlist> set,
                Supplier<Playlist> get) {
            this.manager = manager;
            this.number = number;
            this.arrays = arrays;
            this.set = set;
            this.get = get;
        }

        /**
         * For example, number 12945 with kind action and what LOAD gives
         * com.calrera.lagurohanilirik.Podcast12945.PlaylistManager.action.LOAD.
         */
        String name(String kind, String what) {
            return "com.calrera.lagurohanilirik.Podcast" + number + ".PlaylistManager." + kind + "." + what;
        }
    }

    /**
     * Shared by the 12945 and 12949 variants.
     */
    private static final int[] ARRAYS_12945 = { R.array.Podcast12945_track_files, R.array.Podcast12945_track_titles,
            R.array.Podcast12945_track_descriptions, R.array.Podcast12945_track_types };

    /**
     * The order matters: the broken-file load uses index 3 (12951) and the running-load cancel
     * uses index 4 (12953).
     */
    private static final List<Variant> VARIANTS = Arrays.asList(
            new Variant(Podcast12945_PlaylistManager.class, "12945", ARRAYS_12945,
                    Podcast12945_PlaylistManager::setCurrentPlaylist, Podcast12945_PlaylistManager::getCurrentPlaylist),
            new Variant(Podcast12947_PlaylistManager.class, "12947", new int[] { R.array.Podcast12947_track_files,
                    R.array.Podcast12947_track_titles, R.array.Podcast12947_track_descriptions,
                    R.array.Podcast12947_track_types },
                    Podcast12947_PlaylistManager::setCurrentPlaylist, Podcast12947_PlaylistManager::getCurrentPlaylist),
            new Variant(Podcast12949_PlaylistManager.class, "12949", ARRAYS_12945,
                    Podcast12949_PlaylistManager::setCurrentPlaylist, Podcast12949_PlaylistManager::getCurrentPlaylist),
            new Variant(Podcast12951_PlaylistManager.class, "12951", new int[] { R.array.Podcast12951_track_files,
                    R.array.Podcast12951_track_titles, R.array.Podcast12951_track_descriptions,
                    R.array.Podcast12951_track_types },
                    Podcast12951_PlaylistManager::setCurrentPlaylist, Podcast12951_PlaylistManager::getCurrentPlaylist),
            new Variant(Podcast12953_PlaylistManager.class, "12953", new int[] { R.array.Podcast12953_track_files,
                    R.array.Podcast12953_track_titles, R.array.Podcast12953_track_descriptions,
                    R.array.Podcast12953_track_types },
                    Podcast12953_PlaylistManager::setCurrentPlaylist, Podcast12953_PlaylistManager::getCurrentPlaylist));

    private Application app;

    @Before
    public void setUp() throws IOException {
        // EXPAND fetches its M3U files from this host, so it is started before every test.
        AppHost.startPodcastHost();
        app = RuntimeEnvironment.getApplication();
    }

    private Intent intent(Variant v, String action, String fileName) {
        // The explicit component routes the intent to this variant's manager; FILENAME is always
        // set, even when empty.
        return new Intent(v.name("action", action), null, app, v.manager).putExtra(EXTRA + "FILENAME", fileName);
    }

    /** Runs the intent through a new instance of the manager and returns the last broadcast it sent. */
    private Intent run(Variant v, Intent intent) {
        // Clearing first makes the last recorded broadcast this run's; if the run sends none, the
        // get fails with an index error.
        shadowOf(app).clearBroadcastIntents();
        // create and handleIntent run onHandleIntent synchronously, so the broadcasts are recorded
        // by the time this returns.
        Robolectric.buildIntentService(v.manager, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /** A playlist with every header field, mode and item field set. */
    private Playlist samplePlaylist(String id) {
        new PlaylistExpander(app).setFolder(id).setEpisodeActivity("com.calrera.lagurohanilirik.Podcast12945_Episode")
                .build();
        // Every header field and mode is set, and the second track uses the four-argument
        // constructor so the fields it leaves unset must also survive the round trip.
        return new PlaylistExpander(id, "Sample").withDescription("About").setLink("http://127.0.0.1:8765/about.html")
                .setAuthor("Author").withImageUrl("http://127.0.0.1:8765/image.png").withCategory("Music")
                .setShuffleMode(ShuffleMode.SHUFFLE).setRepeatMode(RepeatMode.ALL_TRACKS).withPlayMode(PlayMode.DOWNLOAD)
                .withTracks(Arrays.asList(new AudioItem("http://127.0.0.1:8765/episode1.ogg", "One", "First",
                        TrackType.REMOTE, "Artist", "Album", "2012", "2012-05-01", 90),
                        new AudioItem("two.ogg", "Two", "Second", TrackType.ASSET)))
                .build();
    }

    private static String describe(Playlist p) {
        // Joins the header fields, then one line per track, with '|', so two descriptions match
        // only if every listed field matches, including each duration.
        StringBuilder s = new StringBuilder(String.join("|", p.getId(), p.getTitle(), p.getFolder(), p.getDescription(),
                p.getLink(), p.getAuthor(), p.getImageUrl(), p.getCategory(), p.getEpisodeActivity(),
                p.getTrigger().name(), p.getPlayMode().name(), p.getRepeatMode().name(), p.getShuffleMode().name()));
        for (AudioItem i : p.getTracks()) {
            s.append('\n').append(String.join("|", i.getUri(), i.getTitle(), i.getDescription(),
                    i.getTrackType().name(), i.getArtist(), i.getAlbum(), i.getYear(), i.getDate(), "" + i.getDuration()));
        }
        return s.toString();
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysInEveryVariant() throws Exception {
        // Counts items that came from a host M3U; the final check ensures at least one variant
        // actually expanded a web playlist.
        int fetched = 0;
        for (Variant v : VARIANTS) {
            String folder = "Podcast" + v.number + "/podcast_playlist";
            // The template becomes the manager's current playlist; EXPAND keeps its folder as id
            // and folder and keeps its episode activity, as checked below.
            Playlist template = new PlaylistExpander(app).setFolder(folder).setTrigger(PlaylistTrigger.MANUAL)
                    .setEpisodeActivity("com.calrera.lagurohanilirik.Podcast" + v.number + "_Episode").build();
            v.set.accept(template);
            Intent expand = intent(v, "EXPAND", "Podcast" + v.number + "_playlist.json")
                    .putExtra(EXTRA + "FILES_RES_ID", v.arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", v.arrays[1])
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", v.arrays[2])
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", v.arrays[3]);
            Intent sent = run(v, expand);

            // The variant number is the assertion message, so a failure names the manager.
            assertEquals(v.number, v.name("broadcast", "PLAYLIST_EXPANDED"), sent.getAction());
            assertEquals(folder, sent.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist expanded = v.get.get();
            assertEquals(folder, expanded.getId());
            assertEquals(folder, expanded.getFolder());
            assertEquals("com.calrera.lagurohanilirik.Podcast" + v.number + "_Episode", expanded.getEpisodeActivity());
            // Every web playlist entry gives way to the files of the host's M3U, resolved against its URL.
            String[] files = app.getResources().getStringArray(v.arrays[0]);
            String[] types = app.getResources().getStringArray(v.arrays[3]);
            // at walks positions in the expanded playlist while i walks array entries: a PLAYLIST
            // entry yields two items and any other entry one, so types REMOTE, PLAYLIST give item
            // 0, then items 1 and 2.
            int at = 0;
            for (int i = 0; i < files.length; i++) {
                if (TrackType.PLAYLIST.name().equals(types[i])) {
                    for (String name : new String[] { "episode2.ogg", "episode3.ogg" }) {
                        AudioItem item = expanded.getItem(at++);
                        // Each name is resolved against the entry's URL, which replaces its last
                        // path segment: a list at /x/list.m3u gives /x/episode2.ogg.
                        assertEquals(new URL(new URL(files[i]), name).toString(), item.getUri());
                        assertEquals(name, item.getTitle());
                        assertEquals(TrackType.REMOTE, item.getTrackType());
                        fetched++;
                    }
                } else {
                    assertEquals(files[i], expanded.getItem(at++).getUri());
                }
            }
            assertEquals(at, expanded.size());
        }
        assertTrue(fetched > 0);
    }

    @Test
    public void saveThenLoadGivesThePlaylistBackInEveryVariant() {
        for (Variant v : VARIANTS) {
            Playlist playlist = samplePlaylist("Podcast" + v.number + "/sample");
            v.set.accept(playlist);
            String fileName = "Podcast" + v.number + "_playlist.json";
            // SAVE writes the current playlist to the named file.
            assertEquals(v.name("broadcast", "PLAYLIST_SAVED"), run(v, intent(v, "SAVE", fileName)).getAction());
            // Clearing the current playlist makes the following LOAD show its result came from the
            // file.
            v.set.accept(null);

            Intent sent = run(v, intent(v, "LOAD", fileName));

            assertEquals(v.name("broadcast", "PLAYLIST_LOADED"), sent.getAction());
            assertEquals(fileName, sent.getStringExtra(EXTRA + "FILENAME"));
            assertEquals(describe(playlist), describe(v.get.get()));
        }
    }

    @Test
    public void loadReportsAMissingOrStaleFileInEveryVariant() throws Exception {
        for (Variant v : VARIANTS) {
            String fileName = "Podcast" + v.number + "_playlist.json";
            app.deleteFile(fileName);
            Intent missing = run(v, intent(v, "LOAD", fileName));
            assertEquals(v.name("broadcast", "PLAYLIST_NOT_LOADED"), missing.getAction());
            assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

            v.set.accept(samplePlaylist("stale"));
            run(v, intent(v, "SAVE", fileName));
            v.set.accept(null);
            // The wait makes the saved file older than the 1 ms maximum age passed to the next
            // LOAD.
            Thread.sleep(5);
            Intent stale = run(v, intent(v, "LOAD", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertEquals(v.name("broadcast", "PLAYLIST_NOT_LOADED"), stale.getAction());
            assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
            // A stale file is reported, not loaded, so the current playlist stays null.
            assertNull(v.get.get());
        }
        // A file that is not a saved playlist loads nothing and ends the load as ERROR_LOADING.
        Variant d = VARIANTS.get(3);
        // Mode 0 is Context.MODE_PRIVATE; the bytes written are plain text, not a saved playlist.
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Intent broken = run(d, intent(d, "LOAD", "broken.json"));
        assertEquals(d.name("broadcast", "PLAYLIST_NOT_LOADED"), broken.getAction());
        assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelBeforeExpandEndsItOnceAsCancelledInEveryVariant() {
        for (Variant v : VARIANTS) {
            v.set.accept(samplePlaylist("cancelled"));
            // Only create is called here, so the EXPAND intent has not run when CANCEL arrives.
            IntentServiceController<? extends IntentService> manager = Robolectric
                    .buildIntentService(v.manager, intent(v, "EXPAND", "")).create();
            // CANCEL goes straight to onStartCommand of the same instance, with start id 1, before
            // handleIntent runs the EXPAND.
            manager.get().onStartCommand(new Intent(v.name("action", "CANCEL"), null, app, v.manager), 0, 1);
            // Cleared after the cancel so only broadcasts from the EXPAND run are counted.
            shadowOf(app).clearBroadcastIntents();
            manager.handleIntent();

            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // Exactly one broadcast: the cancelled EXPAND sends only ERROR with
            // CANCELLED_EXPANDING and no PLAYLIST_EXPANDED.
            assertEquals(v.number, 1, sent.size());
            assertEquals(v.name("broadcast", "ERROR"), sent.get(0).getAction());
            assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelEndsARunningLoadAsCancelled() throws Exception {
        Variant v = VARIANTS.get(4);
        v.set.accept(null);
        // A named pipe holds the load inside its read until the test has sent CANCEL.
        File pipe = app.getFileStreamPath("Podcast12953_playlist.json");
        pipe.getParentFile().mkdirs();
        // mkfifo fails if the path exists, so a file left by another test is removed first.
        pipe.delete();
        // Needs an mkfifo command on the host; exit code 0 means the pipe was made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Podcast12953_PlaylistManager manager = (Podcast12953_PlaylistManager) Robolectric
                .buildIntentService(v.manager).create().get();
        shadowOf(app).clearBroadcastIntents();
        Thread worker = new Thread(() -> manager.onHandleIntent(intent(v, "LOAD", pipe.getName())));
        worker.start();

        // Opening a named pipe for writing blocks until the worker opens it for reading, so CANCEL
        // is sent only once the load is inside its read.
        FileOutputStream writer = new FileOutputStream(pipe);
        manager.onStartCommand(new Intent(v.name("action", "CANCEL"), null, app, v.manager), 0, 2);
        // Closing the writer gives the reader end of file, letting the blocked read return.
        writer.close();
        // join does not fail on its 10 s timeout; the checks below run either way.
        worker.join(10000);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(v.name("broadcast", "ERROR"), last.getAction());
        assertEquals("CANCELLED_LOADING", last.getStringExtra(EXTRA + "STATUS"));
        // A cancelled load installs no playlist.
        assertNull(v.get.get());
    }
}
