/*
 * Opens the podcast preferences screen and checks that the play-mode list shows its chosen entry
 * as its summary and that getDefaultPlayMode returns the matching PlayerType, STREAM by default
 * and DOWNLOAD after the value is set.
 */
package net.norvatec.islamsobhianashid;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void theChosenPlayModeShowsAsSummaryAndIsTheDefault() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals(activity.getString(R.string.options_menu_preferences), activity.getSupportActionBar().getTitle());
        // Entry 0 goes with STREAM and entry 1 with DOWNLOAD.
        assertEquals(mode.getEntries()[0], mode.getSummary());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        mode.setValue(PlayerType.DOWNLOAD.name());
        // Any work the change posted to the main looper runs before the summary and mode are read
        // again.
        ShadowLooper.idleMainLooper();
        assertEquals(mode.getEntries()[1], mode.getSummary());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }
}
