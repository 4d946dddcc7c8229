/*
 * Drives the audio screen end to end under Robolectric. Each test opens the activity, then
 * runServices plays the system's part by handing every started service intent to the real bound
 * AudioService or to a fresh playlist manager, idling the main looper between them so follow-up
 * starts are caught. Clicks, menu items and long-press commands go through helpers that run the
 * started services before anything is asserted. Shadow players make every source a one-minute clip
 * and background tasks run inline, so bar times and dialogs can be checked right after a step.
 * Services of other kinds are only recorded in otherServices.
 */
package net.norvatec.islamsobhianashid;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The audio screen's jobs, with the real playlist manager and AudioService. Needs the stub server on localhost:8765. */
@RunWith(RobolectricTestRunner.class)
public class Audio495835Test {
    /**
     * Prefix of every action and extra name checked here; with the class name added it matches
     * SetRingtoneService's extra keys.
     */
    static final String P = "net.norvatec.islamsobhianashid.";
    /**
     * Row titles in list order after the feed is expanded; index 3 is the live stream and index 2
     * is the remote file that share sends.
     */
    static final String[] TITLES = {"Tala al Badru Alayna", "Ya Nabi Salam Alayka", "Qamarun", "Live Recitation",
        "Feed Nasheed One", "Feed Nasheed Two"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Start intents that runServices does not run itself, such as SetRingtoneService, kept so
     * tests can inspect their extras.
     */
    private final List<Intent> otherServices = new ArrayList<>();
    private AudioService service;
    private ActivityController<Audio495835> controller;
    private Audio495835 activity;

    @Before
    public void bindTheRealServiceAndPlayOneMinuteClips() {
        // The host's part: every source is a one-minute clip for the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Background work of AsyncTasks then runs inline on the calling thread, so track-info
        // lookups finish within an idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The playlist manager holds its playlist in a static; clearing it stops one test's list
        // from leaking into the next.
        Audio495835_PlaylistManager.setPlaylist(null);
        service = Robolectric.buildService(AudioService.class).create().get();
        // When the screen binds to AudioService it gets this same instance's binder, so tests can
        // query service directly.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services the screen started, as the system would, until none is left; returns their actions. */
    private List<String> runServices() {
        List<String> actions = new ArrayList<>();
        // Each pass takes the oldest started intent and idles afterwards, because handling one can
        // post work that starts more; the loop ends only when the queue is empty.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // The intent reaches the one bound instance, as a real start would reach the
                // running service.
                service.onStartCommand(next, 0, 1);
            } else if (name.equals(Audio495835_PlaylistManager.class.getName())) {
                // A new playlist manager per intent, with onHandleIntent called directly, stands
                // in for the IntentService worker.
                Robolectric.buildService(Audio495835_PlaylistManager.class).create().get().onHandleIntent(next);
            } else {
                otherServices.add(next);
            }
            // Actions are recorded for all three kinds, including intents that were only stored.
            actions.add(next.getAction());
        }
        return actions;
    }

    /** Opens the screen and runs what it starts; returns the actions started. */
    private List<String> open() {
        // setup takes the screen through create to resume, so it has bound and started its first
        // services before the idle.
        controller = Robolectric.buildActivity(Audio495835.class).setup();
        activity = controller.get();
        idle();
        return runServices();
    }

    private <V extends View> V view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = view(R.id.recycler);
        // Laying the list out at 2000 by 2000 pixels makes the RecyclerView create row views; a
        // position outside that area gives null.
        int size = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 2000, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private void play(int position) {
        open();
        row(position).performClick();
        runServices();
        // Advancing the clock 2000 ms lets the one-minute clip play two seconds before the bar is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    private void click(int id) {
        view(id).performClick();
        runServices();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        runServices();
    }

    private View refreshSpinner() {
        // The refresh item has an action view only while an expansion is pending; otherwise this
        // returns null.
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView();
    }

