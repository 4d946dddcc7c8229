/*
 * Tests the fetchers that read a live station's status page and the tags of remote and bundled
 * tracks, checking what each hands back through its listener or callback. The background step runs
 * inline at execute(), but results are delivered only once the main looper idles, so finish first
 * asserts that nothing has arrived and then idles. Every delivered value is appended to one shared
 * calls list, so tests check both the values and their order. The status page parser is also
 * tested directly on small pages.
 */
package net.norvatec.islamsobhianashid;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Needs the stub server on localhost:8765 (stubs/README.md). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Callback arguments in arrival order; a failure adds two entries, the html string and then
     * the error code.
     */
    private final List<Object> calls = new ArrayList<>();
    private final TrackInfoFetcher.Listener listener = new TrackInfoFetcher.Listener() {
        @Override
        public void onFailure(String html, int errorCode) {
            calls.add(html);
            calls.add(errorCode);
        }

        @Override
        public void onStationInfo(StationInfo stationInfo) {
            calls.add(stationInfo);
        }
    };
    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            calls.add(trackInfo);
        }
    };

    @Before
    public void runTasksInPlace() {
        // The background part runs at execute(); the callback waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Asserting emptiness before idling proves that results wait for the main looper rather than
     * arriving at execute().
     */
    private void finish() {
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fetcherReadsTheStationStatusPage() {
        new TrackInfoFetcher(listener).execute("http://localhost:8765/media/live_stream.mp3");
        finish();
        StationInfo info = (StationInfo) calls.get(0);
        assertEquals("Live Recitation - Islam Sobhi", info.getStreamTitle());
        // All six counters are joined into one string so a single assertion shows every mismatch
        // at once.
        assertEquals("12 1 40 100 9 128", info.currentListeners + " " + info.status + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " "
                + info.bitrate);
    }

    @Test
    public void fetcherWithoutStatusPageFailsThenGivesTheEmptyInfo() throws Exception {
        // Binding port 0 takes a free port; closing it right away leaves nothing listening there,
        // so the connection fails.
        ServerSocket socket = new ServerSocket(0);
        String url = "http://localhost:" + socket.getLocalPort() + "/live";
        socket.close();
        new TrackInfoFetcher(listener).execute(url);
        finish();
        assertEquals(url, calls.get(0));
        // The failure reports -1 as its error code here.
        assertEquals(-1, calls.get(1));
        // After the failure the listener still gets station info: one shared empty instance, hence
        // assertSame.
        assertSame(StationInfo.empty(), calls.get(2));
    }

    @Test
    public void statusPageParser() {
        // The second field becomes status, 0 here, and everything after the sixth comma is the
        // title, so A, B keeps its own comma.
        StationInfo info = TrackInfoFetcher.parse("<html><body>3,0,5,10,4,64,A, B</body></html>");
        assertEquals("A, B", info.getStreamTitle());
        assertEquals(0, info.status);
        // Text that is not a comma list, and a bare list whose third field is not a number, both
        // give null instead of an info object.
        assertNull(TrackInfoFetcher.parse("<html><body>Directory listing</body></html>"));
        assertNull(TrackInfoFetcher.parse("1,1,x,1,1,1,title"));
    }

    @Test
    public void streamFetcherReadsTheRemoteTags() {
        String url = "http://localhost:8765/media/remote_nasheed.mp3";
        // The shadow retriever hands out these tags only for a source equal to this one, so the
        // fetcher must open the same URL.
        addTags(DataSource.toDataSource(url), "Islam Sobhi", "Anashid Online", "2021");
        new StreamInfoFetcher(callback).execute(url);
        assertTags("Islam Sobhi", "Anashid Online", "2021");
    }

    @Test
    public void assetTaskReadsTheBundledTags() throws Exception {
        // The source is built from the same descriptor, offset and length the task receives, so
        // the registered tags are found.
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("nasheed_1.mp3");
        addTags(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                "Islam Sobhi", "Anashid", "2019");
        new AssetMetadataTask(callback).execute(fd);
        assertTags("Islam Sobhi", "Anashid", "2019");
    }

    @Test
    public void cancelledTaskCallsNothingBack() {
        // With the inline executor the background step has already run; cancelling before the
        // looper idles must still suppress every callback.
        new TrackInfoFetcher(listener).execute("http://localhost:8765/media/live_stream.mp3").cancel(true);
        finish();
        assertTrue(calls.isEmpty());
    }

    private static void addTags(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
    }

    /**
     * Idles first, then reads the single TrackInfo delivered.
     */
    private void assertTags(String artist, String album, String year) {
        finish();
        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals(artist + "/" + album + "/" + year, info.artist + "/" + info.album + "/" + info.year);
    }
}
