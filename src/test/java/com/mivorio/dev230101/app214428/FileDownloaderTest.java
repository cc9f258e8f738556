/*
 * Tests the download service against a local HTTP server that serves 6 MiB of seeded random bytes.
 * Each test builds a service intent that names a source URI, a target path, an Accept header and
 * rejected MIME types, and runs it through the service. It then checks the recorded broadcast
 * sequence, the files on disk, and what the server received. The fields hold state shared with the
 * server handler: the body, a pausing latch, a request counter and the Accept headers seen. setUp
 * reseeds them, and tearDown releases the latch before stopping the server.
 */
package com.mivorio.dev230101.app214428;

import static com.mivorio.dev230101.app214428.AndroidHost.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private static final String EXTRA = "com.mivorio.dev230101.app214428.extra.";
    private static final String BROADCAST = "com.mivorio.dev230101.app214428.FileDownloader.broadcast.";
    private static final String CANCEL = "com.mivorio.dev230101.app214428.FileDownloader.action.CANCEL";

    /**
     * 6 << 20 is 6 * 1048576 = 6291456 bytes.
     */
    private final byte[] body = new byte[6 << 20];
    /**
     * Handed to the server's answer only in the cancel test. tearDown counts it down as well, so
     * it is released even when a test fails before reaching its own countDown.
     */
    private final CountDownLatch halfway = new CountDownLatch(1);
    private final AtomicInteger requests = new AtomicInteger();
    private final List<String> acceptHeaders = new ArrayList<>();
    private List<Intent> broadcasts;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // reset runs before anything is recorded, so broadcasts from an earlier test do not leak
        // into this one's list.
        reset();
        // Seed 1 makes the body identical on every run. It is filled before serve, so the handler
        // sends these bytes.
        new Random(1).nextBytes(body);
        // names later reduces each recorded intent to the suffix after BROADCAST, which is why the
        // tests compare against "DOWNLOADING", "ERROR" and so on.
        broadcasts = record(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED",
                BROADCAST + "ERROR", BROADCAST + "CANCELLED");
    }

    @After
    public void tearDown() {
        // The count-down comes before stop, so a handler still holding the latch can return
        // instead of keeping the exchange open.
        halfway.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Each request bumps the counter and logs its first Accept header. Only a 200 answer carries
     * the body; for a 404 the bytes are empty. The field server is replaced on each call, so a
     * test that serves twice must stop the first server itself.
     */
    private String serve(int code, String contentType, CountDownLatch halfway) throws Exception {
        server = AndroidHost.serve(exchange -> {
            requests.incrementAndGet();
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            answer(code, contentType, code == 200 ? body : new byte[0], halfway).handle(exchange);
        });
        // The path's last segment, song.mp3, is the name the first test expects when TO_PATH is a
        // folder.
        return url(server, "/audio/song.mp3");
    }

    private Intent request(String from, String to) {
        Intent intent = new Intent(app(), FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", from);
        intent.putExtra(EXTRA + "TO_PATH", to);
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(asList("text/html")));
        // test.TAG is an arbitrary extra; the first test requires it to come back on every
        // broadcast.
        intent.putExtra("test.TAG", "tag");
        return intent;
    }

    private void download(Intent intent) throws Exception {
        handle(create(intent), intent);
        // idle runs after handle so the service's pending broadcasts are recorded before the
        // assertions read them.
        idle();
    }

    @Test
    public void downloadsIntoAFolderWithProgress() throws Exception {
        String from = serve(200, "audio/mpeg", null);
        File folder = app().getCacheDir();

        download(request(from, folder.getPath()));

        assertEquals("DOWNLOADING", names(broadcasts).get(0));
        assertTrue(names(broadcasts).contains("PROGRESS"));
        assertEquals("DOWNLOADED", names(broadcasts).get(broadcasts.size() - 1));
        for (Intent broadcast : broadcasts) {
            assertEquals("tag", broadcast.getStringExtra("test.TAG"));
        }
        File saved = new File(folder, "song.mp3");
        // When TO_PATH is a folder, DOWNLOADED reports the absolute path of the file created
        // inside it.
        assertEquals(saved.getAbsolutePath(), last(broadcasts, "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
        // Exactly one request reached the server, and it carried the intent's Accept value.
        assertEquals(asList("audio/*"), acceptHeaders);
    }

    @Test
    public void failedRequestsAreErrorsAndLeaveNoFile() throws Exception {
        File to = new File(app().getCacheDir(), "failed.mp3");
        download(request(serve(404, "audio/mpeg", null), to.getPath()));
        // The first server is stopped here because the next serve overwrites the field, and
        // tearDown stops only the last one.
        server.stop(0);
        download(request(serve(200, "text/html", null), to.getPath()));

        // Each run broadcasts DOWNLOADING then ERROR, so indexes 1 and 3 are the 404 error and the
        // rejected text/html error.
        assertEquals(asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), names(broadcasts));
        assertTrue(broadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(broadcasts.get(3).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(to.exists());
    }

    @Test
    public void missingParametersAreAnError() throws Exception {
        download(request(null, app().getCacheDir().getPath()));

        assertEquals(app().getString(R.string.error_invalid_parameters),
                last(broadcasts, "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // An intent with no extras at all also fails before any DOWNLOADING broadcast.
        download(new Intent(app(), FileDownloader.class));
        assertEquals(asList("ERROR", "ERROR"), names(broadcasts));
    }

    @Test
    public void anExistingFileIsKeptWithoutOverwrite() throws Exception {
        String from = serve(200, "audio/mpeg", null);
        File to = new File(app().getCacheDir(), "kept.mp3");
        // A one-byte file stands in the target. With OVERWRITE false, the service reports
        // DOWNLOADED, makes no request, and leaves the length at 1.
        Files.write(to.toPath(), new byte[] {1});

        download(request(from, to.getPath()).putExtra(EXTRA + "OVERWRITE", false));

        assertEquals(asList("DOWNLOADED"), names(broadcasts));
        assertEquals(0, requests.get());
        assertEquals(1, to.length());
    }

    @Test
    public void cancelStopsTheRunningTransferAndKeepsTheQueue() throws Exception {
        String from = serve(200, "audio/mpeg", halfway);
        File to = new File(app().getCacheDir(), "cancelled.mp3");
        File queued = new File(app().getCacheDir(), "queued.mp3");
        Intent intent = request(from, to.getPath());
        // The service is built once and fed several start commands with increasing start ids, so
        // cancels and queued requests reach the same instance.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
        downloader.onStartCommand(intent, 0, 1);
        // PROGRESS proves the transfer is under way, with the server held on the halfway latch.
        await(() -> names(broadcasts).contains("PROGRESS"));

        // Only the running URI is cancelled, and the queue still runs
        downloader.onStartCommand(new Intent(CANCEL).putExtra(EXTRA + "FROM_URI", from + "?queued"), 0, 2);
        downloader.onStartCommand(request(from + "?queued", queued.getPath()), 0, 3);
        downloader.onStartCommand(new Intent(CANCEL).putExtra(EXTRA + "FROM_URI", from), 0, 4);
        // With a download running and another queued, the service must not have stopped itself.
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        halfway.countDown();
        await(() -> names(broadcasts).contains("DOWNLOADED"));

        // Both cancels broadcast CANCELLED, including the one naming a URI that was not yet
        // queued. The queued request still starts afterwards.
        assertEquals(asList("DOWNLOADING", "PROGRESS", "CANCELLED", "CANCELLED", "DOWNLOADING"), names(broadcasts).subList(0, 5));
        assertFalse(names(broadcasts).contains("ERROR"));
        assertFalse(to.exists());
        // The cancelled transfer leaves neither the target nor its .part file behind.
        assertFalse(new File(to.getPath() + ".part").exists());
        // The handler ignores the query, so the queued URL receives the same full body.
        assertArrayEquals(body, Files.readAllBytes(queued.toPath()));

        // A cancel without extras cancels whatever runs
        broadcasts.clear();
        downloader.onStartCommand(new Intent(CANCEL), 0, 5);
        idle();
        // Only a single CANCELLED broadcast follows, even though the queued download has already
        // finished.
        assertEquals(asList("CANCELLED"), names(broadcasts));
    }
}
