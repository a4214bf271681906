/*
 * Tests StreamMetadataTask and AssetMetadataTask, both through their listeners. The background
 * work is made to run on the calling thread, and idling the main looper then delivers the results.
 * A local HTTP server stands in for a stream's status page. Tests that read a track instead use
 * the Robolectric metadata shadow, keyed on the track's file descriptor. Every callback value is
 * appended to heard, so the tests check both the order and the number of results.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer station;
    private String statusPage;
    /**
     * Collects callback arguments in the order they arrive. onError adds two values: the page or
     * stream string, then the code.
     */
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void startStation() throws IOException {
        // Makes the task's background step run synchronously within execute().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Binds to the loopback address and port 0, so the system picks a free port for each test.
        station = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The server answers only paths under /7.html. A StreamInfo that arrives therefore shows
        // the task derived that status page from the stream URL.
        station.createContext("/7.html", exchange -> {
            byte[] page = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        station.start();
    }

    @After
    public void stopStation() {
        station.stop(0);
    }

    private String fetchStatus() {
        String stream = "http://127.0.0.1:" + station.getAddress().getPort() + "/;stream.mp3";
        new StreamMetadataTask(new StreamMetadataTask.Listener() {
            @Override
            public void onStreamInfo(StreamInfo info) {
                heard.add(info);
            }

            @Override
            public void onError(String html, int code) {
                heard.add(html);
                heard.add(code);
            }
        }).execute(stream);
        // Delivers the task's results to the listener on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return stream;
    }

    @Test
    public void stationStatusIsReadFromTheStreamsStatusPage() {
        // The fields are read in order as current, status, peak, max, unique and bitrate.
        // Everything after the sixth comma is the title, and its own comma is kept.
        statusPage = "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>";
        fetchStatus();

        assertEquals(1, heard.size());
        StreamInfo info = (StreamInfo) heard.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.getSongTitle());
    }

    @Test
    public void unreadablePageIsReportedWithItsStreamThenNoStatus() {
        statusPage = "<html><body>Station offline</body></html>";
        String stream = fetchStatus();

        // The order is the stream URL, then RESULT_UNREADABLE_PAGE from onError, then
        // StreamInfo.empty() from onStreamInfo.
        assertEquals(3, heard.size());
        assertEquals(stream, heard.get(0));
        assertEquals(StreamMetadataTask.RESULT_UNREADABLE_PAGE, heard.get(1));
        // assertSame requires the shared empty instance, not an equal copy.
        assertSame(StreamInfo.empty(), heard.get(2));
    }

    private TrackInfo readAsset(RuntimeException fault, String... tags) throws IOException {
        File track = folder.newFile("track.mp3");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(track, ParcelFileDescriptor.MODE_READ_ONLY), 0, track.length());
        // The key must match the descriptor, offset and length that the task passes to the
        // retriever. Otherwise the registered tags and fault would not apply.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, track.length());
        if (fault != null) {
            // Registering a fault makes setting this data source throw the given exception.
            ShadowMediaMetadataRetriever.addException(source, fault);
        }
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR, MediaMetadataRetriever.METADATA_KEY_GENRE};
        // Tags fill the keys in order (artist, album, year, genre). Fewer tags leave the later
        // keys unset.
        for (int i = 0; i < tags.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags[i]);
        }
        new AssetMetadataTask(info -> heard.add(info)).execute(asset);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one callback is expected, whether the read succeeds or fails.
        assertEquals(1, heard.size());
        return (TrackInfo) heard.get(0);
    }

    @Test
    public void assetTagsAreRead() throws IOException {
        TrackInfo info = readAsset(null, "Singer", "Album", "2001", "Nasheed");
        assertEquals("Singer", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2001", info.year);
        assertEquals("Nasheed", info.genre);
    }

    @Test
    public void unreadableAssetIsHeardAsNoTags() throws IOException {
        // When reading the track throws, the listener receives null instead of empty tags.
        assertNull(readAsset(new IllegalArgumentException("not audio")));
    }
}
