package com.cytanex.android.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.cytanex.R;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PhoneHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The settings hub opens its screens; About shows the version and the terms; Clear data empties
 * the caches; Help calls support or opens its pages (the connection test: MainScreenJobsTest).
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
        // Terms of use: the page of the phone's language and country (US English here) in a dialog
        about.findViewById(R.id.about_termofuse).performClick();
        WebView terms = ShadowDialog.getLatestDialog().findViewById(R.id.tc_priv);
        assertEquals("file:///android_asset/tcpriv_en_us.html", shadowOf(terms).getLastLoadedUrl());
    }

    @Test
    public void clearDataEmptiesTheCachesAndHelpCallsSupportOrOpensItsPages() throws Exception {
        ConversationHelper.getInstance().synchronizeTimeLineFeed(
                "c1|Alice|5145550001|DIRECT|NO|NO|0|1000|x|x|5145550001|Alice|5145550001|TEXT|text=hello");
        ClearDataActivity clear = Robolectric.buildActivity(ClearDataActivity.class).setup().get();
        File download = new File(clear.getFilesDir(), "conversation/5145550001/photo.jpg");
        download.getParentFile().mkdirs();
        assertTrue(download.createNewFile());
        clear.findViewById(R.id.buttonClearData).performClick();
        assertEquals(0, ConversationHelper.getInstance().getTimeLineEntities().size());
        assertFalse(download.exists());
        assertEquals(clear.getString(R.string.cleardata_done), ShadowToast.getTextOfLatestToast());
        assertTrue(clear.isFinishing());

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.help_call).performClick();
        assertEquals(IncallActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MainScreenTest.dialled().endsWith(help.getString(R.string.help_number).replaceAll("[^0-9]", "")));
        PhoneHelper.getInstance().resetCallAfterPingResult();
        help.findViewById(R.id.help_web).performClick();
        Intent web = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(help.getString(R.string.help_url)), web.getData());
    }
}
