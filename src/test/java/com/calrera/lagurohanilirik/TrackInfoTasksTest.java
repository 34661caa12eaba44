/*
 * Exercises the background tasks that hand track information to listeners, capturing each result
 * in a Recorder. StreamInfoTask first runs against a PodcastHost with one open /live connection,
 * so the host's statistics page holds known figures. It then runs against a closed port and a page
 * with no figures, and both runs must end in the failure callback. RemoteInfoTask and
 * AssetInfoTask get tags registered with Robolectric's metadata retriever shadow, by URL or by
 * file descriptor. The asset task must close its descriptor, and a retriever exception must become
 * onTrackTagsFailed.
 */
package com.calrera.lagurohanilirik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /** Records what a task hands its listener. */
    static class Recorder implements StreamInfoListener, TrackTagsListener {
        ListenerStats stats;
        String[] tags;
        boolean failed;

        public void onStreamInfo(ListenerStats stats) { this.stats = stats; }
        public void onStreamInfoFailed() { failed = true; }
        public void onTrackTags(String title, String artist, String album, String year) {
            tags = new String[] { title, artist, album, year };
        }
        public void onTrackTagsFailed() { failed = true; }
    }

    private static Recorder streamInfo(String url) throws Exception {
        Recorder recorder = new Recorder();
        // get blocks until the background work ends and throws TimeoutException after ten seconds,
        // so a hung task fails the test instead of stalling it.
        new StreamInfoTask(recorder).execute(url).get(10, TimeUnit.SECONDS);
        return recorder;
    }

    @Test
    public void streamInfoTaskReadsTheFiguresTheHostCounted() throws Exception {
        // Port 0 lets the system pick a free port; the media folder path is relative to the
        // working directory and must hold the live file.
        PodcastHost host = PodcastHost.start(0, new File("stubs/media"));
        String live = "http://127.0.0.1:" + host.getPort() + "/live";
        InputStream listening = new URL(live).openStream();
        try {
            // Reading one byte makes sure the host is already serving, and so counting, this
            // connection before the statistics are requested.
            listening.read();
            ListenerStats stats = streamInfo(live).stats;
            // With one open /live connection the host counts 1 current, 1 peak and 1 unique
            // listener, and it always writes 1 as the second figure.
            assertEquals(1, stats.getCurrentListeners());
            assertEquals(1, stats.getServerStatus());
            assertEquals(1, stats.getPeakListeners());
            assertEquals(PodcastHost.MAX_LISTENERS, stats.getMaxListeners());
            assertEquals(1, stats.getUniqueListeners());
            assertEquals(PodcastHost.BITRATE, stats.getBitrate());
            assertEquals(PodcastHost.LIVE_FILE, stats.getSongTitle());
        } finally {
            listening.close();
            // stop shuts down the server and interrupts its worker threads, which ends the endless
            // live loop.
            host.stop();
        }
    }

    @Test
    public void streamInfoTaskFailsOnARefusedOrMalformedPage() throws Exception {
        // Binding port 0 and then closing the socket gives a port with nothing listening, so the
        // task's connection is refused.
        ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        int freePort = socket.getLocalPort();
        socket.close();
        assertTrue(streamInfo("http://127.0.0.1:" + freePort + "/live").failed);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A 200 page with no comma-separated figures, so the failure must come from reading
            // the page, not from connecting.
            byte[] page = "<html><body>Welcome</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            Recorder malformed = streamInfo("http://127.0.0.1:" + server.getAddress().getPort() + "/live");
            assertTrue(malformed.failed);
            // A failed read must not also hand partial statistics to the listener.
            assertNull(malformed.stats);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Album is left unregistered, so the tasks must pass null for that missing key.
     */
    private static void addTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2012");
    }

    @Test
    public void fileTasksHandTheRetrieversTagsOrTheirFailure() throws Exception {
        // No server is contacted here: the shadow retriever answers from the data registered for
        // this exact URL string.
        String url = "http://127.0.0.1:8765/episode1.ogg";
        addTags(DataSource.toDataSource(url));
        Recorder remote = new Recorder();
        new RemoteInfoTask(remote).execute(url).get(10, TimeUnit.SECONDS);
        // The order is the order in which onTrackTags receives title, artist, album and year.
        assertArrayEquals(new String[] { "Song", "Singer", null, "2012" }, remote.tags);

        File file = File.createTempFile("track", ".ogg");
        // The descriptor is read-only on an empty temp file, with offset and length 0, the same
        // triple passed to toDataSource, so the shadow finds the tags.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        addTags(DataSource.toDataSource(asset.getFileDescriptor(), 0, 0));
        Recorder assets = new Recorder();
        new AssetInfoTask(assets).execute(asset).get(10, TimeUnit.SECONDS);
        assertArrayEquals(remote.tags, assets.tags);
        try {
            // getFd throws IllegalStateException once the descriptor is closed, so reaching fail
            // means the task left it open.
            asset.getParcelFileDescriptor().getFd();
            fail("descriptor left open");
        } catch (IllegalStateException closed) {
        }

        String broken = "http://127.0.0.1:8765/broken.ogg";
        // The shadow throws this exception when the task sets this URL as its data source, and the
        // task must report failure instead of tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("unreadable"));
        Recorder failing = new Recorder();
        new RemoteInfoTask(failing).execute(broken).get(10, TimeUnit.SECONDS);
        assertTrue(failing.failed);
        assertNull(failing.tags);
    }
}
