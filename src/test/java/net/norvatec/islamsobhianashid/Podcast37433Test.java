package net.norvatec.islamsobhianashid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import net.norvatec.islamsobhianashid.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Podcast37433's episode list and episode screen, with the bound services, the manager and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37433Test {
    static final String P = "net.norvatec.islamsobhianashid.";
    static final String EP1 = "http://localhost:8765/media/p33_episode_1.mp3", EP2 = "http://localhost:8765/media/p33_episode_2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final List<String> managerSaid = new ArrayList<>();
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Podcast37433> listController;
    private int startId;

    @Before
    public void host() {
        // The host's part: every episode is a one-minute clip for the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast37433_cache.dat", null);
        Podcast37433_PlaylistManager.setSharedPlaylist(null);
        audio = (AudioService) service(AudioService.class, "audio.action.START", "audio.action.PLAY");
        cache = (AudioCacheService) service(AudioCacheService.class, "AudioCache.action.START");
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(P + "Podcast37433.PlaylistManager.broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                managerSaid.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void end() {
        for (Service s : services.values()) {
            s.onDestroy();
        }
    }

    private Service service(Class<? extends Service> type, String... boundBy) {
        Service s = Robolectric.buildService(type).create().get();
        services.put(type.getName(), s);
        for (String action : boundBy) {
            Intent intent = new Intent(P + action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), s.onBind(intent));
        }
        return s;
    }

    /** The system's part: runs the services the app started, and the main looper, until done. */
    private void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                sleep();
                continue;
            }
            String name = started.getComponent().getClassName();
            if (!services.containsKey(name)) {
                try {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create().get());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            services.get(name).onStartCommand(started, 0, ++startId);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void settle() {
        runUntil(() -> shadowOf(app).peekNextStartedService() == null);
    }

    private void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static RecyclerView recycler(Podcast37433 list) {
        return list.findViewById(R.id.recycler);
    }

    private Podcast37433 openList() {
        listController = Robolectric.buildActivity(Podcast37433.class).setup();
        Podcast37433 list = listController.get();
        runUntil(() -> recycler(list).getAdapter() != null && recycler(list).getChildCount() == 3);
        settle();
        return list;
    }

    /** Taps the row, as the list opens the episode screen, the list going to the back. */
    private Podcast37433_Episode openEpisode(Podcast37433 list, int row) {
        recycler(list).getChildAt(row).performClick();
        listController.pause().stop();
        Podcast37433_Episode episode = Robolectric.buildActivity(Podcast37433_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        settle();
        return episode;
    }

    private static MenuItem menuItem(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void click(Activity activity, int menuItemId) {
        shadowOf(activity).clickMenuItem(menuItemId);
        settle();
    }

    /** Long-presses the view: the titles of the context menu it offers. */
    private static List<String> longPress(View view) {
        assertTrue(view.performLongClick());
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private void choose(View view, String title) {
        int index = longPress(view).indexOf(title);
        assertTrue(title, index >= 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(index);
        settle();
    }

    private SeekBar seekBar(Activity activity) {
        return activity.findViewById(R.id.seekbar);
    }

    @Test
    public void theListExpandsTheFeedFirstLoadsItsFileAfterAndRefreshExpandsAgain() {
        Podcast37433 list = openList();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), managerSaid);
        assertEquals("Episode Two", ((TextView) recycler(list).getChildAt(1).findViewById(R.id.row_title)).getText());
        listController.pause().stop().destroy();
        managerSaid.clear();

        list = openList();
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), managerSaid);
        MenuItem refresh = menuItem(list, R.id.refresh);
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        runUntil(() -> managerSaid.contains("PLAYLIST_EXPANDED"));
        assertNull(refresh.getActionView());
        assertEquals(3, recycler(list).getAdapter().getItemCount());

        click(list, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals("ONE_TRACK", list.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));

        click(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        click(list, android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingAnEpisodeShowsItsScreenAndUpFinishesIt() {
        Podcast37433_Episode episode = openEpisode(openList(), 0);
        assertEquals("Episode One", text(episode, R.id.title_text));
        assertEquals("1 of 3", text(episode, R.id.track_text));
        assertEquals("Sep 2, 2024", text(episode, R.id.date_text));
        assertEquals("Episode One: the first of three.", text(episode, R.id.description_text));
        assertEquals("12:30", text(episode, R.id.time_total));
        click(episode, android.R.id.home);
        assertTrue(episode.isFinishing());
    }

    @Test
    public void playStreamsPauseBlinksRewindGoesBackAndStopStops() {
        Podcast37433_Episode episode = openEpisode(openList(), 0);
        episode.findViewById(R.id.play).performClick();
        assertEquals("Streaming", text(episode, R.id.status_text));
        runUntil(() -> audio.isPlaying());
        assertTrue(audio.isStreaming());
        idleFor(2000);
        assertEquals("0:02", text(episode, R.id.time_current));
        assertEquals(2000, seekBar(episode).getProgress(), 100);

        episode.findViewById(R.id.pause).performClick();
        runUntil(() -> audio.isPaused());
        View time = episode.findViewById(R.id.time_current);
        boolean hidden = false;
        for (int i = 0; i < 4 && !hidden; i++) {
            idleFor(300);
            hidden = time.getVisibility() == View.INVISIBLE;
        }
        assertTrue("the time blinks", hidden);

        click(episode, R.id.rewind);
        assertEquals(0, audio.getPosition());
        assertEquals(0, seekBar(episode).getProgress());
        assertEquals(0, cache.getProgress(EP1));

        click(episode, R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }
}
