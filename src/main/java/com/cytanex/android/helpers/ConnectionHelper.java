package com.cytanex.android.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The network state as Android reports it. Observers (the timeline) are told of every change with
 * non-null data. On a switch of network the SIP sockets are remapped and, a little later, the
 * device registers with the push server again from the new network.
 */
public class ConnectionHelper extends Observable {
    private static final String TAG = "ConnectionHelper";

    /**
     * Wait after a network switch before registering again, so the new network has settled.
     */
    private static final long REGISTER_DELAY_MS = 5000;

    public enum EConnectionType { WIFI, LTE, NO_CONNECTION }

    private static ConnectionHelper instance = null;

    private EConnectionType mCurrentConnection = null;
    private EConnectionType mLastConnectedType = null;
    private Timer mRegisterTimer = null;

    public static synchronized ConnectionHelper getInstance() {
        if (instance == null) {
            instance = new ConnectionHelper();
        }
        return instance;
    }

    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) LifeCycleHelper.getInstance()
                .getAppSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void setCurrentConnection(EConnectionType type) {
        Log.d(TAG, "setCurrentConnection " + type);
        mCurrentConnection = type;
        updateConnection();
    }

    /**
     * Tells the observers the connection state (data is never null).
     */
    public void updateConnection() {
        setChanged();
        notifyObservers(Boolean.valueOf(isConnected()));
    }

    /**
     * Acts on a network that came up: if it is another one than the last, the SIP sockets move to
     * it and the push registration is renewed after REGISTER_DELAY_MS (getRegisterTimer(); a new
     * push token sent meanwhile cancels it).
     */
    public synchronized void updateConnectivity() {
        if (mCurrentConnection == null || mCurrentConnection == EConnectionType.NO_CONNECTION
                || mCurrentConnection == mLastConnectedType) {
            return;
        }
        boolean switched = mLastConnectedType != null;
        mLastConnectedType = mCurrentConnection;
        if (!switched) {
            return;
        }
        if (mCurrentConnection == EConnectionType.WIFI) {
            SIPHelper.getInstance().onWifiConnected();
        } else {
            SIPHelper.getInstance().on3GConnected();
        }
        if (mRegisterTimer != null) {
            mRegisterTimer.cancel();
        }
        mRegisterTimer = new Timer("RegisterAfterNetworkChange");
        mRegisterTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                SIPHelper.getInstance().registerPushApp();
            }
        }, REGISTER_DELAY_MS);
    }

    public Timer getRegisterTimer() {
        return mRegisterTimer;
    }
}
