/*
 * Checks Playlist, AudioItem and DateParser on their own, without services. It covers how
 * moveToNext and moveToPrevious step under each repeat and shuffle mode, and how resource arrays
 * with a feed entry become items. It also checks that the JSON file handler writes and reads back
 * a whole list and flags a file that is not JSON, that an item survives a Parcel, and which date
 * forms parse.
 */
package net.norvatec.islamsobhianashid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the playback jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Builds three plain audio tracks with id "rules" and title "Rules". The current index starts
     * before the first track, so there is no current item yet.
     */
    private static Playlist three() {
        return new Playlist.Builder("rules", "Rules").addTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"},
            new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"audio", "audio", "audio"}).build();
    }

    /**
     * Records the index after each step, including steps that leave it in place.
     */
    private static List<Integer> walk(Playlist p, int steps, Playlist.AdvanceReason reason) {
        List<Integer> visited = new ArrayList<>();
        for (int i = 0; i < steps; i++) {
            p.moveToNext(reason);
            visited.add(p.getCurrentIndex());
        }
        return visited;
    }

    @Test
    public void navigationFollowsRepeatAndShuffle() {
        Playlist p = three();
        assertNull(p.getCurrentItem());
        assertNull(p.getItem(3));
        // With repeat off, manual steps go -1 to 0, 1 and 2, and the fourth step stays on 2.
        assertEquals(Arrays.asList(0, 1, 2, 2), walk(p, 4, Playlist.AdvanceReason.MANUAL));
        assertFalse(p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current track when it ends, but a manual step past the last track
        // still fails.
        assertTrue(p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.moveToNext(Playlist.AdvanceReason.MANUAL));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps: from 2, two track ends go to 0 and then 1.
        assertEquals(Arrays.asList(0, 1), walk(p, 2, Playlist.AdvanceReason.TRACK_ENDED));
        // Going back twice from 1 wraps around: 1 to 0, then 0 to 2.
        p.moveToPrevious();
        p.moveToPrevious();
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertFalse(p.moveToPrevious());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Resetting to -1 starts the shuffled pass from its beginning; steps follow shuffleOrder,
        // a permutation of 0 to 2, and stop at its end.
        p.setCurrentIndex(-1);
        List<Integer> order = walk(p, 3, Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(p.shuffleOrder, order);
        assertEquals(Arrays.asList(0, 1, 2), order.stream().sorted().collect(java.util.stream.Collectors.toList()));
        assertFalse(p.moveToNext(Playlist.AdvanceReason.TRACK_ENDED));
        // Going back moves one place back in shuffleOrder, not to the index one lower.
        p.moveToPrevious();
        assertEquals(order.get(1), Integer.valueOf(p.getCurrentIndex()));
    }

    @Test
    public void feedEntriesBecomeEpisodesAndTheRestStays() {
        Context context = RuntimeEnvironment.getApplication();
        // Built from the string arrays, the list has six items because the feed entry expands into
        // its episodes while the other entries stay as they are.
        Playlist p = new Playlist.Builder("Audio495835/list", null).addTracks(
            context.getResources().getStringArray(R.array.Audio495835_track_files),
            context.getResources().getStringArray(R.array.Audio495835_track_titles),
            context.getResources().getStringArray(R.array.Audio495835_track_descriptions),
            context.getResources().getStringArray(R.array.Audio495835_track_types)).build();
        // These types and files arrays give true.
        assertTrue(Playlist.isExpandable(context, R.array.Audio495835_track_types, R.array.Audio495835_track_files));
        assertEquals(6, p.size());
        assertTrue(p.getItem(0).isAsset());
        assertTrue(p.getItem(2).isRemoteFile());
        // Item 3 is a live stream: remote, but not a remote file.
        assertTrue(p.getItem(3).isLiveStream() && p.getItem(3).isRemote() && !p.getItem(3).isRemoteFile());
        AudioItem episode = p.getItem(5);
        assertEquals("Feed Nasheed Two", episode.title);
        assertEquals("Feed Nasheed Two: the second of two.", episode.description);
        assertEquals(1505, episode.duration);
        assertEquals("Islam Sobhi", episode.author);
        assertEquals("Islam Sobhi Anashid Feed", episode.album);
        assertEquals("http://localhost:8765/media/audio_feed_2.mp3", episode.uri);
        // The playlist's title and category are taken from the feed.
        assertEquals("Islam Sobhi Anashid Feed", p.title);
        assertEquals("Religion & Spirituality", p.category);
    }

    @Test
    public void theJsonFileKeepsTheWholeList() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = three();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // shuffle() draws a new order, which the file must keep exactly.
        p.shuffle();
        p.setCurrentIndex(1);
        p.activityClassName = "x.Screen";
        p.getItem(2).date = "Mon, 16 Sep 2024 08:00:00 +0000";
        p.getItem(2).duration = 3600;
        p.getItem(2).type = AudioItem.Type.STREAM;
        new Playlist.PlaylistFileHandler(p).write(context, "rules.json");

        Playlist.PlaylistFileHandler reader = new Playlist.PlaylistFileHandler();
        reader.read(context, "rules.json");
        Playlist back = reader.readPlaylist(context);
        // isSamePlaylist compares content, while back != p shows that reading built a new object.
        assertTrue(back.isSamePlaylist(p) && back != p);
        assertEquals("Rules", back.title);
        assertEquals(p.shuffleOrder, back.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(1, back.getCurrentIndex());
        assertEquals("x.Screen", back.activityClassName);
        // The folder was never set and is still null after the round trip.
        assertNull(back.folder);
        for (int i = 0; i < 3; i++) {
            assertTrue(back.getItem(i).isSameAs(p.getItem(i)));
        }
        assertEquals(3600, back.getItem(2).duration);
        assertEquals(p.getItem(2).date, back.getItem(2).date);
        // A list read back from the file is in the Stopped state.
        assertEquals(AudioService.PlayerState.Stopped, back.playerState);

        try (FileOutputStream out = context.openFileOutput("bad.json", 0)) {
            out.write("not json".getBytes());
        }
        // Text that is not JSON makes read throw IOException, and the handler then reports
        // isFailed.
        try {
            reader.read(context, "bad.json");
            throw new AssertionError("read a bad file");
        } catch (IOException e) {
            assertTrue(reader.isFailed());
        }
    }

    @Test
    public void anItemSurvivesAParcel() {
        AudioItem item = three().getItem(1);
        item.duration = 95;
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel must be rewound to the start before reading; otherwise createFromParcel reads
        // from past the written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.same(item, copy));
        assertEquals(95, copy.duration);
        // The empty item does not match a real track.
        assertFalse(AudioItem.empty().isSameAs(item));
        // A file path on the device counts as local.
        assertTrue(new AudioItem("/sdcard/a.mp3", "", "", AudioItem.Type.AUDIO).isLocal());
    }

    @Test
    public void datesInFeedsParse() {
        // Each string names the same instant in a different form: a two-digit or one-digit day, a
        // numeric zone or GMT, an ISO offset two hours ahead, or UTC with milliseconds.
        assertEquals(1725264000000L, DateParser.parse("Mon, 02 Sep 2024 08:00:00 +0000").getTime());
        assertEquals(1725264000000L, DateParser.parse("Mon, 2 Sep 2024 08:00:00 GMT").getTime());
        assertEquals(1725264000000L, DateParser.parse("2024-09-02T10:00:00+02:00").getTime());
        assertEquals(1725264000000L, DateParser.parse("2024-09-02T08:00:00.000Z").getTime());
        // Free text and null both give null instead of throwing.
        assertNull(DateParser.parse("next Monday"));
        assertNull(DateParser.parse(null));
    }
}
