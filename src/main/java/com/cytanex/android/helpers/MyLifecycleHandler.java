/*
 * Watches every activity's lifecycle to enforce login and to track whether the app is in the
 * foreground or background. On create, start and resume, any activity other than the login,
 * sign-in, onboarding, welcome and splash screens is finished and replaced by the splash screen
 * when the REST helper reports no login. The started and stopped counters decide visibility: a
 * start that leaves started above stopped marks the app foreground and registers the connection
 * watcher. A stop that brings stopped level with started marks it background and unregisters the
 * watcher. A five-second timer delays going to background in one case: the stop that follows a
 * start which found stopped at or above started.
 */
package com.cytanex.android.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.cytanex.android.services.ConnectionWatcher;
import com.cytanex.android.softphone.LoginActivity;
import com.cytanex.android.softphone.LoginEmailActivity;
import com.cytanex.android.softphone.SplashActivity;
import com.cytanex.android.softphone.WelcomeActivity;
import com.cytanex.android.softphone.onboarding.OnboardingActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import java.util.Timer;
import java.util.TimerTask;

public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    // I use four separate variables here. You can, of course, just use two and
    // increment/decrement them instead of using four and incrementing them all.
    private static String TAG = "MyLifecycleHandler";
    private int resumed;
    private int paused;
    private int started;
    private int stopped;
    /**
     * Registered when a start makes the app visible and unregistered when a stop sends it to the
     * background.
     */
    private ConnectionWatcher mConnectionWatcher = new ConnectionWatcher();
    private long lastBG = 0;
    private long lastFG = 0;
    private Activity mCurrentActivity;
    /**
     * Time in milliseconds of the last onActivityStopped call; a stop within 1000 ms of the
     * previous one does not switch to background.
     */
    long lastTimeOnStopInternalActivityCalled = 0;
    /**
     * Set by a start that finds started not above stopped; the next stop then uses the timer
     * instead of switching to background at once.
     */
    boolean onResumeB4Stop=false;


    private Timer timerStartInternalActivity;
    /**
     * Passed to the timer as 5 * 1000 = 5000 ms.
     */
    private int timerStartInternalActivityTimeoutSec = 5;

    public
    MyLifecycleHandler() {

    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {


        try {
            // The check is true only for an activity outside the six pre-login screens while no
            // user is logged in.
            if (!((activity instanceof LoginActivity) || (activity instanceof SignInHubActivity) || (activity instanceof LoginEmailActivity) || (activity instanceof OnboardingActivity) || (activity instanceof WelcomeActivity) || (activity instanceof SplashActivity)) && !RESTFulHelper.getInstance().isLogedIn())
            {
                activity.finish();
                Log.d(TAG, "setSIPPreferences" + " not logged in, sending back to Login Activity");

                Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), SplashActivity.class);
                // The splash screen is started from the application context rather than an
                // activity, which requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
            }
            // Every created activity, excluded screens included, is locked to portrait; any
            // exception in this block is printed and swallowed.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    @Override
    public void onActivityResumed(Activity activity) {


        // Same login check as on create, but without a try/catch, so an exception here reaches the
        // caller.
        if (!((activity instanceof LoginActivity) || (activity instanceof SignInHubActivity) || (activity instanceof LoginEmailActivity) || (activity instanceof OnboardingActivity) || (activity instanceof WelcomeActivity) || (activity instanceof SplashActivity)) && !RESTFulHelper.getInstance().isLogedIn())
        {
            activity.finish();
            Log.d(TAG, "setSIPPreferences" + " not logged in, sending back to Login Activity");

            Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
        }

        // check if need to display the call quality popup
        boolean display_bad_connection = PreferenceHelper.getInstance().getBooleanPreference("DISPLAY_BAD_CONNECTION",true);

        // The popup appears only outside a call, with the preference on (default true); clearing
        // the flag shows it once per reported bad-quality episode.
        if(SIPHelper.getInstance().isStateInCall() == false && display_bad_connection && SIPHelper.getInstance().isExperiencedBadQuality()){
            UIHelper.displayBadCallQualityPopup(activity);
            SIPHelper.getInstance().setExperiencedBadQuality(false);
        }

        resumed++;
        // Holds the last resumed activity; nothing in this class clears it on pause or destroy.
        this.mCurrentActivity=activity;
    }
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }
    @Override
    public void onActivityPaused(Activity activity) {
        Log.d(TAG, "onActivityPaused: "+activity.getLocalClassName()+" "+started + " > " + stopped + " " + (started > stopped));
        paused++;
    }
    @Override
    public void onActivityStarted(Activity activity) {
        started++;


        if (!((activity instanceof LoginActivity) || (activity instanceof SignInHubActivity) || (activity instanceof LoginEmailActivity) || (activity instanceof OnboardingActivity) || (activity instanceof WelcomeActivity) || (activity instanceof SplashActivity)) && !RESTFulHelper.getInstance().isLogedIn())
        {
            activity.finish();
            Log.d(TAG, "setSIPPreferences" + " not logged in, sending back to Login Activity");

            Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
        }
        Log.w(TAG, "application is visible onActivityStarted: " + activity.getLocalClassName()+" "+onResumeB4Stop+" "+started + " > " + stopped + " " + (started > stopped));

        // Example: after the only activity stopped (started 1, stopped 1), a new start gives 2 >
        // 1, so the app counts as foreground again.
        if (started > stopped) {
            // application is visible now
            if(!(activity instanceof LoginActivity) && !(activity instanceof WelcomeActivity) && !(activity instanceof SplashActivity)){
                mConnectionWatcher.register(LifeCycleHelper.getInstance().getAppContext());
            }
            LifeCycleHelper.getInstance().setAppBackgroundState(false); //Foreground
        } else {
            onResumeB4Stop=true;
        }
        // Any start cancels a pending background timer, so switching activities within five
        // seconds keeps the app in the foreground.
        stopTimerActivityFromInternal();
    }


    @Override
    public void onActivityStopped(Activity activity) {
        stopped++;
        Log.w(TAG, "application is visible onActivityStopped: " + activity.getLocalClassName()+" "+onResumeB4Stop+" "+started + " > " + stopped + " " + (started > stopped));
        // Example: one visible activity (started 1) stops, stopped becomes 1 >= 1, and the app
        // goes to background unless the previous stop was under a second ago.
        if (onResumeB4Stop==false) {
            if (stopped >= started) {
                Log.d(TAG, "stopped >= started");
                // ignore a stop that follows another stop within a second
                if (System.currentTimeMillis()-lastTimeOnStopInternalActivityCalled>1000) {
                    if (!(activity instanceof LoginActivity) && !(activity instanceof SignInHubActivity) && !(activity instanceof LoginEmailActivity) && !(activity instanceof WelcomeActivity) && !(activity instanceof SplashActivity)) {
                        Log.d(TAG, "mConnectionWatcher unregister");
                        mConnectionWatcher.unregister(LifeCycleHelper.getInstance().getAppContext());
                    }
                    LifeCycleHelper.getInstance().setAppBackgroundState(true);
                }
            }
        }else {
            Log.d(TAG, "startTimerActivityFromInternal");
            // go to background only after a timeout, unless another activity starts first
            startTimerActivityFromInternal();
        }
        // Both are updated on every stop, so the timer path covers only the first stop after a
        // flagged start.
        lastTimeOnStopInternalActivityCalled=System.currentTimeMillis();
        onResumeB4Stop=false;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }
    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Cancels any earlier timer first, so at most one background timeout is pending; the task
     * locks the same monitor as this method.
     */
    private synchronized void startTimerActivityFromInternal()
    {
        Log.d(TAG, "startTimerActivityFromInternal");
        stopTimerActivityFromInternal();

        final Timer timer = new Timer();
        timerStartInternalActivity = timer;
        timerStartInternalActivity.schedule(new TimerTask() {

            @Override
            public void run() {
                synchronized (MyLifecycleHandler.this) {
                    timer.cancel();
                    // A timer that was replaced or cancelled after firing but before taking the
                    // lock finds a different field value and does nothing.
                    if (timerStartInternalActivity != timer) {
                        return;
                    }
                    Log.d(TAG, "timeoutActivity go background");
                    // Runs on the Timer's own thread, not the main thread.
                    LifeCycleHelper.getInstance().setAppBackgroundState(true);//Background
                    timerStartInternalActivity=null;
                }
            }
        }, timerStartInternalActivityTimeoutSec*1000);
    }

    /**
     * Does nothing when no timer is pending; clearing the field makes an already firing task
     * return without changing state.
     */
    private synchronized void stopTimerActivityFromInternal()
    {
        if(timerStartInternalActivity!=null) {
            Log.d(TAG, "stopTimerActivityFromInternal");
            timerStartInternalActivity.cancel();
            timerStartInternalActivity=null;
        }
    }

}
