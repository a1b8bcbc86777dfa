package com.cytanex.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the hang-up and answer actions of the call notices ("<package>.DECLINE_CALL",
 * "<package>.ANSWER_CALL") and hands them, with the same action, to CallStatesForeGroundService,
 * which carries them out.
 */
public class VoIPActionsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, CallStatesForeGroundService.class);
        serviceIntent.setAction(intent.getAction());
        context.startService(serviceIntent);
    }
}
