/*
 * Tests AudioCacheService against a local HTTP server. Every path answers with the same 20000-byte
 * body, and paths under /slow pause partway through so a download can be caught while it is
 * running. Downloads the service starts are run by runStartedServices, which copies each started
 * intent through a parcel, runs it in a new IntentService, and then drains the main looper so that
 * replies posted back arrive before the next check. The tests also cover cancelling, deleting
 * cached files, the broadcasts deletion sends, and saving and reloading the cache index for each
 * cache file.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PACKAGE = AudioServiceTest.PACKAGE;
    /**
     * The body every request returns. Its length is sent as the content length, and the slow path
     * splits it at byte 100.
     */
    private static final byte[] TRACK = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * partSent opens once the slow path has written its first 100 bytes. rest holds back the
     * remaining bytes until it is counted down.
     */
    private final CountDownLatch partSent = new CountDownLatch(1);
    private final CountDownLatch rest = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void start() throws IOException {
        // AsyncTasks run at once on the calling thread, so background work the service queues is
        // finished before the next line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free loopback port, which url() reads back from the
        // server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are served as text/html so the cache's MIME check can refuse
            // them. All other paths are served as audio/mpeg.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=UTF-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream body = exchange.getResponseBody()) {
                // Slow paths stall after 100 bytes until rest is counted down or 5 seconds pass,
                // which leaves a download visibly under way.
                if (path.startsWith("/slow")) {
                    body.write(TRACK, 0, 100);
                    body.flush();
                    partSent.countDown();
                    rest.await(5, TimeUnit.SECONDS);
                    body.write(TRACK, 100, TRACK.length - 100);
                } else {
                    body.write(TRACK);
                }
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupt during the wait is
                // wrapped in one.
                throw new IOException(e);
            }
        });
        server.start();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void stop() {
        // Releasing rest first lets any stalled slow handler finish, so stopping the server does
        // not leave a thread blocked.
        rest.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Runs the services that were started, as the system would: on an intent that went through a
     * parcel, one after the other, each reply delivered before the next.
     */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws ClassNotFoundException {
        for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
            Parcel parcel = Parcel.obtain();
            // The round trip through a parcel gives the service a copy of the intent, as delivery
            // by the system would, instead of the same object.
            next.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent sent = Intent.CREATOR.createFromParcel(parcel);
            // Sets the extras class loader so that extras holding this app's classes can be read
            // back from the copied intent.
            sent.setExtrasClassLoader(getClass().getClassLoader());
            parcel.recycle();
            // The service class is taken from the intent's component, so any IntentService the
            // cache starts can be run here.
            Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(sent.getComponent().getClassName());
            Robolectric.buildIntentService(service, sent).create().handleIntent();
            // Idling the main looper delivers the service's replies before the next started intent
            // is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadPutsTheTrackInTheCache() throws Exception {
        String track = url("/track.mp3");
        // The first download only starts FileDownloader, and the file arrives when that started
        // service is run.
        assertTrue(cache.download(track, false, false));
        runStartedServices();

        assertEquals(CacheState.DOWNLOADED, cache.getStatus(track));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getFilePath(track)).toPath()));
        // Downloading a track that is already downloaded starts no service, and its status becomes
        // READY.
        assertTrue(cache.download(track, false, false));
        assertEquals(CacheState.READY, cache.getStatus(track));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedMimeTypeIsNotKept() throws Exception {
        String page = url("/track.html");
        // The .html path makes the server reply with text/html, a MIME type the cache refuses.
        cache.download(page, false, false);
        runStartedServices();

        assertEquals(CacheState.ERROR, cache.getStatus(page));
        assertFalse(cache.isCached(page));
        // After the refusal, neither the final file nor the temp file may be left behind.
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertFalse(new File(cache.getTempPath(page)).exists());
    }

    @Test
    public void cancelStopsTheDownloadUnderWay() throws Exception {
        String track = url("/slow.mp3");
        cache.download(track, false, false);
        // The started download intent is taken by hand so it can run on its own thread instead of
        // through runStartedServices.
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // The download runs on a worker thread of its own, as in an IntentService.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // Waiting for the first 100 bytes guarantees the download is mid-transfer when it is
        // cancelled.
        assertTrue(partSent.await(5, TimeUnit.SECONDS));
        // Idling lets the DOWNLOADING status, posted to the main thread, take effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.DOWNLOADING, cache.getStatus(track));

        cache.cancelDownload(track);
        // cancelDownload starts one more intent for the downloader. That intent is delivered to
        // the instance already running, with start id 2, as a second start would be.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The rest of the body is released only now, so the worker sees the cancel before its
        // transfer can complete.
        rest.countDown();
        // The join waits at most 5 seconds, so a stuck worker fails the test instead of hanging
        // it.
        worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheState.CANCELLED, cache.getStatus(track));
        assertFalse(new File(cache.getFilePath(track)).exists());
        assertFalse(new File(cache.getTempPath(track)).exists());
    }

    /**
     * Creates an empty file at the track's cache path, along with any missing parent directories,
     * and flags the entry as cached. This lets deletion be tested without a real download.
     */
    private File cachedFile(String track) throws IOException {
        File file = new File(cache.getFilePath(track));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        cache.setItemFlag(track, true);
        return file;
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheEntry() throws IOException {
        String track = url("/track.mp3");
        File file = cachedFile(track);
        assertTrue(cache.deleteCache(track));
        // Deletion is completed on the main looper, so the looper is idled before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(cache.isCached(track));
        // Only the file goes. The entry stays known, with its status back at READY.
        assertEquals(CacheState.READY, cache.getStatus(track));
    }

    @Test
    public void deleteThatEndsAfterTheServiceIsGoneIsStillReported() throws IOException {
        String track = url("/track.mp3");
        File file = cachedFile(track);
        cache.deleteCache(track);
        // The service is destroyed before the looper runs, yet the DELETED broadcast must still be
        // sent.
        cache.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(PACKAGE + ".AudioCache.broadcast.DELETED", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void fileThatCantBeDeletedIsReported() throws IOException {
        String track = url("/track.mp3");
        File file = cachedFile(track);
        // Replacing the file with a non-empty directory of the same name makes the delete fail.
        file.delete();
        new File(file, "held").mkdirs();
        cache.deleteCache(track);
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent error = sent.get(sent.size() - 1);
        assertEquals(PACKAGE + ".AudioCache.broadcast.ERROR", error.getAction());
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
                error.getStringExtra(PACKAGE + ".extra.ERROR_MESSAGE"));
        // After the failed delete, the entry is still marked as cached.
        assertTrue(cache.isCached(track));
    }

    @Test
    public void indexIsSavedAndLoadedBack() throws Exception {
        String track = url("/track.mp3");
        // Each requestCache call switches the service to the index kept in the named file. The
        // service it starts is run to complete the switch.
        cache.requestCache("Audio303896_cache.dat");
        runStartedServices();
        cache.setItemFlag(track, true);
        // Sets the entry's index to 3 and its status to READY, so both can be checked after the
        // reload.
        cache.setItemStatusAt(track, 3, CacheState.READY);

        // While the service is switched to a different cache file, that file's index must not
        // contain the track.
        cache.requestCache("Audio303900_cache.dat");
        runStartedServices();
        assertFalse(cache.contains(track));

        // Back on the first file, the cached flag, the READY status and index 3 set earlier must
        // all have been restored.
        cache.requestCache("Audio303896_cache.dat");
        runStartedServices();
        assertTrue(cache.isCached(track));
        assertEquals(CacheState.READY, cache.getStatus(track));
        assertEquals(3, cache.getItem(track).index);
    }
}
