/*
 * Keeps the table of downloaded audio files for the current cache file and runs the worker
 * services that change it. FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader
 * write and read cache files, and AudioCacheUpdater records downloads in a cache file that is not
 * current. Callers ask for downloads, deletes, saves and loads through onStartCommand or the
 * public methods. Workers report back through local broadcasts that four inner receivers handle;
 * these update the map and re-broadcast results under this class's own actions. Maps are shared
 * with the workers through a static table keyed by cache file name, and a count of active
 * downloads decides when the foreground notification is removed and a save starts.
 */
package net.norvatec.islamsobhianashid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import net.norvatec.islamsobhianashid.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheData {

    /**
     * Each of the four worker receivers is created and registered in onCreate, then unregistered
     * and set back to null in onDestroy. A null field therefore means the receiver is not
     * registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate. It is used for every local send and every receiver registration, so nothing
     * here can broadcast before onCreate runs.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Holds the name of the cache file whose save is running, or "" when none is running.
     * startSaving skips a second save of the same name. The saver receiver ignores results whose
     * name does not match this field.
     */
    private String savingFilename;
    /**
     * Holds the name of the cache file being loaded without merging. startLoading skips a repeat
     * load of this name, and the CANCELLED, FILE_NOT_FOUND and ERROR loader results are matched
     * against it.
     */
    private String loadingFilename;
    /**
     * Holds a cache file name to load once the running save reports any outcome. It is cleared
     * when that load starts or when a LOADED result for the same name arrives.
     */
    private String queuedFilename = "";
    /**
     * lastSaveTime only takes the saveStartTime of a save once that save reports SAVED, so a
     * change stamped in lastChangeTime while the save runs still counts as unsaved. For example,
     * with a save started at 100, a change at 150 and SAVED at 200, lastSaveTime becomes 100,
     * which is less than 150, so hasUnsavedChanges stays true.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * Names the cache file whose map is in cacheMap. The downloader receiver compares
     * EXTRA_AUDIO_CACHE_FILENAME with it to tell downloads of this file from downloads of others.
     */
    private String currentFilename = "";
    /**
     * Holds the live map. switchCacheFile and mergeAndDelete replace it, and onDestroy sets it to
     * null, which is why every accessor checks it for null.
     */
    private AudioCacheMap cacheMap;
    /**
     * This table is static, so maps outlive any one service instance and the saver and loader can
     * look them up by name. It is created on first registration as a concurrent map because other
     * components may reach it from other threads.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The count is raised once for each downloadFile call that shows the notification and lowered
     * by decrementForeground. The service leaves the foreground only when the count reaches zero.
     */
    private int foregroundCount;
    /**
     * Holds the keys whose downloads this service started or saw begin. It is null instead of
     * empty, so isPending needs only the null check.
     */
    private Set<String> pendingDownloads;
    /**
     * When set, this listener is told of each map status change after the broadcast has gone out.
     */
    private StatusListener externalListener;

    /**
     * Each call raises the count even though startForeground reuses one notification id. Two
     * running downloads therefore share one notification but need two decrements before the
     * foreground ends.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount = foregroundCount + 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance, this saves directly and only if something changed. Otherwise it starts
     * the service with ACTION_SAVE_CACHE and EXTRA_ONLY_IF_CHANGED, so onStartCommand applies the
     * same check. No EXTRA_FILENAME is put, so the save falls back to currentFilename.
     */
    static void saveCache(Context context, AudioCacheService audioCacheService) {
        if (audioCacheService != null) {
            audioCacheService.saveIfChanged();
        } else {
            Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * Null or empty names are ignored. A null map removes the entry, so passing null unregisters
     * the name. The same name always maps to the most recently registered map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (audioCacheMap != null) {
                    audioCacheMaps.put(filename, audioCacheMap);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Acts only on results whose filename equals savingFilename, so late results of an earlier or
     * replaced save are dropped. All three outcomes clear savingFilename and start any queued
     * load. Only SAVED moves lastSaveTime forward, so after a cancelled or failed save the changes
     * still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("net.norvatec.islamsobhianashid.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // The start time is used instead of the current time, so changes stamped
                    // during the save remain newer than lastSaveTime.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // The load starts only after savingFilename is cleared, so the saver and
                        // the loader never run on the queued file at the same time from this path.
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("net.norvatec.islamsobhianashid.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("net.norvatec.islamsobhianashid.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Plain loads and merge loads are told apart by EXTRA_MERGE_AND_DELETE. A plain LOADED result
     * is applied only when it is for currentFilename, so a load that finishes after a switch to
     * another file changes nothing. A merge result folds the loaded map into the current one
     * through mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("net.norvatec.islamsobhianashid.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // lastChangeTime is stamped only when the merge found a registered map.
                        // The merged result then counts as unsaved and is written by the next
                        // saveIfChanged.
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // findCacheMap inside switchCacheFile returns whatever map is now
                            // registered under this name. Passing preserve=true merges the entries
                            // gathered in the interim current map into that map before it becomes
                            // current.
                            switchCacheFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // Stamping the change makes the merged state count as unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("net.norvatec.islamsobhianashid.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("net.norvatec.islamsobhianashid.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    // A missing merge file is flagged in preferences, so mergeCache never asks the
                    // loader for it again.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("net.norvatec.islamsobhianashid.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors in merge loads are dropped, and no flag is stored, so a later mergeCache
                // call tries the file again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // Receives the results of AudioCacheUpdater for downloads that belong to
    // another cache file.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("net.norvatec.islamsobhianashid.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String fullPath = intent.getStringExtra(EXTRA_PATH);
                    // The autoplay intent travelled with the download's extras, which startUpdater
                    // copied. Sending it here means playback starts only after the other cache
                    // file has recorded the download.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a key still counted as pending lowers the foreground count. If the
                    // downloader receiver already settled the key, only the broadcast goes out, so
                    // one download never releases the count twice.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, fullPath);
                        decrementForeground();
                    } else {
                        broadcastDownloaded(key, fullPath);
                    }
                }
            } else if ("net.norvatec.islamsobhianashid.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // For CANCELLED and ERROR, nothing is broadcast. The only effect is to release
                    // the pending key and its share of the foreground count.
                    if (isPending(key)) {
                        removePending(key);
                        decrementForeground();
                    }
                }
            } else if ("net.norvatec.islamsobhianashid.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        decrementForeground();
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless the cache file name, key and path are all non-empty. The downloader's
     * extras are copied first and the three explicit extras are put after them, so these win over
     * same-named entries in the copy.
     */
    private void startUpdater(String audioCacheFilename, String key, String fullPath, Intent intent) {
        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && key != null && !key.isEmpty() && fullPath != null && !fullPath.isEmpty()) {
            Intent updaterIntent = new Intent("net.norvatec.islamsobhianashid.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            // Pass the download's extras on to the updater.
            if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
            updaterIntent.putExtra(EXTRA_KEY, key);
            updaterIntent.putExtra(EXTRA_PATH, fullPath);
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * fileIsCurrent is true when the download was started for the current cache file. Events for
     * other cache files still update the current map when the key is tracked there. Of these
     * events, only DOWNLOADED also starts the updater for the other file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean fileIsCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            String key;
            if ("net.norvatec.islamsobhianashid.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    // Marking the key pending here lets a download seen from another file release
                    // the foreground count later, if it is tracked in the current map.
                    if (fileIsCurrent || cacheMap.isTracked(key)) {
                        String fullPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(key, Status.DOWNLOADING);
                        markPending(key);
                        broadcastDownloading(key, fullPath);
                    }
                }
            }
            // The DOWNLOADING check above is a separate if, not part of this else-if chain. Since
            // the actions differ, at most one branch runs for any intent.
            if ("net.norvatec.islamsobhianashid.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (fileIsCurrent || cacheMap.isTracked(key)) {
                        String fullPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Both the downloaded flag and the status change. The status goes through
                        // the map's status listener, which stamps lastChangeTime and broadcasts
                        // it.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This is computed before removePending, which would otherwise make
                        // isPending false. A download for the current file always releases,
                        // matching the raise made in downloadFile.
                        boolean wasCurrentOrPending = fileIsCurrent || isPending(key);
                        removePending(key);
                        broadcastDownloaded(key, fullPath);
                        if (wasCurrentOrPending) {
                            decrementForeground();
                        }
                    }
                    // Let the updater record the download in its own cache file
                    if (!fileIsCurrent) {
                        String fullPath = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(audioCacheFilename, key, fullPath, intent);
                    }
                }
            } else if ("net.norvatec.islamsobhianashid.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (fileIsCurrent || cacheMap.isTracked(key)) {
                        long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String fullPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String filename = fullPath != null ? getFileName(fullPath) : "";
                        // The builder is shared, so the title set at creation stays and only the
                        // text and bar change. Notifying under the same id as the foreground
                        // notification updates it in place.
                        NotificationCompat.Builder builder = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false);
                        Notification notification = builder.build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("net.norvatec.islamsobhianashid.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (fileIsCurrent || cacheMap.isTracked(key)) {
                        cacheMap.setStatus(key, Status.CANCELLED);
                        // CANCELLED and ERROR release the count under the same condition as
                        // DOWNLOADED, so each started download releases once, whatever its
                        // outcome.
                        if (fileIsCurrent || isPending(key)) {
                            removePending(key);
                            decrementForeground();
                        }
                    }
                }
            } else if ("net.norvatec.islamsobhianashid.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (fileIsCurrent || cacheMap.isTracked(key)) {
                        cacheMap.setStatus(key, Status.ERROR);
                        // A downloader error text is passed on with the key; without one a
                        // generic error with an empty file is sent.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // For example, a message of "timeout" is broadcast as BROADCAST_ERROR with
                        // the key and that text, while a missing or empty message sends the plain
                        // broadcastError.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(key, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (fileIsCurrent || isPending(key)) {
                            removePending(key);
                            decrementForeground();
                        }
                    }
                }
            }
        }
    }

    /**
     * This value is the first constructor argument of every AudioCacheMap this service creates.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * The map is registered before the saver starts, so the saver can find it by name. A save of
     * the file already being saved is skipped. A save of another file while one is running
     * replaces savingFilename, and the receiver then ignores the first save's results.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A repeat request for the file already loading is skipped. The loader is started as a plain
     * service, unlike the saver and updater, which are started as foreground services.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * A map already registered under the name is reused with this service's listeners attached.
     * Otherwise a fresh map becomes current at once, is registered, and the file is loaded in the
     * background; the LOADED result then calls back here with preserve=true. With preserve, the
     * outgoing map's entries are merged into the incoming one. Without it, they stay only in the
     * outgoing map.
     */
    private void switchCacheFile(String filename, boolean preserve) {
        AudioCacheMap fileMap = findCacheMap(filename);
        if (fileMap != null) {
            fileMap.deleteListener = deleteListener;
            fileMap.statusListener = broadcastStatusListener;
            // The identity check keeps a map from merging into itself when the file is switched to
            // its own registered map.
            if (preserve && cacheMap != null && fileMap != cacheMap) {
                fileMap.mergeFrom(cacheMap);
            }
            cacheMap = fileMap;
        } else {
            AudioCacheMap previousMap = cacheMap;
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            if (preserve && previousMap != null) cacheMap.mergeFrom(previousMap);
            cacheMap.statusListener = broadcastStatusListener;
            registerCacheMap(filename, cacheMap);
            startLoading(filename);
        }
        // currentFilename is set even while the load is still running, so the LOADED handler
        // recognises the result as belonging to the current file.
        currentFilename = filename;
    }

    /**
     * The set is created lazily, and adding a key twice keeps one entry.
     */
    private void markPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * The set is dropped once empty, keeping the rule that pendingDownloads is never an empty set.
     */
    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * The count is clamped at zero, so extra releases cannot drive it negative. For example, 2
     * becomes 1 and nothing else happens, while 1 becomes 0, which saves any changes and removes
     * the notification along with the foreground state.
     */
    private void decrementForeground() {
        foregroundCount = foregroundCount - 1;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Stores a true flag under "notfound_" plus the file name in this service's private
     * preferences, and apply writes it in the background. This class never clears the flag, so the
     * name stays excluded from mergeCache.
     */
    private static void markNotFound(Context context, String mergeCacheFilename) {
        if (mergeCacheFilename != null && mergeCacheFilename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    final String key = "notfound_" + mergeCacheFilename;
                    edit.putBoolean(key, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Returns false for null or empty names, so these never count as flagged.
     */
    private static boolean isMarkedNotFound(Context context, String mergeCacheFilename) {
        if (mergeCacheFilename != null && mergeCacheFilename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                final String key = "notfound_" + mergeCacheFilename;
                return prefs.getBoolean(key, false);
            }
        }
        return false;
    }

    /** The downloaded file of the uri in the main cache, or null where it is not cached. */
    static String findCachedFile(String uri) {
        // Looks only in the map registered under this fixed name, whatever the current file is. It
        // also checks the file on disk, so an entry whose file has been removed still gives null.
        AudioCacheMap map = findCacheMap("audio_cache.dat");
        String path = map != null && map.isCached(uri) ? map.getFilePath(uri) : "";
        return new File(path).isFile() ? path : null;
    }

    /**
     * Returns null for null or empty names and before any map has been registered.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps != null) {
                return audioCacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * A save is needed only when the last change is later than the start of the last
     * completed save, so changes made while a save runs are saved again.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // The save uses the current file and map. startSaving itself skips the call when a
            // save of that file is already running.
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Tells listeners that no download was needed. The path is the one the map holds for the key.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveCurrentCache() {
        // Register the current map so the saver can find it
        registerCacheMap(currentFilename, cacheMap);
        saveFile(currentFilename);
    }

    /**
     * The current map is always saved, even under a different name. For example, ACTION_SAVE_CACHE
     * with a name other than currentFilename writes the current entries into that file.
     */
    private void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Returns false when the name is empty, is the current file, or has no registered map.
     * Otherwise the loaded map absorbs the current map's entries, becomes current under
     * currentFilename, has its file deleted in the background, is flagged not found and is removed
     * from the table.
     */
    private boolean mergeAndDelete(String mergeCacheFilename) {
        if (mergeCacheFilename != null && mergeCacheFilename.length() > 0 && !mergeCacheFilename.equals(currentFilename)) {
            AudioCacheMap mergeMap = findCacheMap(mergeCacheFilename);
            if (mergeMap != null) {
                if (mergeMap != null) {
                    mergeMap.deleteListener = deleteListener;
                    mergeMap.statusListener = broadcastStatusListener;
                    if (mergeMap != cacheMap && cacheMap != null) {
                        mergeMap.mergeFrom(cacheMap);
                    }
                    cacheMap = mergeMap;
                    // Re-registering under currentFilename replaces the previous current map in
                    // the table, so the next save writes the merged map.
                    registerCacheMap(currentFilename, cacheMap);
                }
                // The merged file is resolved in the app's private files directory, by the name it
                // was loaded under.
                File mergeFile = getFileStreamPath(mergeCacheFilename);
                String filePath = mergeFile.getAbsolutePath();
                // Only delete if the file exists
                if (mergeFile.exists()) {
                    // The deletion result is ignored, because the not-found flag below already
                    // stops a second merge even if the file remains.
                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Callback() {

                    @Override
                    public void onDeleted(boolean result) {
                    }
                });
                    fileDeleter.execute(filePath);
                }
                // Mark as not found so it is not merged again
                markNotFound(this, mergeCacheFilename);
                if (mergeCacheFilename != null && mergeCacheFilename.length() > 0) {
                    if (audioCacheMaps != null) {
                        // Removing the merged name from the table keeps findCacheMap from
                        // returning a map that is now current under another name.
                        audioCacheMaps.remove(mergeCacheFilename);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond as the start of the
     * last completed save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is built once and reused for the whole life of the service. Its channel id
     * matches the channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("") // Empty ticker
                .setOnlyAlertOnce(true)  // Only buzz once
                .setOngoing(true) // So it can't be swiped away when it's visible
                .setShowWhen(false); // Don't show the time
        }
        return notificationBuilder;
    }

    /**
     * Keeps the text after the last '/', or after the last '\' only when there is no '/'. For
     * example, "/a/b/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives "y.mp3", and a name with
     * neither separator is returned whole.
     */
    static String getFileName(String filepath) {
        if (filepath == null) return "";
        int idx = filepath.lastIndexOf('/');
        if (idx < 0) {
            idx = filepath.lastIndexOf('\\');
        }
        if (idx >= 0) {
            filepath = filepath.substring(idx + 1);
        }
        return filepath;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // ConnectionChecker is initialised here because downloadFile asks it whether the device is
        // online before queuing a download.
        ConnectionChecker.init(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 onward. This one has low importance, no
        // badge, lights or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel audioCacheChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioCacheChannel.setShowBadge(false);
            audioCacheChannel.enableLights(false);
            audioCacheChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioCacheChannel);
        }
        // Make sure a usable cache map exists
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        }
        // The status listener is attached here rather than in the constructor, so status changes
        // made before onCreate neither broadcast nor stamp lastChangeTime.
        cacheMap.statusListener = broadcastStatusListener;
        // Register the downloader receiver
        if (downloaderReceiver == null) {
            IntentFilter f = new IntentFilter("net.norvatec.islamsobhianashid.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("net.norvatec.islamsobhianashid.FileDownloader.broadcast.DOWNLOADING");
            f.addAction("net.norvatec.islamsobhianashid.FileDownloader.broadcast.PROGRESS");
            f.addAction("net.norvatec.islamsobhianashid.FileDownloader.broadcast.CANCELLED");
            f.addAction("net.norvatec.islamsobhianashid.FileDownloader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, f);
            }
        }
        // Register the saver receiver.
        if (saverReceiver == null) {
            IntentFilter f = new IntentFilter("net.norvatec.islamsobhianashid.AudioCacheSaver.broadcast.SAVED");
            f.addAction("net.norvatec.islamsobhianashid.AudioCacheSaver.broadcast.CANCELLED");
            f.addAction("net.norvatec.islamsobhianashid.AudioCacheSaver.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, f);
                // Each registration resets the matching file-name field, so no stale name from an
                // earlier instance can match incoming results.
                savingFilename = "";
            }
        }
        // Register the loader receiver.
        if (loaderReceiver == null) {
            IntentFilter f = new IntentFilter("net.norvatec.islamsobhianashid.AudioCacheLoader.broadcast.LOADED");
            f.addAction("net.norvatec.islamsobhianashid.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            f.addAction("net.norvatec.islamsobhianashid.AudioCacheLoader.broadcast.CANCELLED");
            f.addAction("net.norvatec.islamsobhianashid.AudioCacheLoader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, f);
                loadingFilename = "";
            }
        }
        // Register the updater receiver.
        if (updaterReceiver == null) {
            IntentFilter f = new IntentFilter("net.norvatec.islamsobhianashid.AudioCacheUpdater.broadcast.SAVED");
            f.addAction("net.norvatec.islamsobhianashid.AudioCacheUpdater.broadcast.CANCELLED");
            f.addAction("net.norvatec.islamsobhianashid.AudioCacheUpdater.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, f);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed first, so no worker result is handled during teardown. The
        // SAVED result of the save started below is therefore never received.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save runs before the map is released, because startSaving registers the current map
        // for the saver to read.
        saveIfChanged();
        if (cacheMap != null) {
            // The listeners are detached because the map may stay in the static table after this
            // service is gone. Without this, the map could still call back into a destroyed
            // instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing beyond keeping the service
     * started. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no name is given. The
     * intent and its action must not be null.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without EXTRA_ONLY_IF_CHANGED, the save runs regardless of the change times.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoading(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }
        // If the service is killed, don't automatically restart it
        return Service.START_NOT_STICKY;
    }

    /**
     * This listener is attached to every map made current. Each status change in the map stamps
     * lastChangeTime, which marks the cache unsaved, and is broadcast before reaching
     * externalListener.
     */
    private StatusListener broadcastStatusListener = new StatusListener() {

        @Override
        public void setStatus(String key, Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalListener != null) {
                externalListener.setStatus(key, status);
            }
        }
    };

    /**
     * Maps report deletions they perform through this listener. A failure is broadcast as an error
     * carrying a localised message that contains the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleteResult(String key, String filepath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filepath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };

    /**
     * Java runs field initialisers before the constructor body, so deleteListener is already set
     * when this first map is built. Because the map is not registered, saveCurrentCache registers
     * it later if it is ever saved.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a new binder that wraps this instance.
        return new AudioBinder<>(this);
    }

    /**
     * This and the following accessors forward to the current map. After onDestroy they return
     * fixed fallbacks, such as an empty item, -1 progress, "" or false.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final int getProgress(String key) {
        if (cacheMap != null) {
            return cacheMap.getProgress(key);
        }
        return -1;
    }

    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    public final String getCacheKey(String path) {
        if (cacheMap != null) {
            return cacheMap.getCacheKey(path);
        }
        return "";
    }

    public final boolean isTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.isTracked(key);
        }
        return false;
    }

    /**
     * Stamps lastChangeTime itself, so progress changes count as unsaved and are written by the
     * next saveIfChanged.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Setters do nothing once the map has been released.
     */
    public final void setStatus(String key, Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setProgressAndStatus(String key, int progress, Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setDownloaded(String key, boolean save) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, save);
        }
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public final Status getStatus(String key) {
        if (cacheMap != null) {
            return cacheMap.getStatus(key);
        }
        return Status.NONE;
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        }
        return "";
    }

    /** The full path of a file name in the cache folder; "" for an empty name. */
    public final String getCachePath(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            return getCacheDirectory() + "/" + fileName;
        }
        return "";
    }

    public final void mergeCache(String mergeCacheFilename) {
        // Load the other cache file so that it is merged into this one and then deleted.
        if (mergeCacheFilename.length() > 0 && !isMarkedNotFound(this, mergeCacheFilename) && !mergeCacheFilename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, mergeCacheFilename);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * When there is a previous file, the current map is saved under the old name and the new
     * file's map replaces it without merging. When there is none, the entries gathered so far are
     * merged into the new map. filename must not be null.
     */
    public final void changeCacheFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // No changes required if the cache file is unchanged
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    // Save the previous cache before switching to the next one.
                    saveCurrentCache();
                    switchCacheFile(filename, false);
                } else {
                    switchCacheFile(filename, true);
                }
            } else {
                // cacheMap is null only after onDestroy, and switchCacheFile then builds or finds
                // a map for the name.
                switchCacheFile(filename, false);
            }
        }
    }

    /**
     * Returns false for a null key or when no downloads are pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Only keys that are QUEUED or DOWNLOADING are sent to the downloader. The pending and
     * foreground bookkeeping is done when its CANCELLED result arrives.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null) {
            if (key != null && key.length() > 0) {
                Status status = cacheMap.getStatus(key);
                if (status == Status.QUEUED || status == Status.DOWNLOADING) {
                    Intent filedownloaderIntent = new Intent("net.norvatec.islamsobhianashid.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                    filedownloaderIntent.putExtra(EXTRA_FROM_URI, key);
                    filedownloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    filedownloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                    startService(filedownloaderIntent);
                }
            }
        }
    }

    /**
     * Downloads never overwrite through this method, and no autoplay intent is passed.
     */
    public final boolean downloadAudio(String fromUri, boolean autoplay) {
        return downloadFile(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when the download is already pending, was started, or the file is already
     * present. Returns false when the map is gone, the uri is empty, or the device is offline.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // The download is still pending.
        if (isPending(fromUri)) return true;
        // Start download
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            String toPath;
            // Path already present in cache and file is on file system
            if (!overwrite && cacheMap.isCached(fromUri)) {
                toPath = cacheMap.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // When offline, nothing changes and false is returned, so the caller can tell that no
            // download was started.
            if (ConnectionChecker.isOnline()) {
                cacheMap.setStatus(fromUri, Status.QUEUED);
                // Ensure the cache directory exists
                new File(cacheMap.getCacheDirectory()).mkdirs();
                String toFilename = cacheMap.getTempPath(fromUri);
                cacheMap.setTempPath(fromUri, toFilename);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra(EXTRA_FROM_URI, fromUri);
                i.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                i.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                i.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The current file name travels with the download, so results that arrive after a
                // switch go to the updater for this file.
                i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    i.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                i.putExtra(EXTRA_OVERWRITE, overwrite);
                // The request asks for audio and lists text/html as an unacceptable type for the
                // downloader.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                i.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
                // Show a basic notification to keep the service alive
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count raised here is released by the downloader or updater result handlers,
                // each releasing once for a key of the current file or a pending key.
                showForegroundNotification(notification);
                startService(i);
                markPending(fromUri);
                return true;
            }
        }
        return false;
    }

    public final boolean deleteCachedFile(String fromUri) {
        // Nothing is deleted for a key that is not cached; then the method returns false. A file
        // already gone is just marked not downloaded.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && cacheMap.isCached(fromUri)) {
            final String filepath = cacheMap.getFilePath(fromUri);
            // An empty path still returns true without any change, because the key counted as
            // cached.
            if (filepath != null && filepath.length() > 0) {
                File file = new File(filepath);
                if (file.exists()) {
                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Callback() {

                        @Override
                        public void onDeleted(boolean result) {
                            // The callback changes the map that is current when deletion ends,
                            // which may differ from the map current when it began; after
                            // onDestroy there is none, and only the broadcast goes out.
                            if (result) {
                                if (cacheMap != null) {
                                    cacheMap.setDownloaded(fromUri, false);
                                    cacheMap.setStatus(fromUri, Status.READY);
                                }
                                broadcastDeleted(fromUri, filepath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filepath));
                            }
                        }
                    });
                    // Deletion runs in the background, and its callback updates the map and
                    // broadcasts the result afterward.
                    fileDeleter.execute(filepath);
                } else {
                    // A missing file is settled at once, with no broadcast beyond the map's status
                    // change.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /*
     * Broadcasting
     */

    public static final String ACTION_START = "net.norvatec.islamsobhianashid.AudioCache.action.START";

    /**
     * DOWNLOAD reads EXTRA_FROM_URI, EXTRA_OVERWRITE, EXTRA_AUTOPLAY and EXTRA_AUTOPLAY_INTENT.
     * DELETE reads EXTRA_FROM_URI.
     */
    public static final String ACTION_DOWNLOAD = "net.norvatec.islamsobhianashid.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "net.norvatec.islamsobhianashid.AudioCache.action.DELETE";

    /**
     * SAVE_CACHE reads EXTRA_FILENAME and EXTRA_ONLY_IF_CHANGED. LOAD_CACHE reads EXTRA_FILENAME,
     * and both fall back to currentFilename when the name is empty.
     */
    public static final String ACTION_SAVE_CACHE = "net.norvatec.islamsobhianashid.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "net.norvatec.islamsobhianashid.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "net.norvatec.islamsobhianashid.AudioCache.action.SET_ITEM";

    /**
     * STATUS_CHANGE carries the Status name in EXTRA_STATUS and the key in EXTRA_FILE.
     */
    public static final String BROADCAST_STATUS_CHANGE = "net.norvatec.islamsobhianashid.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * The download, already-in-cache and deleted broadcasts carry the key in EXTRA_FROM_URI and
     * the path in EXTRA_TO_PATH.
     */
    public static final String BROADCAST_DOWNLOADING = "net.norvatec.islamsobhianashid.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "net.norvatec.islamsobhianashid.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "net.norvatec.islamsobhianashid.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "net.norvatec.islamsobhianashid.AudioCache.broadcast.DELETED";
    /**
     * SAVED, LOADED and CANCELLED carry the cache file name in EXTRA_FILENAME. ERROR carries
     * EXTRA_FILE and, when a message exists, EXTRA_ERROR_MESSAGE and EXTRA_FROM_URI.
     */
    public static final String BROADCAST_SAVED = "net.norvatec.islamsobhianashid.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "net.norvatec.islamsobhianashid.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "net.norvatec.islamsobhianashid.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "net.norvatec.islamsobhianashid.AudioCache.broadcast.ERROR";

    /**
     * The service and its workers share these extra keys, so renaming one breaks the matching
     * reads on both sides.
     */
    public static final String EXTRA_FROM_URI = "net.norvatec.islamsobhianashid.extra.FROM_URI";
    public static final String EXTRA_KEY = "net.norvatec.islamsobhianashid.extra.KEY";
    public static final String EXTRA_PROGRESS_BYTES = "net.norvatec.islamsobhianashid.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "net.norvatec.islamsobhianashid.extra.TOTAL_BYTES";
    public static final String EXTRA_TO_PATH = "net.norvatec.islamsobhianashid.extra.TO_PATH";
    public static final String EXTRA_PATH = "net.norvatec.islamsobhianashid.extra.PATH";
    public static final String EXTRA_FILE = "net.norvatec.islamsobhianashid.extra.FILE";
    public static final String EXTRA_FILENAME = "net.norvatec.islamsobhianashid.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = "net.norvatec.islamsobhianashid.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS = "net.norvatec.islamsobhianashid.extra.STATUS";
    public static final String EXTRA_ONLY_IF_CHANGED = "net.norvatec.islamsobhianashid.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "net.norvatec.islamsobhianashid.extra.MERGE_AND_DELETE";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "net.norvatec.islamsobhianashid.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_AUTOPLAY = "net.norvatec.islamsobhianashid.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "net.norvatec.islamsobhianashid.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_TIMESTAMP = "net.norvatec.islamsobhianashid.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE = "net.norvatec.islamsobhianashid.extra.OVERWRITE";
    public static final String EXTRA_ACCEPT_HEADER = "net.norvatec.islamsobhianashid.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.norvatec.islamsobhianashid.extra.UNACCEPTABLE_MIME_TYPES";


    /**
     * Sending the enum name lets receivers rebuild the value with Status.valueOf.
     */
    private void broadcastStatusChange(String key, Status status) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends EXTRA_FILE as "" with no message. The saver and loader failures, and downloader errors
     * without text, all use this form.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The key is put under both EXTRA_FILE and EXTRA_FROM_URI, so listeners reading either extra
     * find it.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, key);
        intent.putExtra(EXTRA_FROM_URI, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and loads, where the value is a cache file name rather than a
     * download key.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Also sent for downloads finished for other cache files once the updater reports SAVED.
     */
    final void broadcastDownloaded(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from both deletion paths, the map's delete listener and deleteCachedFile's callback.
     */
    final void broadcastDeleted(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filename);
        broadcastManager.sendBroadcast(intent);
    }

}
