package net.norvatec.islamsobhianashid;

import android.content.Context;

/**
 * One entry of the audio cache: its status, the name of its file in the cache folder ("" if
 * none), whether its download finished, and a playback position to resume from (-1 if none).
 */
public class CacheItem {

    public enum Status {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        STOPPED(R.string.status_stopped),
        PAUSED(R.string.status_paused);

        private final int labelId;

        Status(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public Status status = Status.NONE;
    public String fileName = "";
    public boolean downloaded;
    public int progress = -1;

    /** A new item for a key the cache does not track. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
