/*
 * Tests the audio download cache service end to end under Robolectric, against an HttpServer on an
 * ephemeral port. Each test binds the service through Host, drives it with started-service intents
 * or direct calls, and checks cache statuses, files on disk and the local broadcasts it sends. The
 * request path picks the response: a 500 error, an HTML page, a body that stalls halfway until the
 * test releases it, or the plain audio bytes. Every matching broadcast goes into one list, which
 * the helpers search by action suffix; bind() clears that list. The static cache registry is reset
 * before each test because it outlives the test instance.
 */
package net.pririvio.quranmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The download cache as the screens drive it: bound, and through AudioCacheService's intents,
 * against an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the app's action, extra and broadcast names, for example P +
     * "extra.FROM_URI".
     */
    private static final String P = "net.pririvio.quranmp3.";
    /**
     * Cache file names that setUp, and the simulated restart in the save test, set back to null in
     * the static registry, so no map from an earlier run is found.
     */
    private static final String[] FILES = {"audio_cache.dat", "Podcast37189_cache.dat", "other.dat"};
    /**
     * A 3 MiB body is large enough to split in half for the stalled response and to produce
     * several PROGRESS broadcasts; assertArrayEquals compares the downloaded file against it byte
     * for byte.
     */
    private static final byte[] AUDIO = new byte[3 * 1024 * 1024];

    static {
        // The pattern is i * 7 cut to a byte, so a shifted or truncated copy does not match; for
        // example index 37 gives 259, which wraps to 3.
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) (i * 7);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The server thread counts this down once the first half of a /slow body is flushed, so the
     * cancel test cancels mid-transfer and not before the download starts.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Holds a /slow response after its first half. The cancel test and tearDown count it down so
     * the handler finishes instead of waiting its full 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The Accept header of the latest request, written on a server thread and read on the test
     * thread, hence volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The cache registry is static and outlives a test, so each name is set back to null
        // before the test opens anything.
        for (String name : FILES)
            AudioCacheService.registerCache(name, null);
        // Port 0 lets the system choose a free port; url() reads the real one back from
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A cached pool serves each exchange on its own thread, so a stalled /slow handler does
        // not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        // The path prefix picks the response. /broken gives 500 with an HTML body but an
        // audio/mpeg type. /page gives 200 with text/html. Anything else gives 200 audio/mpeg with
        // AUDIO. For example, "/page.mp3" gets 200, "<html></html>" and "text/html;
        // charset=utf-8".
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            int code = path.startsWith("/broken") ? 500 : 200;
            byte[] body = path.startsWith("/broken") || path.startsWith("/page") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The exact length goes out as Content-Length, which lets the client know the total
            // that the first PROGRESS broadcast must report as TOTAL_BYTES.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first half is written and flushed so the client has really received bytes
                // before halfSent fires; the rest waits up to 10 seconds for release.
                if (path.startsWith("/slow")) {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    halfSent.countDown();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    // Writing to a stream the client has closed throws IOException, which the
                    // catch below swallows.
                    out.write(body);
                }
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.start();
        // The Host constructor replaces the LocalBroadcastManager singleton, so it must run before
        // record() registers the receiver on the new instance.
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // Covers every AudioCache broadcast plus the downloader's PROGRESS, so the helpers below
        // can search one list in send order.
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "LOADED", "SAVED", "CANCELLED", "ERROR", "STATUS_CHANGE"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // An intent matches only if the filter lists every category the intent carries, so this
        // admits broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.record(filter, broadcasts);
    }

    @After
    public void tearDown() {
        // Releases any stalled /slow handler before stop(0) closes the server at once.
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    /** Binds as a screen does and opens the shared cache file, as the screens' connections do. */
    private AudioCacheService bind() {
        // The service is created and its binder registered before bindService, so Robolectric
        // connects this bind to the same instance that receives started intents.
        host.bindable(AudioCacheService.class);
        final AudioCacheService[] bound = new AudioCacheService[1];
        // The START intent is both started and bound, as a screen does, so the service runs as
        // started and as bound.
        Intent intent = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        app.startService(intent);
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is the app's ServiceBinder, whose serviceRef gives the service
                // instance itself; the cast needs the bindable registration above.
                bound[0] = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                // The shared file is opened inside the connection callback, so the map is loaded
                // before the test touches the service.
                bound[0].open("audio_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric posts the connection callback to the main looper, so bound[0] is set only
        // once run() has idled it.
        host.run();
        // Broadcasts from starting and opening the cache (a LOADED, for example) are dropped, so
        // each test sees only what its own steps caused.
        broadcasts.clear();
        return bound[0];
    }

    /**
     * Sends one cache action for a uri and runs the app until it settles, so the action's whole
     * effect is visible when this returns.
     */
    private void startCache(String action, String uri) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        app.startService(intent);
        host.run();
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("." + action))
                found.add(intent);
        return found;
    }

    private Intent last(String action) {
        List<Intent> found = received(action);
        // Throws IndexOutOfBoundsException when no such broadcast was recorded, which fails the
        // test there.
        return found.get(found.size() - 1);
    }

    /** The statuses of the uri, in the order the service's STATUS_CHANGE broadcasts told them. */
    private String statuses(String uri) {
        List<String> seen = new ArrayList<>();
        for (Intent intent : received("STATUS_CHANGE"))
            if (uri.equals(intent.getStringExtra(P + "extra.FILE")))
                seen.add(intent.getStringExtra(P + "extra.STATUS"));
        // List.toString gives the "[QUEUED, DOWNLOADING, DOWNLOADED]" form the assertions compare
        // against.
        return seen.toString();
    }

    @Test
    public void downloadsAFileIntoTheCache() throws Exception {
        AudioCacheService service = bind();
        String uri = url("episode.mp3");
        Intent play = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

        // AUTOPLAY with a PendingIntent for a VIEW of the same uri; once the download finishes the
        // service fires it, which is why an activity with that data is started below.
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getActivity(app, 0, play, 0)));
        // run() runs the download's AsyncTask on this thread and the broadcasts it posts, so the
        // whole transfer is over when it returns.
        host.run();

        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(uri));
        assertEquals(uri, shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("audio/*", accept);
        List<Intent> progress = received("FileDownloader.broadcast.PROGRESS");
        // The last PROGRESS has every byte and the first already has the total, which the server
        // knew from Content-Length.
        assertEquals(AUDIO.length, progress.get(progress.size() - 1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, progress.get(0).getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(uri));
        File file = new File(service.getFilePath(uri));
        // The cached file lies directly in the service's cache directory.
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        Intent downloaded = received("AudioCache.broadcast.DOWNLOADED").get(0);
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
        // The foreground started for the download ends with it.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request finds the file in the cache and leaves the foreground alone.
        assertTrue(service.download(uri, false));
        host.run();
        assertEquals(1, received("ALREADY_IN_CACHE").size());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, received("AudioCache.broadcast.DOWNLOADED").size());
    }

    @Test
    public void aDownloadIntoAFolderTakesTheNameOfItsUri() throws Exception {
        File folder = app.getDir("downloads", Context.MODE_PRIVATE);
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url("episode.mp3"))
                .putExtra(P + "extra.TO_PATH", folder.getPath()));
        host.run();
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(folder, "episode.mp3").toPath()));
    }

    @Test
    public void aFailedDownloadGivesAnErrorWithItsMessage() {
        AudioCacheService service = bind();
        // Two failures: a 500 status, and a 200 whose type is text/html. The error message must
        // name the cause, and no file may stay at the item's path.
        for (String name : new String[]{"broken.mp3", "page.mp3"}) {
            String uri = url(name);
            assertTrue(service.download(uri, false));
            // The path is read while the download is still queued; the test then checks that
            // nothing was left there.
            String path = service.getFilePath(uri);
            host.run();

            assertEquals(CacheItem.Status.ERROR, service.getStatus(uri));
            assertFalse(service.isCached(uri));
            assertFalse(new File(path).exists());
            Intent error = last("AudioCache.broadcast.ERROR");
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE"),
                    error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(name.startsWith("broken") ? "500" : "text/html"));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        AudioCacheService service = bind();
        String uri = url("slow.mp3");
        assertTrue(service.download(uri, false));
        String path = service.getFilePath(uri);
        // start() hands over the intents and leaves the download running, so the transfer proceeds
        // until the server stalls after half the body.
        host.start();
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        // Handles what the half-done download posted to the main looper meanwhile, still without
        // waiting for it to end.
        host.start();

        // The cancel comes in mid-transfer; only after it is handed over does release let the
        // server send the rest, and run() waits for the download to wind up.
        service.cancelDownload(uri);
        host.start();
        release.countDown();
        host.run();

        assertEquals(CacheItem.Status.CANCELLED, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        assertFalse(new File(path).exists());
        // A cancelled download reports neither an error nor a finish, and its partial file is
        // removed.
        assertTrue(received("AudioCache.broadcast.ERROR").isEmpty());
        assertTrue(received("AudioCache.broadcast.DOWNLOADED").isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesACachedFile() {
        AudioCacheService service = bind();
        String uri = url("episode.mp3");
        startCache("DOWNLOAD", uri);
        String path = service.getFilePath(uri);
        assertTrue(new File(path).exists());

        // DELETE removes the file and sets the item back to READY, not to no item; DELETED carries
        // both the uri and the path it removed.
        startCache("DELETE", uri);

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));
        Intent deleted = received("DELETED").get(0);
        assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void overItsCapacityTheCacheDropsItsOldestItemAndItsFile() {
        AudioCacheService service = bind();
        String uri = url("episode.mp3");
        startCache("DOWNLOAD", uri);
        String path = service.getFilePath(uri);

        // With one downloaded item plus getMaxCacheSize() new ones, the map holds one more than
        // its capacity. The oldest item, the downloaded one, is dropped together with its file,
        // and the first new item stays. With a capacity of 5, for example, six items leave five.
        for (int i = 0; i < AudioCacheService.getMaxCacheSize(); i++)
            service.setStatus(url("other" + i + ".mp3"), CacheItem.Status.READY);
        host.run();

        assertFalse(service.hasItem(uri));
        assertTrue(service.hasItem(url("other0.mp3")));
        assertFalse(new File(path).exists());
        assertEquals(path, received("DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void aDownloadFinishedAfterTheScreenSwitchedFilesIsRecordedInItsOwnFile() {
        AudioCacheService service = bind();
        String uri = url("episode.mp3");
        // The download is queued against audio_cache.dat, and the open switches files before it
        // runs.
        assertTrue(service.download(uri, false));
        service.open("other.dat");
        host.run();

        assertFalse(service.hasItem(uri));
        // The finished download is recorded in the map it started from, found through the
        // registry, not in the map now open.
        AudioCacheMap own = AudioCacheService.findCache("audio_cache.dat");
        assertTrue(own.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, own.getStatus(uri));
        assertTrue(new File(own.getFilePath(uri)).exists());
        assertEquals(uri, received("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void whatIsSetBeforeTheFirstOpenIsKept() {
        // Binds without START or open, so setProgressStatus acts before any file is loaded; the
        // later open must keep that value instead of replacing it with what it loads.
        AudioCacheService service = host.bindable(AudioCacheService.class);
        service.setProgressStatus(url("a.mp3"), 1000, CacheItem.Status.PAUSED);
        service.open("audio_cache.dat");
        host.run();
        assertEquals(1000, service.getProgress(url("a.mp3")));
        assertEquals(CacheItem.Status.PAUSED, service.getStatus(url("a.mp3")));
    }

    @Test
    public void theCacheIsSavedLoadedBackAndMerged() throws InterruptedException {
        // One run of the app keeps a podcast's own cache file and the shared one.
        AudioCacheService first = bind();
        // The podcast's file is opened only so that b.mp3 is set in its map and not in the shared
        // one.
        first.open("Podcast37189_cache.dat");
        host.run();
        first.setProgressStatus(url("b.mp3"), 2000, CacheItem.Status.PAUSED);
        // b.mp3 now exists only in the podcast's map. The test expects it on disk when the next
        // run merges that file, and never in the shared file.
        first.open("audio_cache.dat");
        host.run();
        // The service stamps changes and saves with the wall clock, to the millisecond: the
        // next change comes after the save.
        Thread.sleep(10);
        first.setProgressStatus(url("a.mp3"), 1000, CacheItem.Status.STOPPED);
        first.setProgress(url("c.mp3"), 3000);
        // saveCache with null saves the file that is open, which SAVED names as audio_cache.dat.
        AudioCacheService.saveCache(app, null);
        host.run();
        assertEquals("audio_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));
        // Destroying the instance and emptying the registry stands for a new run of the app, which
        // must load everything from disk.
        host.destroy(AudioCacheService.class);
        for (String name : FILES)
            AudioCacheService.registerCache(name, null);

        // The next run opens the shared file and merges the podcast's file into it.
        AudioCacheService next = bind();
        assertNotEquals(first, next);
        assertEquals(1000, next.getProgress(url("a.mp3")));
        assertEquals(3000, next.getProgress(url("c.mp3")));
        assertEquals(CacheItem.Status.STOPPED, next.getStatus(url("a.mp3")));
        assertFalse(next.hasItem(url("b.mp3")));

        // Merging loads the podcast's file (LOADED names it) and adds b.mp3. It keeps a.mp3's 1000
        // from the shared map, then deletes the file and drops its registry entry.
        next.mergeAndDelete("Podcast37189_cache.dat");
        host.run();
        assertEquals("Podcast37189_cache.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(2000, next.getProgress(url("b.mp3")));
        assertEquals(CacheItem.Status.PAUSED, next.getStatus(url("b.mp3")));
        assertEquals(1000, next.getProgress(url("a.mp3")));
        assertFalse(app.getFileStreamPath("Podcast37189_cache.dat").exists());
        assertNull(AudioCacheService.findCache("Podcast37189_cache.dat"));

        // Reloading the shared file keeps what was merged since it was saved.
        startCache("LOAD_CACHE", null);
        assertEquals("audio_cache.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(2000, next.getProgress(url("b.mp3")));
        assertEquals(1000, next.getProgress(url("a.mp3")));
    }
}
