package net.norvatec.islamsobhianashid;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Inflates the preference screen and installs it, replacing and releasing any earlier one. It
     * must run after super.onCreate has created the preference manager.
     */
    @Override
    public final void a() {
        PreferenceManager manager = this.a;

        if (manager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen newEntranceScreen = manager.a(d_3, b());
            PreferenceManager manager2 = this.a;
            if (newEntranceScreen != manager2.c) {
                if (manager2.c != null) {
                    manager2.c.l();
                }

                manager2.c = newEntranceScreen;

                if (newEntranceScreen != null) {
                    this.b = true;
                    // Binding is posted only once; a message that is already queued is not sent
                    // again.
                    if (this.c && !e.hasMessages(1)) {
                        e.obtainMessage(1).sendToTarget();
                    }
                }
            }
        }

        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (null != sharedPreferences) {
            // The listener is removed on pause and added again on resume, so it is registered only
            // while the fragment is visible.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The summary is set to the current entry on resume, since changes made while paused
        // reached no listener.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (null != sharedPreferences) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // Keeps a list preference's summary showing its new choice.
            pref.a(listPref.f());
        }
    }
}
