/*
 * Shows one call notification for the current SIP call state, runs as a foreground service tied to
 * it, and reacts to the notification's decline and answer actions. onStartCommand dispatches on
 * the intent action. Start builds the notification from SIPHelper's incoming, outbound-in-progress
 * or in-call state and promotes the service with startForeground. Stop, decline and answer all end
 * in stopForegroundService, and answering is handed to OnGoingCallForeGroundService rather than
 * done here. The notification buttons are broadcasts to VoIPActionsReceiver carrying the
 * package-prefixed decline and answer actions, and every user-visible text is looked up by
 * resource name through getString.
 */
package com.cytanex.android.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cytanex.R;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.services.stats.IncallStatsEvent;
import com.cytanex.android.softphone.IncallActivity;
import com.cytanex.android.softphone.SplashActivity;

public class CallStatesForeGroundService extends Service {
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    public static final String CHANNEL_NOTIF_ID_CALL_STATUS_INCOMING = "Incoming calls";
    public static final String CHANNEL_NOTIF_ID_CALL_STATUS_ONGOING = "Ongoing calls";
    /**
     * Incoming and ongoing notifications use different ids, so posting one does not replace a
     * notification already shown under the other.
     */
    public static final int NOTIFICATION_ID_CALL_INCOMING = 7;
    public static final int NOTIFICATION_ID_CALL_ONGOING = 8;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started; any attempt to bind throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG_FOREGROUND_SERVICE, "My foreground service onCreate().");
    }

    private static final String TAG_FOREGROUND_SERVICE = "FOREGROUND_SERVICE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which a START_STICKY restart can deliver, is ignored and nothing is
        // rebuilt.
        if (intent != null) {

            String action = intent.getAction();

            Log.d(TAG_FOREGROUND_SERVICE, "onStartCommand" + action);

            // The intent must carry an action here; decline and answer are matched against the
            // package name plus a suffix, the same form used for the notification buttons below.
            if (action.equals(getPackageName() + ".DECLINE_CALL")) {
                // An incoming line of -1 means nothing is ringing, so decline ends the active
                // call. Otherwise the ringing line is rejected and its stats event, when one
                // exists, is marked as acted on from the notification.
                final int incomingLine = SIPHelper.getInstance().getIncomingLineNo();
                if (incomingLine == -1) {//in call (a conference too: its line is 99)
                    SIPHelper.getInstance().hangupActivePhoneCall();
                } else {
                    // record that the call was declined from the notification
                    IncallStatsEvent event = (IncallStatsEvent)SIPHelper.getInstance().getCallEventByLine(SIPHelper.getInstance().getIncomingLineNo());
                    if(event != null) {
                        event.setActionFrom(IncallStatsEvent.EActionFrom.NOTIF);
                    }
                    SIPHelper.getInstance().hangupCall(incomingLine);
                }
                stopForegroundService();
            } else if (action.equals(getPackageName() + ".ANSWER_CALL")) {

                // Answering is delegated by starting OnGoingCallForeGroundService with the same
                // action, after which this service drops its own notification.
                Intent intentOngoingCall = new Intent(LifeCycleHelper.getInstance().getAppContext(), OnGoingCallForeGroundService.class);
                intentOngoingCall.setAction(getPackageName() + ".ANSWER_CALL");
                LifeCycleHelper.getInstance().getAppContext().startService(intentOngoingCall);
                stopForegroundService();

            } else if (action.equals(ACTION_START_FOREGROUND_SERVICE)) {
                startForegroundService();
            } else if (action.equals(ACTION_STOP_FOREGROUND_SERVICE)) {
                stopForegroundService();
            }
        }
        // START_STICKY lets the system recreate the service after it is killed, which is where the
        // null-intent case above comes from.
        return START_STICKY;
    }

    private void startForegroundService() {
        Log.d(TAG_FOREGROUND_SERVICE, "Start foreground service.");
        RESTFulHelper.getInstance().deserializeTripletContacts();
        String peerName = "";
        String textUsedforTitle = "";
        NotificationCompat.Builder builder;
        String channelId;
        int notificationId;

        // The states are tested in order and the first match picks which line's peer is named: the
        // incoming line, the in-progress line, or the activated line. A peer called "anonymous" is
        // replaced by the localized anonymous_chat text. If no state matches, the in-call title is
        // used with an empty name.
        if (SIPHelper.getInstance().isStateIncoming()) {
            peerName = SIPHelper.getInstance().getPeerName(SIPHelper.getInstance().getIncomingLineNo());
            if (peerName != null && peerName.equals("anonymous")) {
                peerName = getString("anonymous_chat");
            }
            if (peerName != null && !peerName.isEmpty()) {
                textUsedforTitle = getString("incoming_call_alert");
            } else {
                textUsedforTitle = getString("incoming_call_alert");
            }
        } else if (SIPHelper.getInstance().isStateOutboundInProgress()) {
            peerName = SIPHelper.getInstance().getPeerName(SIPHelper.getInstance().getInProgressLineNo());
            if (peerName != null && peerName.equals("anonymous")) {
                peerName = getString("anonymous_chat");
            }
            textUsedforTitle = getString("outgoing_call_alert");
        } else if (SIPHelper.getInstance().isStateInCall()) {
            peerName = SIPHelper.getInstance().getPeerName(SIPHelper.getInstance().getLineActivated());
            if (peerName != null && peerName.equals("anonymous")) {
                peerName = getString("anonymous_chat");
            }
            textUsedforTitle = getString("in_call_alert");
        } else {
            textUsedforTitle = getString("in_call_alert");
            peerName = "";
        }
        if (SIPHelper.getInstance().isStateIncoming()) {
            notificationId = NOTIFICATION_ID_CALL_INCOMING;
            // The channel id embeds the INCOMINGCALL_INDEX preference, so a stored "2" gives
            // ID_CHANNEL_INCOMING_CALLS_NEW_U_2. A non-numeric stored value makes parseInt throw
            // NumberFormatException.
            int iIndex = Integer.parseInt(PreferenceHelper.getInstance().getStringPreference("INCOMINGCALL_INDEX", "0"));
            channelId = "ID_CHANNEL_INCOMING_CALLS_NEW_U_" + iIndex;
            builder = new NotificationCompat.Builder(LifeCycleHelper.getInstance().getAppContext(), channelId);

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(textUsedforTitle);
            String context = SIPHelper.getInstance().getCallContextName(SIPHelper.getInstance().getIncomingLineNo());
            // With peer "Ann" and context "Sales" the text is "Ann on Sales". Without a name, the
            // peer number takes its place, and here any non-null context is appended, even an
            // empty one.
            if (peerName != null && !peerName.isEmpty()) {
                if (context != null && !context.isEmpty()) {
                    inboxStyle.addLine(peerName + " on " + context);
                    builder.setContentText(peerName + " on " + context);
                } else {
                    builder.setContentText(peerName);
                    inboxStyle.addLine(peerName);
                }
            } else {
                if (context != null) {
                    inboxStyle.addLine(SIPHelper.getInstance().getPeerNumber(SIPHelper.getInstance().getIncomingLineNo()) + " on " + context);

                    builder.setContentText(SIPHelper.getInstance().getPeerNumber(SIPHelper.getInstance().getIncomingLineNo()) + " on " + context);
                } else {
                    inboxStyle.addLine(SIPHelper.getInstance().getPeerNumber(SIPHelper.getInstance().getIncomingLineNo()));

                    builder.setContentText(SIPHelper.getInstance().getPeerNumber(SIPHelper.getInstance().getIncomingLineNo()));
                }
            }
            builder.setStyle(inboxStyle);

            builder.setContentTitle(textUsedforTitle);
            // Maximum priority and the call category apply only to the ringing notification; the
            // ongoing one below uses low priority.
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setCategory(NotificationCompat.CATEGORY_CALL);
            // The person is given as a tel: URI built from the peer number; any exception is
            // printed and the notification is still built.
            try {
                builder.addPerson("tel:+" +SIPHelper.getInstance().getPeerNumber(SIPHelper.getInstance().getIncomingLineNo()));
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            builder.setChannelId(channelId);
        } else {
            channelId = "ID_CHANNEL_ONGOING_CALLS";
            builder = new NotificationCompat.Builder(LifeCycleHelper.getInstance().getAppContext(), channelId);
            notificationId = NOTIFICATION_ID_CALL_ONGOING;
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(textUsedforTitle);
            inboxStyle.addLine(peerName);
            builder.setStyle(inboxStyle);

            builder.setContentTitle(textUsedforTitle);

            // The line follows the same state order as above: the in-progress line while dialling
            // out, otherwise the activated line. The expanded inbox line shows only peerName,
            // while the collapsed text adds the context or falls back to the number.
            int peerLine = SIPHelper.getInstance().isStateOutboundInProgress() ? SIPHelper.getInstance().getInProgressLineNo() : SIPHelper.getInstance().getLineActivated();
            String context = SIPHelper.getInstance().getCallContextName(peerLine);
            if (peerName != null && !peerName.isEmpty()) {
                if (context != null && !context.isEmpty()) {
                    builder.setContentText(peerName + " on " + context);
                } else {
                    builder.setContentText(peerName);
                }
            } else {
                if (context != null && !context.isEmpty()) {
                    builder.setContentText(SIPHelper.getInstance().getPeerNumber(peerLine) + " on " + context);
                } else {
                    builder.setContentText(SIPHelper.getInstance().getPeerNumber(peerLine));
                }
            }
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            builder.setCategory(NotificationCompat.CATEGORY_CALL);
            // The channel id was already passed to the builder; it is set again only on API 26 and
            // above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("ID_CHANNEL_ONGOING_CALLS");
            }
        }

        Log.d(TAG_FOREGROUND_SERVICE, "NOTIFICATION_ID_CALL_STATES_INCALL channelID: " + channelId);

        // Tapping the notification body opens SplashActivity with the NOTIF extra set to true.
        Intent intentMain = new Intent(LifeCycleHelper.getInstance().getAppContext(), SplashActivity.class);
        intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentMain.putExtra("NOTIF", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(LifeCycleHelper.getInstance().getAppContext(), 0, intentMain, 0);

        //BuildNotification
        builder.setContentIntent(pendingIntent);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.new_app_logo_notif);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.new_app_logo_notif);
        builder.setLargeIcon(icon);

        // The hangup button is added to every notification built here and sends the
        // package-prefixed DECLINE_CALL broadcast to VoIPActionsReceiver.
        Intent actionIntent = new Intent(this, VoIPActionsReceiver.class);
        actionIntent.setAction(getPackageName() + ".DECLINE_CALL");

        PendingIntent pendingActionIntent = PendingIntent.getBroadcast(this, 0, actionIntent, 0);
        builder.addAction(new NotificationCompat.Action(R.drawable.ic_in_call_touch_end, getString("hangup"), pendingActionIntent));

        // Only a ringing call gets the full-screen IncallActivity intent and an answer button.
        // Both broadcasts use request code 0, but their actions differ, so the answer and hangup
        // PendingIntents stay distinct.
        if (SIPHelper.getInstance().isStateIncoming()) {
            Intent fullScreenIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), IncallActivity.class);
            fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fullScreenIntent.putExtra("NOTIF", true);

            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(LifeCycleHelper.getInstance().getAppContext(), 0, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setFullScreenIntent(fullScreenPendingIntent, true);

            Intent actionIntentAnswer = new Intent(LifeCycleHelper.getInstance().getAppContext(), VoIPActionsReceiver.class);
            actionIntentAnswer.setAction(getPackageName() + ".ANSWER_CALL");
            PendingIntent pendingActionIntentAnswer = PendingIntent.getBroadcast(this, 0, actionIntentAnswer, 0);
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_in_call_touch_answer, getString("take_call"), pendingActionIntentAnswer));

        } else {
            // Other states clear any full-screen intent.
            builder.setFullScreenIntent(null, true);
        }
        //Build the notification
        Notification notification = builder.build();
        System.out.println("CHANNEL ID IS " + channelId);

        //Notify the notification manager
        NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
        // The same id and notification are then passed to startForeground, so the posted
        // notification is the one bound to the service.
        notificationManager.notify(notificationId, notification);

        startForeground(notificationId, notification);
    }

    /**
     * Resolves a string resource by its name in the app package, so getString("hangup") returns
     * the text of R.string.hangup. An unknown name logs an error and returns "Not found" instead
     * of throwing.
     */
    public String getString(String property) {
        String myString = "Not found";
        int resId = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(
                property, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());

        if (resId == 0) {
            //invalid resource name
            Log.e("", "Cannot find resource String: " + property);
        } else {
            myString = LifeCycleHelper.getInstance().getAppContext().getResources().getString(resId);
        }
        return myString;
    }

    private void stopForegroundService() {
        Log.d(TAG_FOREGROUND_SERVICE, "NOTIFICATION_ID_CALL_STATES_INCALL STOP");
        // stopForeground(true) removes the notification before stopSelf ends the service.
        stopForeground(true);
        stopSelf();
    }
}
