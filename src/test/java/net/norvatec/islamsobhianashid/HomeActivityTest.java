/*
 * Checks the home screen under Robolectric. Its list must show the labels from AppLabels in order,
 * under the app name as title, and tapping a row must start the screen for that row. AppLabels
 * maps an activity class name to an index and falls back to the app name for an index outside its
 * table.
 */
package net.norvatec.islamsobhianashid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheSectionsAndOpensTheOneTapped() {
        // setup() runs create, start and resume, so the list adapter is filled before it is read.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.list);
        String[] labels = AppLabels.getLabels(home);
        // The count is fixed at three, so the loop below covers every row only if getLabels also
        // returns three labels.
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], list.getAdapter().getItem(i));
        }
        assertEquals(home.getString(R.string.app_name), home.getSupportActionBar().getTitle());

        // Index 1 is the second row; the started activity is only recorded by the shadow and read
        // back, not run.
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("net.norvatec.islamsobhianashid.Podcast37433", started.getComponent().getClassName());
    }

    @Test
    public void labelsFallBackToTheAppNameOutsideTheTable() {
        // There is no setup here because the activity serves only as a Context for AppLabels, so
        // no lifecycle step is needed.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).get();
        assertEquals(2, AppLabels.getActivityId(home, "net.norvatec.islamsobhianashid.Podcast37432"));
        // An index of -1 selects no entry, and the next line shows that getLabel gives the app
        // name for it.
        assertEquals(-1, AppLabels.getDefaultIndex(home));
        assertEquals(home.getString(R.string.app_name), AppLabels.getLabel(home, -1));
    }
}
