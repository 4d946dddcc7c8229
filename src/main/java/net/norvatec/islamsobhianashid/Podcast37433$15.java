package net.norvatec.islamsobhianashid;

/**
 * Inner class to handle callback for getting station information
 *
 */
final class Podcast37433$15 implements TrackInfoFetcher.Listener {
    final Podcast37433 podcast;
    final AudioItem item;

    Podcast37433$15(Podcast37433 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onFailure(String html, int errorCode) {
        // Only the error codes -3 and -1 keep the returned HTML in lastBadHtml; other failures are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            podcast.lastBadHtml = html;
        }
    }

    @Override
    public final void onStationInfo(StationInfo stationInfo) {
        podcast.showTrackInfo(item, stationInfo);
    }
} // End of inner class Podcast37433$15
