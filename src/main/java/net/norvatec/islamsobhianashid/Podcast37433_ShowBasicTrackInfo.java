package net.norvatec.islamsobhianashid;

/**
 * Inner class to handle run for showing track information
 * without additional details
 *
 */
final class Podcast37433_ShowBasicTrackInfo implements Runnable {
    final Podcast37433 podcast;
    final AudioItem item;

    Podcast37433_ShowBasicTrackInfo(Podcast37433 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the track info callback with no fetched details, except gettingTrackInfoItem
        // is cleared before the fields are filled instead of after.
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.gettingTrackInfoItem = null;
        // Fill in available track details
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
} // End of inner class Podcast37433_ShowBasicTrackInfo
