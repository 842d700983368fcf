package com.mibenix.taxiseguro.taxsur.driver;

/**
 * Preferences of the app in taximeter mode, kept in the default shared preferences: asking for
 * the passenger's e-mail when a trip ends and messages over the locked screen. The taximeter
 * screen stays open behind this one, so leaving it goes back there.
 */
public class SettingsTaximeterActivity extends SettingsActivity {

    @Override
    protected int getPreferencesResource() {
        return R.xml.preferences_taximeter;
    }

    @Override
    protected void leave() {
        finish();
    }
}
