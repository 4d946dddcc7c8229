package net.norvatec.islamsobhianashid;

/**
 * Inner class to handle callback for getting station information
 *
 */
final class Podcast37433_StationInfoListener implements TrackInfoFetcher.Listener {
    final Podcast37433 podcast;
    final AudioItem item;

    Podcast37433_StationInfoListener(Podcast37433 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onFailure(String html, int errorCode) {
        // Only these two error codes keep the returned HTML in lastBadHtml; other failures are
        // ignored.
        if (errorCode == TrackInfoFetcher.ERROR_NOT_STATUS_PAGE || errorCode == TrackInfoFetcher.ERROR_NO_PAGE) {
            podcast.lastBadHtml = html;
        }
    }

    @Override
    public final void onStationInfo(StationInfo stationInfo) {
        podcast.showTrackInfo(item, stationInfo);
    }
} // End of inner class Podcast37433_StationInfoListener
