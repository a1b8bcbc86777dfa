/*
 * Base for call statistics events, holding the connection result, the centrex flag and the call
 * duration, which each subclass formats into a command string.
 */
package com.cytanex.android.services.stats;

public abstract class ACallEvent {
    public boolean mConnected = false;
    public boolean mCentrex = false;
    public int mCallDuration = 0;

    public ACallEvent(boolean connected, boolean centrex, int callDuration) {
        mConnected = connected;
        mCentrex = centrex;
        mCallDuration = callDuration;
    }

    public abstract String getStatsCommand();
}
