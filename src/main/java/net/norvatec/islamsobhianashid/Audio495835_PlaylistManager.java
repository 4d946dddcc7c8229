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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * Loads, expands and saves the playlist.
 */
public class Audio495835_PlaylistManager extends IntentService {

    /**
     * Returns the action prefix for all actions
     *
     * @return Action prefix string.
     */
    public static String getActionPrefix() {
        return "net.norvatec.islamsobhianashid.Audio495835.PlaylistManager.";
    }

    private static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD =
        getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE =
        getActionPrefix() + "action.SAVE";

    private LocalBroadcastManager broadcastManager;

    // Loaded / modified playlist
    private static Playlist playlist = null;

    // Load status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Boolean var used to determine if service was cancelled
    private volatile boolean cancelled = false;

    // Instance of the Store class used to load or save data
    private volatile Playlist.PlaylistFileHandler store = null;

    // Instance of the Expander class used to expand playlist
    private volatile Playlist.Builder expander = null;

    /**
     * Returns an intent used for starting this IntentService to load a playlist
     * @param ctx     context of calling Activity etc
     * @param file    filename (can be null)
     * @return Intent
     */
    static Intent createLoadIntent(Context ctx, String file) {

        // Create android intent
        Intent intent = new Intent(ACTION_LOAD, null,
            ctx, Audio495835_PlaylistManager.class);

        // Store filename (null or "" will cause intent to fail)
        intent.putExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.FILENAME", file);

        // Max age of 0 means don't care how old the stored audio list is
        intent.putExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        // Return the intent
        return intent;
    }

