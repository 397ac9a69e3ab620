/*
 * Wraps one SharedPreferences file, named after the package and private to the app, behind a
 * single instance created on first use. Callers get it through getInstance and then read or write
 * string, long and boolean values by key; writes are queued with apply, so they return before the
 * value reaches disk.
 */
package com.example.mew.adapter;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreference {
    private SharedPreferences prefs;
    private static AppPreference prefManager;

    private AppPreference(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Only the first call's context opens the file; later calls ignore their context and return
     * the stored instance.
     */
    public static AppPreference getInstance(Context context) {
        if (prefManager == null) {
            prefManager = new AppPreference(context);
        }
        return prefManager;
    }

    public void putString(String key, String value) {
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }

    /**
     * Only the first default is used; with none given, a missing key yields null.
     */
    public String getString(String key, String... default_value) {
        String value;
        if (default_value.length > 0)
            value = default_value[0];
        else
            value = null;
        if (prefs != null) {
            value = prefs.getString(key, value);
        }
        return value;
    }

    public void putLong(String key, long value) {
        if (prefs != null) {
            prefs.edit().putLong(key, value).apply();
        }
    }

    /**
     * A missing key yields 0.
     */
    public long getLong(String key) {
        long value = 0;
        if (prefs != null) {
            value = prefs.getLong(key, value);
        }
        return value;
    }

    public void putBoolean(String key, boolean value) {
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    public boolean getBoolean(String key, boolean... default_value) {
        boolean value = false;
        if (default_value.length > 0) {
            value = default_value[0];
        }
        if (prefs != null) {
            value = prefs.getBoolean(key, value);
        }
        return value;
    }
}
