package com.cytanex.android.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Popups shared by the screens.
 */
public class UIHelper {

    /**
     * Tells the user the last call had a poor connection. "Don't show again" turns the popup off
     * (preference DISPLAY_BAD_CONNECTION).
     */
    public static void displayBadCallQualityPopup(Activity activity) {
        new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle(getString(activity, "bad_call_quality_title"))
                .setMessage(getString(activity, "bad_call_quality_desc"))
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(getString(activity, "bad_call_quality_dont_show"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceHelper.getInstance().setPref("DISPLAY_BAD_CONNECTION", false);
                    }
                })
                .show();
    }

    private static String getString(Activity activity, String name) {
        int resId = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
        return resId == 0 ? "Not found" : activity.getString(resId);
    }
}
