package com.cytanex.android.softphone;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.SIPHelper;

/**
 * Bluetooth changes while MediaButtonService runs (headset connected or gone, adapter on or off,
 * SCO and headset audio state). A headset that connects during a call gets the call's audio, and
 * the call screen's audio button follows each change.
 */
public class BluetoothReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())
                && intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1) == BluetoothAdapter.STATE_CONNECTED) {
            // A new connection: MediaButtonService ignores button presses for a moment.
            PhoneHelper.getInstance().setTimeStampLastBTConnection(System.currentTimeMillis());
            if (SIPHelper.getInstance().isStateInCall() && PhoneHelper.getInstance().isBluetoothEnabled()) {
                PhoneHelper.getInstance().setActivateBluetooth();
            }
        }
        if (LifeCycleHelper.getInstance().getInCallActivity() != null) {
            LifeCycleHelper.getInstance().getInCallActivity().refreshUIAudioButton();
        }
    }
}
