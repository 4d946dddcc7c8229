package net.norvatec.islamsobhianashid;

/**
 * Inner class to handle callback for getting track information
 *
 */
final class Podcast37433_TrackInfoListener implements TrackInfoCallback {
    final Podcast37433 podcast;
    final AudioItem item;

    Podcast37433_TrackInfoListener(Podcast37433 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never on screen together.
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        // If available, use current track information to fill in additional track details
        podcast.trackTitle = item.title;
        // With no track info, artist, album and year become empty strings rather than null, so
        // later display code gets no nulls.
        if (trackInfo != null) {
            podcast.trackArtist = trackInfo.artist;
            podcast.trackAlbum = trackInfo.album;
            podcast.trackYear = trackInfo.year;
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.gettingTrackInfoItem = null;
        podcast.showDialog(2);
    }
} // End of inner class Podcast37433_TrackInfoListener
