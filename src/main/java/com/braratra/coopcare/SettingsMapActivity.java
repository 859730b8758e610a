/*
 * Fills the activity's content view with a preference fragment built from root_preferences; the
 * fragment writes edits to the default shared preferences, where the other components read them.
 */
package com.braratra.coopcare;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Shows root_preferences. MapActivity and LocationUpdatesService read the values when they are
 * created.
 */
public class SettingsMapActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Using replace rather than add keeps a single settings fragment in the content view.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
        }
    }
}