    /**
     * Receivers learn why a request failed only from the STATUS extra. That means setStatus must
     * be called before this method, as every caller here does.
     */
    private void sendError(String file, String id)
    {
        // Create broadcast intent
        Intent intent = new Intent();

        // Set broadcast 'action'
        intent.setAction(
                "net.norvatec.islamsobhianashid.Audio495835.PlaylistManager.broadcast.ERROR");

        // Set intent category
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Save status
        intent.putExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.STATUS", status.name());

        // If there was a filename, save it too
        if (file != null)
            intent.putExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.FILENAME", file);

        // Save playlist id if one was provided
        if (id != null)
            intent.putExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.PLAYLIST_ID", id);

        // Broadcast (send) the intent with results
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistSaved(String file)
    {
        // Create broadcast intent
        Intent intent = new Intent();

        // Set broadcast 'action'
        intent.setAction(
                "net.norvatec.islamsobhianashid.Audio495835.PlaylistManager.broadcast.PLAYLIST_SAVED");

        // Set intent category
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Save filename
        intent.putExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.FILENAME", file);

        // Broadcast (send) the intent with results
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the status of this class (stored in preferences) OR
     * UNKNOWN if value is not found.
     * @param ctx context used to read the preferences
     * @return Status enum
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        // Set return status to UNKNOWN
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The same preferences file and "STATUS" key are used by saveStatus. The status therefore
        // outlives the service and can be read from other components without binding.
        SharedPreferences sp = ctx.getSharedPreferences(
            "net.norvatec.islamsobhianashid.Audio495835.PlaylistManager", Context.MODE_PRIVATE);

        // If preferences found
        if (sp != null) {

            // If STATUS key exists
            if (sp.contains("STATUS"))
                status = PlaylistStatus.valueOf
                    (sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        // Return status found (or UNKNOWN)
        return status;
    }

    /**
     * The playlist is static, so it is shared by every instance of the service and survives the
     * service being destroyed between intents.
     */
    static void setPlaylist(Playlist playlist) {
        Audio495835_PlaylistManager.playlist = playlist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Save new status
        saveStatus("STATUS", status);
    }

    /**
     * Saves a single String key / value pair to shared preferences
     * @param key key to store
     * @param status PlaylistStatus enum to get name
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sp = getSharedPreferences(
            "net.norvatec.islamsobhianashid.Audio495835.PlaylistManager", Context.MODE_PRIVATE);

        // If preferences found
        if (sp != null) {

            // Get editor
            SharedPreferences.Editor editor = sp.edit();

            // Save status in preferences
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a status read by another
                // component right after a broadcast already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Loads playlist data from the specified file
     * @param filename name of file to load
     * @param maxAge maximum age in millisecs of the stored data (0 or less means any age)
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        long age;
        Playlist p;

        p = null;

        // Create new instance of loader object
        store = new Playlist.PlaylistFileHandler();

        // If loader object created
        if (store != null) {

            try {

                // Get time of start
                long start = System.currentTimeMillis();

                // Load state
                store.read(this, filename);

                // If load was not cancelled and did not fail
                if (!store.isCancelled() && !store.isFailed()) {
                    // Determine if using outdated data
                    age = start - store.timestamp;
                    // A maxAge of 0 or less accepts data of any age. A negative age means the
                    // saved time lies after the start time, so that data counts as stale too. For
                    // example, with maxAge 86400000 and data saved 90000000 ms before start, the
                    // status is STALE and null is returned.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Store a copy of the loaded audio list
                        p = store.readPlaylist(this);
                        // STALE and the failed or cancelled paths all return null. Callers tell
                        // them apart only through status and the store flags.
                        setStatus(PlaylistStatus.FRESH);

                        // Pass the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(p);
                    }
                // A read that failed without throwing is reported as a load error too
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            // If file not found
            } catch (FileNotFoundException e) {
                // FileNotFoundException has to be caught before IOException, its superclass, or
                // NOT_FOUND would never be reported.
                setStatus(PlaylistStatus.NOT_FOUND);

            // Any other IO exception
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Expands an audio list using the given string array resources
     * @return expanded playlist or null on failure
     */
    private Playlist expandPlaylist(Playlist p, int filesResId, int titlesResId,
                      int descriptionsResId, int trackTypesResId)
    {
        String[] filesAr, titlesAr, descriptionsAr, trackTypesAr;
        Resources res;
        Playlist playlist = null;

        // Get the string resources object for this application
        res = getResources();

        if (res != null) {

            // Create new expander instance
            expander = new Playlist.Builder
                    (p.id, p.title);

            // If expander instance not null
            if (expander != null) {

                // Convert string resources into string arrays
                filesAr = res.getStringArray(filesResId);
                titlesAr = res.getStringArray(titlesResId);
                descriptionsAr = res.getStringArray(descriptionsResId);
                trackTypesAr = res.getStringArray(trackTypesResId);

                // Copy metadata from the playlist
                expander.description = p.description;
                expander.author = p.author;
                expander.artwork = p.artwork;
                expander.category = p.category;
                expander.detailActivityClassName = p.activityClassName;

                // Expand loaded audio list
                playlist =  expander.addTracks(filesAr, titlesAr, descriptionsAr, trackTypesAr).build();
            }
        }

        return playlist;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Determine service status from shared preferences
     * @param ctx context used to read the preferences
     * @return true if still expanding
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine service status from shared preferences
     * @param ctx context used to read the preferences
     * @return true if still loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus s = getStatus(ctx);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine service status from shared preferences
     * @param ctx context used to read the preferences
     * @return true if still saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus s = getStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Saves the playlist to the specified filename
     * @param p playlist to save
     * @param file name of file to save to
     */
    private void savePlaylist(Playlist p, String file)
    {
        // If no file specified or audio list
        // is empty
        if (p == null || file == null || "".equals(file)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(file, null);
        }
        else {

            // Report start of saving
            setStatus(PlaylistStatus.SAVING);

            // Create new instance of loader object
            store = new Playlist.PlaylistFileHandler(p);

            // If loader object created
            if (store != null) {

                try {

                    // Save object
                    store.write(this, file);

                    // Report success
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(file);

                } // End of try

                // On any IO exception
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(file, null);
                }
            }
        }
    }

    public Audio495835_PlaylistManager() {
        super("Audio495835_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish so a half-written file is not produced. Only a load
        // or an expansion that is running or paused gets cancelled here.
        if (status != PlaylistStatus.SAVING)
            if (store != null && (store.isReading() || store.isWriting()))
                store.flag = Playlist.PlaylistFileHandler.StoreFlag.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPaused()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                String filename;
                long maxAge;
                Playlist p;

                // Report start of loading
                setStatus(PlaylistStatus.LOADING);

                // Get passed intent extras
                filename = intent.getStringExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.FILENAME");

                // Max age defaults to one day if not provided
                maxAge = intent.getLongExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // If filename not valid or not provided
                if (filename == null || "".equals(filename))
                {
                    // Report error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
                else {

                    // Load playlist
                    p = loadPlaylist(filename, maxAge);

                    // If load cancelled,
                    if (cancelled) {

                        // Report load cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }

                    // Load cancelled
                    else if ((store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }

                    // If playlist not null (i.e. not an load error)
                    else if (p != null) {

                        if (p != null) {

                            // Create broadcast intent
                            Intent in = new Intent();

                            // Set broadcast 'action'
                            in.setAction(
                                "net.norvatec.islamsobhianashid.Audio495835.PlaylistManager.broadcast.PLAYLIST_LOADED");

                            // Set intent category
                            in.addCategory(Intent.CATEGORY_DEFAULT);

                            // The loaded playlist becomes the static one that a later EXPAND or
                            // SAVE action works on.
                            playlist = p;

                            in.putExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.FILENAME", filename);
                            in.putExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.PLAYLIST_ID", p.id);

                            // Broadcast (send) the intent with results
                            broadcastManager.sendBroadcast(in);
                        }

                    }

                    // Loading failed
                    else {

                        // Create broadcast intent
                        Intent in = new Intent();

                        // Set broadcast 'action'
                        in.setAction(
                            "net.norvatec.islamsobhianashid.Audio495835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

                        // Set intent category
                        in.addCategory(Intent.CATEGORY_DEFAULT);

                        // Save status
                        in.putExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.STATUS", status.name());

                        // Save filename
                        in.putExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.FILENAME", filename);

                        // Broadcast (send) the intent with results
                        broadcastManager.sendBroadcast(in);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                // Report start of expanding
                setStatus(PlaylistStatus.EXPANDING);

                // Get loaded static playlist
                Playlist playlist = getPlaylist();

                if (playlist != null) {

                    // The id is taken before expansion so that errors after expanding can still
                    // name the source playlist.
                    String id = playlist.id;

                    int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                    String filename;
                    boolean saveAfterExpansion;
                    Playlist p = null;

                    // Get passed intent extras
                    filesResId = intent.getIntExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.FILENAME");
                    saveAfterExpansion = intent.getBooleanExtra
                        ("net.norvatec.islamsobhianashid.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Don't save if the filename is empty
                    if ("".equals(filename))
                        saveAfterExpansion = false;

                    // If load cancelled,
                    if (cancelled) {

                        // Report load cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    }

                    // Expand the loaded static playlist
                    else if (playlist != null)
                        p = this.expandPlaylist(
                            playlist, filesResId, titlesResId,
                            descriptionsResId, trackTypesResId
                        );

                    // If expending cancelled,
                    if (expander != null && expander.isCancelled()) {

                        // Report expanding cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, id);
                    }

                    // If playlist not null (i.e. not an error)
                    else if (p != null) {

                        // Report successful expanding
                        setStatus(PlaylistStatus.EXPANDED);

                        // Pass the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(p);

                        if (p != null) {

                            // Create broadcast intent
                            Intent in = new Intent();

                            // Set broadcast 'action'
                            in.setAction(
                                "net.norvatec.islamsobhianashid.Audio495835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

                            // Set intent category
                            in.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded result replaces the static playlist, so a later SAVE
                            // action writes the expanded version.
                            Audio495835_PlaylistManager.playlist = p;
                            in.putExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.PLAYLIST_ID", p.id);

                            // Broadcast (send) the intent with results
                            broadcastManager.sendBroadcast(in);
                        }

                        // If save requested,
                        if (saveAfterExpansion) {
                            // Saving sets its own SAVING then SAVED or ERROR_SAVING status, which
                            // overwrites EXPANDED in preferences.
                            savePlaylist(p, filename);
                        }
                    }

                    // Expanding failed
                    else {

                        // Report error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, id);
                    }

                } // End of audio list not null

                // Static data empty (i.e. not loaded)
                else {

                    // Report error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            }

            // Save the static playlist
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its input is valid. This call makes sure the
                // status already reads SAVING before any null check.
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever is currently in the static field, which may be null if
                // nothing was loaded. That case ends in ERROR_SAVING.
                savePlaylist(playlist, intent.getStringExtra("net.norvatec.islamsobhianashid.PlaylistManager.extra.FILENAME"));
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand(...)
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // If cancel requested,
            if (ACTION_CANCEL.equals(action)) {

                // Set cancelled flag
                cancelled = true;

                // If store
                if (store != null) {

                    // Set store's state
                    store.flag = Playlist.PlaylistFileHandler.StoreFlag.CANCELLED;
                }

                // If expander
                if (expander != null) {

                    // Cancel expander
                    expander.cancel();
                }

                // stopSelf triggers onDestroy, which repeats the store and expander cancellation.
                // Once set, the cancelled flag is never cleared on this instance, so later intents
                // handled by it report a cancel straight away.
                stopSelf();
            }
        }

        // Passing every intent on, including CANCEL, queues it for onHandleIntent; the CANCEL
        // branch there does nothing because the flags were already set here, ahead of the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
