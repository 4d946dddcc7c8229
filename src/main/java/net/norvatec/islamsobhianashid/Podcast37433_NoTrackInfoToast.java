package net.norvatec.islamsobhianashid;

import android.widget.Toast;

/**
 * Inner class to handle run for notifying the user if there is
 * no track information to display for the current stream
 *
 */
final class Podcast37433_NoTrackInfoToast implements Runnable {
    final Podcast37433 podcast;

    Podcast37433_NoTrackInfoToast(Podcast37433 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // Dialog 3 is removed first so the toast is not shown behind the dialog it replaces.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
} // End of inner class Podcast37433_NoTrackInfoToast
