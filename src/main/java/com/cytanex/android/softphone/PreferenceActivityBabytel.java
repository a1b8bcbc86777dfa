package com.cytanex.android.softphone;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.RingtonePreference;
import android.util.Log;

import com.cytanex.android.util.PreferenceText;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the preference screens (default shared preferences). Lists and text fields show their
 * value as summary; screens and ringtones registered with enableAutoScreenSummaryValue show the
 * value they hold. Summaries follow every change.
 */
public class PreferenceActivityBabytel extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "PrefActivityBabytel";

    private final List<String> mAutoScreenSummaryKeys = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateAllPrefs();
        updateAllScreenPrefs();
    }

    public String getString(String name) {
        int id = getResources().getIdentifier(name, "string", getPackageName());
        if (id == 0) {
            Log.e(TAG, "Cannot find resource String: " + name);
            return "Not found";
        }
        return getResources().getString(id);
    }

    public int getID(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    /**
     * Shows the value of every list and text preference as its summary.
     */
    public void updateAllPrefs() {
        updateValueSummaries(getPreferenceScreen());
    }

    private void updateValueSummaries(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                updateValueSummaries((PreferenceGroup) preference);
            } else if (preference instanceof ListPreference || preference instanceof EditTextPreference) {
                String value = getValueText(preference);
                if (value != null) {
                    preference.setSummary(value);
                }
            }
        }
    }

    /**
     * Shows, as summary of each registered screen or ringtone, the value it holds.
     */
    public void updateAllScreenPrefs() {
        for (String key : mAutoScreenSummaryKeys) {
            Preference preference = findPreference(key);
            if (preference != null) {
                String value = getValueText(preference);
                if (value != null) {
                    preference.setSummary(value);
                }
            }
        }
    }

    public void enableAutoScreenSummaryValue(String key) {
        if (!mAutoScreenSummaryKeys.contains(key)) {
            mAutoScreenSummaryKeys.add(key);
        }
    }

    /**
     * Shows the HTML string resource as the text of a PreferenceText.
     */
    public void setHTMLPref(String key, int stringResId) {
        PreferenceText preference = (PreferenceText) findPreference(key);
        if (preference != null) {
            preference.setResId(stringResId);
        }
    }

    /**
     * The value a preference holds, as shown to the user: a list's entry, a text field's text, a
     * ringtone's title; for a screen, the first such value among its preferences. Null when none.
     */
    private String getValueText(Preference preference) {
        if (preference instanceof ListPreference) {
            CharSequence entry = ((ListPreference) preference).getEntry();
            return entry != null ? entry.toString() : ((ListPreference) preference).getValue();
        } else if (preference instanceof EditTextPreference) {
            return ((EditTextPreference) preference).getText();
        } else if (preference instanceof RingtonePreference) {
            String uri = getPreferenceScreen().getSharedPreferences().getString(preference.getKey(), null);
            if (uri == null || uri.isEmpty()) {
                return null;
            }
            Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(uri));
            return ringtone != null ? ringtone.getTitle(this) : null;
        } else if (preference instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) preference;
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                String value = getValueText(group.getPreference(i));
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }
}
