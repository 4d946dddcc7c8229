/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * its asset folder and the sound type from PREFIX-keyed extras. open picks the source stream, the
 * bytes are copied into the type's public folder, and register adds the copy to the media store to
 * get the uri that becomes the default. Any IOException or RuntimeException along the way skips
 * the remaining steps and makes the outcome ERROR. The toast is posted to the main looper because
 * the worker thread has none to show it on.
 */
package net.norvatec.islamsobhianashid;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm: copies the audio (a bundled
 * asset, a file on the device, a cached download or the remote file) into the public folder of
 * its type, registers it with the media store and makes it that type's default. Broadcasts
 * RINGTONE_SET or ERROR and tells the user with a toast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * All extra keys and both result actions start with this, so senders and receivers must use
     * the full strings, e.g. PREFIX + "RINGTONE_TYPE".
     */
    private static final String PREFIX = "net.norvatec.islamsobhianashid.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means a ringtone; any value other than notification or alarm also gets
        // the ringtone name and folder below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        int typeName = type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone;
        boolean set = false;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            // The copy takes the last path segment of the item's uri as its name, so copying the
            // same track again overwrites it; a missing item extra fails here and ends as ERROR.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // The folder is created only when absent, and failing to create it aborts before any
            // stream is opened.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // Both streams are closed before the media store sees the file, so it is registered
            // complete.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // set becomes true only after the copy, the media store insert and the default change
            // have all returned.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item, type));
            set = true;
        } catch (IOException | RuntimeException e) {
            // reported below
        }
        Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        final String message = getString(set ? R.string.ringtone_set : R.string.ringtone_not_set, getString(typeName));
        // Toast needs a looper thread; the post shows it after this method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sources are tried in this order: a packaged asset (under folder when one is given), a local
     * path, a copy found by AudioCacheService, then a download of the uri itself.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder == null ? item.uri : folder + "/" + item.uri);
        }
        if (item.isLocal()) {
            return new FileInputStream(item.uri);
        }
        String cached = AudioCacheService.findCachedFile(item.uri);
        if (cached != null) {
            return new FileInputStream(cached);
        }
        return new URL(item.uri).openStream();
    }

    /** The media store's uri of the copied file, or the file's own uri where the host has no media store. */
    private Uri register(File file, AudioItem item, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // getContentUriForPath chooses the audio table of the storage volume the path is on.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        return uri != null ? uri : Uri.fromFile(file);
    }
}
