package com.mibenix.taxiseguro.taxsur.driver;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.mibenix.taxiseguro.taxsur.driver.library.Utils;

/**
 * Preferences of the app in driver mode, kept in the default shared preferences: night mode of
 * the dashboard and messages over the locked screen. The dashboard finishes itself before opening
 * this screen, so leaving it opens the dashboard again, which then reads the new values.
 */
public class SettingsActivity extends AppCompatActivity {

    private static final String KEY_PREFERENCES = "preferences";

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(getArguments().getInt(KEY_PREFERENCES));
        }
    }

    /**
     * The preferences this screen shows.
     */
    protected int getPreferencesResource() {
        return R.xml.preferences;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the action bar.
        Utils.setUpActionBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leave();
            }
        });

        if (savedInstanceState == null) {
            SettingsFragment fragment = new SettingsFragment();
            Bundle arguments = new Bundle();
            arguments.putInt(KEY_PREFERENCES, getPreferencesResource());
            fragment.setArguments(arguments);
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    /**
     * Back and the action bar's arrow: the dashboard again.
     */
    protected void leave() {
        Intent intent = new Intent(SettingsActivity.this, DashboardActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
    }
}
