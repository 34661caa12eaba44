package com.calrera.lagurohanilirik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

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

    private static void addTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2012");
    }

    @Test
    public void fileTasksHandTheRetrieversTagsOrTheirFailure() throws Exception {
        String url = "http://127.0.0.1:8765/episode1.ogg";
        addTags(DataSource.toDataSource(url));
        Recorder remote = new Recorder();
        new RemoteInfoTask(remote).execute(url).get(10, TimeUnit.SECONDS);
        assertArrayEquals(new String[] { "Song", "Singer", null, "2012" }, remote.tags);

        File file = File.createTempFile("track", ".ogg");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        addTags(DataSource.toDataSource(asset.getFileDescriptor(), 0, 0));
        Recorder assets = new Recorder();
        new AssetInfoTask(assets).execute(asset).get(10, TimeUnit.SECONDS);
        assertArrayEquals(remote.tags, assets.tags);
        try {
            asset.getParcelFileDescriptor().getFd();
            fail("descriptor left open");
        } catch (IllegalStateException closed) {
        }

        String broken = "http://127.0.0.1:8765/broken.ogg";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("unreadable"));
        Recorder failing = new Recorder();
        new RemoteInfoTask(failing).execute(broken).get(10, TimeUnit.SECONDS);
        assertTrue(failing.failed);
        assertNull(failing.tags);
    }
}
