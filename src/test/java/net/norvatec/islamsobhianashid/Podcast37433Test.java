/*
 * Drives the podcast list and episode screens end to end under Robolectric, with the test acting
 * as the system. host() marks storage as mounted, makes every clip one minute long and registers
 * both cache map names and the shared playlist as null. It then creates the audio and cache
 * services, binds their actions to those instances and starts recording the playlist manager's
 * broadcasts. runUntil() idles the main looper and passes each started-service intent to its
 * instance, building unknown services on demand, so any action that starts a service must be
 * followed by it or by settle(). end() closes the screens, then the recorder, then every service.
 */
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
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Podcast37433's episode list and episode screen, with the bound services, the manager and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37433Test {
    /**
     * Package prefix added to the short action names and to the preference file name, so
     * "audio.action.PLAY" becomes the full intent action.
     */
    static final String P = "net.norvatec.islamsobhianashid.";
    /**
     * Addresses of episodes one and two; they are the keys for the cache service's status,
     * progress and file lookups, and episode three's address is written inline where a test needs
     * it.
     */
    static final String EP1 = "http://localhost:8765/media/p33_episode_1.mp3", EP2 = "http://localhost:8765/media/p33_episode_2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service instance keyed by class name, whether built in host() or on its first start in
     * runUntil(); end() destroys each one.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Last segment of each manager broadcast in arrival order; tests compare whole lists, so an
     * extra or repeated broadcast fails them.
     */
    private final List<String> managerSaid = new ArrayList<>();
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Podcast37433> listController;
    private ActivityController<Podcast37433_Episode> episodeController;
    /**
     * Pre-incremented before each onStartCommand, so the first start gets id 1 and ids keep rising
     * across the test.
     */
    private int startId;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Keeps only what follows the last dot, so ".../broadcast.PLAYLIST_LOADED" is recorded
            // as "PLAYLIST_LOADED".
            managerSaid.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    @Before
    public void host() {
        // The host's part: storage is mounted, and every episode is a one-minute clip for the shadow player.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaInfo takes the duration, 60000 ms, and the preparation delay, 0, so every source
        // prepares without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // These static registrations outlive a single test in the same JVM, so they are set here
        // before either service is created.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast37433_cache.dat", null);
        Podcast37433_PlaylistManager.setSharedPlaylist(null);
        // bindService calls that use these actions receive this instance's binder instead of a
        // fresh service.
        audio = (AudioService) service(AudioService.class, "audio.action.START", "audio.action.PLAY");
        cache = (AudioCacheService) service(AudioCacheService.class, "AudioCache.action.START");
        String manager = P + "Podcast37433.PlaylistManager.broadcast.";
        // Only the three manager outcomes reach managerSaid, so the tests' list comparisons see
        // nothing else.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter(manager + "PLAYLIST_LOADED", manager + "PLAYLIST_NOT_LOADED", manager + "PLAYLIST_EXPANDED"));
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        // A broadcast matches only if all its categories are in the filter, so adding
        // CATEGORY_DEFAULT also admits intents that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }

    @After
    public void end() {
        // The screens and the recorder leave the app-wide broadcast manager.
        for (ActivityController<?> controller : Arrays.asList(listController, episodeController)) {
            if (controller != null) {
                controller.close();
            }
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Services go last, after the screens that bound them are closed.
        for (Service s : services.values()) {
            s.onDestroy();
        }
    }

    private Service service(Class<? extends Service> type, String... boundBy) {
        // Created directly instead of started, so a later start intent finds it in services and
        // only gets onStartCommand.
        Service s = Robolectric.buildService(type).create().get();
        services.put(type.getName(), s);
        for (String action : boundBy) {
            // An explicit intent with the full action and the service class; a bind request must
            // match it to be given this instance's binder.
            Intent intent = new Intent(P + action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), s.onBind(intent));
        }
        return s;
    }

    /** The system's part: runs the services the app started, and the main looper, until done. */
    private void runUntil(BooleanSupplier done) {
        // A ten-second wall-clock limit; the looper is idled before every check, so work already
        // queued counts before the deadline.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs posted callbacks, including results that background threads posted,
            // before done is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Taking the next started service removes it from the queue, so each start intent
            // reaches onStartCommand once.
            Intent started = shadowOf(app).getNextStartedService();
            // No start is pending and the condition is still false, so the work is on another
            // thread; a 5 ms sleep lets it progress.
            if (started == null) {
                sleep();
                continue;
            }
            String name = started.getComponent().getClassName();
            // A service the app starts but host() did not build is created from its class name
            // with the start intent and kept for later starts.
            if (!services.containsKey(name)) {
                try {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create().get());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Flags are 0 and the start id grows by one per delivery.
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
        // peek leaves the intent queued, so runUntil still delivers it; because the looper is
        // idled before each check, starts caused by queued callbacks are delivered too.
        runUntil(() -> shadowOf(app).peekNextStartedService() == null);
    }

    private void idleFor(int ms) {
        // Moves the main looper clock ahead by ms and runs the delayed posts that fall due in that
        // window; service starts are not delivered here.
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
        // Waits for the adapter and three rows, one per episode, then lets any pending service
        // starts finish.
        runUntil(() -> recycler(list).getAdapter() != null && recycler(list).getChildCount() == 3);
        settle();
        return list;
    }

    /** Taps the row, as the list opens the episode screen, the list going to the back. */
    private Podcast37433_Episode openEpisode(Podcast37433 list, int row) {
        // The click records the start intent; the list is paused and stopped as a screen behind
        // another would be, and the same intent builds the episode screen.
        recycler(list).getChildAt(row).performClick();
        listController.pause().stop();
        episodeController = Robolectric.buildActivity(Podcast37433_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        settle();
        return episodeController.get();
    }

    private static MenuItem menuItem(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void click(Activity activity, int menuItemId) {
        // The click goes through the activity's options item handling; settle then delivers any
        // service starts it caused.
        shadowOf(activity).clickMenuItem(menuItemId);
        settle();
    }

    /** Long-presses the view: the titles of the context menu it offers. */
    private static List<String> longPress(View view) {
        // The long click must be handled and must show a dialog listing MenuItems; titles keep
        // menu order, because the tests compare them exactly.
        assertTrue(view.performLongClick());
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private void choose(View view, String title) {
        // Long-presses again to reopen the menu, then clicks the entry at the title's position in
        // the newest dialog.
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
        // Destroying the list and clearing the record lets the second opening's broadcasts be
        // checked on their own.
        listController.pause().stop().destroy();
        managerSaid.clear();

        list = openList();
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), managerSaid);
        MenuItem refresh = menuItem(list, R.id.refresh);
        // No settle here: the refresh item holds an action view while the expansion is pending,
        // and it is gone once EXPANDED has arrived.
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        runUntil(() -> managerSaid.contains("PLAYLIST_EXPANDED"));
        assertNull(refresh.getActionView());
        assertEquals(3, recycler(list).getAdapter().getItemCount());

        // Single-track repeat sets the service's mode and also stores ONE_TRACK in the
        // SoundBoardActivity preference file.
        click(list, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals("ONE_TRACK", list.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));

        click(list, R.id.preferences);
        // Preferences and Up only record a started activity; neither screen is built here.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        click(list, android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingAnEpisodeShowsItsScreenAndUpFinishesIt() {
        Podcast37433_Episode episode = openEpisode(openList(), 0);
        assertEquals("Episode One", text(episode, R.id.title_text));
        // The track number counts from 1 over the three episodes.
        assertEquals("1 of 3", text(episode, R.id.track_text));
        assertEquals("Sep 2, 2024", text(episode, R.id.date_text));
        assertEquals("Episode One: the first of three.", text(episode, R.id.description_text));
        // 12:30 is not the one-minute length set in host(), so before playback the total is not
        // taken from the player.
        assertEquals("12:30", text(episode, R.id.time_total));
        click(episode, android.R.id.home);
        assertTrue(episode.isFinishing());
    }

    @Test
    public void playStreamsPauseBlinksRewindGoesBackAndStopStops() {
        Podcast37433_Episode episode = openEpisode(openList(), 0);
        episode.findViewById(R.id.play).performClick();
        // The status changes at the click, before the service is playing.
        assertEquals("Streaming", text(episode, R.id.status_text));
        runUntil(() -> audio.isPlaying());
        assertTrue(audio.isStreaming());
        // Two seconds of looper time show as 0:02 and as about 2000 on the bar, within 100, so the
        // bar counts milliseconds.
        idleFor(2000);
        assertEquals("0:02", text(episode, R.id.time_current));
        assertEquals(2000, seekBar(episode).getProgress(), 100);

        episode.findViewById(R.id.pause).performClick();
        runUntil(() -> audio.isPaused());
        View time = episode.findViewById(R.id.time_current);
        boolean hidden = false;
        // Up to four 300 ms steps, 1.2 s in all, looking for a moment when the paused time is
        // invisible.
        for (int i = 0; i < 4 && !hidden; i++) {
            idleFor(300);
            hidden = time.getVisibility() == View.INVISIBLE;
        }
        assertTrue("the time blinks", hidden);

        // Rewind resets the service position, the bar and the cache service's saved progress for
        // episode one.
        click(episode, R.id.rewind);
        assertEquals(0, audio.getPosition());
        assertEquals(0, seekBar(episode).getProgress());
        assertEquals(0, cache.getProgress(EP1));

        click(episode, R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void withDownloadFirstChosenPlayDownloadsAndThenPlaysFromTheCache() {
        Podcast37433_Episode episode = openEpisode(openList(), 0);
        // The play mode is changed through the real preferences screen while the episode is
        // stopped; the episode is then restarted and resumed, and settle runs any starts this
        // caused.
        click(episode, R.id.preferences);
        Intent prefs = shadowOf(episode).getNextStartedActivity();
        episodeController.pause().stop();
        ActivityController<PodcastPreferences> settings = Robolectric.buildActivity(PodcastPreferences.class, prefs).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.get().getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue(PlayerType.DOWNLOAD.name());
        settings.pause().stop().destroy();
        episodeController.restart().resume();
        settle();

        List<String> seen = new ArrayList<>();
        ProgressBar bar = episode.findViewById(R.id.download_progress);
        // Each progress broadcast records the status, then progress/max; the first entry must be a
        // Downloading line for 8.4 kB with a bar whose max is 8.
        BroadcastReceiver progress = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                seen.add(text(episode, R.id.status_text) + " " + bar.getProgress() + "/" + bar.getMax());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(progress, filter(FileDownloader.BROADCAST_PROGRESS));
        episode.findViewById(R.id.play).performClick();
        runUntil(() -> "Downloaded".equals(text(episode, R.id.status_text)));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progress);
        assertTrue(seen.toString(), seen.get(0).matches("Downloading .+ of 8.4\\s?kB \\d/8"));
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(cache.isCached(EP1));
        // In download-first mode the play button only downloads; the service stays stopped until
        // play is pressed again.
        assertTrue(audio.isStopped());

        episode.findViewById(R.id.play).performClick();
        assertEquals("Playing", text(episode, R.id.status_text));
        runUntil(() -> audio.isPlaying());
        assertTrue(audio.isPlayingFromCache());
    }

    @Test
    public void longPressOnTheControlsOffersWhatTheStateAllowsAndEachWorks() {
        Podcast37433_Episode episode = openEpisode(openList(), 0);
        View controls = episode.findViewById(R.id.buttons);
        // An episode that is stopped and not cached offers only Stream.
        assertEquals(Arrays.asList("Stream"), longPress(controls));
        choose(controls, "Stream");
        runUntil(() -> audio.isPlaying());
        idleFor(3000);
        // While playing, Pause, Stop and Rewind follow Stream.
        assertEquals(Arrays.asList("Stream", "Pause", "Stop", "Rewind"), longPress(controls));
        choose(controls, "Pause");
        assertTrue(audio.isPaused());
        // Paused, this screen drops Stream, while the list's menu keeps it in the same state.
        assertEquals(Arrays.asList("Stop", "Rewind"), longPress(controls));
        choose(controls, "Rewind");
        assertEquals(0, audio.getPosition());
        assertEquals(0, cache.getProgress(EP1));
        choose(controls, "Stop");
        assertTrue(audio.isStopped());

        // Forcing QUEUED puts Cancel download before Stream.
        cache.setStatus(EP1, Status.QUEUED);
        assertEquals(Arrays.asList("Cancel download", "Stream"), longPress(controls));
        choose(controls, "Cancel download");
        runUntil(() -> cache.getStatus(EP1) == Status.CANCELLED);

        cache.downloadAudio(EP1, false);
        runUntil(() -> cache.isCached(EP1));
        // The path is taken while the file exists, so its deletion can be checked afterwards.
        File file = new File(cache.getFilePath(EP1));
        // Once cached, Play replaces Stream and Delete download is added.
        assertEquals(Arrays.asList("Play", "Delete download"), longPress(controls));
        choose(controls, "Play");
        runUntil(() -> audio.isPlaying());
        idleFor(1000);
        assertEquals(Arrays.asList("Pause", "Stop", "Rewind", "Delete download"), longPress(controls));
        choose(controls, "Delete download");
        // The screen shows Deleted after the removal is done.
        runUntil(() -> "Deleted".equals(text(episode, R.id.status_text)));
        assertFalse(file.exists());
    }

    private static View row(Podcast37433 list, int position) {
        return recycler(list).getChildAt(position);
    }

    @Test
    public void theListsLongPressMenuOffersByStatusAndEachWorks() {
        Podcast37433 list = openList();
        assertEquals(Arrays.asList("Stream"), longPress(row(list, 0)));
        choose(row(list, 0), "Stream");
        runUntil(() -> audio.isPlaying());
        idleFor(2000);
        assertEquals(Arrays.asList("Stream", "Pause", "Stop", "Rewind"), longPress(row(list, 0)));
        choose(row(list, 0), "Pause");
        assertTrue(audio.isPaused());
        assertEquals(Arrays.asList("Stream", "Stop", "Rewind"), longPress(row(list, 0)));
        choose(row(list, 0), "Rewind");
        assertEquals(0, audio.getPosition());
        assertEquals(0, cache.getProgress(EP1));
        choose(row(list, 0), "Stop");
        assertTrue(audio.isStopped());

        // A DOWNLOADING episode offers only Cancel download, without Stream.
        cache.setStatus(EP2, Status.DOWNLOADING);
        assertEquals(Arrays.asList("Cancel download"), longPress(row(list, 1)));
        choose(row(list, 1), "Cancel download");
        runUntil(() -> cache.getStatus(EP2) == Status.CANCELLED);

        String ep3 = "http://localhost:8765/media/p33_episode_3.mp3";
        cache.downloadAudio(ep3, false);
        runUntil(() -> cache.isCached(ep3));
        File file = new File(cache.getFilePath(ep3));
        // For a cached row, Play uses the cache file, as the check after it confirms.
        assertEquals(Arrays.asList("Play", "Delete download"), longPress(row(list, 2)));
        choose(row(list, 2), "Play");
        runUntil(() -> audio.isPlaying());
        assertTrue(audio.isPlayingFromCache());
        choose(row(list, 2), "Delete download");
        runUntil(() -> !file.exists());
        // The list reports the deletion with a toast rather than a status line.
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    }

    /** The list stops while an earlier cache sync, not the one onStop cancels, runs on: it ends without a crash. */
    @Test
    public void leavingTheListWhileACacheSyncRunsLetsItEnd() throws Exception {
        // While the audio cache map's lock is held, the first sync blocks inside its loop; the
        // second call replaces the task in cacheSyncTask, so onStop cancels that one while the
        // first, kept in running, is still waiting.
        Podcast37433 list = openList();
        Field held = Podcast37433.class.getDeclaredField("cacheSyncTask");
        held.setAccessible(true);
        AsyncTask<?, ?, ?> running;
        synchronized (AudioCacheService.findCacheMap("audio_cache.dat")) {
            Podcast37433.startCacheSync(list);
            running = (AsyncTask<?, ?, ?>) held.get(list);
            Podcast37433.startCacheSync(list);
            // The running sync waits here on the cache map, inside its loop over the episodes.
            long end = System.currentTimeMillis() + 10000;
            // Scans every thread's stack until one that is BLOCKED has
            // CacheSyncTask.doInBackground on it, which shows the first sync has reached the lock.
            while (Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey().getState() == Thread.State.BLOCKED
                    && Arrays.toString(e.getValue()).contains("CacheSyncTask.doInBackground"))) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                sleep();
            }
            // The list stops while the lock is still held; leaving the block lets the sync go on.
            listController.pause().stop();
        }
        // get rethrows any exception from the background work and fails if the sync has not ended
        // within ten seconds.
        running.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() {
        Podcast37433 list = openList();
        choose(row(list, 1), "Stream");
        runUntil(() -> audio.isPlaying());
        choose(row(list, 1), "Pause");
        click(list, R.id.goto_current_track);
        // Going to the current track from the list opens the paused episode's index, 1 for Episode
        // Two.
        assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

        // Saved progress of 3000 ms for episode one shows as 0:03 when its screen opens.
        cache.setProgress(EP1, 3000);
        Podcast37433_Episode episode = openEpisode(list, 0);
        assertEquals("0:03", text(episode, R.id.time_current));
        // The item shows because another episode is the current one.
        assertTrue(menuItem(episode, R.id.goto_current_track).isVisible());
        click(episode, R.id.goto_current_track);
        assertEquals("Episode Two", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        // The paused episode has no saved position: the bar leaves the one shown before.
        assertEquals("0:00", text(episode, R.id.time_current));
        assertEquals(0, seekBar(episode).getProgress());
    }

    @Test
    public void anEpisodesPositionIsKeptWhenItsScreenIsLeftAndReopened() {
        Podcast37433 list = openList();
        Podcast37433_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        runUntil(() -> audio.isPlaying());
        idleFor(3000);
        episode.findViewById(R.id.pause).performClick();
        settle();
        // The progress saved at pause, about 3000 ms after three seconds of play.
        int kept = seekBar(episode).getProgress();
        click(episode, android.R.id.home);
        episodeController.pause().stop().destroy();
        listController.restart().resume();
        settle();
        // Another episode starts streaming from the list, so episode one is no longer current.
        choose(row(list, 1), "Stream");

        episode = openEpisode(list, 0);
        assertEquals("0:03", text(episode, R.id.time_current));
        assertEquals(kept, seekBar(episode).getProgress());
        // Its download ends while the other episode plays on: the kept position stays its own.
        idleFor(2000);
        cache.downloadAudio(EP1, false);
        runUntil(() -> cache.isCached(EP1));
        // settle delivers any service starts caused by the finished download before the saved
        // progress is read.
        settle();
        assertEquals(kept, cache.getProgress(EP1));
        episode.findViewById(R.id.play).performClick();
        // Waits for index 0 in particular, since episode two still playing would also satisfy
        // isPlaying; playback resumes within 100 ms of the kept position.
        runUntil(() -> audio.isPlaying() && audio.trackIndex == 0);
        assertEquals(kept, audio.getPosition(), 100);
    }
}
