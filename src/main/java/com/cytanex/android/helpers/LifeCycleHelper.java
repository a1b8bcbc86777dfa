package com.cytanex.android.helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.PowerManager;
import android.util.Log;

import com.cytanex.android.softphone.ConversationInfosActivity;
import com.cytanex.android.softphone.IncallActivity;
import com.cytanex.android.softphone.NGMainTabActivity;
import com.cytanex.android.softphone.SoftphoneApplication;
import com.cytanex.android.softphone.chat.AChatGroupDialogActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * App-wide state: the application object, the screens other parts reach, the number or chat an
 * intent asked for, the foreground state, the periodic connection test, the call wake lock and
 * the audio focus.
 */
public class LifeCycleHelper {
    private static final String TAG = "LifeCycleHelper";

    /**
     * The periodic connection test sends this many datagrams, first after one period, then every
     * period, until stopped.
     */
    private static final int TEST_CONNECTION_PACKETS = 50;
    private static final long TEST_CONNECTION_PERIOD_MS = 10 * 60 * 1000;
    /**
     * The screen is lit this long for an incoming call.
     */
    private static final long INCOMING_CALL_WAKEUP_MS = 10 * 1000;

    private static LifeCycleHelper instance = null;

    private SoftphoneApplication mAppContext;
    private NGMainTabActivity mMainActivity;
    private IncallActivity mInCallActivity;
    private AChatGroupDialogActivity mLastChatDialogActivity;
    private ConversationInfosActivity mConversationInfosActivity;

    // No activity is visible until MyLifecycleHandler sees one start, e.g. when a push message
    // starts the process.
    private boolean mAppBackgroundState = true;
    private boolean mLaunchedForCall = false;
    private String mIntentCallNumber = null;
    private String mIntentGotoChatNumber = null;
    private int mLatestInCallLineActivated = -1;
    private long mTSFirstOnboarding = 0;

    private Timer mTimerTestConnection = null;
    private PowerManager.WakeLock mWakeLock = null;
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "onAudioFocusChange " + focusChange);
        }
    };

    public static synchronized LifeCycleHelper getInstance() {
        if (instance == null) {
            instance = new LifeCycleHelper();
        }
        return instance;
    }

    /**
     * Called by the application object in its onCreate.
     */
    public void setAppContext(SoftphoneApplication appContext) {
        mAppContext = appContext;
    }

    public SoftphoneApplication getAppContext() {
        return mAppContext;
    }

    public ContentResolver getAppContentResolver() {
        return mAppContext.getContentResolver();
    }

    public Object getAppSystemService(String name) {
        return mAppContext.getSystemService(name);
    }

    public String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionName : "";
    }

    public int getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : 0;
    }

    private PackageInfo getPackageInfo() {
        try {
            return mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Shows the Android home screen; the app stays in the background instead of closing.
     */
    public void goToHomeActivity(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public NGMainTabActivity getMainActivity() {
        return mMainActivity;
    }

    public void setMainActivity(NGMainTabActivity mainActivity) {
        mMainActivity = mainActivity;
    }

    public IncallActivity getInCallActivity() {
        return mInCallActivity;
    }

    public void setInCallActivity(IncallActivity inCallActivity) {
        mInCallActivity = inCallActivity;
    }

    public AChatGroupDialogActivity getLastChatDialogActivity() {
        return mLastChatDialogActivity;
    }

    public void setLastChatDialogActivity(AChatGroupDialogActivity lastChatDialogActivity) {
        mLastChatDialogActivity = lastChatDialogActivity;
    }

    public ConversationInfosActivity getConversationInfosActivity() {
        return mConversationInfosActivity;
    }

    public void setConversationInfosActivity(ConversationInfosActivity conversationInfosActivity) {
        mConversationInfosActivity = conversationInfosActivity;
    }

    public boolean isAppBackgroundState() {
        return mAppBackgroundState;
    }

    /**
     * While logged in, going to the background lets an idle SIP stack drop its registration (per
     * notification mode), and coming back to the foreground registers it again.
     */
    public void setAppBackgroundState(boolean appBackgroundState) {
        boolean changed = mAppBackgroundState != appBackgroundState;
        mAppBackgroundState = appBackgroundState;
        if (changed && RESTFulHelper.getInstance().isLogedIn()) {
            if (appBackgroundState) {
                SIPHelper.getInstance().goBackgroundMode();
            } else {
                SIPHelper.getInstance().activateSIP();
            }
        }
    }

    public boolean isLaunchedForCall() {
        return mLaunchedForCall;
    }

    public void setLaunchedForCall(boolean launchedForCall) {
        mLaunchedForCall = launchedForCall;
    }

    public String getIntentCallNumber() {
        return mIntentCallNumber;
    }

    public void setIntentCallNumber(String intentCallNumber) {
        mIntentCallNumber = intentCallNumber;
    }

    public String getIntentGotoChatNumber() {
        return mIntentGotoChatNumber;
    }

    public void setIntentGotoChatNumber(String intentGotoChatNumber) {
        mIntentGotoChatNumber = intentGotoChatNumber;
    }

    /**
     * The line the call screen last activated, or -1.
     */
    public int getLatestInCallLineActivated() {
        return mLatestInCallLineActivated;
    }

    public void setLatestInCallLineActivated(int line) {
        mLatestInCallLineActivated = line;
    }

    public long getTSFirstOnboarding() {
        return mTSFirstOnboarding;
    }

    public void setTSFirstOnboarding(long tsFirstOnboarding) {
        mTSFirstOnboarding = tsFirstOnboarding;
    }

    /**
     * (Re)starts the periodic connection-quality test. Calling it again replaces the running
     * timer, so there is never more than one.
     */
    public synchronized void startTimerTestConnection() {
        stopTimerTestConnection();
        mTimerTestConnection = new Timer("TestConnection");
        mTimerTestConnection.schedule(new TimerTask() {
            @Override
            public void run() {
                CtrlPingClient.getInstance().startQualityTest(TEST_CONNECTION_PACKETS);
            }
        }, TEST_CONNECTION_PERIOD_MS, TEST_CONNECTION_PERIOD_MS);
    }

    public synchronized void stopTimerTestConnection() {
        if (mTimerTestConnection != null) {
            mTimerTestConnection.cancel();
            mTimerTestConnection = null;
        }
    }

    /**
     * Keeps the CPU running during a call.
     */
    public synchronized void startWakeLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) mAppContext.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cytanex:call");
            mWakeLock.setReferenceCounted(false);
        }
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    public synchronized void stopWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Lights the screen for a ringing call, so the call screen can be seen.
     */
    public void receivedIncomingCallAction() {
        PowerManager pm = (PowerManager) mAppContext.getSystemService(Context.POWER_SERVICE);
        if (!pm.isInteractive()) {
            PowerManager.WakeLock screenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "cytanex:incomingcall");
            screenLock.acquire(INCOMING_CALL_WAKEUP_MS);
        }
    }

    /**
     * Exclusive focus for a call in progress: other apps stop playing.
     */
    public void appRequestAudioFocusSolo() {
        AudioManager am = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
    }

    /**
     * Focus for a ringing call: other apps only lower their volume.
     */
    public void appRequestAudioFocusHalf() {
        AudioManager am = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_RING,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }

    public void appAbandonAudioFocus() {
        AudioManager am = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(mAudioFocusListener);
    }
}