    /** Long-presses a row and picks a command of its context menu; returns the dialog then on top. */
    private Dialog longPress(int position, int command) {
        row(position).performLongClick();
        idle();
        // The context menu is a framework AlertDialog whose list holds the command labels, matched
        // here by their text.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(activity.getString(command))) {
                shadowOf(items).performItemClick(i);
            }
        }
        idle();
        // The dialog on top can be of another class than the menu, such as the support AlertDialog
        // asking for settings access.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void expandsTheFeedWithTheSpinnerTurningThenLoadsTheSavedList() {
        controller = Robolectric.buildActivity(Audio495835.class).setup();
        activity = controller.get();
        idle();
        // LOAD is peeked and handled alone, so the spinner can be checked before EXPAND runs.
        Intent load = shadowOf(app).peekNextStartedService();
        assertEquals(P + "Audio495835.PlaylistManager.action.LOAD", load.getAction());
        Robolectric.buildService(Audio495835_PlaylistManager.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
        idle();
        assertNotNull(refreshSpinner());
        assertTrue(runServices().contains(P + "Audio495835.PlaylistManager.action.EXPAND"));
        assertNull(refreshSpinner());
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], ((TextView) row(i).findViewById(R.id.row_title)).getText());
        }

        // Destroying the screen starts SAVE; reopening then loads the six saved rows without
        // another EXPAND.
        controller.pause().stop().destroy();
        assertTrue(runServices().contains(P + "Audio495835.PlaylistManager.action.SAVE"));
        List<String> actions = open();
        assertFalse(actions.contains(P + "Audio495835.PlaylistManager.action.EXPAND"));
        assertEquals(TITLES.length, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(TITLES[5], ((TextView) row(5).findViewById(R.id.row_title)).getText());
    }

    @Test
    public void tappingARowPlaysItInTheBar() {
        play(0);
        assertEquals(TITLES[0], text(R.id.track_title));
        // The clip is 60000 ms, 60 seconds, which reads 1:00; two seconds of play read 0:02.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = view(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        // Progress is in milliseconds, so any value from 2000 to 2999 passes as two seconds.
        assertEquals(2, seekBar.getProgress() / 1000);
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
    }

    @Test
    public void pauseMakesTheTimeBlink() {
        play(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        List<Integer> seen = new ArrayList<>();
        // Four samples 500 ms apart over two seconds; the check needs both states to appear, not a
        // fixed rhythm.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(view(R.id.time_current).getVisibility());
        }
        assertTrue(seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
    }

    @Test
    public void prevAndNextMoveAlongTheList() {
        play(1);
        // From row 1, next gives row 2 and two prevs give row 0, which the service's trackIndex
        // must match.
        click(R.id.next);
        assertEquals(TITLES[2], text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(TITLES[0], text(R.id.track_title));
        assertEquals(0, service.trackIndex);
    }

    @Test
    public void stopInTheMenuStopsAndResetsTheBar() {
        play(0);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        play(0);
        SeekBar seekBar = view(R.id.seekbar);
        // The listener is called as a user drag would, with fromUser true; 30000 ms is 30 seconds,
        // shown as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30, service.getPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheModeAndKeepItAfterARestart() {
        open();
        ImageView play = view(R.id.play);
        ImageView shuffle = view(R.id.indicator_shuffle);
        // An indicator that is on shares the play button's colour filter and one that is off does
        // not, so filters are compared rather than read.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
        // After the repeat-one toast the menu switches repeat to all tracks, which is the mode
        // that must survive the restart.
        menu(R.id.repeat_mode_all);

        controller.pause().stop().destroy();
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio495835_PlaylistManager.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Audio495835_PlaylistManager.getPlaylist().repeatMode);
        assertEquals(((ImageView) view(R.id.play)).getColorFilter(), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        Toolbar toolbar = view(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void refreshExpandsAgain() {
        open();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        idle();
        assertNotNull(refreshSpinner());
        // Refresh must start EXPAND and nothing else.
        assertEquals(List.of(P + "Audio495835.PlaylistManager.action.EXPAND"), runServices());
        assertNull(refreshSpinner());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        play(2);
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the row 2 title followed by that track's remote uri.
        assertEquals("Listening to Qamarun http://localhost:8765/media/remote_nasheed.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackToasts() {
        open();
        menu(R.id.goto_current_track);
        // Nothing has played yet, so there is no current track to go to.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheStationDataOfTheLiveStream() {
        open();
        Dialog dialog = longPress(3, R.string.audio_context_menu_track_info);
        // The title text joins the row title and the station's stream title with a blank line; the
        // station numbers come from the status page that TrackInfoFetcher.parse reads, in the
        // order current, status, peak, max, unique, bitrate, title.
        assertEquals(TITLES[3] + "\n\nLive Recitation - Islam Sobhi", ((TextView) dialog.findViewById(R.id.title_text)).getText());
        assertEquals("Station online\n12 listeners (9 unique)\nPeak: 40 listeners\nMax: 100 listeners\n128 kbps",
            ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText());
    }

    @Test
    public void trackInfoShowsTheTagsAndDescriptionOfAFile() throws Exception {
        // The host's part: the bundled file's tags, found by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String source = "asset@" + app.getAssets().openFd("nasheed_1.mp3").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Islam Sobhi");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Anashid");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2019");
        open();
        Dialog dialog = longPress(0, R.string.audio_context_menu_track_info);
        String shown = "";
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text}) {
            shown += ((TextView) dialog.findViewById(id)).getText() + "|";
        }
        assertEquals(TITLES[0] + "|Islam Sobhi|Anashid|2019|A nasheed by Islam Sobhi.|", shown);
        // A file has no station data, so the Shoutcast line is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setAsRingtoneGoesThroughBothPermissionDialogs() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Settings access starts denied, so its request comes first; the rationale flag makes the
        // storage dialog appear before the permission prompt.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();

        AlertDialog settings = (AlertDialog) longPress(1, R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.write_settings_permission_request),
            ((TextView) settings.findViewById(android.R.id.message)).getText());
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settingsScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settingsScreen.getAction());
        // Access is granted before the result arrives, as the settings screen would do, so the
        // screen moves on to storage.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settingsScreen, 0, null);
        idle();

        AlertDialog storage = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.file_save_permission_request),
            ((TextView) storage.findViewById(android.R.id.message)).getText());
        storage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The screen asks with request code 1, which the result delivered below repeats.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_GRANTED});
        runServices();

        // SetRingtoneService is not run here; its start intent is the last one stored.
        Intent set = otherServices.get(otherServices.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals(TITLES[1], ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        longPress(3, R.string.audio_context_menu_alarm_sound);
        // A live stream starts no service; the toast is the whole outcome.
        assertEquals("A live stream cannot be set as alarm.", ShadowToast.getTextOfLatestToast());
        assertTrue(otherServices.isEmpty());
    }

    @Test
    public void withAnotherListPlayingNextOnlyMovesTheCursor() {
        open();
        Playlist other = new Playlist.Builder("other/list", "Other").addTracks(new String[] {"nasheed_2.mp3"},
            new String[] {"Other"}, new String[] {""}, new String[] {"audio"}).build();
        service.setPlaylist(other);
        // The service now plays a one-track list that is not the screen's.
        service.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
        idle();
        // With the screen's cursor at 1, next must move it to 2 while the service keeps its own
        // list and keeps playing.
        Audio495835_PlaylistManager.getPlaylist().setCurrentIndex(1);
        click(R.id.next);
        assertEquals(2, Audio495835_PlaylistManager.getPlaylist().getCurrentIndex());
        assertEquals(other, service.getPlaylist());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlaybackErrorShowsItsMessageAsTheTitle() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
            // The shadow player fails 500 ms in with what 1 and extra -1004; play waits 2000 ms,
            // so the error has fired before the title is read.
            info.scheduleErrorAtOffset(500, 1, -1004);
            return info;
        });
        play(2);
        assertEquals("Error: Qamarun (1, -1004)", text(R.id.track_title));
    }

    @Test
    public void upOpensTheHomeScreen() {
        open();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP returns to an existing home screen instead of stacking a new one on top.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
