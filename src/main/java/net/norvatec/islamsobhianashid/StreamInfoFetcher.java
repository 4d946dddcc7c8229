/*
 * Runs as an AsyncTask: doInBackground reads the first URL's tags into a TrackInfo off the main
 * thread, and onPostExecute passes that, or null when the retriever throws a RuntimeException, to
 * the callback on the main thread.
 */
package net.norvatec.islamsobhianashid;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file (an http URL) into a TrackInfo; null if unreadable. */
public class StreamInfoFetcher extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public StreamInfoFetcher(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on every path, failure included.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
