package com.calrera.lagurohanilirik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import podcasthost.PodcastHost;

/**
 * AudioCacheService with the services it starts, run by AppHost: each started intent goes to the
 * one instance of its service, on that service's worker thread, and broadcasts are delivered as
 * the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String FROM_URI = AppHost.C + "extra.FROM_URI";

    /**
     * Filled on the main looper as AppHost idles it; each test gets a fresh list, since JUnit
     * builds a new instance per test.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private Application app;
    private PodcastHost podcastHost;
    private AppHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Each short action name is prefixed with the package prefix, as the service's broadcasts
        // carry it.
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.LOADED",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.STATUS_CHANGE", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.CANCELLED"})
            filter.addAction(AppHost.C + action);
        // An intent with categories matches a filter only if the filter lists each of them, so
        // broadcasts that carry the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Port 0 takes any free port, so url() must ask the host for it; the host is stopped after
        // each test.
        podcastHost = PodcastHost.start(0, new File("stubs/media"));
        // AppHost mounts external storage and binds the app's services to single instances, so
        // service() below returns the same AudioCacheService that bindService reaches.
        host = new AppHost();
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        podcastHost.stop();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + podcastHost.getPort() + path;
    }

    /**
     * One start intent, such as DOWNLOAD or DELETE, with a single string extra.
     */
    private static Intent action(String action, String key, String value) {
        return new Intent(AppHost.C + "AudioCache.action." + action).putExtra(key, value);
    }

    /** The first broadcast received with the action, once the app has sent it. */
    private Intent await(String action) {
        // runUntil fails after about ten seconds; if a matching broadcast is already in the list,
        // this returns at once.
        host.runUntil(() -> find(action) != null);
        return find(action);
    }

    private Intent find(String action) {
        for (Intent intent : received)
            if ((AppHost.C + action).equals(intent.getAction()))
                return intent;
        return null;
    }

    @Test
    public void downloadFillsTheCacheFileAndReportsProgressThenDownloaded() throws Exception {
        String url = url("/episode1.ogg");
        // Sent straight to onStartCommand, bypassing AppHost.run; the AUTOPLAY extra is expected
        // back on the DOWNLOADED broadcast.
        service.onStartCommand(action("DOWNLOAD", FROM_URI, url).putExtra(AppHost.C + "extra.AUTOPLAY", true), 0, 1);

        Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(FROM_URI));
        assertTrue(downloaded.getBooleanExtra(AppHost.C + "extra.AUTOPLAY", false));
        Intent downloading = find("AudioCache.broadcast.DOWNLOADING");
        assertNotNull(downloading);
        assertTrue(received.indexOf(downloading) < received.indexOf(downloaded));
        long size = new File("stubs/media/episode1.ogg").length();
        File file = new File(service.getPath(url));
        // The finished file sits at the path the service derives from the URL, and its length
        // matches the host's source file byte for byte.
        assertEquals(service.createPath(url), file.getPath());
        assertEquals(size, file.length());
        // The first progress broadcast already reports the whole file, as both bytes done and
        // total bytes.
        Intent progress = find("FileDownloader.broadcast.PROGRESS");
        assertEquals(size, progress.getLongExtra(AppHost.C + "extra.PROGRESS_BYTES", 0));
        assertEquals(size, progress.getLongExtra(AppHost.C + "extra.TOTAL_BYTES", 0));
        assertTrue(service.isCached(url));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(url));
    }

    @Test
    public void pageAnsweredAsHtmlEndsInErrorWithItsMessage() throws Exception {
        // The host answers this path as an HTML page; the error message must name the content
        // type, and no file or cache entry may remain.
        String url = url("/about.html");
        service.download(url, false, false);

        Intent error = await("AudioCache.broadcast.ERROR");
        assertEquals(url, error.getStringExtra(FROM_URI));
        assertTrue(error.getStringExtra(AppHost.C + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheStatus.ERROR, service.getStatus(url));
        assertFalse(service.isCached(url));
        assertFalse(new File(service.createPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFileAndReportsDeleted() throws Exception {
        String url = url("/episode2.ogg");
        // A finished download is faked by hand: an empty file at the derived path, with path,
        // completed flag and DOWNLOADED status set directly.
        File file = new File(service.createPath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.setPath(url, file.getPath());
        service.setCompleted(url, true);
        service.setStatus(url, CacheStatus.DOWNLOADED);
        service.onStartCommand(action("DELETE", FROM_URI, url), 0, 1);

        Intent deleted = await("AudioCache.broadcast.DELETED");
        assertEquals(url, deleted.getStringExtra(FROM_URI));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // Delete returns the status to READY.
        assertEquals(CacheStatus.READY, service.getStatus(url));
    }

    @Test
    public void savedCacheLoadsBackStatusesAndPositions() throws Exception {
        String url = url("/episode3.ogg");
        String filename = "Podcast12945_cache.dat";
        // Entries are set only after LOADED arrives and isLoaded holds.
        service.select(filename);
        await("AudioCache.broadcast.LOADED");
        assertTrue(service.isLoaded());
        // 61000 is the stored position, read back below through getIndex.
        service.setIndexAndStatus(url, 61000, CacheStatus.DOWNLOADED);
        service.setPath(url, service.createPath(url));
        service.setCompleted(url, true);
        // A status change names its URL in the FILE extra.
        assertEquals(url, await("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(AppHost.C + "extra.FILE"));
        service.onStartCommand(action("SAVE_CACHE", AppHost.C + "extra.FILENAME", filename), 0, 2);
        await("AudioCache.broadcast.SAVED");

        // Cleared so that the await below finds the restarted instance's LOADED and not the
        // earlier one.
        received.clear();
        // A second instance built outside AppHost starts empty, so every entry it has after
        // LOAD_CACHE comes from the saved file.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(restarted.isCached(url));
        restarted.onStartCommand(action("LOAD_CACHE", AppHost.C + "extra.FILENAME", filename), 0, 1);
        assertEquals(filename, await("AudioCache.broadcast.LOADED").getStringExtra(AppHost.C + "extra.FILENAME"));
        assertEquals(61000, restarted.getIndex(url));
        assertEquals(CacheStatus.DOWNLOADED, restarted.getStatus(url));
        assertTrue(restarted.isCached(url));
        assertEquals(service.createPath(url), restarted.getPath(url));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // The test relies on the host's /live path not finishing before the cancel arrives, so a
        // DOWNLOADING broadcast is seen but never DOWNLOADED.
        String url = url("/live");
        service.download(url, false, false);
        await("AudioCache.broadcast.DOWNLOADING");
        service.cancelDownload(url);

        assertEquals(url, await("FileDownloader.broadcast.CANCELLED").getStringExtra(FROM_URI));
        assertEquals(CacheStatus.CANCELLED, service.getStatus(url));
        assertFalse(new File(service.createPath(url)).exists());
        // Neither the final file nor its ".part" file is left behind.
        assertFalse(new File(service.createPath(url) + ".part").exists());
        assertNull(find("AudioCache.broadcast.DOWNLOADED"));
    }
}
