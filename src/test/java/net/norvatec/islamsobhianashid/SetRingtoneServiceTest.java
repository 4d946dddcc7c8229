/*
 * Checks that the ringtone service copies a track's audio into the matching public sound folder,
 * makes that copy the device default for the requested ringtone type, then sends a local result
 * broadcast and shows a toast. A small content provider registered under the media authority takes
 * inserts in place of the device media store. setUp also registers a receiver that records each
 * result action in order. Each test drives the service through set, which calls onHandleIntent
 * directly and then drains the main looper, and assertSet checks the file bytes, the default URI
 * and the next recorded broadcast.
 */
package net.norvatec.islamsobhianashid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    static final String P = "net.norvatec.islamsobhianashid.SetRingtoneService.";

    /** The host's part: the device's media store, which Robolectric does not have. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Every ContentValues passed to insert, in call order; its size doubles as the id of the
         * newest row.
         */
        final List<ContentValues> inserted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The returned id is the list size after adding, so the first insert yields uri/1 and
            // the second uri/2.
            return ContentUris.withAppendedId(uri, inserted.size());
        }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        /**
         * Queries return no cursor, and delete and update touch nothing; only insert keeps state.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final List<String> received = new ArrayList<>();
    private SetRingtoneService service;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        service = Robolectric.buildService(SetRingtoneService.class).create().get();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent matches only if each of its categories is in the filter, so adding the default
        // category keeps broadcasts carrying it from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service with the intent the audio screen sends for the playlist's track. */
    private void set(String uri, String type, int ringtoneType) {
        // A one-track playlist whose single item is uri, titled Track, with the given type; the
        // four arrays are parallel, one entry per track.
        Playlist playlist = new Playlist.Builder("test", "Test").addTracks(new String[] {uri},
                new String[] {"Track"}, new String[] {""}, new String[] {type}).build();
        Intent intent = new Intent(service, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", playlist.getItem(0));
        intent.putExtra(P + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(P + "RINGTONE_TYPE", ringtoneType);
        // Called directly, so the work runs on the test thread and is finished when it returns.
        service.onHandleIntent(intent);
        // Runs what was posted to the main looper, so broadcasts and toasts are in place before
        // any assertion.
        ShadowLooper.idleMainLooper();
    }

    private void assertSet(String dirName, String fileName, byte[] bytes, int ringtoneType) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(dirName), fileName);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(service, ringtoneType);
        // The regex drops a leading numeric prefix ending in @, so both 0@media and media compare
        // equal to media.
        assertEquals("media", uri.getAuthority().replaceFirst("^\\d+@", ""));
        // remove(0) consumes the broadcast, so a second assertSet in the same test checks the next
        // one.
        assertEquals(P + "RINGTONE_SET", received.remove(0));
    }

    @Test
    public void aBundledAssetBecomesTheRingtone() throws Exception {
        set("nasheed_1.mp3", "audio", RingtoneManager.TYPE_RINGTONE);
        byte[] asset;
        try (InputStream in = service.getAssets().open("nasheed_1.mp3")) {
            asset = in.readAllBytes();
        }
        assertSet(Environment.DIRECTORY_RINGTONES, "nasheed_1.mp3", asset, RingtoneManager.TYPE_RINGTONE);
        assertEquals(service.getString(R.string.ringtone_set, service.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRemoteFileBecomesTheNotificationSoundAndTheAlarm() throws Exception {
        String remote = "http://localhost:8765/media/remote_nasheed.mp3";
        byte[] served;
        // Reads the file straight from the server so the expected bytes are exactly what the
        // service downloads.
        try (InputStream in = new URL(remote).openStream()) {
            served = in.readAllBytes();
        }
        set(remote, "audio", RingtoneManager.TYPE_NOTIFICATION);
        assertSet(Environment.DIRECTORY_NOTIFICATIONS, "remote_nasheed.mp3", served, RingtoneManager.TYPE_NOTIFICATION);
        set(remote, "audio", RingtoneManager.TYPE_ALARM);
        assertSet(Environment.DIRECTORY_ALARMS, "remote_nasheed.mp3", served, RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void anItemThatCannotBeHadEndsInError() {
        set("http://localhost:8765/media/missing.mp3", "audio", RingtoneManager.TYPE_RINGTONE);
        // get rather than remove, since this test makes no later check of the list.
        assertEquals(P + "ERROR", received.get(0));
        assertEquals(service.getString(R.string.ringtone_not_set, service.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }
}
