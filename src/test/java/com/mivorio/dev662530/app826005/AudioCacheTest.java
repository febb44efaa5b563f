/*
 * Tests the download cache the way the list and episode screens use it, under Robolectric: each
 * test binds an AudioCacheService, lets it queue service intents, delivers those intents by hand,
 * and then checks statuses, files on disk and local broadcasts. setUp marks external storage as
 * mounted, clears the process-wide cache maps and records the cache and downloader broadcasts.
 * tearDown unregisters the recorder and destroys each controller still bound. Robolectric does not
 * run started services by itself, so start() and runServices() take each queued intent from the
 * application shadow and deliver it to one controller per service class. They repeat this until
 * every service has stopped itself at its latest start id.
 */
package com.mivorio.dev662530.app826005;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The download cache as the list and episode screens use it: bound AudioCacheService, its intents and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the app's action and extra names. Every action and extra key in these tests is
     * this prefix followed by a short name.
     */
    private static final String APP = "com.mivorio.dev662530.app826005.";
    /**
     * Its path is the one handed to serve() in the tests that use it, so the two must keep
     * matching.
     */
    private static final String URI = "http://example.com/audio/episode1.mp3";
    /**
     * Compared byte for byte with the downloaded file. It is served as audio/mpeg, and its content
     * is never parsed.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers created by bind() and destroyed in tearDown. The save-and-load test removes and
     * destroys its first controller itself, which ends that service before the second one is
     * bound.
     */
    private final List<ServiceController<AudioCacheService>> bound = new ArrayList<>();
    /**
     * One controller per service class, created on the first intent for that class and reused for
     * later ones, so a service keeps its state from one command to the next.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Start id most recently given to each class. runServices treats a service as finished only
     * when its last stopSelf id equals this.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * Every recorded broadcast, in the order it arrived. last() searches from the end, and tests
     * clear the list to ignore what came before.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Shared by all classes and incremented before use, so start() hands out ids 1, 2, 3 and so
     * on, and no id repeats within a test.
     */
    private int startId;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new instance per test does not reset static state, so the maps left by an earlier test
        // in the same process are dropped here.
        forgetCacheMaps();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.PROGRESS"}) {
            filter.addAction(APP + action);
        }
        // A broadcast matches only if the filter holds every category the intent carries, so this
        // lets through the broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> controller : bound) {
            controller.destroy();
        }
    }

    /** The maps live as long as the process; a new process starts without them. */
    private static void forgetCacheMaps() {
        // Registering null under a file name drops the map kept for it. These are the two names
        // the tests select.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast33079_cache.dat", null);
    }

    /** Starts and binds the service as the screens do. */
    private AudioCacheService bind() {
        Intent intent = new Intent(APP + "AudioCache.action.START", null, app, AudioCacheService.class);
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        bound.add(controller);
        // onBind returns a ServiceBinder whose serviceRef points at the service. The cast relies
        // on that reference still being set.
        return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(intent)).serviceRef.get();
    }

    /** Binds and selects the cache files as Podcast33079 does once connected. */
    private AudioCacheService bindAndSelect() throws Exception {
        AudioCacheService cache = bind();
        // The main file is selected first and the module file is merged into it. runServices then
        // lets the work this queues finish before the test goes on.
        cache.selectFile("audio_cache.dat");
        cache.mergeFile("Podcast33079_cache.dat");
        runServices();
        return cache;
    }

    /** Hands an intent the code started to its service, as the system does. */
    private void start(Intent intent) throws Exception {
        // The service class comes from the intent's component name, so an intent without a
        // component fails here.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> service = services.get(type);
        if (service == null) {
            services.put(type, service = Robolectric.buildService(type, intent).create());
        }
        // The intent is given to the same controller with a fresh id, and that id is recorded for
        // runServices to compare.
        service.withIntent(intent).startCommand(0, ++startId);
        lastStartIds.put(type, startId);
    }

    /** Runs every started service until each has handled all its intents and no broadcast waits. */
    private void runServices() throws Exception {
        // Each round starts at most one queued intent and returns false, so the looper idles
        // before the next check. Only when no intent waits does it compare stop ids. For example,
        // a downloader given ids 2 and 3 that has stopped itself with 2 still counts as busy.
        await(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                try {
                    start(next);
                } catch (Exception e) {
                    // BooleanSupplier cannot throw a checked exception, so a failure to start is
                    // rethrown unchecked.
                    throw new AssertionError(e);
                }
                return false;
            }
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : services.entrySet()) {
                if (shadowOf(entry.getValue().get()).getStopSelfId() != lastStartIds.get(entry.getKey())) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * Polls up to 1000 times, 10 ms apart, which is about ten seconds plus idle time. After
     * success it idles the main looper once more, so callbacks posted by the last step run before
     * the caller asserts.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Returns the newest recorded broadcast with the prefixed action, or null if there is none.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((APP + action).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    @Test
    public void downloadEndsDownloadedWithTheFileOnDisk() throws Exception {
        try (TestServer server = new TestServer().serve("/audio/episode1.mp3", "audio/mpeg", AUDIO)) {
            AudioCacheService cache = bindAndSelect();
            // download returns true when it accepts the request.
            assertTrue(cache.download(URI, false));
            runServices();

            assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(URI));
            assertTrue(cache.isCached(URI));
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(URI)).toPath()));
            Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
            assertEquals(URI, downloaded.getStringExtra(APP + "extra.FROM_URI"));
            assertEquals(cache.getFilePath(URI), downloaded.getStringExtra(APP + "extra.TO_PATH"));
        }
    }

    @Test
    public void cancelEndsCancelledAndLeavesNoFile() throws Exception {
        try (SlowServer server = new SlowServer(64 * 1024, true)) {
            String queued = "http://example.com/audio/queued.mp3";
            AudioCacheService cache = bindAndSelect();
            cache.download(URI, false);
            cache.download(queued, false);
            // The two queued download intents are delivered by hand rather than through
            // runServices. This keeps the first download held at its first kilobyte when the
            // cancel arrives.
            start(shadowOf(app).getNextStartedService());
            start(shadowOf(app).getNextStartedService());
            // Returns once the server has flushed the first kilobyte, so the download is known to
            // be running.
            assertTrue(server.requested.await(10, TimeUnit.SECONDS));
            cache.cancelDownload(URI);
            // Delivers the cancel intent that cancelDownload queued.
            start(shadowOf(app).getNextStartedService());
            // The downloader stays for the download queued behind the cancelled one.
            assertFalse(shadowOf(services.get(FileDownloader.class).get()).isStoppedBySelf());
            // Lets the held response go on. The cancelled transfer must still end CANCELLED, and
            // the queued one must complete.
            server.released.countDown();
            runServices();

            assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(URI));
            assertFalse(cache.isCached(URI));
            assertFalse(new File(cache.getFilePath(URI)).exists());
            assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(queued));
        }
    }

    @Test
    public void htmlAnswerEndsInErrorWithItsMessage() throws Exception {
        try (TestServer server = new TestServer().serve("/audio/episode1.mp3", "text/html", "<html>sign in</html>")) {
            AudioCacheService cache = bindAndSelect();
            cache.download(URI, false);
            runServices();

            assertEquals(CacheItem.Status.ERROR, cache.getStatus(URI));
            assertFalse(cache.isCached(URI));
            Intent error = last("AudioCache.broadcast.ERROR");
            assertEquals(URI, error.getStringExtra(APP + "extra.FROM_URI"));
            // The message the error broadcast carries when the server answers with text/html
            // instead of audio.
            assertEquals("Unacceptable content-type.", error.getStringExtra(APP + "extra.ERROR_MESSAGE"));
        }
    }

    @Test
    public void cacheIsSavedAndLoadedBackWithTheModuleCacheMergedAndDeleted() throws Exception {
        String older = "http://example.com/audio/older.mp3";
        String early = "http://example.com/audio/early.mp3";
        AudioCacheService first = bind();
        // Tracked before any file is selected: the first selection keeps it.
        first.setProgressWithStatus(early, 3000, CacheItem.Status.PAUSED);
        first.selectFile("Podcast33079_cache.dat");
        first.setProgressWithStatus(older, 5000, CacheItem.Status.PAUSED);
        first.selectFile("audio_cache.dat");
        first.setProgressWithStatus(URI, 1000, CacheItem.Status.STOPPED);
        // Asks the service to save. runServices then lets the save, and the shutdown after
        // destroy, finish before the maps are forgotten.
        AudioCacheService.requestSave(app, first);
        runServices();
        bound.remove(0).destroy();
        runServices();
        // Clearing the maps here makes the second bind load both files from disk rather than reuse
        // what is in memory.
        forgetCacheMaps();

        AudioCacheService second = bindAndSelect();
        // The module file is deleted after its entries are merged, and that happens
        // asynchronously, so the test waits for the file to disappear.
        await(() -> !app.getFileStreamPath("Podcast33079_cache.dat").exists());

        assertEquals(1000, second.getProgress(URI));
        assertEquals(CacheItem.Status.STOPPED, second.getStatus(URI));
        assertEquals(5000, second.getProgress(older));
        assertEquals(CacheItem.Status.PAUSED, second.getStatus(older));
        assertEquals(3000, second.getProgress(early));
        assertEquals("Podcast33079_cache.dat", last("AudioCache.broadcast.LOADED").getStringExtra(APP + "extra.FILENAME"));
    }

    @Test
    public void aFailedDeleteIsReportedForItsFile() throws Exception {
        try (TestServer server = new TestServer().serve("/audio/episode1.mp3", "audio/mpeg", AUDIO)) {
            AudioCacheService cache = bindAndSelect();
            cache.download(URI, false);
            runServices();
            File file = new File(cache.getFilePath(URI));
            // The downloaded file is replaced by a non-empty directory of the same name, so
            // File.delete on that path fails. broadcasts is cleared so that only the delete's
            // error is seen.
            assertTrue(file.delete() && file.mkdir() && new File(file, "in-use").createNewFile());
            broadcasts.clear();

            cache.deleteCachedFile(URI);
            await(() -> last("AudioCache.broadcast.ERROR") != null);

            // A failed delete leaves the item cached and sends ERROR with the link.
            assertTrue(cache.isCached(URI));
            assertEquals(URI, last("AudioCache.broadcast.ERROR").getStringExtra(APP + "extra.FROM_URI"));
        }
    }

    @Test
    public void onlyACancelOfTheRunningDownloadNotOlderThanItStopsIt() throws Exception {
        try (SlowServer server = new SlowServer(64 * 1024, true)) {
            AudioCacheService cache = bindAndSelect();
            cache.download(URI, false);
            Intent download = shadowOf(app).getNextStartedService();
            start(download);
            assertTrue(server.requested.await(10, TimeUnit.SECONDS));
            // The download intent carries the time it was made. The cancels below are built from
            // that stamp.
            long stamp = download.getLongExtra(APP + "extra.TIMESTAMP", 0);
            assertTrue(stamp > 0);
            // Two cancels that must not stop the download: one for the same link made 1 ms before
            // it, and one for another link with the same stamp.
            for (Intent cancel : new Intent[] {cancel(URI, stamp - 1), cancel("http://example.com/audio/other.mp3", stamp)}) {
                start(cancel);
            }
            server.released.countDown();
            runServices();

            assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(URI));
            // The download runs to the full 64 KB after both cancels.
            assertEquals(64 * 1024, new File(cache.getFilePath(URI)).length());
        }
    }

    @Test
    public void aCancelWithNoExtrasStopsTheRunningDownload() throws Exception {
        try (SlowServer server = new SlowServer(64 * 1024, true)) {
            AudioCacheService cache = bindAndSelect();
            cache.download(URI, false);
            start(shadowOf(app).getNextStartedService());
            assertTrue(server.requested.await(10, TimeUnit.SECONDS));
            // A cancel with neither link nor stamp stops whatever is downloading.
            start(new Intent(APP + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
            server.released.countDown();
            runServices();

            assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(URI));
        }
    }

    private Intent cancel(String uri, long stamp) {
        return new Intent(APP + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(APP + "extra.FROM_URI", uri).putExtra(APP + "extra.TIMESTAMP", stamp);
    }

    @Test
    public void progressIsReportedEveryTwentiethOfTheFileButNotUnderTwoMegabytes() throws Exception {
        AudioCacheService cache = bindAndSelect();
        // Just over the floor, and just over the twenty floors where a twentieth outgrows it.
        for (int size : new int[] {2 * 1024 * 1024 + 1024, 40 * 1024 * 1024 + 256 * 1024}) {
            try (SlowServer server = new SlowServer(size, false)) {
                broadcasts.clear();
                cache.download("http://example.com/audio/" + size + ".mp3", false);
                runServices();
                List<Long> reports = new ArrayList<>();
                for (Intent intent : broadcasts) {
                    if ((APP + "FileDownloader.broadcast.PROGRESS").equals(intent.getAction())) {
                        reports.add(intent.getLongExtra(APP + "extra.PROGRESS_BYTES", 0));
                    }
                }
                // Example: 2 MB + 1 KB gives max(107571, 2097152) = 2097152, so at most 2 reports.
                // 40 MB + 256 KB is 42205184 bytes, giving chunk 2110259, 42205184 / 2110259 = 20,
                // so at most 21 reports.
                long chunk = Math.max(size / 20, 2 * 1024 * 1024);
                // The first report may land up to 8192 bytes past the chunk boundary.
                assertTrue(reports.get(0) >= chunk && reports.get(0) < chunk + 8192);
                assertTrue(reports.size() <= size / chunk + 1);
                // The last report always equals the full size.
                assertEquals(Long.valueOf(size), reports.get(reports.size() - 1));
            }
        }
    }

    @Test
    public void downloadsAreCountedUntilTheLastEnds() throws Exception {
        String missing = "http://example.com/audio/missing.mp3";
        try (TestServer server = new TestServer().serve("/audio/episode1.mp3", "audio/mpeg", AUDIO).fail("/audio/missing.mp3", 404)) {
            AudioCacheService cache = bindAndSelect();
            cache.download(URI, false);
            // A second request for a link already downloading queues no further intent, as the
            // null check below shows.
            cache.download(URI, false);
            cache.download(missing, false);
            Intent first = shadowOf(app).getNextStartedService();
            Intent second = shadowOf(app).getNextStartedService();
            assertNull(shadowOf(app).getNextStartedService());

            start(first);
            runServices();
            // The foreground state and the unsaved cache file show that the service still counts
            // the second download as running.
            assertFalse(shadowOf(cache).isForegroundStopped());
            assertFalse(app.getFileStreamPath("audio_cache.dat").exists());

            start(second);
            runServices();
            assertEquals(CacheItem.Status.ERROR, cache.getStatus(missing));
            // When the last download ends, in an error here, the foreground is stopped and the
            // cache file is written.
            assertTrue(shadowOf(cache).isForegroundStopped());
            assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

            // Requests that start no download end at once: a file already in the cache, and no
            // network.
            assertTrue(cache.download(URI, false));
            assertTrue(shadowOf(cache).isForegroundStopped());
            // With no active network, download refuses at once and returns false.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            assertFalse(cache.download(missing, false));
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    /** Serves size bytes of audio at any path under /audio/; with hold, stops after the first KB until released. */
    private static final class SlowServer extends TestServer {
        /**
         * Counted down once the first kilobyte is flushed.
         */
        final CountDownLatch requested = new CountDownLatch(1);
        /**
         * Counted down by the test to let a held response finish.
         */
        final CountDownLatch released = new CountDownLatch(1);

        SlowServer(final int size, final boolean hold) throws Exception {
            server.createContext("/audio/", exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // Declares a body of exactly size bytes.
                exchange.sendResponseHeaders(200, size);
                try (OutputStream out = exchange.getResponseBody()) {
                    byte[] kilobyte = new byte[1024];
                    out.write(kilobyte);
                    out.flush();
                    requested.countDown();
                    // If it is not released within ten seconds, the handler returns and the body
                    // ends short of its declared length.
                    if (hold && !released.await(10, TimeUnit.SECONDS)) {
                        return;
                    }
                    // The sizes used here are all whole kilobytes, so this loop brings the total
                    // to exactly size.
                    for (int sent = 1024; sent < size; sent += 1024) {
                        out.write(kilobyte);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
    }
}
