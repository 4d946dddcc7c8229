/*
 * Runs AudioCacheService the way a screen does: it is started, bound and pointed at a cache file,
 * then download, delete, cancel and merge requests go in as start intents or direct calls.
 * Robolectric does not run the services such requests start. runUntil therefore takes each started
 * intent off the queue, delivers it to one kept instance per class, and idles the main looper
 * until a condition holds. A local receiver records every cache, downloader and saver broadcast in
 * heard, which the assertions read back. The stub server on port 8765 and a local slow server
 * supply the downloads.
 */
package net.norvatec.islamsobhianashid;

import static net.norvatec.islamsobhianashid.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import net.norvatec.islamsobhianashid.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The cache service and its helper services as the screens drive them, with the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The main cache file the service is pointed at, and a second one that
     * mergeCacheFoldsTheOtherFileInAndDeletesIt writes and merges in.
     */
    static final String MAIN = "audio_cache.dat", MERGE = "Podcast37433_cache.dat";
    static final String REMOTE = "http://localhost:8765/media/remote_nasheed.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Service instances by class name, so a service started twice gets the same object and
     * tearDown can destroy each one.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> heard = new ArrayList<>();
    private final List<Notification> shownWhileRunning = new ArrayList<>();
    private AudioCacheService acs;
    /**
     * Incremented for every start, so each delivered command has a new start id.
     */
    private int startId;

    /**
     * Records every broadcast. On each downloader progress broadcast it also keeps the download
     * notification shown at that moment, since that notification is gone once the download ends.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
            if (FileDownloader.BROADCAST_PROGRESS.equals(intent.getAction())) {
                shownWhileRunning.add(notification());
            }
        }
    };

    @Before
    public void setUp() {
        // Registering null for both file names drops any map held under them before the service
        // starts, so a test begins from the files alone.
        AudioCacheService.registerCacheMap(MAIN, null);
        AudioCacheService.registerCacheMap(MERGE, null);
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(BROADCAST_STATUS_CHANGE, BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE,
                BROADCAST_DELETED, BROADCAST_LOADED, BROADCAST_SAVED, BROADCAST_ERROR, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, AudioCacheSaver.BROADCAST_SAVED)) {
            filter.addAction(action);
        }
        // Broadcasts carrying the default category only match a filter that lists it; intents
        // without categories match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The service is started before the receiver is registered, so broadcasts sent during
        // start-up are not in heard.
        acs = startCacheService();
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Destroys every service built here, including the helper services runUntil created.
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    /** As a screen does: start the service, bind it and name the cache file. */
    @SuppressWarnings("unchecked")
    private AudioCacheService startCacheService() {
        Intent start = new Intent(ACTION_START, null, app, AudioCacheService.class);
        // buildService runs onCreate and then onStartCommand with the ACTION_START intent, as the
        // system would.
        Service service = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, ++startId).get();
        services.put(AudioCacheService.class.getName(), service);
        // The binder holds the service through serviceReference; the object returned here is the
        // one the tests call directly.
        AudioCacheService bound = ((AudioBinder<AudioCacheService>) service.onBind(start)).serviceReference.get();
        bound.changeCacheFile(MAIN);
        // Any services started meanwhile are run until the queue of started services is empty.
        runUntil(() -> startedServicesRun());
        return bound;
    }

    /** Stops the service, lets its last save run, forgets the maps (a new process) and starts it again. */
    private void restart() {
        // Taken out of services so tearDown does not destroy it a second time and no later started
        // intent is delivered to it.
        services.remove(AudioCacheService.class.getName()).onDestroy();
        // Cleared so the saver broadcast waited for below comes from this destroy, not from an
        // earlier save.
        heard.clear();
        runUntil(() -> heard(AudioCacheSaver.BROADCAST_SAVED) != null);
        // Dropping the registered main map means the new service has to read its state back from
        // the file.
        AudioCacheService.registerCacheMap(MAIN, null);
        acs = startCacheService();
        // The new service's load is done once BROADCAST_LOADED is heard.
        runUntil(() -> heard(BROADCAST_LOADED) != null);
    }

    /** Runs the services the code started (the system's part) and the main looper until done. */
    private void runUntil(BooleanSupplier done) {
        // Ten-second limit; a condition that never holds fails with "timed out" instead of
        // hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Takes the next intent the code under test passed to startService, playing the
            // system's part of starting it.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                String name = started.getComponent().getClassName();
                // Reusing one instance per class keeps its state across starts, as one running
                // service would; a class seen for the first time is built and created from the
                // intent's component name.
                Service service = services.get(name);
                if (service == null) {
                    try {
                        service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create().get();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    services.put(name, service);
                }
                // Each delivery gets a fresh start id, as the system would give.
                service.onStartCommand(started, 0, ++startId);
            } else {
                try {
                    // With nothing to start, a short sleep lets download and saver threads make
                    // progress.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            // Idling the main looper runs posted work and delivers the local broadcasts that heard
            // records.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean startedServicesRun() {
        // peek, unlike get, leaves the queue as it is, so this only checks that no start is
        // pending.
        return shadowOf(app).peekNextStartedService() == null;
    }

    /** The last broadcast heard with that action, or null. */
    private Intent heard(String action) {
        // The last match wins, so after several broadcasts with one action the newest is returned.
        Intent last = null;
        for (Intent intent : heard) {
            if (intent.getAction().equals(action)) {
                last = intent;
            }
        }
        return last;
    }

    /** The statuses broadcast for key, each change once. */
    private List<Status> statuses(String key) {
        List<Status> list = new ArrayList<>();
        for (Intent intent : heard) {
            if (intent.getAction().equals(BROADCAST_STATUS_CHANGE) && key.equals(intent.getStringExtra(EXTRA_FILE))) {
                Status status = Status.valueOf(intent.getStringExtra(EXTRA_STATUS));
                // Only a status that differs from the previous one is added. QUEUED, QUEUED,
                // DOWNLOADING gives [QUEUED, DOWNLOADING], so repeated broadcasts of one status
                // don't break the comparisons.
                if (list.isEmpty() || list.get(list.size() - 1) != status) {
                    list.add(status);
                }
            }
        }
        return list;
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow manager returns the notification posted under this id, or null once it has
        // been cancelled.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private static Intent intent(String action, String uri) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
        // Autoplay is off by default; tests that want it put the extra again, which replaces this
        // value.
        return intent.putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_AUTOPLAY, false);
    }

    private void download(String uri) {
        app.startService(intent(ACTION_DOWNLOAD, uri));
        // A download that never reaches DOWNLOADED fails through runUntil's time limit.
        runUntil(() -> acs.getStatus(uri) == Status.DOWNLOADED);
    }

    private File cachedFile(String uri) {
        // The path comes from the cache item's fileName, resolved by getCachePath, not from the
        // URI.
        return new File(acs.getCachePath(acs.getCacheItem(uri).fileName));
    }

    /** A slow server: a thousand bytes every 50 ms, until the downloader hangs up. */
    static String slowUri() throws IOException {
        // Port 0 lets the system pick a free port; the backlog of 1 and the single accept serve
        // exactly one download.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
        new Thread(() -> {
            // A write that fails after the downloader closes the connection, or an interrupt, just
            // ends the thread; try-with-resources closes both sockets.
            try (ServerSocket s = server; Socket socket = s.accept()) {
                // Content-Length promises 1,000,000 bytes, sent as 1000 writes of 1000 bytes 50 ms
                // apart. A full transfer would take about 50 s, so the download is still running
                // when a test cancels it.
                socket.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 1000000\r\n\r\n".getBytes());
                for (int i = 0; i < 1000; i++) {
                    socket.getOutputStream().write(new byte[1000]);
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
            }
        }).start();
        return "http://localhost:" + server.getLocalPort() + "/slow.mp3";
    }

    @Test
    public void downloadIsCachedWithProgressAndSurvivesARestart() throws Exception {
        // REMOTE is served by the stub server from stubs/www, and that file is compared byte for
        // byte below.
        download(REMOTE);
        // The deduplicated broadcasts must show exactly these three statuses in this order.
        assertEquals(Arrays.asList(Status.QUEUED, Status.DOWNLOADING, Status.DOWNLOADED), statuses(REMOTE));
        File file = cachedFile(REMOTE);
        assertEquals(acs.getCacheDirectory(), file.getParent());
        assertArrayEquals(Files.readAllBytes(new File("stubs/www/media/remote_nasheed.mp3").toPath()), Files.readAllBytes(file.toPath()));
        // The first snapshot taken at a progress broadcast; the live notification is already gone
        // here.
        Notification progress = shownWhileRunning.get(0);
        assertEquals(8430, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("audio_cache", progress.getChannelId());
        // After the download ends the notification is cancelled and the service has left the
        // foreground.
        assertNull(notification());
        assertTrue(shadowOf(acs).isForegroundStopped());

        // The end of the download is saved; resume positions per item, the status and the
        // downloaded flag are saved when the service stops, and loaded when it starts again.
        runUntil(() -> heard(BROADCAST_SAVED) != null);
        acs.setProgress(REMOTE, 61000);
        // An item that was never downloaded still has its resume position kept across the restart.
        acs.setProgress("http://localhost:8765/media/p33_episode_1.mp3", 5000);
        restart();
        assertEquals(Status.DOWNLOADED, acs.getStatus(REMOTE));
        assertTrue(acs.isCached(REMOTE));
        // The reloaded item resolves to the same file in the cache directory.
        assertEquals(file, cachedFile(REMOTE));
        assertEquals(61000, acs.getProgress(REMOTE));
        assertEquals(5000, acs.getProgress("http://localhost:8765/media/p33_episode_1.mp3"));
    }

    @Test
    public void downloadWithAutoplaySendsTheAutoplayIntent() {
        // The autoplay extra carries a PendingIntent for a broadcast; the test waits until that
        // broadcast has been sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        app.startService(intent(ACTION_DOWNLOAD, REMOTE).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, play));
        runUntil(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
        assertTrue(acs.isCached(REMOTE));
    }

    @Test
    public void cancellingARunningDownloadLeavesNoFile() throws Exception {
        String uri = slowUri();
        app.startService(intent(ACTION_DOWNLOAD, uri));
        // The first progress snapshot means the slow transfer is under way.
        runUntil(() -> !shownWhileRunning.isEmpty());
        assertEquals(Status.DOWNLOADING, acs.getStatus(uri));
        assertNotNull(notification());
        acs.cancelDownload(uri);
        runUntil(() -> acs.getStatus(uri) == Status.CANCELLED);
        // Neither the final file nor the partial one with the .part suffix may remain.
        assertFalse(new File(acs.getFilePath(uri)).exists());
        assertFalse(new File(acs.getFilePath(uri) + ".part").exists());
        assertNull(notification());
    }

    @Test
    public void aCachedFileIsReportedAndDeleted() {
        download(REMOTE);
        File file = cachedFile(REMOTE);
        // A second request for a cached URI answers with BROADCAST_ALREADY_IN_CACHE, which names
        // the file's path.
        app.startService(intent(ACTION_DOWNLOAD, REMOTE));
        runUntil(() -> heard(BROADCAST_ALREADY_IN_CACHE) != null);
        assertEquals(file.getPath(), heard(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        // A forced download fetches it again, and the downloader is told to overwrite.
        heard.clear();
        app.startService(intent(ACTION_DOWNLOAD, REMOTE).putExtra(EXTRA_OVERWRITE, true));
        runUntil(() -> acs.getStatus(REMOTE) == Status.DOWNLOADED);
        // The downloader's completion broadcast carries EXTRA_OVERWRITE, which shows the flag
        // reached it.
        assertTrue(heard(FileDownloader.BROADCAST_DOWNLOADED).getBooleanExtra(EXTRA_OVERWRITE, false));

        // ACTION_DELETE must remove the file, report the URI in BROADCAST_DELETED and leave the
        // item no longer cached.
        app.startService(intent(ACTION_DELETE, REMOTE));
        runUntil(() -> heard(BROADCAST_DELETED) != null);
        assertEquals(REMOTE, heard(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(file.exists());
        assertFalse(acs.isCached(REMOTE));

        // A deletion that ends after the service is destroyed is still reported.
        download(REMOTE);
        heard.clear();
        // The delete is asked for and the service destroyed straight away; runUntil still runs the
        // started work, and the broadcast must arrive.
        acs.deleteCachedFile(REMOTE);
        services.remove(AudioCacheService.class.getName()).onDestroy();
        runUntil(() -> heard(BROADCAST_DELETED) != null);
        assertFalse(file.exists());
    }

    @Test
    public void notFoundAndHtmlAnswersEndInErrorWithAMessage() {
        // A 404 and an HTML page served where audio is expected must both end in ERROR.
        for (String uri : Arrays.asList("http://localhost:8765/media/missing.mp3", "http://localhost:8765/7.html")) {
            heard.clear();
            app.startService(intent(ACTION_DOWNLOAD, uri));
            runUntil(() -> acs.getStatus(uri) == Status.ERROR);
            Intent error = heard(BROADCAST_ERROR);
            assertEquals(uri, error.getStringExtra(EXTRA_FROM_URI));
            // The message must name the cause, 404 or the text/html content type; it is also the
            // assertion's failure text.
            assertTrue(error.getStringExtra(EXTRA_ERROR_MESSAGE), error.getStringExtra(EXTRA_ERROR_MESSAGE).contains(uri.endsWith("html") ? "text/html" : "404"));
            assertFalse(new File(acs.getFilePath(uri)).exists());
        }
        assertNull(notification());
    }

    @Test
    public void mergeCacheFoldsTheOtherFileInAndDeletesIt() throws Exception {
        String episode = "http://localhost:8765/media/p33_episode_2.mp3";
        // A separate map with one paused episode is written under the merge name, as another
        // screen's cache would be.
        AudioCacheMap other = new AudioCacheMap(1024, null);
        other.setProgressAndStatus(episode, 7000, Status.PAUSED);
        File otherFile = app.getFileStreamPath(MERGE);
        other.save(otherFile);
        // REMOTE is queued in the main map to check that the merge keeps entries already there.
        acs.setStatus(REMOTE, Status.QUEUED);

        acs.mergeCache(MERGE);
        // Done when the merge file has been loaded and the file itself deleted.
        runUntil(() -> heard(BROADCAST_LOADED) != null && !otherFile.exists());
        assertEquals(MERGE, heard(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertEquals(Status.PAUSED, acs.getStatus(episode));
        assertEquals(7000, acs.getProgress(episode));
        assertEquals(Status.QUEUED, acs.getStatus(REMOTE));
    }

    // The rules the jobs rest on.

    @Test
    public void theNotificationStaysUntilTheLastStartedDownloadEnds() throws Exception {
        // slow stays downloading, queued is asked for while slow runs, and refused is asked for
        // with no network.
        String slow = slowUri(), queued = "http://localhost:8765/media/p33_episode_1.mp3", refused = "http://localhost:8765/media/p33_episode_2.mp3";
        // REMOTE is downloaded first, so asking for it again below hits the cache.
        download(REMOTE);
        app.startService(intent(ACTION_DOWNLOAD, slow));
        app.startService(intent(ACTION_DOWNLOAD, queued));
        app.startService(intent(ACTION_DOWNLOAD, REMOTE));
        runUntil(() -> acs.getStatus(slow) == Status.DOWNLOADING && heard(BROADCAST_ALREADY_IN_CACHE) != null);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the refused request must leave its key at NONE.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.startService(intent(ACTION_DOWNLOAD, refused));
        runUntil(() -> startedServicesRun());
        assertEquals(Status.NONE, acs.getStatus(refused));

        // Cancelling queued while slow still runs must leave the notification up; only cancelling
        // the last started download removes it.
        acs.cancelDownload(queued);
        runUntil(() -> acs.getStatus(queued) == Status.CANCELLED);
        assertNotNull(notification());
        acs.cancelDownload(slow);
        runUntil(() -> acs.getStatus(slow) == Status.CANCELLED);
        assertNull(notification());
    }

    @Test
    public void aQueuedStatusWithoutAJobCanBeCancelled() {
        // A key the map has never seen reports NONE and progress -1.
        String restored = "http://localhost:8765/media/p32_episode_1.mp3";
        assertEquals(Status.NONE, acs.getStatus(restored));
        assertEquals(-1, acs.getProgress(restored));
        // QUEUED is set directly, as a loaded file could leave it, with no download job behind it;
        // cancelDownload must still move it to CANCELLED.
        acs.setStatus(restored, Status.QUEUED);
        assertTrue(acs.isTracked(restored));
        assertFalse(acs.isCached(restored));
        acs.cancelDownload(restored);
        runUntil(() -> acs.getStatus(restored) == Status.CANCELLED);
    }
}
