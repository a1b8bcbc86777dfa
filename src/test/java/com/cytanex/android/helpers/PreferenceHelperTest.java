package com.cytanex.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Preferences live in the default shared preferences (the store the settings screens write):
 * what one part sets, another reads later, even from a fresh store object as after a restart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PreferenceHelperTest {

    private SharedPreferences store() {
        return PreferenceManager.getDefaultSharedPreferences(LifeCycleHelper.getInstance().getAppContext());
    }

    @Test
    public void valuesPersistInTheSettingsStore() {
        PreferenceHelper.getInstance().setPref("vmid", "4711");
        PreferenceHelper.getInstance().setPref("isTermsAccepted", true);
        PreferenceHelper.getInstance().setPref("registration_app_version", LifeCycleHelper.getInstance().getAppVersionCode());

        assertEquals("4711", store().getString("vmid", null));
        assertTrue(store().getBoolean("isTermsAccepted", false));
        assertEquals(LifeCycleHelper.getInstance().getAppVersionCode(), store().getInt("registration_app_version", -1));

        // a value the settings screen wrote is read by the app's code
        store().edit().putBoolean("APBlockIncomingCalls", true).commit();
        assertTrue(PreferenceHelper.getInstance().getBooleanPreference("APBlockIncomingCalls", false));
    }

    @Test
    public void nullClearAndClearAllGiveTheDefaultsBack() {
        PreferenceHelper ph = PreferenceHelper.getInstance();
        ph.setPref("LAST_DISCOVERY", "123");
        ph.setPref("LAST_DISCOVERY", (String) null);
        assertEquals("0", ph.getStringPreference("LAST_DISCOVERY", "0"));

        ph.setPref("mynumber", "5145550100");
        ph.clearPref("mynumber");
        assertNull(ph.getStringPreference("mynumber", null));

        ph.setPref("password", "secret");
        ph.setPref("isFirstTimeAppLaunch", false);
        ph.clearPrefs();
        assertNull(ph.getStringPreference("password", null));
        assertTrue(ph.getBooleanPreference("isFirstTimeAppLaunch", true));
        assertFalse(store().contains("isFirstTimeAppLaunch"));
    }
}
