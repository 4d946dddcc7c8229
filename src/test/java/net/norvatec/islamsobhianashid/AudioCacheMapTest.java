/*
 * Drives AudioCacheMap directly under Robolectric. One test writes a map to the app's file area,
 * reloads it and writes it again, to show the format survives a round trip byte for byte. The
 * other fills a two-entry map to show least-recently-used eviction, the deletion callback for an
 * evicted entry's file and the changes passed to statusListener.
 */
package net.norvatec.islamsobhianashid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.norvatec.islamsobhianashid.CacheItem.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The cache map's rules: its file, its size limit and the changes it reports. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void theCacheFileRoundTrips() throws Exception {
        // The 1024-entry limit is far above the three keys used, so no deletion listener is given.
        AudioCacheMap map = new AudioCacheMap(1024, null);
        map.setProgressAndStatus("a", 1500, Status.PAUSED);
        // b is set up as a finished download: the map's own temp path, the downloaded flag and
        // DOWNLOADED status, checked after loading through isCached and getFilePath.
        map.setTempPath("b", map.getTempPath("b"));
        map.setDownloaded("b", true);
        map.setStatus("b", Status.DOWNLOADED);
        map.setStatus("c", Status.ERROR);
        map.getStatus("a");
        File first = RuntimeEnvironment.getApplication().getFileStreamPath("first.dat");
        File second = RuntimeEnvironment.getApplication().getFileStreamPath("second.dat");
        map.save(first);
        // Loading the first file and saving it again must give the same bytes, so a load neither
        // loses nor reorders anything.
        AudioCacheMap.load(first).save(second);
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(second.toPath()));
        AudioCacheMap loaded = AudioCacheMap.load(first);
        assertEquals(1500, loaded.getProgress("a"));
        assertEquals(Status.PAUSED, loaded.getStatus("a"));
        assertTrue(loaded.isCached("b"));
        assertEquals(map.getFilePath("b"), loaded.getFilePath("b"));

        // No download survives a restart: DOWNLOADING comes back QUEUED.
        map.setStatus("c", Status.DOWNLOADING);
        map.save(first);
        assertEquals(Status.QUEUED, AudioCacheMap.load(first).getStatus("c"));
    }

    @Test
    public void aFullMapDropsTheLeastRecentlyUsedEntryAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>(), changes = new ArrayList<>();
        // Capacity 2, with a listener that records each deleted key and its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        map.statusListener = (key, status) -> changes.add(key + " " + status);
        map.setTempPath("a", map.getTempPath("a"));
        File file = new File(map.getFilePath("a"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setDownloaded("a", true);
        map.setStatus("b", Status.QUEUED);
        // Reading a's status counts as a use, so b becomes the least recently used entry and is
        // the one dropped when c arrives.
        map.getStatus("a");
        map.setStatus("c", Status.QUEUED);
        assertFalse(map.isTracked("b"));
        // A fourth key pushes the map over its limit again; now a is the oldest use and is dropped
        // together with its file.
        map.setProgress("d", 10);
        // The file deletion is reported later, so the main looper is idled in a loop for up to 5 s
        // until the listener has run.
        for (long end = System.currentTimeMillis() + 5000; deleted.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("a true"), deleted);
        assertFalse(file.exists());
        assertTrue(map.isTracked("c") && map.isTracked("d"));
        // a reports NONE twice while it is set up, and neither eviction nor d's progress adds a
        // change.
        assertEquals(Arrays.asList("a NONE", "a NONE", "b QUEUED", "c QUEUED"), changes);
    }
}
