/*
 * Hosts PodcastPreferencesFragment in the podcast_pref_content container and sets up the toolbar
 * as an action bar with an up button that finishes the activity. Other classes call the static
 * getDefaultPlayMode to read the chosen play mode from the default shared preferences.
 */
package net.norvatec.islamsobhianashid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        getSupportFragmentManager().beginTransaction().replace(
                R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (null != toolbar) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    

    /**
     * Returns STREAM when the key is absent. The stored string must be a PlayerType constant name,
     * or valueOf throws IllegalArgumentException, so the list preference's values must match the
     * enum names.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType result = PlayerType.STREAM;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        if(null != sp) {
            result = PlayerType.valueOf(sp.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }

        return result;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Calls AdHelper.release with this activity each time the activity stops.
        AdHelper.release(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes this screen with finish() and returns to whatever started it. The
        // item is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
