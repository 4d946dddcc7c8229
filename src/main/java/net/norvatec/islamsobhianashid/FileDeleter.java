/*
 * Callers pass paths to execute(); doInBackground tries to delete each one, and onPostExecute
 * gives the callback true only if every delete succeeded.
 */
package net.norvatec.islamsobhianashid;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and reports on the main thread whether all went. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean result);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The non-short-circuit &= still deletes later paths after an earlier failure, and an
            // empty path list yields true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleted(result);
    }
}
