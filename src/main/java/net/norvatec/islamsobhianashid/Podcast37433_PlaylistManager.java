/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast whose action starts with ACTION_PREFIX. A successful
 * load or expand puts its Playlist in the static sharedPlaylist. EXPAND reads that playlist as its
 * input and SAVE writes it out, so both need an earlier load or a playlist set through
 * setSharedPlaylist. Every step goes through setStatus, which copies the status into private
 * SharedPreferences so that the static status queries can read it from other components.
 * ACTION_CANCEL is acted on in onStartCommand, on the main thread, while a queued job may still be
 * running.
 */
package net.norvatec.islamsobhianashid;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast37433_PlaylistManager extends IntentService {

    /**
     * Broadcast actions are built by appending a suffix such as "broadcast.ERROR" to this prefix.
     * The preferences file name is this prefix without its final dot.
     */
    public static final String ACTION_PREFIX = "net.norvatec.islamsobhianashid.Podcast37433.PlaylistManager.",

    ACTION_LOAD = ACTION_PREFIX + "action.LOAD",

    ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",

    ACTION_SAVE = ACTION_PREFIX + "action.SAVE",

    ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

     /**
      * STATUS is the preferences key that holds the last PlaylistStatus name. The extras use their
      * own prefix, separate from ACTION_PREFIX.
      */
     private static final String STATUS = "STATUS", EXTRA_FILENAME = "net.norvatec.islamsobhianashid.PlaylistManager.extra.FILENAME",
     EXTRA_MAX_AGE_MILLISECS = "net.norvatec.islamsobhianashid.PlaylistManager.extra.MAX_AGE_MILLISECS",
     EXTRA_SAVE_AFTER_EXPANDING = "net.norvatec.islamsobhianashid.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
     EXTRA_FILES_RES_ID = "net.norvatec.islamsobhianashid.PlaylistManager.extra.FILES_RES_ID",
     EXTRA_TITLES_RES_ID = "net.norvatec.islamsobhianashid.PlaylistManager.extra.TITLES_RES_ID",
     EXTRA_DESCRIPTIONS_RES_ID = "net.norvatec.islamsobhianashid.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
     EXTRA_TRACK_TYPES_RES_ID = "net.norvatec.islamsobhianashid.PlaylistManager.extra.TRACK_TYPES_RES_ID",
     EXTRA_STATUS = "net.norvatec.islamsobhianashid.PlaylistManager.extra.STATUS",
     EXTRA_PLAYLIST_ID = "net.norvatec.islamsobhianashid.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     * broadcastError and PLAYLIST_NOT_LOADED copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Handler for the current read or write. loadPlaylist and savePlaylist each replace it, and
     * onStartCommand and onDestroy set its flag to CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistFileHandler playlistWorker;

    /**
     * Set by a successful load or expand, or by setSharedPlaylist; read by EXPAND and SAVE. Being
     * static, it outlives any one service instance.
     */
    private static Playlist sharedPlaylist;

    
    private LocalBroadcastManager broadcastManager;

    
    /**
     * Kept in a field so onStartCommand and onDestroy can cancel an expansion while it is being
     * built.
     */
    private volatile Playlist.Builder playlistExpander;

    
    /**
     * Only ACTION_CANCEL sets this and nothing here clears it, so any LOAD or EXPAND handled later
     * by the same service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    
    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so any readable file is
     * accepted. Without this extra the load would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37433_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    
    /**
     * commit() writes synchronously on the worker thread. The file name must match the one
     * readStatus opens.
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences preferences = getSharedPreferences(Podcast37433_PlaylistManager.ACTION_PREFIX.substring(0, Podcast37433_PlaylistManager.ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) return;

        final String action = intent.getAction();

        // LOAD sends PLAYLIST_LOADED with the filename and id on success. When loadPlaylist
        // returns null it sends PLAYLIST_NOT_LOADED with the reason.
        if (ACTION_LOAD.equals(action)) { setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means one day (86,400,000 ms); a value of 0 or less turns the age
            // test off.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // This runs before the null test, so a cancelled load reports CANCELLED_LOADING rather
            // than not-loaded. The expander checked here may be one left from an earlier EXPAND in
            // this instance.
            if(cancelled || ((null != playlistWorker && playlistWorker.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (null != playlist) {
                if(null != playlist) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Published before the broadcast is sent, so a receiver calling
                    // getSharedPlaylist sees this playlist; the intent itself carries only the id.
                    Podcast37433_PlaylistManager.sharedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // loadPlaylist left the reason here, for example STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // EXPAND builds a new Playlist from the shared playlist's metadata plus tracks from
            // four string-array resources, replaces the shared playlist with it, and may save it.
            setStatus(PlaylistStatus.EXPANDING);

            // A local snapshot, so the whole branch works on one playlist even if the static field
            // is replaced meanwhile.
            Playlist result = null, sharedPlaylist = Podcast37433_PlaylistManager.sharedPlaylist;
            String sharedPlaylistId = null;

            if(null != sharedPlaylist) {
                sharedPlaylistId = sharedPlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Callers must supply all four array ids; a missing one reads as 0, which is not a
            // valid resource id.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                    descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);


            // Saving needs the flag and a filename that is not empty. A null filename passes this
            // test, and savePlaylist then reports ERROR_SAVING.
            boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sharedPlaylist.id);
                return;
            } else if(null != sharedPlaylist) {
                Resources resources = getResources();
                String[] files, titles, descriptions, trackTypes;
                if(null != resources) {
                    // Id, title and the other metadata are copied from the shared playlist; only
                    // the tracks come from the resources.
                    playlistExpander = new Playlist.Builder(sharedPlaylist.id, sharedPlaylist.title);
                    if(null != playlistExpander) {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);

                        playlistExpander.description = sharedPlaylist.description;
                        playlistExpander.author = sharedPlaylist.author;
                        playlistExpander.artwork = sharedPlaylist.artwork;
                        playlistExpander.category = sharedPlaylist.category;
                        playlistExpander.detailActivityClassName = sharedPlaylist.activityClassName;
                        result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during addTracks or build drops the result, even if one was built.
            if (null != playlistExpander && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sharedPlaylistId);
                return;
            }

            if (null != result) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is handed the expanded result.
                AudioService.onPlaylistExpanded(result);

                if (null != result) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // As in LOAD, the expanded playlist is published before the broadcast is sent.
                    Podcast37433_PlaylistManager.sharedPlaylist = result;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING, and
                // savePlaylist sends its own broadcast.
                if (save) {
                    savePlaylist(result, filename);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sharedPlaylistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // SAVE writes whatever sharedPlaylist holds; if it holds none, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(Podcast37433_PlaylistManager.sharedPlaylist, filename);
        } else if(ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }


    }

    /**
     * Returns a playlist only when the read neither failed nor was cancelled and the file is fresh
     * enough. Example: maxAgeMillis of 86,400,000 and a timestamp 2 days old give an age of
     * 172,800,000, so status becomes STALE and null is returned. A bare cancel returns null with
     * status still LOADING, which the caller's cancel check catches.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
         Playlist result = null;

        playlistWorker =
            new Playlist.PlaylistFileHandler();
        if(null != playlistWorker) {
            try {
                // Taken before the read, so the age is measured from when loading started.
                long now = System.currentTimeMillis();

                playlistWorker.read(this, filename);

                if(playlistWorker.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if(playlistWorker.isCancelled() || playlistWorker.isFailed()) {
                    return null;
                }

                long age = now - playlistWorker.timestamp;

                // A negative age, meaning a timestamp later than now, also counts as stale;
                // readPlaylist is never reached for a stale file.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                result = playlistWorker.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    
    /**
     * Every status change goes through here, which keeps the field and the stored copy equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a stored
     * name that is no longer a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
            contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                Context.MODE_PRIVATE);
        if (null != preferences && preferences.contains(STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * These checks read the stored value, so they answer from any component whether or not the
     * service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
         PlaylistStatus status = readStatus(contextWrapper);

         return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
     }

    static boolean isExpanding(ContextWrapper contextWrapper) {
         return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
     }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
         PlaylistStatus status = readStatus(contextWrapper);

         return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
     }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getSharedPlaylist() {
         return sharedPlaylist;
     }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Podcast37433_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    /**
     * If the playlist is null or the filename is null or empty, this skips straight to
     * ERROR_SAVING. Success returns early, so only failures reach the error lines at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistWorker =
                new Playlist.PlaylistFileHandler(playlist);

            if(null == playlistWorker) {
                return;
            }

            try {
                playlistWorker.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status name tells the receiver which step failed. The filename and playlist id are added
     * only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(null != filename) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(null != playlistId) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before any intent is handled, since every broadcast path uses it.
        broadcastManager =
            LocalBroadcastManager.getInstance(this);
    }

    public Podcast37433_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Podcast37433_PlaylistManager.class.getSimpleName());
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while an earlier
     * job is still running on the worker thread. super still queues the cancel intent, which
     * onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if(null != playlistWorker) {
                playlistWorker.flag = Playlist.PlaylistFileHandler.StoreFlag.CANCELLED;
            }
            if(null != playlistExpander) {
                playlistExpander.cancel();
            }

            // onDestroy then cancels any handler or expander that is still active.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A write under way while status is SAVING is left running; any other active read or write
        // is flagged cancelled.
        if (status != PlaylistStatus.SAVING && null != playlistWorker &&
            (playlistWorker.isReading() || playlistWorker.isWriting())) {
            playlistWorker.flag = Playlist.PlaylistFileHandler.StoreFlag.CANCELLED;
        }

        if (null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isPaused())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }
}
