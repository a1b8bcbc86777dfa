package com.cytanex.android.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cytanex.R;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.services.stats.ACallEvent;
import com.cytanex.android.services.stats.IncallStatsEvent;
import com.cytanex.android.softphone.SplashActivity;

/**
 * Foreground service that shows the notice of a call in progress (API 26+). It also answers a
 * ringing call when the notice's answer action is handed to it by CallStatesForeGroundService.
 */
public class OnGoingCallForeGroundService extends Service {
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    public static final int NOTIFICATION_ID_CALL_ONGOING = CallStatesForeGroundService.NOTIFICATION_ID_CALL_ONGOING;
    private static final String TAG_FOREGROUND_SERVICE = "ONGOING_CALL_SERVICE";

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            Log.d(TAG_FOREGROUND_SERVICE, "onStartCommand " + action);
            if (action.equals(getPackageName() + ".ANSWER_CALL")) {
                // Answered from the notice: the stats tell so.
                int line = SIPHelper.getInstance().getIncomingLineNo();
                ACallEvent event = SIPHelper.getInstance().getCallEventByLine(line);
                if (event instanceof IncallStatsEvent) {
                    ((IncallStatsEvent) event).setActionFrom(IncallStatsEvent.EActionFrom.NOTIF);
                }
                SIPHelper.getInstance().takeCall();
                startForegroundService();
            } else if (action.equals(ACTION_START_FOREGROUND_SERVICE)) {
                startForegroundService();
            } else if (action.equals(ACTION_STOP_FOREGROUND_SERVICE)) {
                stopForeground(true);
                stopSelf();
            }
        }
        return START_STICKY;
    }

    /**
     * The notice: "in call" and the peer's name (with the line's context), a hang-up action, and
     * a tap that opens the app.
     */
    private void startForegroundService() {
        int line = SIPHelper.getInstance().getLineActivated();
        if (line == -1) {
            line = SIPHelper.getInstance().getIncomingLineNo();
        }
        String name = SIPHelper.getInstance().getPeerName(line);
        if (name != null && name.equals("anonymous")) {
            name = getString("anonymous_chat");
        }
        if (name == null || name.isEmpty()) {
            name = SIPHelper.getInstance().getPeerNumber(line);
        }
        String context = SIPHelper.getInstance().getCallContextName(line);
        String text = (context != null && !context.isEmpty()) ? name + " on " + context : name;
        String title = getString("in_call_alert");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(LifeCycleHelper.getInstance().getAppContext(), "ID_CHANNEL_ONGOING_CALLS");
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setCategory(NotificationCompat.CATEGORY_CALL);
        builder.setOngoing(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.new_app_logo_notif);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.new_app_logo_notif);
        builder.setLargeIcon(icon);

        Intent intentMain = new Intent(LifeCycleHelper.getInstance().getAppContext(), SplashActivity.class);
        intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentMain.putExtra("NOTIF", true);
        builder.setContentIntent(PendingIntent.getActivity(LifeCycleHelper.getInstance().getAppContext(), 0, intentMain, 0));

        Intent actionIntent = new Intent(this, VoIPActionsReceiver.class);
        actionIntent.setAction(getPackageName() + ".DECLINE_CALL");
        PendingIntent pendingActionIntent = PendingIntent.getBroadcast(this, 0, actionIntent, 0);
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_in_call_touch_end, getString("hangup"), pendingActionIntent));

        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID_CALL_ONGOING, notification);
        startForeground(NOTIFICATION_ID_CALL_ONGOING, notification);
    }

    /**
     * A string by name; an unknown name gives "Not found".
     */
    public String getString(String property) {
        int resId = getResources().getIdentifier(property, "string", getPackageName());
        if (resId == 0) {
            Log.e(TAG_FOREGROUND_SERVICE, "Cannot find resource String: " + property);
            return "Not found";
        }
        return getResources().getString(resId);
    }
}
