package net.norvatec.islamsobhianashid;

/** Receives the tags read by a StreamInfoFetcher or AssetMetadataTask (null if unreadable). */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
