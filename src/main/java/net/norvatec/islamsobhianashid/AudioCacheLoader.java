/*
 * Each request runs on the IntentService's worker thread, one at a time. The map is loaded and
 * registered with AudioCacheService, then exactly one local broadcast is sent, whose action tells
 * the outcome.
 */
package net.norvatec.islamsobhianashid;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder, registers the map under that name
 * and reports LOADED, FILE_NOT_FOUND or ERROR, with the request's extras (MERGE_AND_DELETE too).
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "net.norvatec.islamsobhianashid.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "net.norvatec.islamsobhianashid.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "net.norvatec.islamsobhianashid.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The broadcast starts as LOADED, and only the catch blocks change its action, so a map is
        // registered only when loading succeeds.
        Intent broadcast = new Intent(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries the file name and every other extra of the request.
        broadcast.putExtras(intent);
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(getFileStreamPath(filename)));
        } catch (FileNotFoundException e) {
            broadcast.setAction(BROADCAST_FILE_NOT_FOUND);
        } catch (IOException e) {
            broadcast.setAction(BROADCAST_ERROR);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
