package net.norvatec.islamsobhianashid;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: no banner is shown, an
 * interstitial never comes between the user and the next screen, and nothing is kept.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** Would load a banner into the container; with no ad network it hides the container. */
    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Would show an interstitial first; with no ad network the action runs at once. */
    public static void runAfterInterstitial(Activity activity, Runnable action) {
        action.run();
    }

    /** Would mark the ads stale; there is nothing to refresh. */
    public static void refresh() {
    }

    /** Would free the activity's ads; none are held. */
    public static void release(Activity activity) {
    }
}
