/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome to in-process receivers through LocalBroadcastManager. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so static helpers such as
 * getStatus can query progress from any ContextWrapper without binding to the service. The loaded
 * or expanded playlist is held in a static field; expand reads it, adds tracks from string-array
 * resources, makes the result current and can then save it. A cancel request is handled in
 * onStartCommand on the main thread, which sets a flag and cancels whichever file handler or
 * builder is active.
 */
package net.norvatec.islamsobhianashid;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast37432_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share this prefix, and getActionPrefix returns it to callers.
     */
    private static final String PREFIX = "net.norvatec.islamsobhianashid.Podcast37432.PlaylistManager.";
    private static final String PREFS_NAME = "net.norvatec.islamsobhianashid.Podcast37432.PlaylistManager";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    // Extras use a prefix without the "Podcast37432" part
    private static final String EXTRA_PREFIX = "net.norvatec.islamsobhianashid.PlaylistManager.extra.";

    /**
     * Static, so it outlives each service instance and is shared with the static accessors; it is
     * read and written without synchronization.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * These fields are written on the worker thread and read in onStartCommand and onDestroy on
     * the main thread, hence volatile; loader is replaced by both loadPlaylist and savePlaylist.
     */
    private volatile Playlist.PlaylistFileHandler loader;
    private volatile Playlist.Builder expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast37432_PlaylistManager() {
        super("Podcast37432_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when maxAge
     * > 0, so a file of any age loads as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37432_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string is always a
     * PlaylistStatus name written by setStatus, so valueOf maps it back.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    // Expanding counts as busy for both loading and saving
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus current = getStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A handler that is reading or writing is flagged cancelled unless the recorded status is
        // SAVING, in which case a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.flag = Playlist.PlaylistFileHandler.StoreFlag.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPaused())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so cancellation
            // reaches a load or expand already running in onHandleIntent; the intent is still
            // passed to super and later reaches onHandleIntent, where CANCEL does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.flag = Playlist.PlaylistFileHandler.StoreFlag.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Dispatches on the intent action; each branch sets a status first, so getStatus reflects the
     * work in progress while it runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcastIntent;
        Playlist playlist;
        long maxAge;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // The 24-hour default (86400000 ms) applies only when the extra is absent;
                // createLoadIntent always supplies 0.
                maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns; the expander check
                    // also covers a builder left from an earlier expand, since these fields
                    // persist across intents.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result here carries the status loadPlaylist set, for example
                        // STALE, NOT_FOUND or ERROR_LOADING, and that name is sent with the
                        // NOT_LOADED broadcast.
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast an intent for the main thread
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast is sent, so a
                                // receiver calling getCurrentPlaylist sees the new one.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                                broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Broadcast an intent for the main thread
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                            broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist thisPlaylist = getCurrentPlaylist();
                playlist = null;
                String playlistId;
                if (thisPlaylist != null) {
                    playlistId = thisPlaylist.id;
                    // The four resource IDs name parallel string arrays that addTracks receives
                    // together; each ID defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // Saving happens only when the flag is true and the filename is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                    // Instantiate a Builder
                    if (!cancelled) {
                        if (thisPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The builder starts from the current playlist's id and title and
                                // copies its metadata, so the expanded playlist keeps them and
                                // adds the resource tracks.
                                expander = new Playlist.Builder(thisPlaylist.id, thisPlaylist.title);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypeResId);
                                    expander.description = thisPlaylist.description;
                                    expander.author = thisPlaylist.author;
                                    expander.artwork = thisPlaylist.artwork;
                                    expander.category = thisPlaylist.category;
                                    expander.detailActivityClassName = thisPlaylist.activityClassName;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thisPlaylist.id);
                        return;
                    }
                    // The builder can be cancelled during addTracks or build by onStartCommand or
                    // onDestroy.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, which becomes current on
                        // the next line group.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Broadcast an intent for the main thread
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist != null ? playlist.id : "");
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a
                        // chained save the stored status is no longer EXPANDED.
                        if (saveAfterExpansion) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current in the static field; a null playlist or empty
                // filename yields ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            } else if (ACTION_CANCEL.equals(action)) {
                // This is done in the onStartCommand method.
            }
        }
    }

    /**
     * Reads the file, then compares its stored timestamp with the time the read began. Example:
     * maxAge 86400000 and a file written 30 hours earlier gives fileAge 108000000 > maxAge, so the
     * status becomes STALE and null is returned without calling readPlaylist; a timestamp in the
     * future (negative age) is also STALE.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFileHandler();
        if (loader != null) {
            try {
                long startTimeMillis = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled read leaves the status at LOADING; the caller detects the
                // cancellation through loader.isCancelled.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long fileTimestamp = loader.timestamp;
                    final long fileAge = startTimeMillis - fileTimestamp;
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist only on a fresh load, not when
                        // the file is stale.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    // A read that failed without throwing is reported as a load error too
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Validates its inputs, then replaces loader with a handler wrapping the playlist so a cancel
     * request can reach it; success broadcasts PLAYLIST_SAVED and failure broadcasts an error.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFileHandler(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Called from the worker thread in onHandleIntent; callers on other threads read the same
     * static field.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The status name is always included, while the filename and playlist ID are added only when
     * non-null, so receivers must handle either extra being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        // Broadcast an intent for the main thread
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so the status is persisted before the next step of the request
     * runs.
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored value in step: the field feeds broadcast extras, and the
     * stored value feeds the static status queries.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }
} // End of class Podcast37432_PlaylistManager
