/*
 * Builds the app's settings screen from an XML resource chosen by platform level, then on every
 * resume attaches click handlers and refreshes the shown values. The test-connection entry opens
 * TestConnectionActivity. On API 26 and later, the four notification entries open the system's
 * settings page for one notification channel of this package, and the incoming-calls channel id is
 * built from a stored index. Resources are looked up by name at run time through getIdentifier,
 * both in getString and getID. In onResume, summary registration runs first, then the listeners,
 * then the parent's update calls, then the HTML texts.
 */
package com.cytanex.android.softphone;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.provider.Settings;
import android.util.Log;

import com.cytanex.android.helpers.PreferenceHelper;

public class PreferencesApplication extends PreferenceActivityBabytel {
    /**
     * Holds the activity itself so the anonymous click listeners, where this means the listener,
     * have a Context for starting activities.
     */
    Context context = this;

    public PreferencesApplication() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // notification channel settings only exist from API 26 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // getID resolves the XML by name at run time, and it yields 0 when no resource of that
            // name exists.
            addPreferencesFromResource(getID("xml", "app_settings"));
        } else {
            addPreferencesFromResource(getID("xml", "app_settings_old_phones"));
        }

        // setPrefListeners has an empty body, so onCreate does nothing beyond loading the XML.
        setPrefListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAutoSummaryPrefs(); // do this before updateAllPrefs()
        // Registers four keys for automatic screen summaries, ahead of updateAllScreenPrefs at the
        // end of this method.
        setAutoScreenSummaryPrefs();

        // status prefs
        findPreference("APTestConnectionManualText")
                .setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            // Returning true marks the click as handled.
                            public boolean onPreferenceClick(Preference preference) {
                                Intent in = new Intent(
                                        context, TestConnectionActivity.class);
                                context.startActivity(in);
                                return true;
                            }
                        });

        // Listeners are set again on each resume, and setOnPreferenceClickListener replaces the
        // earlier one, so they don't pile up. findPreference returns null for a key absent from
        // the loaded XML, so each key used here must be in the chosen file.
        findPreference("NOTIFS_MESSAGES").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        // Below API 26 the click does nothing but still returns true.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent settingIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                            settingIntent.putExtra(Settings.EXTRA_CHANNEL_ID, "ID_CHANNEL_MESSAGES_BUBBle");
                            settingIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                            startActivity(settingIntent);
                        }

                        return true;
                    }
                });

        findPreference("NOTIFS_CALLS").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // With INCOMINGCALL_INDEX stored as "3" the id becomes
                            // ID_CHANNEL_INCOMING_CALLS_NEW_U_3, and when the preference is unset
                            // the default "0" gives suffix 0. A non-numeric stored value makes
                            // parseInt throw NumberFormatException.
                            Intent settingIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);

                            // the incoming-call channel id carries the current channel index
                            settingIntent.putExtra(Settings.EXTRA_CHANNEL_ID, "ID_CHANNEL_INCOMING_CALLS_NEW_U_"
                                    + Integer.parseInt(PreferenceHelper.getInstance()
                                    .getStringPreference("INCOMINGCALL_INDEX", "0")));
                            settingIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                            startActivity(settingIntent);
                        }

                        return true;
                    }
                });

        findPreference("NOTIFS_MISSED_CALLS").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent settingIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                            settingIntent.putExtra(Settings.EXTRA_CHANNEL_ID, "ID_CHANNEL_MISSED_CALLS");
                            settingIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                            startActivity(settingIntent);
                        }
                        return true;
                    }
                });

        findPreference("NOTIFS_VOICEMAILS").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent settingIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                            settingIntent.putExtra(Settings.EXTRA_CHANNEL_ID, "ID_CHANNEL_VOICEMAIL");
                            settingIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                            startActivity(settingIntent);
                        }

                        return true;
                    }
                });

        // Runs only after the summary keys are registered and the listeners attached.
        super.updateAllPrefs();
        super.updateAllScreenPrefs();
        setHTMLFormats();
    }

    @Override
    public String getString(String name) {
        // getIdentifier returns 0 when this package has no string of that name.
        int id = getResources().getIdentifier(name, "string", getPackageName());

        // Logs the miss and returns the literal "Not found" instead of throwing, so the
        // placeholder text appears wherever the name was used.
        if (id == 0) {
            Log.e("PrefActivityBabytel", "Cannot find resource String: " + name);
            return "Not found";
        }
        return getResources().getString(id);
    }

    @Override
    public int getID(String type, String name) {
        // Returns 0 when no resource matches both type and name.
        return getResources().getIdentifier(name, type, getPackageName());
    }

    /**
     * Empty hook, so the call in onResume has no effect.
     */
    public void setAutoSummaryPrefs() {
    }

    private void setHTMLFormats() {
        // Each explanation is passed by resource id, and a missing name makes getID pass 0.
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
     * Empty, so the call in onCreate has no effect.
     */
    private void setPrefListeners() {
    }
}
