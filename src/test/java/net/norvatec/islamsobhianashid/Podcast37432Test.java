/*
 * Exercises the Podcast37432 list screen end to end under Robolectric, playing the system's part
 * by hand. Each service request the screen starts is taken from the shadow application, checked
 * for its action and handed to a new manager. The main looper then runs so the screen receives the
 * manager's broadcast. The tests cover the load-then-expand start, the tap and menu actions,
 * saving on stop, and the autoplay intent handed to the audio service. Every screen opened is kept
 * so it can be paused and stopped after the test.
 */
package net.norvatec.islamsobhianashid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** The list screen of Podcast37432, with its playlist manager and the stub feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37432Test {
    /**
     * This is the action prefix of this screen's manager; only the action name follows it.
     */
    static final String M = "net.norvatec.islamsobhianashid.Podcast37432.PlaylistManager.action.";
    static final String EXTRA = "net.norvatec.islamsobhianashid.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the controller of every screen opened, in order, so stopScreens can stop each one.
     */
    private final List<ActivityController<Podcast37432>> opened = new ArrayList<>();

    private ActivityController<Podcast37432> open() {
        opened.add(Robolectric.buildActivity(Podcast37432.class).setup());
        return opened.get(opened.size() - 1);
    }

    /** The screens stop, so no receiver outlives the test. */
    @After
    public void stopScreens() {
        for (ActivityController<Podcast37432> controller : opened) {
            // Pause comes before stop, as in the real lifecycle.
            controller.pause().stop();
        }
    }

    /** The system's part: the manager runs the request the screen started, and its broadcast arrives. */
    private Intent runManager(String action) {
        // getNextStartedService takes the oldest pending request, so calls must follow the order
        // in which the screen started them; the assert fails on any other action.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(M + action, request.getAction());
        // The playlist the manager works on is static, so a new instance for each request sees
        // what earlier ones left.
        Robolectric.buildService(Podcast37432_PlaylistManager.class).create().get().onHandleIntent(request);
        // This delivers the manager's broadcast to the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    private static RecyclerView rows(Podcast37432 list) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // A RecyclerView creates no row views until it is measured and laid out; 480 by 800 leaves
        // room for all three rows, so getChildAt(1) exists.
        recycler.measure(480, 800);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    @Test
    public void listsTheFeedAndOpensTheTappedEpisode() {
        ActivityController<Podcast37432> controller = open();
        Podcast37432 list = controller.get();
        // The first LOAD accepts a saved file up to 86400000 ms, one day, old; with no file yet,
        // the screen asks for EXPAND next.
        assertEquals(86400000L, runManager("LOAD").getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
        runManager("EXPAND");
        RecyclerView recycler = rows(list);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Lesson Two", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_title)).getText().toString());

        recycler.getChildAt(1).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast37432_Episode.class.getName(), started.getComponent().getClassName());
        // The tapped row's index travels as TRACK_INDEX.
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
        Playlist handed = Podcast37432_PlaylistManager.getCurrentPlaylist();
        // Before starting the episode screen, the list screen writes that screen's class name into
        // the shared playlist.
        assertEquals(Podcast37432_Episode.class.getName(), handed.activityClassName);

        // Stopped, it saves the list; started again, it keeps it.
        controller.pause().stop();
        // Stopping the screen started a SAVE request, run here.
        runManager("SAVE");
        controller.restart();
        // After a restart the screen still holds the list, so it requests nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aSavedListIsShownAndRefreshFetchesTheFeedAgain() {
        open();
        runManager("LOAD");
        runManager("EXPAND"); // and saved

        Podcast37432 list = open().get();
        // A second screen loads the file the first one saved; the file is fresh, so no EXPAND
        // follows.
        runManager("LOAD");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(3, rows(list).getAdapter().getItemCount());

        // Refresh ignores the saved list and asks for EXPAND again.
        shadowOf(list).clickMenuItem(R.id.refresh);
        runManager("EXPAND");
        assertEquals(3, rows(list).getAdapter().getItemCount());
    }

    @Test
    public void theAutoplayIntentHasTheSavedListLoadedAndPlaysTheTrack() {
        // Every source is reported as a 60000 ms clip, so the shadow player can prepare and play
        // it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        open();
        runManager("LOAD");
        runManager("EXPAND"); // and saved
        Playlist list = Podcast37432_PlaylistManager.getCurrentPlaylist();
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // getSavedIntent gives the Intent carried by the pending intent that createAutoplayIntent
        // builds for track 2.
        audio.onStartCommand(shadowOf(Podcast37432.createAutoplayIntent(app, list, 2, "Lesson Three", 7)).getSavedIntent(), 0, 1);
        // Autoplay's LOAD asks with a max age of 0, unlike the list screen's one day.
        assertEquals(0, runManager("LOAD").getLongExtra(EXTRA + "MAX_AGE_MILLISECS", -1));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the load's broadcast has run, the service is playing track 2 with its title as the
        // now-playing text.
        assertEquals(2, audio.trackIndex);
        assertTrue(audio.isPlaying());
        assertEquals("Lesson Three", audio.getNowPlayingText());
        audio.onDestroy();
    }

    @Test
    public void upOpensTheHomeScreen() {
        Podcast37432 list = open().get();
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
