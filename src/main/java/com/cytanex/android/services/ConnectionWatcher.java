/*
 * Listens for connectivity-change broadcasts and drives the app's reconnect and offline handling.
 * register and unregister use isRegistered to avoid registering or unregistering twice. On a live
 * broadcast, going online logs in (on the first connection, or after more than an hour offline),
 * sends saved stats, reactivates SIP, records WiFi versus mobile and reloads contacts. A
 * background task then resends failed messages and resynchronizes the main activity. Going offline
 * records the state and queues an offline stat. The sticky broadcast replayed at registration only
 * restores and sends saved stats, resending messages when connected.
 */
package com.cytanex.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import com.cytanex.android.helpers.ConnectionHelper;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.LoginHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.softphone.user.StatsToSend;
import com.cytanex.android.util.network.LoadContactsFragment;

public class ConnectionWatcher extends BroadcastReceiver {

    private static final String TAG = "ConnectionWatcher";
    /**
     * Both timestamps are wall-clock milliseconds, and 0 means no such event has been seen since
     * the receiver was created.
     */
    private long mLastTimeConnected = 0L;
    private long mLastTimeOffline = 0L;
    private boolean isRegistered = false;

    public Intent register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        Intent result = null;
        try {
            // The first call returns the sticky connectivity intent and repeat calls return null.
            // The flag is set in finally, so it is true even if registerReceiver throws.
            if (!isRegistered) {
                result = context.registerReceiver(this, filter);
            }
        } finally {
            isRegistered = true;
        }
        return result;
    }

    public boolean unregister(Context context) {
        boolean result = false;
        // Returns true only when this call actually unregistered the receiver.
        if (isRegistered) {
            result = unregisterInternal(context);
        }
        return result;
    }

    private boolean unregisterInternal(Context context) {
        context.unregisterReceiver(this);
        isRegistered = false;
        return true;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if ((intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))) {
            NetworkInfo activeNetInfo;
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            activeNetInfo = connectivityManager.getActiveNetworkInfo();
            final boolean isConnected = (activeNetInfo != null) && (activeNetInfo.isConnected());
            // The broadcast replayed at registration is told apart from live changes and goes to
            // the else branch, so no login or SIP activation happens at registration.
            if (!isInitialStickyBroadcast()) {
                if (isConnected) {
                    if(mLastTimeConnected == 0L){
                        //first time we get a connection after application start
                        LoginHelper.getInstance().loginOnConnected();
                        mLastTimeConnected = System.currentTimeMillis();
                    }else {
                        // 60*60*1000 = 3,600,000 ms. If no offline event has been seen yet,
                        // mLastTimeOffline is 0 and no re-login is done.
                        if(mLastTimeOffline != 0L && System.currentTimeMillis() - mLastTimeOffline > 60*60*1000){   //the user is offline for more than 1 hour
                            LoginHelper.getInstance().loginOnConnectedAfter1HourDisconnected();
                        }
                    }

                    // During a call only the "OFFLINE_STATS" batch is sent; otherwise every saved
                    // batch is sent.
                    if (SIPHelper.getInstance().isStateInCall()) {
                        PushAppHelper.getInstance().sendSavedStats("OFFLINE_STATS");
                    } else {
                        PushAppHelper.getInstance().sendSavedStats();
                    }
                    SIPHelper.getInstance().activateSIP();

                    // Every non-WiFi network type is recorded as LTE.
                    if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        ConnectionHelper.getInstance().setCurrentConnection(ConnectionHelper.EConnectionType.WIFI);
                        ConnectionHelper.getInstance().updateConnectivity();
                    } else {
                        ConnectionHelper.getInstance().setCurrentConnection(ConnectionHelper.EConnectionType.LTE);
                        ConnectionHelper.getInstance().updateConnectivity();
                    }

                    // Contacts are reloaded only when the current activity is an
                    // AppCompatActivity, because the fragment needs its support FragmentManager.
                    if (LifeCycleHelper.getInstance().getAppContext() != null && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() instanceof AppCompatActivity) {
                        LoadContactsFragment.getInstance(((AppCompatActivity) LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(), "COMMAND_KEY_CONTACTS");
                    }

                    // Each step has its own try so the timeline and favorites sync still runs if
                    // resending fails. mLastTimeConnected is updated on the background thread only
                    // after both steps.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(isConnected) {
                                    ConversationHelper.getInstance().resendFailedMessages();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            try {
                                if (LifeCycleHelper.getInstance().getMainActivity() != null) {
                                    LifeCycleHelper.getInstance().getMainActivity().synchronizeTimeLines();
                                    LifeCycleHelper.getInstance().getMainActivity().synchronizeFavorites();
                                    LifeCycleHelper.getInstance().getMainActivity().refreshApp();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            mLastTimeConnected = System.currentTimeMillis();
                        }
                    });
                }else{
                    // The offline stat carries the device id and is queued under "OFFLINE_STATS",
                    // the batch the online branch sends during a call.
                    ConnectionHelper.getInstance().setCurrentConnection(ConnectionHelper.EConnectionType.NO_CONNECTION);
                    PushAppHelper.getInstance().addStatsToSend("OFFLINE_STATS", new StatsToSend("ExperiencedOfflineMode", PhoneHelper.getInstance().getDeviceId()));
                    mLastTimeOffline = System.currentTimeMillis();
                }
            } else {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The queued stats are first restored from storage, since at registration
                        // nothing has been loaded yet.
                        PushAppHelper.getInstance().deserializeStatsToSend();
                        PushAppHelper.getInstance().sendSavedStats();
                        if(isConnected) {
                            PushAppHelper.getInstance().sendSavedStats();
                            ConversationHelper.getInstance().resendFailedMessages();
                            mLastTimeConnected = System.currentTimeMillis();
                        }
                    }
                });
            }
        }
    }
}
