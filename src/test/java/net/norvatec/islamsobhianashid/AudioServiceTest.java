/*
 * Drives AudioService directly: the service is created and bound, given a three-track list, and
 * commands are delivered through onStartCommand before the main looper is idled. Robolectric's
 * shadow media player stands in for playback with 2 s clips, so idling the looper for a set time
 * moves playback forward. A local receiver collects the service's state, position, now-playing,
 * track and error broadcasts in received, and the tests read states and extras back from it.
 */
package net.norvatec.islamsobhianashid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix for the service's action, extra and broadcast names, which the test builds as
     * strings.
     */
    static final String P = "net.norvatec.islamsobhianashid.";
    static final String REMOTE = "http://localhost:8765/media/remote_nasheed.mp3";

    private final List<Intent> received = new ArrayList<>();
    private AudioService service;

    @Before
    public void bindAndHandOverAList() {
        // The host's part: every source is a 2 s clip for the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        // Only created; no start command runs until send or a test calls onStartCommand.
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        LocalBroadcastManager.getInstance(created).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Binding yields the binder whose serviceReference is the service the tests call.
        AudioBinder<?> binder = (AudioBinder<?>) created.onBind(new Intent(P + "audio.action.START"));
        service = (AudioService) binder.serviceReference.get();
        // Three tracks titled One, Two and Three, with empty third fields and type audio; REMOTE
        // at index 2 is the one that can be streamed or cached.
        service.setPlaylist(new Playlist.Builder("test/list", "Test").addTracks(
            new String[] {"nasheed_1.mp3", "nasheed_2.mp3", REMOTE},
            new String[] {"One", "Two", "Three"}, new String[] {"", "", ""},
            new String[] {"audio", "audio", "audio"}).build());
        // The notification's content intent is built for this activity, as playsTheTrackAtTheIndex
        // checks.
        service.getPlaylist().activityClassName = HomeActivity.class.getName();
    }

    private void send(String action, int index) {
        // With index -1 no track extras are sent, for commands such as PAUSE and STOP.
        Intent intent = new Intent(P + "audio.action." + action, null, service, AudioService.class);
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
            // Player type 2 is echoed back in STATE_CHANGED.
            intent.putExtra(P + "extra.PLAYER_TYPE", 2);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling delivers the broadcasts the command caused before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent i : received) {
            // Every state broadcast is collected in order, repeats kept.
            if (i.getAction().endsWith("STATE_CHANGED")) {
                states.add(i.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent i : received) {
            if (i.getAction().equals(P + "broadcast." + broadcast)) {
                found = i;
            }
        }
        return found;
    }

    @Test
    public void playsTheTrackAtTheIndex() {
        send("PLAY", 0);
        // Starting a track passes through Preparing before Playing.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(0, service.trackIndex);
        assertEquals(AudioService.PlayerState.Playing, service.getPlaylist().playerState);
        assertEquals("One", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        AudioItem item = last("STATE_CHANGED").getParcelableExtra(P + "extra.CURRENT_ITEM");
        assertTrue(item.isSameAs(service.getPlaylist().getItem(0)));
        assertEquals(2, last("STATE_CHANGED").getIntExtra(P + "extra.PLAYER_TYPE", 0));

        // Advancing the clock by one second moves the shadow player to 1000 ms, which the last
        // position broadcast reports for nasheed_1.mp3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent position = last("POSITION_CHANGED");
        assertEquals("nasheed_1.mp3", position.getStringExtra(P + "extra.FILE"));
        assertEquals(1000, position.getIntExtra(P + "extra.SEEK_POSITION", -1));
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(HomeActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aDownloadedRemoteTrackPlaysFromTheCache() throws IOException {
        send("PLAY", 2);
        // With no cache entry, REMOTE is streamed.
        assertTrue(service.isStreaming());
        // A map that marks REMOTE downloaded, with an empty file at its path, is registered under
        // the service's cache file name; playing the track again after STOP must use the cached
        // file.
        AudioCacheMap cache = new AudioCacheMap(16, null);
        String path = cache.getTempPath(REMOTE);
        cache.setTempPath(REMOTE, path);
        cache.setDownloaded(REMOTE, true);
        new File(path).getParentFile().mkdirs();
        new File(path).createNewFile();
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        send("STOP", -1);
        send("PLAY", 2);
        assertTrue(service.isPlayingFromCache());
        // The file is removed so it does not remain for later tests.
        new File(path).delete();
    }

    private int trackChangedTo() {
        return last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1);
    }

    @Test
    public void pauseStopNextAndPreviousDoWhatTheySay() {
        send("PLAY", 0);
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        send("PLAY", 0);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
        send("NEXT", -1);
        assertEquals(1, trackChangedTo());
        assertTrue(service.isPlaying());
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The content intent carries the new index under TRACK_INDEX, without the package prefix.
        assertEquals(1, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("TRACK_INDEX", -1));
        send("PREVIOUS", -1);
        assertEquals(0, service.trackIndex);
        send("STOP", -1);
        assertTrue(service.isStopped());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        // A stopped player reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void atATracksEndTheRepeatModeDecides() {
        Playlist list = service.getPlaylist();
        send("PLAY", 2);
        // 2100 ms passes the end of the 2 s clip; with the repeat mode the list starts with, the
        // last track's end stops playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(service.isStopped());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send("PLAY", 2);
        // Cleared after the new start, so the states below come only from the replay at the clip's
        // end.
        received.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(2, trackChangedTo());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // At the end of the last track, ALL_TRACKS wraps round to index 0 and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(0, trackChangedTo());
        assertTrue(service.isPlaying());
    }

    @Test
    public void savedPositionsAreRestoredWhenAsked() {
        service.setSavePosition(true);
        send("PLAY", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Switching tracks and back resumes track 0 at the 1000 ms reached before; with saving
        // off, it starts at 0.
        send("PLAY", 1);
        send("PLAY", 0);
        assertEquals(1000, service.getPosition());
        service.setSavePosition(false);
        send("PLAY", 1);
        send("PLAY", 0);
        assertEquals(0, service.getPosition());
    }

    @Test
    public void aPlaylistLoadedElsewhereReachesTheService() {
        // An autoplay PLAY for a list the service does not hold has its manager load it first.
        Intent load = Podcast37433_PlaylistManager.createLoadIntent(service, "Podcast37433_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, service, AudioService.class)
            .putExtra(P + "extra.TRACK_INDEX", 1)
            .putExtra(P + "extra.PLAYLIST_ID", "other/list")
            .putExtra(P + "extra.TITLE", "Episode Two")
            .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 0, load, 0));
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals("Episode Two", service.getNowPlayingText());

        Playlist other = new Playlist.Builder("other/list", null).addTracks(new String[] {REMOTE, "nasheed_2.mp3"},
            new String[] {"Three", "Two"}, new String[] {"", ""}, new String[] {"audio", "audio"}).build();
        // Once the list is loaded, the service takes it and plays the index from the PLAY intent,
        // 1, which is nasheed_2.mp3.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(other, service.getPlaylist());
        assertEquals("nasheed_2.mp3", service.getCurrentItem().uri);

        // A reloaded copy of the held list takes its place, on the same track.
        Playlist copy = new Playlist.Builder("other/list", null).addTracks(new String[] {"nasheed_2.mp3"},
            new String[] {"Two"}, new String[] {""}, new String[] {"audio"}).build();
        // The copy holds nasheed_2.mp3 at index 0, so the track index follows it there and the
        // copy takes over the Playing state.
        AudioService.onPlaylistExpanded(copy);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(copy, service.getPlaylist());
        assertEquals(0, service.trackIndex);
        assertEquals(AudioService.PlayerState.Playing, copy.playerState);
    }

    @Test
    public void failingSourceReportsAnError() {
        // The shadow player throws for REMOTE's source; the message reaches the ERROR broadcast
        // and the states go from Preparing to Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("host unreachable"));
        send("PLAY", 2);
        assertEquals("host unreachable", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(List.of("Preparing", "Stopped"), states());
    }
}
