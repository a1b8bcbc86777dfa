package com.cytanex.android.helpers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default shared preferences, the same store the settings screens
 * use.
 */
public class PreferenceHelper {

    private static PreferenceHelper instance = null;

    public static synchronized PreferenceHelper getInstance() {
        if (instance == null) {
            instance = new PreferenceHelper();
        }
        return instance;
    }

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(LifeCycleHelper.getInstance().getAppContext());
    }

    public String getStringPreference(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    public boolean getBooleanPreference(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    /**
     * A null value removes the key, so a later read gives the default.
     */
    public void setPref(String key, String value) {
        getPrefs().edit().putString(key, value).commit();
    }

    public void setPref(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).commit();
    }

    public void setPref(String key, int value) {
        getPrefs().edit().putInt(key, value).commit();
    }

    /**
     * Stores the account setting of that name as last read from the server (RESTFulHelper's raw
     * settings); a setting the server did not send leaves the preference as it is.
     */
    public void setPref(String key) {
        if (RESTFulHelper.getInstance()._rawSettings != null) {
            String value = RESTFulHelper.getInstance()._rawSettings.get(key);
            if (value != null) {
                setPref(key, value);
            }
        }
    }

    public void clearPref(String key) {
        getPrefs().edit().remove(key).commit();
    }

    public void clearPrefs() {
        getPrefs().edit().clear().commit();
    }
}
