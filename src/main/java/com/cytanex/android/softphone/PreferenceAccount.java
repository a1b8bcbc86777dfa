package com.cytanex.android.softphone;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceGroup;

import com.cytanex.android.helpers.NotificationHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.util.PrefKeyValue;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Account settings (forwarding, voicemail, blocking, language, 911 location). SettingsActivity
 * has loaded them from the account into the preferences before this opens; each change is sent
 * back to the account. Other preferences changing meanwhile are not sent.
 */
public class PreferenceAccount extends PreferenceActivityBabytel {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getID("xml", "account_settings"));

        // The 911 locations: captions to choose from, "current" the one set on the account
        ListPreference locations = (ListPreference) findPreference("_911List");
        HashMap<String, String> list911 = RESTFulHelper.getInstance()._911List;
        if (list911 == null || list911.isEmpty()) {
            ((PreferenceGroup) findPreference("pref_account_general")).removePreference(locations);
        } else {
            ArrayList<String> captions = new ArrayList<String>();
            for (String caption : list911.keySet()) {
                if (!caption.equals("current")) {
                    captions.add(caption);
                }
            }
            locations.setEntries(captions.toArray(new String[0]));
            locations.setEntryValues(captions.toArray(new String[0]));
            if (list911.get("current") != null) {
                locations.setValue(list911.get("current"));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateAllPrefs();
    }

    /**
     * Sends the changed setting to the account (off the UI thread); a refusal is told by a toast.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        if (findPreference(key) == null) {
            return;
        }
        final String value = sharedPreferences.getString(key, "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean saved;
                try {
                    if (key.equals("_911List")) {
                        saved = RESTFulHelper.getInstance().save911Location(value);
                    } else {
                        saved = RESTFulHelper.getInstance().saveUserSettingsToAccount(new PrefKeyValue(key, value), new ArrayList<PrefKeyValue>()) == null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    saved = false;
                }
                if (!saved) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NotificationHelper.getInstance().toastNotify(getID("string", "account_error"));
                        }
                    });
                }
            }
        }).start();
    }
}
