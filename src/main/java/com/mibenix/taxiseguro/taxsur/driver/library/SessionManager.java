package com.mibenix.taxiseguro.taxsur.driver.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.mibenix.taxiseguro.taxsur.driver.config.AppSettings;

/**
 * The preferences file that holds the driver session (AppSettings.SHARED_PREFERENCES_NAME). It
 * hands out one editor for its whole life, so puts made through getEditor() stay pending until a
 * later getEditor().commit() writes them all together, as Controller expects.
 */
public class SessionManager {

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public SessionManager(Context context) {
        sharedPreferences = context.getSharedPreferences(AppSettings.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    /**
     * Always the same editor.
     */
    public SharedPreferences.Editor getEditor() {
        return editor;
    }
}
