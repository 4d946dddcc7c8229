/*
 * Exercises the Podcast37432 episode screen with real AudioService and AudioCacheService instances
 * under Robolectric. Setup binds both services, so the screen's bindService calls get these
 * instances' binders. It also fills the static playlist from the resource arrays and makes every
 * media source a one-minute clip recorded in played. runUntil plays the system: it idles the main
 * looper and delivers each started service intent to its service, building the service on first
 * use, until a condition holds or ten seconds pass. Tests drive the screen through clicks and menu
 * items and check its text, the visible button and the services' state.
 */
package net.norvatec.islamsobhianashid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import net.norvatec.islamsobhianashid.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The episode screen of Podcast37432 with its two bound services, the cache's helpers and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37432_EpisodeTest {
    static final String P = "net.norvatec.islamsobhianashid.";
    /**
     * This is the second episode's remote address, which the player streams and the cache uses as
     * its key.
     */
    static final String LESSON_TWO = "http://localhost:8765/media/p32_episode_2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services by class name; runUntil reuses an entry, so a started intent reaches the same
     * instance the screen is bound to.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Every data source the shadow player was asked to open, in order; if it is empty, nothing was
     * played.
     */
    private final List<DataSource> played = new ArrayList<>();
    private ActivityController<Podcast37432_Episode> controller;
    private Podcast37432_Episode screen;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Each delivered intent gets the next start id.
     */
    private int startId;

    @Before
    public void servicesAndFeed() {
        // The host's part: a device with storage, where every source is a one-minute clip for the shadow player.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        audio = (AudioService) bindable(AudioService.class, "audio.action.START");
        cache = (AudioCacheService) bindable(AudioCacheService.class, "AudioCache.action.START");
        Resources r = app.getResources();
        Playlist.Builder builder = new Playlist.Builder("Podcast37432/podcast_playlist_930800_409637_37432", null);
        // The detail class name ties the list to this screen, which the test that opens without
        // the list relies on.
        builder.detailActivityClassName = Podcast37432_Episode.class.getName();
        Podcast37432_PlaylistManager.setCurrentPlaylist(builder.addTracks(r.getStringArray(R.array.Podcast37432_track_files),
                r.getStringArray(R.array.Podcast37432_track_titles), r.getStringArray(R.array.Podcast37432_track_descriptions),
                r.getStringArray(R.array.Podcast37432_track_types)).build());
    }

    @After
    public void stop() {
        // open() sets controller, and every test calls it, so it is never null here.
        controller.pause().stop();
        for (Service service : services.values()) {
            // These services were built without a controller that would destroy them, so onDestroy
            // is called by hand.
            service.onDestroy();
        }
    }

    /** The system's part: bindService hands out the binder of this service. */
    private Service bindable(Class<? extends Service> type, String startAction) {
        Service service = Robolectric.buildService(type).create().get();
        services.put(type.getName(), service);
        Intent start = new Intent(P + startAction, null, app, type);
        // After this, a bindService call with an intent matching start is answered with this
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, new ComponentName(app, type), service.onBind(start));
        return service;
    }

    private void open(int track) {
        controller = Robolectric.buildActivity(Podcast37432_Episode.class,
                new Intent(app, Podcast37432_Episode.class).putExtra("TRACK_INDEX", track)).setup();
        screen = controller.get();
        // A condition that is always true just drains the pending work.
        runUntil(() -> true);
    }

    /** The system's part: the services the code started get their intents, until done. */
    private void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            // The loop ends only when no intent is pending and the condition holds, so intents
            // still queued are delivered before returning.
            if (started == null && done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (started == null) {
                // Yielding gives the cache service's download thread time; whatever it posts to
                // the main looper is picked up on the next pass.
                Thread.yield();
                continue;
            }
            String name = started.getComponent().getClassName();
            try {
                if (!services.containsKey(name)) {
                    // The first start of a class builds and creates its service with the started
                    // intent; later starts reuse it.
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create().get());
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.get(name).onStartCommand(started, 0, ++startId);
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runUntil(() -> true);
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        runUntil(() -> true);
    }

    /** The long-press menu of the player controls, as the screen builds it. */
    private MenuItem contextItem(int id) {
        // The screen fills this menu as it would on a long press of the buttons view.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, screen.findViewById(R.id.buttons), null);
        // findItem gives null for an item the screen did not add in its current state.
        return menu.findItem(id);
    }

    private void choose(int contextItemId) {
        screen.onContextItemSelected(contextItem(contextItemId));
        runUntil(() -> true);
    }

    @Test
    public void showsTheEpisode() {
        open(1);
        assertEquals("Lesson Two", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertTrue(text(R.id.date_text).length() > 0);
        assertEquals("Lesson Two: the second of three.", text(R.id.description_text));
        // 1505 seconds is 25 minutes and 5 seconds, shown as "25:05".
        assertEquals("25:05", text(R.id.time_total));
    }

    @Test
    public void playStreamsItAndPauseRewindAndStopControlIt() {
        open(1);
        click(R.id.play);
        // Streaming plays straight from the remote address, not from a cached file.
        assertEquals(DataSource.toDataSource(LESSON_TWO), played.get(played.size() - 1));
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // idleFor moves the looper clock forward three seconds, so the screen's status and the
        // cache's saved progress can update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Playing", text(R.id.status_text));
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals("Paused", text(R.id.status_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // After three seconds of play, the saved progress is at least 3000.
        assertTrue(cache.getProgress(LESSON_TWO) >= 3000);

        menu(R.id.rewind);
        assertEquals(0, audio.getPosition());
        assertEquals("0:00", text(R.id.time_current));
        menu(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void withDownloadFirstPlayDownloadsThenPlaysFromTheCacheAndDeleteRemovesIt() {
        // The DOWNLOAD mode makes play fetch the file into the cache first instead of playing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(1);
        click(R.id.play);
        // Waiting keeps delivering intents until the cache reports the file.
        runUntil(() -> cache.isCached(LESSON_TWO));
        // Nothing was played during the download.
        assertTrue(played.isEmpty());
        assertEquals("Downloaded", text(R.id.status_text));

        click(R.id.play);
        File file = new File(cache.getFilePath(LESSON_TWO));
        // The second play opens the cached file's path.
        assertEquals(DataSource.toDataSource(file.getPath()), played.get(0));
        assertTrue(audio.isPlaying() && audio.isPlayingFromCache());

        click(R.id.pause);
        // The checks below show that the context item chosen here ends with the cached file
        // removed.
        choose(19);
        runUntil(() -> !cache.isCached(LESSON_TWO));
        assertEquals("Deleted", text(R.id.status_text));
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // The download from this source is still running when the test checks its status.
        String slow = AudioCacheServiceTest.slowUri();
        Playlist.Builder builder = new Playlist.Builder("Podcast37432/slow", null);
        Podcast37432_PlaylistManager.setCurrentPlaylist(builder.addTracks(new String[] {slow}, new String[] {"Slow"},
                new String[] {""}, new String[] {"audio"}).build());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(0);
        click(R.id.play);
        runUntil(() -> cache.getStatus(slow) == Status.DOWNLOADING);
        // While the download runs, item 15 is not in the menu; choosing item 13 leads to the
        // cancelled status checked next.
        assertNull(contextItem(15));
        choose(13);
        runUntil(() -> cache.getStatus(slow) == Status.CANCELLED);
        assertEquals("Download cancelled", text(R.id.status_text));
        assertFalse(new File(cache.getFilePath(slow)).exists());
    }

    @Test
    public void goToCurrentTrackLoadsThePlayingEpisode() {
        open(0);
        click(R.id.play);
        // Stopping the screen leaves the audio service playing track 0.
        controller.pause().stop(); // back to the list, and the third episode tapped
        open(2);
        assertEquals("Lesson Three", text(R.id.title_text));
        // The item is visible because the track playing differs from the one shown.
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());

        menu(R.id.goto_current_track);
        assertEquals("Lesson One", text(R.id.title_text));
        assertEquals("1 of 3", text(R.id.track_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    // The rules the jobs rest on.

    @Test
    public void openedWithoutTheListItTakesUpThePlayingListThatNamesIt() {
        open(1);
        click(R.id.play);
        controller.pause().stop();
        Podcast37432_PlaylistManager.setCurrentPlaylist(null); // as after a restart, from the notification
        // The screen takes up the list the audio service is still playing, since that list names
        // this screen as its detail class.
        open(1);
        assertEquals("Lesson Two", text(R.id.title_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void withoutStorageNothingIsDownloaded() {
        // With storage removed, a play in DOWNLOAD mode shows the storage error toast and leaves
        // the cache status at NONE.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(1);
        click(R.id.play);
        assertEquals(app.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(Status.NONE, cache.getStatus(LESSON_TWO));
    }
}
