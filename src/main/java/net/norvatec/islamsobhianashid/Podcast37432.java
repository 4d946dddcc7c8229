/*
 * Shows one podcast's episode list and keeps it in step with Podcast37432_PlaylistManager, a
 * service driven by intents. onStart registers a local receiver and asks the manager to load the
 * saved playlist file. A not-loaded reply starts an expansion from the bundled track resource
 * arrays, and any other reply takes the manager's current playlist and sets a new adapter. The
 * playlist passes between this screen, the manager and the episode screen through the manager's
 * static current playlist, so it is set there before each save, expansion or episode launch.
 * onStop hands the list back for saving and unregisters the receiver.
 */
package net.norvatec.islamsobhianashid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The list screen of Podcast37432's feed. Its playlist is loaded from the saved file, or the feed
 * is expanded, through Podcast37432_PlaylistManager; a tapped episode opens in
 * Podcast37432_Episode, which takes the playlist from the manager.
 */
public class Podcast37432 extends AndromoActivity implements
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Prefix for the manager's action and broadcast names; "action." or "broadcast." plus a name
     * is appended.
     */
    private static final String MANAGER = "net.norvatec.islamsobhianashid.Podcast37432.PlaylistManager.";
    /**
     * Prefix for the extras the manager reads; it differs from MANAGER, so the two must not be
     * swapped.
     */
    private static final String EXTRA = "net.norvatec.islamsobhianashid.PlaylistManager.extra.";
    /**
     * Prefix for the extras of AudioService's PLAY intent.
     */
    private static final String EXTRA_PLAY = "net.norvatec.islamsobhianashid.extra.";
    /**
     * One file name is used for load, save, expansion and the autoplay load intent, so all of them
     * read and write the same file.
     */
    private static final String PLAYLIST_FILE = "Podcast37432_playlist.json";

    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Null until the receiver gets a playlist; onStart asks for a load only while it is null, so a
     * list already held is not reloaded on restart.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The PLAY intent for AudioService that plays the track once a download is done. It names the
     * playlist and carries a LOAD of the saved playlist, so the service can get the list back.
     */
    static PendingIntent createAutoplayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = new Intent("net.norvatec.islamsobhianashid.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra(EXTRA_PLAY + "TRACK_INDEX", trackIndex);
        intent.putExtra(EXTRA_PLAY + "PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra(EXTRA_PLAY + "PLAYLIST_ID", playlist.id);
        }
        intent.putExtra(EXTRA_PLAY + "PLAYLIST_MANAGER_PREFIX", Podcast37432_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra(EXTRA_PLAY + "TITLE", title);
        }
        Intent loadIntent = Podcast37432_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
        intent.putExtra(EXTRA_PLAY + "PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0));
        // With flags 0, an existing PendingIntent with the same request code and an equal intent
        // is reused with its old extras.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The manager's replies arrive as app-local broadcasts.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37432_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guards against registering twice; onStop clears the field.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
            filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // A saved playlist up to a day old is used; otherwise the receiver expands the feed.
        if (playlist == null) {
            Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Podcast37432_PlaylistManager.class);
            intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, written with L so the extra is stored as a
            // long.
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
            startService(intent);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The manager saves the playlist it holds, so it is handed over first.
        if (playlist != null && !Podcast37432_PlaylistManager.isSavingOrExpanding(this)) {
            Podcast37432_PlaylistManager.setCurrentPlaylist(playlist);
            Intent intent = new Intent(MANAGER + "action.SAVE", null, this, Podcast37432_PlaylistManager.class);
            intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
            startService(intent);
        }
        if (playlistManagerReceiver != null) {
            // Unregistered on every stop so replies are not handled while the screen is hidden;
            // onStart registers a new receiver.
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast37432_options_menu, menu);
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Refresh always expands again from the track arrays, whatever the age of the saved
            // file.
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // NO_POSITION (-1) from a row being removed is ignored.
        if (position < 0) return;
        Intent intent = new Intent(this, Podcast37432_Episode.class);
        // If an episode screen is already in the back stack, the activities above it are cleared
        // instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen reads the playlist from the manager, so it must be set before the
        // activity starts.
        Podcast37432_PlaylistManager.setCurrentPlaylist(playlist);
        startActivity(intent);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
    }

    /** An empty playlist with this list's id goes to the manager, which fills it from the feed and saves it. */
    private void expandPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(this);
        // This fixed id ties the expanded list to this podcast; it is also what
        // createAutoplayIntent sends as PLAYLIST_ID.
        builder.id = "Podcast37432/podcast_playlist_930800_409637_37432";
        builder.detailActivityClassName = "net.norvatec.islamsobhianashid.Podcast37432_Episode";
        Podcast37432_PlaylistManager.setCurrentPlaylist(builder.build());

        Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Podcast37432_PlaylistManager.class);
        // The four arrays are passed as resource ids, so the manager reads the track files,
        // titles, descriptions and types itself.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast37432_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast37432_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast37432_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast37432_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // Asks the manager to write the expanded list to PLAYLIST_FILE, so a later load can use
        // it.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A failed load leads straight to expansion; a loaded or expanded broadcast falls
            // through to the branch that shows the manager's list.
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else if (Podcast37432_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Podcast37432_PlaylistManager.getCurrentPlaylist();
                // A new adapter is built on each reply, using the podcast row layout with no cache
                // data, so rows show no cache status or progress.
                recyclerView.setAdapter(new PlaylistAdapter(Podcast37432.this, Podcast37432.this, Podcast37432.this,
                        playlist, null, R.layout.podcast_list_row_podcast37433));
            }
        }
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler id that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37432_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
