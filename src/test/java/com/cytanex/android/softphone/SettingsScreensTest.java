package com.cytanex.android.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.cytanex.R;
import com.cytanex.android.helpers.LifeCycleHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings hub opens its screens; About shows the version and the terms; the application
 * preferences open the connection test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsScreensTest {

    @Test
    public void settingsRowsOpenAboutClearDataAndHelp() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.layoutAbout).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.layoutClearCache).performClick();
        assertEquals(ClearDataActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.layout_Help).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.about_babytelversion)).getText().toString()
                .endsWith(" - " + LifeCycleHelper.getInstance().getAppVersionCode()));
        // Terms of use: the page of the phone's language (English here) in a dialog
        about.findViewById(R.id.about_termofuse).performClick();
        WebView terms = ShadowDialog.getLatestDialog().findViewById(R.id.tc_priv);
        assertEquals("file:///android_asset/tcpriv_en.html", shadowOf(terms).getLastLoadedUrl());
    }

    @Test
    public void applicationPreferencesOpenTheConnectionTest() {
        PreferencesApplication prefs = Robolectric.buildActivity(PreferencesApplication.class).setup().get();
        prefs.findPreference("APTestConnectionManualText").getOnPreferenceClickListener()
                .onPreferenceClick(prefs.findPreference("APTestConnectionManualText"));
        Intent next = shadowOf(prefs).getNextStartedActivity();
        assertEquals(TestConnectionActivity.class.getName(), next.getComponent().getClassName());
    }
}
