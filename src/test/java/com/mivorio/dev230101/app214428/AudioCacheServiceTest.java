/*
 * Drives AudioCacheService through start intents and its API under Robolectric. AndroidHost
 * creates and runs the services the code starts, records local broadcasts and serves HTTP on
 * 127.0.0.1. Every download fetches the same zero-filled body. Unless the halfway latch has been
 * released, the server sends half of it and then blocks, which lets a test watch a download in
 * progress. setUp resets the broadcast manager before it records, then creates a service that has
 * not been started yet.
 */
package com.mivorio.dev230101.app214428;

import static com.mivorio.dev230101.app214428.AndroidHost.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes that the tests append names to when building extras, actions and broadcasts.
     */
    private static final String EXTRA = "com.mivorio.dev230101.app214428.extra.";
    private static final String ACTION = "com.mivorio.dev230101.app214428.AudioCache.action.";
    private static final String BROADCAST = "com.mivorio.dev230101.app214428.AudioCache.broadcast.";

    /**
     * 6 << 20 is 6,291,456 bytes, so the 3,145,728 bytes sent before the latch is large enough for
     * progress to show.
     */
    private final byte[] body = new byte[6 << 20];
    /**
     * Released once; after that the server sends whole bodies without stopping.
     */
    private final CountDownLatch halfway = new CountDownLatch(1);
    private HttpServer server;
    private List<Intent> broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // This must run before record, so the receiver registers with this test's application and
        // not with an earlier one's manager.
        reset();
        broadcasts = record(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "ERROR");
        server = serve(answer(200, "audio/mpeg", body, halfway));
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Releases any handler still blocked mid-body, so stopping the server does not wait on it.
        halfway.countDown();
        server.stop(0);
    }

    private void start(Intent intent) {
        // Start id 1 stands for the first start.
        service.onStartCommand(intent, 0, 1);
        // Delivers the broadcasts that the command queued on the main looper.
        idle();
    }

    /**
     * Downloads the URL through the DOWNLOAD action and the FileDownloader it starts.
     */
    private String download(String path) throws Exception {
        // Releasing the latch first lets runNext finish the whole download on the test thread.
        halfway.countDown();
        String srcUrl = url(server, path);
        start(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", srcUrl));
        runNext();
        return srcUrl;
    }

    /**
     * STATUS extras of the STATUS_CHANGE broadcasts, in the order they arrived.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            if (broadcast.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(broadcast.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void startsAndHandsABoundClientTheApi() {
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(ACTION + "START"), 0, 1));

        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent())).getService();

        // The binder hands back the service object itself.
        assertSame(service, api);
    }

    @Test
    public void downloadsIntoTheCacheWithProgressAndAutoplay() throws Exception {
        String srcUrl = url(server, "/talk.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", srcUrl)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The downloader's own worker thread runs the request
        Intent request = nextStarted();
        // onStartCommand queues the request to the IntentService's worker thread, unlike runNext,
        // so this thread stays free to poll while the server holds the second half.
        create(request).onStartCommand(request, 0, 1);

        NotificationManager notifications = (NotificationManager) app().getSystemService(NotificationManager.class);
        // A progress above zero while the body is stopped at halfway shows that progress is
        // reported during the transfer, not only at the end.
        await(() -> {
            Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        halfway.countDown();
        await(() -> names(broadcasts).contains("DOWNLOADED"));

        assertTrue(service.isItemCached(srcUrl));
        assertArrayEquals(body, Files.readAllBytes(new File(service.getItemPath(srcUrl)).toPath()));
        // The exact sequence of statuses, with no repeats or extra states.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals(srcUrl, last(broadcasts, "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getItemPath(srcUrl), last(broadcasts, "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The autoplay PendingIntent is fired as an ordinary broadcast once the download
        // completes.
        assertEquals("test.AUTOPLAY", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a cached URL answers ALREADY_IN_CACHE with the cached path instead
        // of downloading again.
        start(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", srcUrl));
        assertEquals(service.getItemPath(srcUrl), last(broadcasts, "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void noDownloadWithoutConnectivity() {
        // Marks the network unavailable through the connectivity broadcast; that state is static
        // and outlives the test, so the finally block sends one without the extra to restore it.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idle();
        try {
            assertFalse(service.downloadItem(url(server, "/offline.mp3")));
            // Without a network, no downloader service is started at all.
            assertNull(shadowOf(app()).getNextStartedService());
            assertTrue(shadowOf(service).isForegroundStopped());
        } finally {
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
        }
    }

    @Test
    public void aFailedDownloadIsAnErrorWithItsMessage() throws Exception {
        server.stop(0);
        // A replacement server that answers 404 with an empty body.
        server = serve(answer(404, "audio/mpeg", new byte[0], null));

        String srcUrl = download("/missing.mp3");

        assertEquals(srcUrl, last(broadcasts, "ERROR").getStringExtra(EXTRA + "FILE"));
        // The message carries the HTTP code from the failed request.
        assertTrue(last(broadcasts, "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals("ERROR", statuses().get(statuses().size() - 1));
    }

    @Test
    public void deletesACachedItem() throws Exception {
        String srcUrl = download("/delete.mp3");
        File file = new File(service.getItemPath(srcUrl));
        assertTrue(file.exists());

        start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", srcUrl));
        // The file is deleted on a background task, so the test waits for DELETED.
        await(() -> names(broadcasts).contains("DELETED"));

        assertEquals(file.getPath(), last(broadcasts, "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isItemCached(srcUrl));
        // A second delete of the same URL reports false.
        assertFalse(service.deleteItem(srcUrl));
    }

    @Test
    public void savesTheCacheOnlyIfChangedWhenAsked() throws Exception {
        // Changing an item marks the cache as changed, so the first save starts a saver.
        service.setItemStatus("http://127.0.0.1/saved.mp3", CacheItem.Status.READY);
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));
        runNext();

        assertEquals("saved.cache", last(broadcasts, "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.load(app(), "saved.cache").contains("http://127.0.0.1/saved.mp3"));

        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // Nothing has changed since that save, so ONLY_IF_CHANGED starts no saver.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void loadsASavedCacheAndMergesWhatWasGatheredMeanwhile() throws Exception {
        String srcUrl = download("/kept.mp3");
        service.saveCache("loaded.cache");
        runNext();
        // As in a new process, where no map is registered under the file name
        AudioCacheService.registerCache("loaded.cache", null);

        // true asks for a merge; the item set next exists only in memory until the loader has run.
        service.loadCache("loaded.cache", true);
        service.setItemStatus("http://127.0.0.1/meanwhile.mp3", CacheItem.Status.QUEUED);
        runNext();

        assertEquals("loaded.cache", last(broadcasts, "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // After the merge, both the item from the file and the one set meanwhile are present.
        assertTrue(service.isItemCached(srcUrl));
        assertTrue(service.hasItem("http://127.0.0.1/meanwhile.mp3"));

        // A LOAD_CACHE intent without a file name, with start id 2, also ends in LOADED and keeps
        // the item set meanwhile.
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 2);
        runNext();
        assertEquals(asList("LOADED", "LOADED"), names(broadcasts).subList(names(broadcasts).size() - 2, names(broadcasts).size()));
        assertTrue(service.hasItem("http://127.0.0.1/meanwhile.mp3"));
    }

    @Test
    public void loadingAMissingFileIsAnError() throws Exception {
        service.loadCache("missing.cache", true);
        runNext();

        // A missing file with merge requested reaches the test only as ERROR, with no LOADED.
        assertEquals(asList("ERROR"), names(broadcasts));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentCache() throws Exception {
        service.setItemStatus("http://127.0.0.1/other.mp3", CacheItem.Status.READY);
        service.saveCache("other.cache");
        runNext();
        // Switching to current.cache; nextStarted takes its loader off the queue without running
        // it, so other.mp3 is no longer in the current map.
        service.loadCache("current.cache", false);
        nextStarted();
        assertFalse(service.hasItem("http://127.0.0.1/other.mp3"));

        Intent load = new Intent(app(), AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        // The loader runs directly with MERGE_AND_DELETE true, as if another file had been queued
        // for folding in.
        handle(create(load), load);
        // The source file is deleted off the test thread, so the test polls for it.
        await(() -> !app().getFileStreamPath("other.cache").exists());

        assertEquals("other.cache", last(broadcasts, "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.hasItem("http://127.0.0.1/other.mp3"));
        assertTrue(AudioCacheService.isNotFoundMarked(app(), "other.cache"));
        // After the merge, other.cache is marked as not found and has no registered map.
        assertNull(AudioCacheService.getCache("other.cache"));
    }

    @Test
    public void aDownloadIsRecordedInTheFileItWasStartedUnder() throws Exception {
        halfway.countDown();
        service.loadCache("first.cache", false);
        runNext();
        String srcUrl = url(server, "/first.mp3");
        // The download starts while first.cache is current, and the next line switches to
        // second.cache before the download runs.
        start(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", srcUrl));
        service.loadCache("second.cache", false);

        // Runs the services in the order they were started; broadcasts are cleared before the last
        // one, so the DOWNLOADED check sees only what that run leads to.
        runNext();
        runNext();
        broadcasts.clear();
        runNext();

        // The finished download is written to first.cache's file, not to the now-current
        // second.cache map.
        assertTrue(AudioCacheMap.load(app(), "first.cache").isCached(srcUrl));
        assertFalse(service.hasItem(srcUrl));
        assertEquals(srcUrl, last(broadcasts, "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void aFullCacheDeletesItsOldestItemsFile() throws Exception {
        String oldest = download("/oldest.mp3");
        File file = new File(service.getItemPath(oldest));

        // One more item than the default size pushes the map past its limit; for example, with a
        // size of 10, the tenth new URL makes 11 items and evicts the downloaded one, which is the
        // least recently used.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("http://127.0.0.1/" + i + ".mp3", CacheItem.Status.READY);
        }
        // Eviction deletes the file on a background task, so the test waits for DELETED.
        await(() -> names(broadcasts).contains("DELETED"));

        assertEquals(oldest, last(broadcasts, "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.hasItem(oldest));
    }
}
