package com.cytanex.android.helpers;

import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cytanex.android.services.stats.ACallEvent;
import com.cytanex.android.services.stats.IncallStatsEvent;
import com.cytanex.android.softphone.SplashActivity;
import com.cytanex.android.softphone.chat.ChatMessage;
import com.cytanex.android.softphone.ucaas.PhoneNumberContext;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;

/**
 * Handles notification action buttons by action string: answer, dismiss or decline, reply, call
 * back, and inline message. Intents with no action are ignored.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        System.out.println("onReceive:"+intent.getAction());
        if(intent.getAction()!=null)
        {
            if ("CALL_ANSWER_ACTION".equals(intent.getAction()))
            {
                // Tags the incoming call's stats event as acted on from the notification before
                // answering. The cast assumes the event is an IncallStatsEvent.
                ACallEvent aCallEventIncoming = SIPHelper.getInstance().getCallEventByLine(SIPHelper.getInstance().getIncomingLineNo());

                if (aCallEventIncoming != null) {
                    ((IncallStatsEvent) aCallEventIncoming).setActionFrom(IncallStatsEvent.EActionFrom.NOTIF);
                }
                SIPHelper.getInstance().takeCall();
            } else if("CALL_DISMISS_ACTION".equals(intent.getAction()) || "CALL_DECLINE_ACTION".equals(intent.getAction())) {
                if ("CALL_DECLINE_ACTION".equals(intent.getAction())) {
                    ACallEvent aCallEventIncoming = SIPHelper.getInstance().getCallEventByLine(SIPHelper.getInstance().getIncomingLineNo());

                    if (aCallEventIncoming != null) {
                        ((IncallStatsEvent) aCallEventIncoming).setActionFrom(IncallStatsEvent.EActionFrom.NOTIF);
                    }
                }

                SIPHelper.getInstance().hangupCall(SIPHelper.getInstance().getIncomingLineNo());
            } else if("REPLY_ACTION".equals(intent.getAction()))
            {
                CharSequence message = getReplyMessage(intent);
                String channelID = intent.getStringExtra("KEY_CHANNEL_ID");
                if(channelID != null) {

                    // Saving and uploading run on a new thread so the receiver's main-thread
                    // onReceive returns right away. The lambda captures message, channelID and
                    // context.
                    new Thread(new Runnable() {
                        public void run() {

                            try {
                                if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                                    //Phone number might be for a Private Line, therefore become the context.
                                    if (channelID.contains("@")) {
                                        // The text after the first '@' picks the phone number
                                        // context. For example, "chan@1001" gives "1001".
                                        String contextNumber = channelID.split("@")[1];
                                        System.out.println("contextNumber  " + contextNumber);
                                        PhoneNumberContext phoneNumberContext = UCaaSHelper.getInstance().getPhoneNumberContext(contextNumber);
                                        UCaaSHelper.getInstance().setLocalPhoneNumberContext(phoneNumberContext);
                                    } else {
                                        UCaaSHelper.getInstance().setLocalPhoneNumberContext(UCaaSHelper.getInstance().getExtensionPhoneNumberContext());
                                    }
                                }

                                // The local phone number context must be set before this save, and
                                // it is reset to null afterwards so later work uses the default
                                // context.
                                ChatMessage sentMessage = ConversationHelper.getInstance().saveUploadNewMessage(channelID, message.toString(), false);


                                // Channel messages and direct chats are marked as replied through
                                // different calls.
                                if(sentMessage.isChannel) {
                                    NotificationHelper.getInstance().statusRepliedToChannelMessage(sentMessage, context);
                                }else{
                                    NotificationHelper.getInstance().statusRepliedToChatMessage(sentMessage, context);
                                }

                                if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                                    UCaaSHelper.getInstance().setLocalPhoneNumberContext(null);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The main screen is refreshed even when sending threw, as long as a
                            // main activity exists.
                            if (LifeCycleHelper.getInstance().getMainActivity() != null) {
                                LifeCycleHelper.getInstance().getMainActivity().refreshApp();
                            }

                        }
                    }).start();
                }

            } else if("CALL_ACTION".equals(intent.getAction())) {

                String numberToCall = intent.getStringExtra("KEY_CALL");
                String chatName = intent.getStringExtra("KEY_CHAT_ID");

                if (numberToCall != null) {

                    NotificationHelper.getInstance().clearNotifications(chatName);
                    //dismiss the notifs
                    NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
                    // Notifications for one chat are posted under two ids, the hash of chatName +
                    // "MC" and the hash of chatName. Both are cancelled.
                    notificationManager.cancel((chatName+"MC").hashCode());
                    notificationManager.cancel((chatName).hashCode());

                    if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                        //Phone number might be for a Private Line, therefore become the context.
                        if (chatName.contains("@")) {
                            String contextNumber = chatName.split("@")[1];
                            System.out.println("contextNumber  " + contextNumber);
                            PhoneNumberContext phoneNumberContext = UCaaSHelper.getInstance().getPhoneNumberContext(contextNumber);
                            UCaaSHelper.getInstance().setLocalPhoneNumberContext(phoneNumberContext);
                        } else {
                            UCaaSHelper.getInstance().setLocalPhoneNumberContext(UCaaSHelper.getInstance().getExtensionPhoneNumberContext());
                        }
                    }

                    // A registered phone dials at once. Otherwise the number is stored and
                    // SplashActivity is launched with a tel: URI, for example "tel:1001", so the
                    // call can proceed after startup.
                    if(SIPHelper.getInstance().isRegistered()) {
                        System.out.println("NotificationBroadcastReceiver PhoneHelper.getInstance().preCallIntent(numberToCall, context);");
                        SIPHelper.getInstance().setLastCallInitFrom("notification");
                        PhoneHelper.getInstance().preCallIntent(numberToCall, context);
                    }else{
                        // phone not registered
                        LifeCycleHelper.getInstance().setIntentCallNumber(numberToCall);
                        Intent splashIntent = new Intent(context, SplashActivity.class);
                        splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        splashIntent.setData(Uri.parse("tel:" + numberToCall));
                        context.startActivity(splashIntent);
                        SIPHelper.getInstance().setLastCallInitFrom("notification");
                    }

                    if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                        UCaaSHelper.getInstance().setLocalPhoneNumberContext(null);
                    }

                }
                //Close the notification shade
                Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                // The notification shade is closed for every CALL_ACTION, even when no number was
                // supplied.
                context.sendBroadcast(it);

            } else if("MESSAGE_ACTION".equals(intent.getAction()))
            {
                CharSequence message = getMessage(intent);
                String chatID = intent.getStringExtra("KEY_CHAT_ID");
                // A missing id yields 0. The boxed value is unboxed again when cancel is called.
                final Integer notifID = intent.getIntExtra("KEY_NOTIFICATION_ID", 0);
                if(chatID != null) {

                    new Thread(new Runnable() {
                        public void run() {
                            // Unlike the reply path, setting the context here is outside the try
                            // block.
                            if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                                //Phone number might be for a Private Line, therefore become the context.
                                if (chatID.contains("@")) {
                                    String contextNumber = chatID.split("@")[1];
                                    System.out.println("contextNumber  " + contextNumber);
                                    PhoneNumberContext phoneNumberContext = UCaaSHelper.getInstance().getPhoneNumberContext(contextNumber);
                                    UCaaSHelper.getInstance().setLocalPhoneNumberContext(phoneNumberContext);
                                } else {
                                    UCaaSHelper.getInstance().setLocalPhoneNumberContext(UCaaSHelper.getInstance().getExtensionPhoneNumberContext());
                                }
                            }

                            try {
                                ConversationHelper.getInstance().saveUploadNewMessage(chatID, message.toString(), false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                                UCaaSHelper.getInstance().setLocalPhoneNumberContext(null);
                            }

                            if (LifeCycleHelper.getInstance().getMainActivity() != null) {
                                LifeCycleHelper.getInstance().getMainActivity().refreshApp();
                            }

                            NotificationHelper.getInstance().clearNotifications(chatID);

                            NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
                            // Only the notification whose id came with the intent is cancelled,
                            // after the chat's notifications are cleared.
                            notificationManager.cancel(notifID);
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Reads inline text typed under "KEY_MESSAGE". Returns null when the intent carries no
     * RemoteInput results.
     */
    private CharSequence getMessage(Intent intent){
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence("KEY_MESSAGE");
        }
        return null;
    }

    /**
     * Same as getMessage, but for the reply action's "KEY_REPLY" input.
     */
    private CharSequence getReplyMessage(Intent intent){
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            return remoteInput.getCharSequence("KEY_REPLY");
        }
        return null;
    }
}
