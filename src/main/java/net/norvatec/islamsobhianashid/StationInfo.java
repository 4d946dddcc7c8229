package net.norvatec.islamsobhianashid;

/** A station's Shoutcast status: current song, listeners, bitrate and online flag (0 = offline). */
public class StationInfo {
    private static final StationInfo EMPTY = new StationInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    StationInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /** The one "no station data" value; callers compare with ==. */
    public static StationInfo empty() {
        return EMPTY;
    }

    /** The song now playing, or "". */
    public String getStreamTitle() {
        return streamTitle;
    }
}
