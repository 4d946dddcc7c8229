package net.norvatec.islamsobhianashid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether downloads and the cache may be used now. AudioCacheService hands it the application
 * context when it is created; every check runs in that service or after a screen has bound it.
 */
public class ConnectionChecker {

    private static Context context;

    static void init(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Queued downloads may resume whenever the device is online; no setting limits them further. */
    public static boolean isDownloadingAllowed() {
        return isOnline();
    }

    /** Cached files can be used while the storage that holds the cache folder is mounted. */
    public static boolean isCachingAllowed() {
        return StorageUtils.isExternalStorageAvailable();
    }
}
