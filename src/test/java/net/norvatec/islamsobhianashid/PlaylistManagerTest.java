/*
 * Drives the playlist manager services of three screens directly through onHandleIntent and checks
 * the outcome of each job (load, expand, save, cancel) through the local broadcasts a receiver
 * collects. Each manager keeps its playlist in a static field, so listen() resets all three before
 * every test and the tests read results back through static getters. Broadcasts reach the receiver
 * only once the main looper runs, which last() does before reading the newest one. Two tests point
 * the Podcast37433 feed entry at a closed or silent local socket to reach the error and cancel
 * paths.
 */
package net.norvatec.islamsobhianashid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** The playlist managers' jobs: LOAD, EXPAND, SAVE and CANCEL, reported as local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * This is the prefix of every action; a full action is P + screen + ".PlaylistManager.action."
     * or ".broadcast." + a name.
     */
    static final String P = "net.norvatec.islamsobhianashid.";
    /**
     * Unlike actions, extras share one prefix across screens, so one STATUS key serves every
     * manager's broadcasts.
     */
    static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * This is the id the Podcast37433 playlist starts with; the expand test checks that expansion
     * keeps it.
     */
    static final String ID33 = "Podcast37433/podcast_playlist_930800_409637_37433";

    /**
     * Every intent the receiver got, in delivery order; last() reads only the final one.
     */
    private final List<Intent> received = new ArrayList<>();
    private Context context;

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // An intent with no categories still matches a filter that lists CATEGORY_DEFAULT, so
        // plain broadcasts get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Three screens times five outcomes gives fifteen actions, so a broadcast from any manager
        // in any test lands in received.
        for (String screen : new String[] {"Audio495835", "Podcast37433", "Podcast37432"}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(P + screen + ".PlaylistManager.broadcast." + b);
            }
        }
        // LocalBroadcastManager queues delivery on the main looper instead of calling the receiver
        // at once, which is why last() idles the looper first.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // These playlists are static and would otherwise keep what an earlier test left.
        // Podcast37433 starts from an empty list carrying ID33.
        Audio495835_PlaylistManager.setPlaylist(null);
        Podcast37432_PlaylistManager.setCurrentPlaylist(null);
        Podcast37433_PlaylistManager.setSharedPlaylist(podcast37433());
    }

    /**
     * Only the id is set, so this list has no items; the cancel test relies on its size still
     * being 0 afterwards.
     */
    private static Playlist podcast37433() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = ID33;
        return builder.build();
    }

    /** The last broadcast, as "<what>:<STATUS extra>" */
    private String last() {
        // Without this the queued deliveries have not run, received may be empty, and get(-1)
        // would throw.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = received.get(received.size() - 1);
        String action = intent.getAction();
        // For example, an action ending ".broadcast.PLAYLIST_EXPANDED" with no STATUS extra gives
        // "PLAYLIST_EXPANDED:null".
        return action.substring(action.lastIndexOf('.') + 1) + ":" + intent.getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Builds an EXPAND request that names the screen's four string arrays by resource id, found by
     * name; for example, "Podcast37433_track_files" for FILES. getIdentifier gives 0 for a name it
     * cannot find.
     */
    private static Intent expand(String screen, Class<?> manager, String file) {
        Context c = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(P + screen + ".PlaylistManager.action.EXPAND", null, c, manager);
        for (String[] pair : new String[][] {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
            intent.putExtra(EXTRA + pair[0] + "_RES_ID",
                c.getResources().getIdentifier(screen + "_track_" + pair[1], "array", c.getPackageName()));
        }
        // A non-null file both names the target and sets SAVE_AFTER_EXPANDING. The last broadcast
        // is then PLAYLIST_SAVED instead of PLAYLIST_EXPANDED, as the expand-then-load test shows.
        return intent.putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", file != null);
    }

    /**
     * Builds a LOAD request for "<screen>_playlist.json" that accepts the file only if it was
     * saved within maxAge milliseconds.
     */
    private static Intent load(String screen, Class<?> manager, long maxAge) {
        return new Intent(P + screen + ".PlaylistManager.action.LOAD", null, RuntimeEnvironment.getApplication(), manager)
            .putExtra(EXTRA + "FILENAME", screen + "_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void loadingAMissingFileIsNotFound() {
        Audio495835_PlaylistManager manager = Robolectric.buildService(Audio495835_PlaylistManager.class).create().get();
        // Nothing has been saved under this name, so the load reports NOT_FOUND, and getStatus
        // gives the same status afterwards.
        manager.onHandleIntent(Audio495835_PlaylistManager.createLoadIntent(manager, "Audio495835_playlist.json"));
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", last());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio495835_PlaylistManager.getStatus(manager));
    }

    @Test
    public void expandingTurnsTheFeedIntoItsEpisodes() {
        // create() runs onCreate, and onHandleIntent runs on the test thread, so the job is
        // finished before the next line.
        Podcast37433_PlaylistManager manager = Robolectric.buildService(Podcast37433_PlaylistManager.class).create().get();
        manager.onHandleIntent(expand("Podcast37433", Podcast37433_PlaylistManager.class, null));
        assertEquals("PLAYLIST_EXPANDED:null", last());
        Playlist playlist = Podcast37433_PlaylistManager.getSharedPlaylist();
        assertEquals(ID33, playlist.id);
        // The single feed entry of the empty starting list turns into three episodes with the
        // titles, durations and addresses checked below.
        assertEquals(3, playlist.size());
        String[] titles = {"Episode One", "Episode Two", "Episode Three"};
        int[] durations = {750, 1505, 3600};
        for (int i = 0; i < 3; i++) {
            AudioItem episode = playlist.getItem(i);
            assertEquals(titles[i], episode.title);
            assertEquals(durations[i], episode.duration);
            assertEquals("http://localhost:8765/media/p33_episode_" + (i + 1) + ".mp3", episode.uri);
        }
        assertEquals("Mon, 16 Sep 2024 08:00:00 +0000", playlist.getItem(2).date);
    }

    @Test
    public void theAudioServiceIsHandedTheExpandedList() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        // The Builder takes an id and a title, here null; the service is handed this same object
        // next.
        Audio495835_PlaylistManager.setPlaylist(new Playlist.Builder("Audio495835/list", null).build());
        service.setPlaylist(Audio495835_PlaylistManager.getPlaylist());
        Robolectric.buildService(Audio495835_PlaylistManager.class).create().get()
            .onHandleIntent(expand("Audio495835", Audio495835_PlaylistManager.class, null));
        assertEquals("PLAYLIST_EXPANDED:null", last());
        // assertSame shows the service and the manager end up with one object, whatever the
        // manager did with the list it started from.
        assertSame(Audio495835_PlaylistManager.getPlaylist(), service.getPlaylist());
        // Expanding Audio495835's arrays gives six items.
        assertEquals(6, service.getPlaylist().size());

        Podcast37432_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("Podcast37432/list", null).build());
        service.setPlaylist(Podcast37432_PlaylistManager.getCurrentPlaylist());
        Robolectric.buildService(Podcast37432_PlaylistManager.class).create().get()
            .onHandleIntent(expand("Podcast37432", Podcast37432_PlaylistManager.class, null));
        assertEquals("PLAYLIST_EXPANDED:null", last());
        assertSame(Podcast37432_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(3, service.getPlaylist().size());

        // Podcast37433's list is the empty one listen() set, so expansion starts from the list
        // with ID33.
        service.setPlaylist(Podcast37433_PlaylistManager.getSharedPlaylist());
        Robolectric.buildService(Podcast37433_PlaylistManager.class).create().get()
            .onHandleIntent(expand("Podcast37433", Podcast37433_PlaylistManager.class, null));
        assertEquals("PLAYLIST_EXPANDED:null", last());
        assertSame(Podcast37433_PlaylistManager.getSharedPlaylist(), service.getPlaylist());
        assertEquals(3, service.getPlaylist().size());
        // Destroying the controller shuts the audio service down after the test.
        controller.destroy();
    }

    @Test
    public void anExpandedAndSavedListLoadsBack() {
        Podcast37432_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("Podcast37432/list", null).build());
        Podcast37432_PlaylistManager manager = Robolectric.buildService(Podcast37432_PlaylistManager.class).create().get();
        // Passing a filename makes the expansion save as well, and only PLAYLIST_SAVED is reported
        // for it.
        manager.onHandleIntent(expand("Podcast37432", Podcast37432_PlaylistManager.class, "Podcast37432_playlist.json"));
        assertEquals("PLAYLIST_SAVED:null", last());
        Playlist expanded = Podcast37432_PlaylistManager.getCurrentPlaylist();

        // With the static list cleared, what the getter gives below can only come from the file.
        Podcast37432_PlaylistManager.setCurrentPlaylist(null);
        // The file was written moments ago, so a 60000 ms max age accepts it.
        manager.onHandleIntent(load("Podcast37432", Podcast37432_PlaylistManager.class, 60000));
        assertEquals("PLAYLIST_LOADED:null", last());
        Playlist loaded = Podcast37432_PlaylistManager.getCurrentPlaylist();
        // The id set before expanding is stored in the file and comes back.
        assertEquals("Podcast37432/list", loaded.id);
        assertEquals(3, loaded.size());
        assertEquals(expanded.getItem(2).uri, loaded.getItem(2).uri);
    }

    @Test
    public void saveThenLoadGivesTheSameListAndOldFilesAreStale() throws Exception {
        // This list is built from the resource arrays through the Context overload, and after
        // saving and loading it holds five items, against the six the expansion above produced.
        Playlist.Builder builder = new Playlist.Builder(context).addTracks(context, R.array.Audio495835_track_files,
            R.array.Audio495835_track_titles, R.array.Audio495835_track_descriptions, R.array.Audio495835_track_types);
        builder.id = "Audio495835/playlist_930800_409637_495835";
        Audio495835_PlaylistManager.setPlaylist(builder.build());
        Audio495835_PlaylistManager manager = Robolectric.buildService(Audio495835_PlaylistManager.class).create().get();
        // SAVE needs only a filename: it writes whichever playlist is held in the static field.
        manager.onHandleIntent(new Intent(P + "Audio495835.PlaylistManager.action.SAVE")
            .putExtra(EXTRA + "FILENAME", "Audio495835_playlist.json"));
        assertEquals("PLAYLIST_SAVED:null", last());

        Audio495835_PlaylistManager.setPlaylist(null);
        manager.onHandleIntent(load("Audio495835", Audio495835_PlaylistManager.class, 60000));
        assertEquals("PLAYLIST_LOADED:null", last());
        Playlist loaded = Audio495835_PlaylistManager.getPlaylist();
        assertEquals(5, loaded.size());
        assertEquals("nasheed_1.mp3", loaded.getItem(0).uri);
        assertEquals(AudioItem.Type.STREAM, loaded.getItem(3).type);

        // Sleeping 20 ms makes the file older than the 10 ms max age used next. Saved at t and
        // loaded at t+20 or later, the age is at least 20 > 10, so the load reports STALE.
        Thread.sleep(20);
        manager.onHandleIntent(load("Audio495835", Audio495835_PlaylistManager.class, 10));
        assertEquals("PLAYLIST_NOT_LOADED:STALE", last());
        // A saved time that lies ahead is stale as well.
        try (FileOutputStream out = context.openFileOutput("Audio495835_playlist.json", 0)) {
            // The timestamp is one minute ahead and the playlist object is empty. Even a one-day
            // max age rejects it, so a negative age counts as stale, not fresh.
            out.write(("{\"timestamp\":" + (System.currentTimeMillis() + 60000) + ",\"playlist\":{}}").getBytes());
        }
        manager.onHandleIntent(load("Audio495835", Audio495835_PlaylistManager.class, 86400000));
        assertEquals("PLAYLIST_NOT_LOADED:STALE", last());
    }

    /** Podcast37433's manager with its feed entry pointed at another address. */
    public static class FeedAt extends Podcast37433_PlaylistManager {
        /**
         * The field is static because Robolectric creates the service instance itself, so the test
         * cannot pass the address any other way; set it before the service runs.
         */
        static String feed;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // The new Resources shares the base's assets, display metrics and configuration, so
            // only the overridden lookup differs.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return id == R.array.Podcast37433_track_files ? new String[] {feed} : super.getStringArray(id);
                }
            };
        }
    }

    @Test
    public void aServerThatIsDownEndsInErrorExpanding() throws Exception {
        // Port 0 picks a free port, and closing the socket leaves a port that refuses connections,
        // so fetching the feed fails at once.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        FeedAt.feed = "http://localhost:" + closed.getLocalPort() + "/feeds/podcast37433.xml";
        FeedAt manager = Robolectric.buildService(FeedAt.class).create().get();
        // The request still names Podcast37433's arrays; FeedAt swaps only the files array.
        manager.onHandleIntent(expand("Podcast37433", FeedAt.class, null));
        assertEquals("ERROR:ERROR_EXPANDING", last());
    }

    @Test
    public void cancelDuringAnExpansionEndsInCancelledExpanding() throws Exception {
        // The socket listens but never answers, so the manager's feed request waits until
        // something ends it.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            FeedAt.feed = "http://localhost:" + silent.getLocalPort() + "/feeds/podcast37433.xml";
            FeedAt manager = Robolectric.buildService(FeedAt.class).create().get();
            // The expansion blocks on the read, so it runs on its own thread while the test sends
            // the cancel.
            Thread worker = new Thread(() -> manager.onHandleIntent(expand("Podcast37433", FeedAt.class, null)));
            worker.start();
            // accept returns only after the manager has connected, so the cancel below surely
            // arrives during the expansion, not before it.
            try (Socket request = silent.accept()) {
                // The feed request has arrived and waits for an answer that never comes.
                manager.onStartCommand(new Intent(Podcast37433_PlaylistManager.ACTION_CANCEL), 0, 2);
                // The five-second limit keeps a worker that never returns from holding up the
                // test.
                worker.join(5000);
            }
            assertEquals("ERROR:CANCELLED_EXPANDING", last());
            // The shared list is still the empty one from listen(), so nothing from the cancelled
            // expansion was kept.
            assertEquals(0, Podcast37433_PlaylistManager.getSharedPlaylist().size());

            // The cancel also holds for an expansion handled after it, reported once.
            int before = received.size();
            manager.onHandleIntent(expand("Podcast37433", FeedAt.class, null));
            assertEquals("ERROR:CANCELLED_EXPANDING", last());
            assertEquals(before + 1, received.size());
            // readStatus shows the cancel still holds after the second request.
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast37433_PlaylistManager.readStatus(manager));
        }
    }
}
