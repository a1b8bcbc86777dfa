package com.cytanex.android.util;

import android.graphics.Typeface;

import com.cytanex.android.helpers.LifeCycleHelper;

/**
 * The Roboto typefaces the screens use, loaded from the app's assets.
 */
public class RBBConstants {

    public static final Typeface TYPEFACE_ROBOTO_BOLD = fromAsset("Roboto-Bold.ttf");
    public static final Typeface TYPEFACE_ROBOTO_LIGHT = fromAsset("Roboto-Light.ttf");
    public static final Typeface TYPEFACE_ROBOTO_MEDIUM = fromAsset("Roboto-Medium.ttf");
    public static final Typeface TYPEFACE_ROBOTO_REGULAR = fromAsset("Roboto-Regular.ttf");

    private static Typeface fromAsset(String fileName) {
        return Typeface.createFromAsset(LifeCycleHelper.getInstance().getAppContext().getAssets(), fileName);
    }
}
