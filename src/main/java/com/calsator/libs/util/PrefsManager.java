/*
 * Stores SDK strings in a private SharedPreferences file through a lazily created singleton; the
 * holder class creates the instance on the first getInstance call. Every read and write reopens
 * the preferences through QYSdk's application context, so that context must be set before any use.
 */
package com.calsator.libs.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.calsator.libs.QYSdk;

/**
 * SDK自己的SharedPreferences
 */
public class PrefsManager {

    private static final String PREFS_NAME = "qys_sdk_prefs";

    private static class InstanceHolder {
        private static PrefsManager instance = new PrefsManager();
    }

    public static PrefsManager getInstance() {
        return InstanceHolder.instance;
    }

    private PrefsManager() {
    }

    public String getString(String key) {
        // A missing key reads as an empty string, never null.
        return getPrefs().getString(key, "");
    }

    public void putString(String key, String value) {
        // apply writes to disk asynchronously, but the in-memory value is visible to the next
        // getString at once.
        getPrefs().edit().putString(key, value).apply();
    }

    private SharedPreferences getPrefs() {
        return QYSdk.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
