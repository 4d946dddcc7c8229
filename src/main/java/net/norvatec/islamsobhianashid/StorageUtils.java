package net.norvatec.islamsobhianashid;

import android.os.Environment;

/** Checks on the storage that holds the audio cache folder. */
public class StorageUtils {

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
