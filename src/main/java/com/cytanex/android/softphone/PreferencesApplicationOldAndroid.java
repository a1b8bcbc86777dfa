/*
 * Builds an alternate settings screen from the app_settings_old XML. On every resume it wires only
 * the test-connection entry, and it keeps the same order as the other settings screen: summary
 * registration, listener, parent refresh, then the HTML texts. Resources are resolved by name
 * through getIdentifier.
 */
package com.cytanex.android.softphone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;

public class PreferencesApplicationOldAndroid extends PreferenceActivityBabytel {
    /**
     * Refers to the activity, for use inside the anonymous listener where this means the listener.
     */
    Context context = this;

    public PreferencesApplicationOldAndroid() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No platform check here, so the same XML loads on every API level.
        addPreferencesFromResource(getID("xml", "app_settings_old"));

        setPrefListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAutoSummaryPrefs(); // do this before updateAllPrefs()
        // Registered before updateAllScreenPrefs below.
        setAutoScreenSummaryPrefs();

        // status prefs
        findPreference("APTestConnectionManualText")
                .setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            // The listener is reattached on each resume, replacing the earlier
                            // one, and it returns true to mark the click handled.
                            public boolean onPreferenceClick(Preference preference) {
                                Intent in = new Intent(
                                        context, TestConnectionActivity.class);
                                context.startActivity(in);
                                return true;
                            }
                        });

        super.updateAllPrefs();
        super.updateAllScreenPrefs();
        setHTMLFormats();
    }

    @Override
    public String getString(String name) {
        int id = getResources().getIdentifier(name, "string", getPackageName());

        // A zero id means getIdentifier found no such string, so the method logs it and returns
        // "Not found".
        if (id == 0) {
            Log.e("PrefActivityBabytel", "Cannot find resource String: " + name);
            return "Not found";
        }
        return getResources().getString(id);
    }

    @Override
    public int getID(String type, String name) {
        // Yields 0 for an unknown type or name.
        return getResources().getIdentifier(name, type, getPackageName());
    }

    private void setHTMLFormats() {
        setHTMLPref("APTestConnectionText", getID("string", "testconnectionexplanation"));
        setHTMLPref("APAnonymousCallText", getID("string", "anonymouscallexplanation"));
    }

    public void setAutoScreenSummaryPrefs() {
        super.enableAutoScreenSummaryValue("testConnectionScreen");
        super.enableAutoScreenSummaryValue("anonymousCallScreen");
        super.enableAutoScreenSummaryValue("APRingtone");
        super.enableAutoScreenSummaryValue("APChattone");
    }

    /**
     * Empty hook, called from onResume.
     */
    public void setAutoSummaryPrefs() {
    }

    private void setPrefListeners() {
    }
}
