package com.cytanex.android.softphone;

import android.app.Activity;
import android.app.Application;

import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.MyLifecycleHandler;

/**
 * The application object. It is what LifeCycleHelper.getAppContext() returns, so it is set up
 * before any activity, service or receiver runs, and it tracks the current activity through
 * MyLifecycleHandler.
 */
public class SoftphoneApplication extends Application {

    private MyLifecycleHandler mLifecycleHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        LifeCycleHelper.getInstance().setAppContext(this);
        mLifecycleHandler = new MyLifecycleHandler();
        registerActivityLifecycleCallbacks(mLifecycleHandler);
    }

    /**
     * The last resumed activity, or null before any activity has resumed.
     */
    public Activity getCurrentActivity() {
        return mLifecycleHandler.getCurrentActivity();
    }
}
