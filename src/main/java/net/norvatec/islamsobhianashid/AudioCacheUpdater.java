package net.norvatec.islamsobhianashid;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one, in the
 * foreground: KEY is marked downloaded to PATH in the map registered under AUDIO_CACHE_FILENAME
 * (or read from that file), and the file is written. Reports SAVED with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String BROADCAST_SAVED = "net.norvatec.islamsobhianashid.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "net.norvatec.islamsobhianashid.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        File file = getFileStreamPath(filename);
        Intent broadcast = new Intent(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        try {
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            }
            map.setTempPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(file);
        } catch (IOException e) {
            broadcast.setAction(BROADCAST_ERROR);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
