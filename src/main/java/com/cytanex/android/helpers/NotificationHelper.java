package com.cytanex.android.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.IconCompat;

import com.cytanex.R;
import com.cytanex.android.services.CallStatesForeGroundService;
import com.cytanex.android.services.OnGoingCallForeGroundService;
import com.cytanex.android.softphone.IncallActivity;
import com.cytanex.android.softphone.SplashActivity;
import com.cytanex.android.softphone.chat.ChatMessage;
import com.cytanex.android.softphone.chat.model.AUIConversation;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The constructor is private, so getInstance is the shown way to obtain an object. Constructing it
 * also replaces the three static maps with empty ones, which drops any message history cached
 * before.
 */
public class NotificationHelper {

    private ArrayList<Integer> _listNotification = new ArrayList<Integer>();

    /**
     * Fixed notification ID that clearNotificationUpdate cancels.
     */
    private Integer idUpdate = 999;

    // time of the last sound played
    private long _lastPlayNotificationSound = 0;

    /**
     * IDs of the notifications posted by the message, invite, removal and missed-call methods. An
     * ID is appended on every post, so one conversation can appear many times. clearNotif removes
     * one occurrence, and clearNotificationNewVoicemailAll cancels and clears the lot.
     * Copy-on-write lets that loop walk a snapshot while other calls append.
     */
    CopyOnWriteArrayList<Integer> _listVM = new CopyOnWriteArrayList<Integer>();

    /**
     * Missed-call IDs registered through addMissedCall; the synchronized methods that read or
     * clear it share the instance lock.
     */
    private List<Integer> mListMissedCall = new ArrayList<>();

    /**
     * Display name given to the call-status channel whose ID is "0", the string form of
     * NOTIFICATION_ID_CONNECTING.
     */
    public final static String CHANNEL_NOTIF_ID_CALL_STATUS = "Call States";


    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static NotificationHelper INSTANCE = null;

    /**
     * Cached messages per conversation ID, in arrival order. Each notification for a conversation
     * is rebuilt from this list, so its size is the count shown in titles and badges.
     */
    private static Map<String, List<ChatMessage>> mMapListChatMsgByID;
    /**
     * Channels made by the three-argument createNotificationChannel, keyed by channel ID, so each
     * such channel is created at most once for the life of this instance.
     */
    private static Map<String, NotificationChannel> mMapListNotifChannelsByID;

    /**
     * Missed calls per conversation ID, filled by statusNotifyMissedCall and emptied for one
     * conversation by clearNotifications.
     */
    private static Map<String, List<ChatMessage>> mMapListMissedCallByID;


    /**
     * Shared channel for chat, channel, transcription, invite and removal notifications; the
     * constructor keeps it and creates it when absent.
     */
    public static final String ID_CHANNEL_MESSAGES = "ID_CHANNEL_MESSAGES_BUBBle";
    public static final String ID_CHANNEL_NOTIFS = "ID_CHANNEL_NOTIFS";
    public static final String ID_CHANNEL_INCOMING_CALLS = "ID_CHANNEL_INCOMING_CALLS";
    /**
     * Prefix only: the real incoming-call channel ID appends the index stored under
     * ID_CHANNEL_INCOMING_CALLS_PREF, so index 2 gives ID_CHANNEL_INCOMING_CALLS_NEW_U_2.
     * createNotificationChannel recognises incoming-call channels by this prefix.
     */
    public static final String ID_CHANNEL_INCOMING_CALLS_NEW = "ID_CHANNEL_INCOMING_CALLS_NEW_U_";
    public static final String ID_CHANNEL_MISSED_CALLS = "ID_CHANNEL_MISSED_CALLS";
    /**
     * The two-argument createNotificationChannel gives this channel low importance; every other
     * channel it builds gets high importance.
     */
    public static final String ID_CHANNEL_ONGOING_CALLS = "ID_CHANNEL_ONGOING_CALLS";
    public static final String ID_CHANNEL_VOICEMAIL = "ID_CHANNEL_VOICEMAIL";

    /**
     * Fixed notification IDs for call notifications posted below API 26: 0 for outgoing or
     * incoming call setup, 1 for the active call. Their string forms also serve as channel IDs,
     * and the call-state methods cancel them before showing a new state.
     */
    public final static int NOTIFICATION_ID_CONNECTING = 0;
    public final static int NOTIFICATION_ID_INCALL = 1;

    /**
     * Android vibration pattern in milliseconds: start at once, vibrate 200, pause 500. The
     * message methods apply it per notification only below API 26; newer releases take vibration
     * from the channel.
     */
    long[] _vibratePatthern = new long[]{0, 200, 500 };

    // key for onReceive to call call back
    public final static String KEY_NOTIFICATION_ID = "KEY_NOTIFICATION_ID";

    // key for chat
    public final static String KEY_CHANNEL_ID = "KEY_CHANNEL_ID";

    // key for "reply"
    public final static String KEY_REPLY = "KEY_REPLY";

    // key for "call" from back(line)
    public final static String KEY_CHAT_ID = "KEY_CHAT_ID";

    // key for "call" from back(number)
    public final static String KEY_CALL = "KEY_CALL";

    // key for "call answer" from back(number)
    public final static String KEY_CALL_ANSWER = "KEY_CALL_ANSWER";

    // key for "call decline" from back(number)
    public final static String KEY_CALL_DECLINE = "KEY_CALL_DECLINE";

    // action to answer a call
    public final static String CALL_ANSWER_ACTION = "CALL_ANSWER_ACTION";

    // action to decline a call
    public final static String CALL_DECLINE_ACTION = "CALL_DECLINE_ACTION";

    // key for "reply" from back event
    public final static String REPLY_ACTION = "REPLY_ACTION";

    // key for "call" from back event
    public final static String CALL_ACTION = "CALL_ACTION";

    // key for "message" text
    public final static String KEY_MESSAGE = "KEY_MESSAGE";

    // key for "message" from back event
    public final static String MESSAGE_ACTION = "MESSAGE_ACTION";


    // category for call
    public final static String CATEGORY_CALLS = "CATEGORY_CALLS";

    /**
     * Preference key that stores the current incoming-call channel index as a decimal string;
     * Integer.parseInt reads it, with "0" as the default.
     */
    private static final String ID_CHANNEL_INCOMING_CALLS_PREF = "INCOMINGCALL_INDEX";

    public final static String CALL_DISMISS_ACTION = "CALL_DISMISS_ACTION";

    public final static String CONVERSATIONS_NOTIFICATION_GROUP = "CONVERSATIONS_NOTIFICATION_GROUP";

    /**
     * Lazily creates the singleton. The first call runs the constructor, which reads preferences
     * and, on API 26 and later, calls NotificationManager, so LifeCycleHelper must already hold
     * the application context.
     */
    public static NotificationHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NotificationHelper();
        }
        return INSTANCE;
    }

    /**
     * Looks a string resource up by name at run time. getIdentifier returns 0 for an unknown name;
     * then an error is logged and the literal "Not found" is returned instead of throwing, so a
     * misspelled key shows up as that text in the notification.
     */
    public String getString(String string) {
        int stringResourceId =
                LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(string, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
        if (stringResourceId != 0) {
            return LifeCycleHelper.getInstance().getAppContext().getResources().getString(stringResourceId);
        } else {
            Log.e("", "Cannot find resource String: " + string);
            return "Not found";
        }
    }

    /**
     * Resolves a resource ID from its type and name, e.g. ("drawable", "new_app_logo_notif");
     * getIdentifier returns 0 when no such resource exists.
     */
    public int getID(String type, String name) {
        return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(name, type,
                LifeCycleHelper.getInstance().getAppContext().getPackageName());

    }


    /**
     * On API 26 and later, reconciles the app's notification channels: any channel not in the kept
     * list is deleted, then each kept channel is created only if missing. Creating a channel that
     * already exists changes little beyond its name, so a user-edited sound or importance survives
     * restarts; the incoming-call channel gets the stricter check in checkIncomingCallChannel.
     */
    private NotificationHelper() {
        mMapListChatMsgByID = new HashMap<>();
        mMapListNotifChannelsByID = new HashMap<>();
        mMapListMissedCallByID = new HashMap<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The stored index must be a decimal integer string. With nothing stored, "0" selects
            // ID_CHANNEL_INCOMING_CALLS_NEW_U_0.
            int incomingCallIndex = Integer.parseInt(PreferenceHelper.getInstance().getStringPreference(ID_CHANNEL_INCOMING_CALLS_PREF, "0"));

            NotificationManager notificationManager =
                    (NotificationManager) LifeCycleHelper.getInstance().getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // IDs that survive pruning. Only the current incoming-call index is listed, so indexed
            // incoming-call channels from older indexes are removed.
            List<String> idChannelsUsed = new ArrayList<>();
            idChannelsUsed.add(ID_CHANNEL_MESSAGES);
            idChannelsUsed.add(ID_CHANNEL_MISSED_CALLS);
            idChannelsUsed.add(ID_CHANNEL_ONGOING_CALLS);
            idChannelsUsed.add(ID_CHANNEL_VOICEMAIL);
            idChannelsUsed.add(ID_CHANNEL_INCOMING_CALLS_NEW + incomingCallIndex);

            List<NotificationChannel> listChannel = notificationManager.getNotificationChannels();

            // Deletes stale channels. Example: with stored index 2, a leftover ..._U_1, the
            // unprefixed ID_CHANNEL_INCOMING_CALLS and the call-status channel "0" are all absent
            // from the kept list and get deleted, while ..._U_2 stays.
            for (NotificationChannel nc: listChannel) {
                if (!idChannelsUsed.contains(nc.getId())){
                    notificationManager.deleteNotificationChannel(nc.getId());
                } else if (nc.getId().equals(ID_CHANNEL_INCOMING_CALLS)) {
                    try {
                        if (!PreferenceHelper.getInstance().getBooleanPreference("INCOMINGCALL_DELETED", false)) {
                            notificationManager.deleteNotificationChannel(ID_CHANNEL_INCOMING_CALLS);
                            PreferenceHelper.getInstance().setPref("INCOMINGCALL_DELETED", true);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }


            // A kept channel is created only when the manager reports it missing, so a first
            // launch, or a channel the user deleted, gets fresh settings.
            if (notificationManager.getNotificationChannel(ID_CHANNEL_MESSAGES) == null)
            {
                createNotificationChannel(ID_CHANNEL_MESSAGES, getString("notif_channel_messages_name"));
            }

            // Either creates the channel for the current incoming-call index or replaces it when
            // its importance or sound changed.
            checkIncomingCallChannel();

            if (notificationManager.getNotificationChannel(ID_CHANNEL_MISSED_CALLS) == null)
            {
                createNotificationChannel(ID_CHANNEL_MISSED_CALLS, getString("notif_channel_missed_calls_name"));
            }

            if (notificationManager.getNotificationChannel(ID_CHANNEL_ONGOING_CALLS) == null)
            {
                createNotificationChannel(ID_CHANNEL_ONGOING_CALLS, getString("notif_channel_ongoing_calls_name"));
            }

            if (notificationManager.getNotificationChannel(ID_CHANNEL_VOICEMAIL) == null)
            {
                createNotificationChannel(ID_CHANNEL_VOICEMAIL, getString("notif_channel_voicemail"));
            }


        }
    }

    /**
     * Forgets the cached messages and missed calls of one conversation, so the next notification
     * for it starts again at a count of 1. The posted notification itself is not cancelled here.
     */
    public void clearNotifications(String chatID) {
        mMapListChatMsgByID.remove(chatID);
        mMapListMissedCallByID.remove(chatID);
    }


    /**
     * Posts the notification for a message whose text carries the "transcripted" label. Unlike the
     * chat methods it appends without a duplicate check and uses InboxStyle on every API level. It
     * posts under the same conversation-hash ID as statusNewChatMessage, so the two replace each
     * other's notification for a conversation.
     */
    public void statusNewTransciptionMessage(ChatMessage chatMessage) {
        System.out.println("statusNewChatMessage");
        Context context = LifeCycleHelper.getInstance().getAppContext();
        if (!mMapListChatMsgByID.containsKey(chatMessage.conversationID)) {
            mMapListChatMsgByID.put(chatMessage.conversationID, new ArrayList<>());
        }
        mMapListChatMsgByID.get(chatMessage.conversationID).add(chatMessage);

        String number = chatMessage.fromNumber;

        int labelId = -1;
        switch (PhoneHelper.getInstance().lookUpNumberTypeByNumber(number)) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                labelId = getID("string", "home");
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                labelId = getID("string", "mobile");
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                labelId = getID("string", "work");
                break;
        }
        if(labelId != -1) {
            LifeCycleHelper.getInstance().getAppContext().getString(labelId);
        }
        // The conversation ID's hashCode is the notification ID, so later messages of the same
        // conversation replace this notification instead of stacking; two conversation IDs with
        // equal hashes would share one notification.
        Integer id = chatMessage.conversationID.hashCode();
        Intent intent = new Intent(context, SplashActivity.class);
        // The content intent opens SplashActivity with an opaque URI of scheme bbtel naming the
        // conversation. Example: conversation "42" and context number "100" while logged in to
        // UCaaS give the scheme-specific part gotoChatNumber42:100; otherwise it is
        // gotoChatNumber42.
        if (UCaaSHelper.getInstance().isLoggedInUCaaS() && chatMessage.fromContextNumber != null) {
            intent.setData(Uri.fromParts("bbtel", "gotoChatNumber" + chatMessage.conversationID + ":" + chatMessage.fromContextNumber, null));
        } else {
            intent.setData(Uri.fromParts("bbtel", "gotoChatNumber" + chatMessage.conversationID, null));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 is shared by the content intents, but PendingIntent matching compares
        // intent data, so each conversation's distinct URI still yields its own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(getID("drawable", "new_app_logo_notif"))
                .setColor(LifeCycleHelper.getInstance().getAppContext().getColor(R.color.cytanex_main_light_blue))
                .setAutoCancel(true);

        // Per-notification sound, vibration and lights are set only for messages from the peer;
        // the user's own messages get none of them here.
        if (chatMessage.isFromPeer) {
            // Below API 26 sound and vibration belong to the notification; from API 26 the
            // ID_CHANNEL_MESSAGES channel decides them and these builder settings have no effect.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Throttles the sound. _lastPlayNotificationSound is shared by the methods that
                // attach sounds, so a sound is attached at most once per 5000 ms across them.
                // Example: messages at 0 s, 3 s and 6 s get a sound at 0 s and 6 s only. The
                // vibration below is not throttled.
                if (System.currentTimeMillis() - _lastPlayNotificationSound > 5000) {
                    _lastPlayNotificationSound = System.currentTimeMillis();
                    String tone;
                    Uri alert = null;
                    if (PreferenceHelper.getInstance().getBooleanPreference("APChatSoundEnabled", true)) {
                        // Chat sound preference: no stored tone means the system default
                        // notification sound; otherwise the stored string is parsed as the sound
                        // URI.
                        tone = PreferenceHelper.getInstance().getStringPreference("APChattone", null);
                        if (tone == null) {
                            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        } else {
                            alert = Uri.parse(tone);
                        }
                        if (alert != null) {
                            builder.setSound(alert);
                        }
                    }
                }
                if (PreferenceHelper.getInstance().getBooleanPreference("APChatVibrate", true)) {
                    builder.setVibrate(_vibratePatthern);
                }
            }
            // The LED blinks red, 3000 ms on and 3000 ms off; from API 26 the channel's light
            // color applies instead.
            builder.setLights(Color.RED, 3000, 3000);
        }
        NotificationCompat.InboxStyle inboxStyle =
                new NotificationCompat.InboxStyle();
        // The inbox lists at most the first six cached messages, oldest first, so with 8 cached
        // the lines come from messages 1 to 6 while the title says (8). The message being posted
        // is matched by reference and gets the transcripted label; a null text becomes an empty
        // line.
        for (int i = 0; i < mMapListChatMsgByID.get(chatMessage.conversationID).size() && i < 6; i++) {
            ChatMessage chatMsg = mMapListChatMsgByID.get(chatMessage.conversationID).get(i);
            if (chatMsg == chatMessage) {
                inboxStyle.addLine(getString("transcripted") + ":" + chatMsg.message);
            } else if (chatMsg.message != null) {
                inboxStyle.addLine(chatMsg.message);
            } else {
                inboxStyle.addLine("");
            }
        }

        // The newest cached message, which here is the message just appended.
        ChatMessage lastMessage = mMapListChatMsgByID.get(chatMessage.conversationID).get(mMapListChatMsgByID.get(chatMessage.conversationID).size() - 1);
        try {
            UserHelper.getInstance().getPictureUri(lastMessage.fromNumber, LifeCycleHelper.getInstance().getAppContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String displayName = computeMsgName(lastMessage);
        // Title pairs the cached count with the sender name, e.g. "(3) " followed by the name from
        // computeMsgName.
        String title =  "(" + mMapListChatMsgByID.get(chatMessage.conversationID).size() + ") " +  displayName;
        inboxStyle.setBigContentTitle(title);

        builder.setContentText(getString("transcripted") + ":" + lastMessage.message);

        builder.setStyle(inboxStyle);

        builder.setContentTitle(title);


        // The badge number equals the cached message count.
        builder.setNumber(mMapListChatMsgByID.get(chatMessage.conversationID).size());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(ID_CHANNEL_MESSAGES);
        }
        builder.setContentIntent(pendingIntent);



        String msg = chatMessage.message;
        String afn = chatMessage.audioFilename;
        boolean hasAttachedSound = (chatMessage.audioFilename != null);

        if (msg != null) {
            msg.trim();
            if (afn != null && hasAttachedSound) {
                File root = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation");
                String fn = root + File.separator + afn;
                File file = new File(fn);
                Uri pathAFN = FileProvider.getUriForFile(context,
                        context.getApplicationContext().getPackageName() + ".fileprovider", file);

                Intent intentOpenMedia = new Intent();
                intentOpenMedia.setAction(android.content.Intent.ACTION_VIEW);
                intentOpenMedia.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                System.out.println("Open intent:" + pathAFN);
                intentOpenMedia.setDataAndType(pathAFN, "audio/*");
                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intentOpenMedia, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, pathAFN, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                }
            }
        } else {
            // A message without text shows the sender's computed name as its content text.
            builder.setContentText(computeMsgName(chatMessage));
        }


        // Add the action button for Android Nougat
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

            /** Create call intent */
            String actionCall = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_call);
            // Call action: a broadcast to NotificationBroadcastReceiver carrying the conversation
            // ID and the sender number.
            Intent callIntent = new Intent(context, NotificationBroadcastReceiver.class);
            callIntent.setAction(CALL_ACTION);
            callIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_INCALL);
            callIntent.putExtra(KEY_CHAT_ID, chatMessage.conversationID);
            callIntent.putExtra(KEY_CALL, chatMessage.fromNumber);

            // The request code is the conversation hash. The call and reply broadcasts share it
            // but differ by action, so they stay separate PendingIntents. FLAG_UPDATE_CURRENT
            // overwrites the extras of an earlier PendingIntent with the same action and code, so
            // the button carries the latest sender number.
            PendingIntent pendingCallIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(),
                    chatMessage.conversationID.hashCode(), callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action callButton =
                    new NotificationCompat.Action.Builder(
                            R.drawable.ic_call_log_header_incoming_call, actionCall,
                                    pendingCallIntent).build();
            builder.addAction(callButton);

            /** Create reply intent */
            String actionReply = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_reply);

            // Create the remote input
            RemoteInput remoteInput =
                    new RemoteInput.Builder(KEY_REPLY)
                            .setLabel(actionReply)
                            .build();


            // Reply action: the conversation ID travels under KEY_CHANNEL_ID, and the typed text
            // arrives in the RemoteInput results under KEY_REPLY.
            Intent replyIntent = new Intent(context, NotificationBroadcastReceiver.class);
            replyIntent.setAction(REPLY_ACTION);
            replyIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_INCALL);
            replyIntent.putExtra(KEY_CHANNEL_ID, chatMessage.conversationID);

            PendingIntent pendingReppyIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), chatMessage.conversationID.hashCode(), replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Reply button with inline text entry; setAllowGeneratedReplies lets the system offer
            // suggested replies.
            NotificationCompat.Action replyButton =
                    new NotificationCompat.Action.Builder(
                            R.drawable.ic_call_log_header_incoming_call, actionReply,
                                   pendingReppyIntent
                    )
                            .addRemoteInput(remoteInput)
                            .setAllowGeneratedReplies(true).build();

            builder.addAction(replyButton);
        }
        builder.setContentIntent(pendingIntent);




        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an ID that is already shown replaces that notification in place.
        notificationManager.notify(id, builder.build());
        // Recorded for the bulk cancel in clearNotificationNewVoicemailAll.
        _listVM.add(id);
        // When RESTFulHelper reports no login, PhoneHelper's cached numbers are cleared after each
        // post.
        if (!RESTFulHelper.getInstance().isLogedIn()) {
            PhoneHelper.getInstance().cleanCachedNumbers();
        }

    }

    /**
     * Posts or refreshes the notification of a group channel conversation. The title is the stored
     * AUIConversation name when ChatModelHelper has one, else the message's channelName. Above API
     * 23 it shows a MessagingStyle with one Person per peer number; below that, an InboxStyle of
     * "name : text" lines. Unlike statusNewChatMessage, sound, vibration and cyan lights are set
     * for every message, not only peer ones.
     */
    public void statusNewChannelMessage(ChatMessage chatMessage) {
        Context context = LifeCycleHelper.getInstance().getAppContext();
        String channelID = chatMessage.conversationID;
        String channelNameDisplayed = chatMessage.channelName;
        AUIConversation channel = ChatModelHelper.getInstance().getAUIConversation(channelID);
        System.out.println("statusNewChannelMessage "+channel);
        if (channel != null) {
            channelNameDisplayed = channel.getConversationName();
        }

        if (!mMapListChatMsgByID.containsKey(channelID)) {
            mMapListChatMsgByID.put(channelID, new ArrayList<>());
        }
        // contains relies on ChatMessage.equals, so reposting a message that is already cached, as
        // messageDeleted does, does not add it twice.
        if (!mMapListChatMsgByID.get(chatMessage.conversationID).contains(chatMessage) ) {
            mMapListChatMsgByID.get(chatMessage.conversationID).add(chatMessage);
        }

        Intent intent = new Intent(context, SplashActivity.class);
        if (UCaaSHelper.getInstance().isLoggedInUCaaS() && chatMessage.fromContextNumber != null) {
            intent.setData(Uri.fromParts("bbtel", "gotoChatNumber" + chatMessage.conversationID + ":" + chatMessage.fromContextNumber, null));
        } else {
            intent.setData(Uri.fromParts("bbtel", "gotoChatNumber" + chatMessage.conversationID, null));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        System.out.println("contextcontext "+context);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(getID("drawable", "new_app_logo_notif"))
                .setColor(LifeCycleHelper.getInstance().getAppContext().getColor(R.color.triplet_blue_green))
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (System.currentTimeMillis() - _lastPlayNotificationSound > 5000) {
                _lastPlayNotificationSound = System.currentTimeMillis();
                String tone;
                Uri alert = null;
                if (PreferenceHelper.getInstance().getBooleanPreference("APChatSoundEnabled", true)) {
                    tone = PreferenceHelper.getInstance().getStringPreference("APChattone", null);
                    if (tone == null) {
                        alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    } else {
                        alert = Uri.parse(tone);
                    }
                    if (alert != null) {
                        builder.setSound(alert);
                    }
                }
            }
            if (PreferenceHelper.getInstance().getBooleanPreference("APChatVibrate", true)) {
                builder.setVibrate(_vibratePatthern);
            }
        }
        builder.setLights(Color.CYAN, 3000, 3000);
        // The channel ID hash is the notification ID, shared with statusJoinChannel and
        // statusRemovedChannel for the same channel, so an invite, a removal and the messages
        // replace one another.
        Integer idNotif = channelID.hashCode();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            ChatMessage lastMessage = mMapListChatMsgByID.get(chatMessage.conversationID).get(mMapListChatMsgByID.get(chatMessage.conversationID).size() - 1);
            computeMsgName(lastMessage);

            // The user's own avatar, cropped to a circle. A null file or any failure ends in the
            // catch and leaves the icon null, so the "Me" person has no picture.
            IconCompat icon = null;
            try {

                Uri uri = Uri.fromFile(UserHelper.getInstance().getMyLocalPic(LifeCycleHelper.getInstance().getAppContext()));
                if (uri != null) {
                    Bitmap idBitmap = MediaStore.Images.Media.getBitmap(LifeCycleHelper.getInstance().getAppContext().getContentResolver(), uri);
                    icon = IconCompat.createWithBitmap(getCircleBitmap(idBitmap));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(
                    new Person.Builder().setName("Me").setIcon(icon).build());

            // Builds one Person per peer number from the whole cached list, not only the six
            // shown, and loads each picture once. The user's own messages get a null Person, which
            // MessagingStyle attributes to the "Me" user.
            Map<String, Person> mapListPerson = new HashMap<>();
            for (ChatMessage chatMsg : mMapListChatMsgByID.get(chatMessage.conversationID)) {
                if (chatMsg.isFromPeer) {
                    if (!mapListPerson.containsKey(chatMsg.fromNumber)) {
                        icon = null;
                        try {

                            Uri uri = UserHelper.getInstance().getPictureUri(chatMsg.fromNumber, LifeCycleHelper.getInstance().getAppContext());
                            if (uri != null) {
                                Bitmap idBitmap = MediaStore.Images.Media.getBitmap(LifeCycleHelper.getInstance().getAppContext().getContentResolver(), uri);
                                icon = IconCompat.createWithBitmap(getCircleBitmap(idBitmap));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        String numberName = computeMsgName(chatMsg);
                        Person person = new Person.Builder().setName(numberName).setIcon(icon).build();
                        mapListPerson.put(chatMsg.fromNumber, person);
                    }
                }
            }

            // Shows the six newest messages: with 9 cached, indices 3 to 8; with 4 cached, all of
            // them from index 0.
            int nb = mMapListChatMsgByID.get(chatMessage.conversationID).size();
            if (nb > 6) {
                for (int i = nb - 6; i < nb; i++) {
                    ChatMessage chatMsg = mMapListChatMsgByID.get(chatMessage.conversationID).get(i);
                    // A message with neither text nor an attached file adds nothing, so fewer than
                    // six entries can appear.
                    if (chatMsg.message != null) {
                        if (chatMsg.isFromPeer) {
                            // Peer texts keep their own timestamp; the user's texts and the
                            // attachments are stamped with the current time.
                            style.addMessage(chatMsg.message, chatMsg.getTimestampMSec(), mapListPerson.get(chatMsg.fromNumber));
                        } else {
                            style.addMessage(chatMsg.message, System.currentTimeMillis(), (Person) null);
                        }
                    }
                    else if (chatMsg.attachedFilename != null) {
                        // The extension is everything after the last dot, uppercased, and a name
                        // without a dot becomes the whole name. Example: "photo.jpg" gives JPG,
                        // which counts as an image and shows the image_received or image_sent
                        // string; any other file shows its file name.
                        String ext = chatMsg.attachedFilename.substring(chatMsg.attachedFilename.lastIndexOf('.')+1).toUpperCase();
                        boolean isImage =  ext.equals("PNG") || ext.equals("JPEG") || ext.equals("JPG")|| ext.equals("BMP");
                        boolean isAudio =  ext.equals("WAV") || ext.equals("MP3") || ext.equals("OGG");
                        if (chatMsg.isFromPeer) {
                            if (isImage) {
                                style.addMessage(getString("image_received"), System.currentTimeMillis(), mapListPerson.get(chatMsg.fromNumber));
                            }
                            else
                                style.addMessage(chatMsg.attachedFilename, System.currentTimeMillis(), mapListPerson.get(chatMsg.fromNumber));
                        } else {
                            if (isImage) {
                                style.addMessage(getString("image_sent"), System.currentTimeMillis(), (Person) null);
                            }
                            else
                                style.addMessage(chatMsg.attachedFilename, System.currentTimeMillis(), (Person) null);
                        }
                    }
                }

            } else {
                // Six or fewer cached messages are all shown, in cache order.
                for (int i = 0; i < nb && i < 6; i++) {
                    ChatMessage chatMsg = mMapListChatMsgByID.get(chatMessage.conversationID).get(i);
                    if (chatMsg.message != null) {
                        if (chatMsg.isFromPeer) {
                            style.addMessage(chatMsg.message, chatMsg.getTimestampMSec(), mapListPerson.get(chatMsg.fromNumber));
                        } else {
                            style.addMessage(chatMsg.message, System.currentTimeMillis(), (Person) null);
                        }
                    }
                    else if (chatMsg.attachedFilename != null) {
                        String ext = chatMsg.attachedFilename.substring(chatMsg.attachedFilename.lastIndexOf('.')+1).toUpperCase();
                        boolean isImage =  ext.equals("PNG") || ext.equals("JPEG") || ext.equals("JPG")|| ext.equals("BMP");
                        boolean isAudio =  ext.equals("WAV") || ext.equals("MP3") || ext.equals("OGG");
                        if (chatMsg.isFromPeer) {
                            if (isImage) {
                                style.addMessage(getString("image_received"), System.currentTimeMillis(), mapListPerson.get(chatMsg.fromNumber));
                            }
                            else
                                style.addMessage(chatMsg.attachedFilename, System.currentTimeMillis(), mapListPerson.get(chatMsg.fromNumber));
                        } else {
                            if (isImage) {
                                style.addMessage(getString("image_sent"), System.currentTimeMillis(), (Person) null);
                            }
                            else
                                style.addMessage(chatMsg.attachedFilename, System.currentTimeMillis(), (Person) null);
                        }
                    }
                }
            }
            style.setConversationTitle(channelNameDisplayed);
            // Group conversation mode shows the sender names, with the channel name as the title.
            style.setGroupConversation(true);
            builder.setStyle(style);
            builder.setNumber(mMapListChatMsgByID.get(chatMessage.conversationID).size());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(ID_CHANNEL_MESSAGES);
            }
            builder.setContentIntent(pendingIntent);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            // Adds the sender as a tel: person URI with a leading plus, e.g. tel:+5551234 for
            // fromNumber 5551234.
            builder.addPerson("tel:+" + chatMessage.fromNumber);

            String msg = chatMessage.message;

            String actionReply = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_reply);

            // Create the remote input
            RemoteInput remoteInput =
                    new RemoteInput.Builder(KEY_REPLY)
                            .setLabel(actionReply)
                            .build();


            // Reply from the notification: the receiver gets the channel ID under KEY_CHANNEL_ID
            // and the typed text under KEY_REPLY. Channels get no call action.
            Intent replyIntent = new Intent(context, NotificationBroadcastReceiver.class);
            replyIntent.setAction(REPLY_ACTION);
            replyIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_INCALL);
            replyIntent.putExtra(KEY_CHANNEL_ID, channelID);

            PendingIntent pendingReppyIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), chatMessage.conversationID.hashCode(), replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action replyButton =
                    new NotificationCompat.Action.Builder(
                            R.drawable.ic_call_log_header_incoming_call, actionReply,
                            pendingReppyIntent
                    )
                            .addRemoteInput(remoteInput)
                            .setAllowGeneratedReplies(true).build();

            builder.addAction(replyButton);

        }
        else {
            // Below API 24: an InboxStyle of the first six cached messages as "name : text", with
            // the total count in the title.
            NotificationCompat.InboxStyle inboxStyle =
                    new NotificationCompat.InboxStyle();
            for (int i = 0; i < mMapListChatMsgByID.get(channelID).size() && i < 6; i++) {
                ChatMessage chatMsg = mMapListChatMsgByID.get(channelID).get(i);
                inboxStyle.addLine(computeMsgName(chatMsg) + " : " + chatMsg.message);
            }

            String title =  "(" + mMapListChatMsgByID.get(channelID).size() + ") " +  channelNameDisplayed;
            inboxStyle.setBigContentTitle(title);

            ChatMessage lastMessage = mMapListChatMsgByID.get(channelID).get(mMapListChatMsgByID.get(channelID).size() - 1);
            try {
                new BitmapDrawable();
                UserHelper.getInstance().getPictureUri(lastMessage.fromNumber, LifeCycleHelper.getInstance().getAppContext());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The collapsed text shows the newest message prefixed with its sender name.
            builder.setContentText(computeMsgName(lastMessage) + " : " + lastMessage.message);

            builder.setStyle(inboxStyle);
            builder.setContentTitle(title);
            builder.setNumber(mMapListChatMsgByID.get(channelID).size());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(ID_CHANNEL_MESSAGES);
            }

            String msg = chatMessage.message;
            String afn = chatMessage.audioFilename;
            boolean hasAttachedSound = (chatMessage.audioFilename != null);

            if (msg != null) {
                msg.trim();

                builder.setContentIntent(pendingIntent);
                if (afn != null && hasAttachedSound) {
                    File root = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation");
                    String fn = root + File.separator + afn;
                    File file = new File(fn);
                    Uri pathAFN = FileProvider.getUriForFile(context,
                            context.getApplicationContext().getPackageName() + ".fileprovider", file);

                    Intent intentOpenMedia = new Intent();
                    intentOpenMedia.setAction(android.content.Intent.ACTION_VIEW);
                    intentOpenMedia.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    System.out.println("Open intent:" + pathAFN);
                    intentOpenMedia.setDataAndType(pathAFN, "audio/*");
                    List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intentOpenMedia, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        context.grantUriPermission(packageName, pathAFN, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    }

                    PendingIntent.getActivity(context, 0, intentOpenMedia, 0);
                }
            }

            // Add the action button for Android Nougat
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

                /** Create reply intent */
                String actionReply = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_reply);
                RemoteInput remoteInput =
                        new RemoteInput.Builder(KEY_REPLY)
                                .setLabel(actionReply)
                                .build();


                Intent replyIntent = new Intent(context, NotificationBroadcastReceiver.class);
                replyIntent.setAction(REPLY_ACTION);
                replyIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_INCALL);
                replyIntent.putExtra(KEY_CHANNEL_ID, channelID);

                PendingIntent pendingReppyIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), channelID.hashCode(), replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Action replyButton =
                        new NotificationCompat.Action.Builder(
                                R.drawable.ic_call_log_header_incoming_call, actionReply,
                                pendingReppyIntent
                        )
                                .addRemoteInput(remoteInput)
                                .setAllowGeneratedReplies(true).build();

                builder.addAction(replyButton);
            }
        }
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted under the channel hash, which is also recorded in _listVM.
        notificationManager.notify(idNotif, builder.build());
        _listVM.add(idNotif);
        if (!RESTFulHelper.getInstance().isLogedIn()) {
            PhoneHelper.getInstance().cleanCachedNumbers();
        }
    }

    /**
     * Posts an invitation to a channel. It caches nothing and uses the channel ID hash as the
     * notification ID, so the channel's first message notification replaces the invite. Above API
     * 23 it shows a one-message MessagingStyle with a reply action; below, an InboxStyle with a
     * count of 1.
     */
    public void statusJoinChannel(String channelName, String channelID) {
        System.out.println("statusJoinChannel");
        Context context = LifeCycleHelper.getInstance().getAppContext();
        Intent intent = new Intent(context, SplashActivity.class);
        // Opens the channel's chat through the same bbtel URI form as the message notifications,
        // without a context number.
        intent.setData(Uri.fromParts("bbtel", "gotoChatNumber" + channelID, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(getID("drawable", "new_app_logo_notif"))
                .setColor(LifeCycleHelper.getInstance().getAppContext().getColor(R.color.cytanex_main_light_blue))
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (System.currentTimeMillis() - _lastPlayNotificationSound > 5000) {
                _lastPlayNotificationSound = System.currentTimeMillis();
                String tone;
                Uri alert = null;
                if (PreferenceHelper.getInstance().getBooleanPreference("APChatSoundEnabled", true)) {
                    tone = PreferenceHelper.getInstance().getStringPreference("APChattone", null);
                    if (tone == null) {
                        alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    } else {
                        alert = Uri.parse(tone);
                    }
                    if (alert != null) {
                        builder.setSound(alert);
                    }
                }
            }
            if (PreferenceHelper.getInstance().getBooleanPreference("APChatVibrate", true)) {
                builder.setVibrate(_vibratePatthern);
            }
        }
        builder.setLights(Color.CYAN, 3000, 3000);
        Integer idNotif = channelID.hashCode();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            IconCompat icon = null;
            try {

                Uri uri = Uri.fromFile(UserHelper.getInstance().getMyLocalPic(LifeCycleHelper.getInstance().getAppContext()));
                if (uri != null) {
                    Bitmap idBitmap = MediaStore.Images.Media.getBitmap(LifeCycleHelper.getInstance().getAppContext().getContentResolver(), uri);
                    // Here the user's own picture is used uncropped; the message methods pass it
                    // through getCircleBitmap first.
                    icon = IconCompat.createWithBitmap(idBitmap);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(
                    new Person.Builder().setName("Me").setIcon(icon).build());

            // The invite text is the invite_channel string followed by the channel name,
            // attributed to the user through a null Person.
            style.addMessage(LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.invite_channel) + " " +channelName, System.currentTimeMillis(), (Person) null);
            style.setConversationTitle(channelName);
            style.setGroupConversation(true);
            builder.setStyle(style);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(ID_CHANNEL_MESSAGES);
            }
            builder.setContentIntent(pendingIntent);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            String actionReply = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_reply);
            RemoteInput remoteInput =
                    new RemoteInput.Builder(KEY_REPLY)
                            .setLabel(actionReply)
                            .build();

            Intent replyIntent = new Intent(context, NotificationBroadcastReceiver.class);
            replyIntent.setAction(REPLY_ACTION);
            replyIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_INCALL);
            replyIntent.putExtra(KEY_CHANNEL_ID, channelID);

            PendingIntent pendingReppyIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), channelID.hashCode(), replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action replyButton =
                    new NotificationCompat.Action.Builder(
                            R.drawable.ic_call_log_header_incoming_call, actionReply,
                            pendingReppyIntent
                    )
                            .addRemoteInput(remoteInput)
                            .setAllowGeneratedReplies(true).build();

            builder.addAction(replyButton);
        }
        else {
            NotificationCompat.InboxStyle inboxStyle =
                    new NotificationCompat.InboxStyle();

            inboxStyle.setBigContentTitle(channelName );
            inboxStyle.addLine(LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.invite_channel) + " " +channelName);

            builder.setStyle(inboxStyle);

            builder.setContentTitle(channelName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(ID_CHANNEL_MESSAGES);
            }
            builder.setNumber(1);
            builder.setContentIntent(pendingIntent);
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(idNotif, builder.build());
        _listVM.add(idNotif);
    }

    /**
     * Posts a notice made of the removed_channel string and the channel name under the channel
     * hash ID, so it replaces any message or invite notification for that channel. It uses
     * InboxStyle on every API level and leaves the message cache untouched.
     */
    public void statusRemovedChannel(String channelName, String channelID) {
        System.out.println("statusRemovedChannel");
        Context context = LifeCycleHelper.getInstance().getAppContext();
        // This intent carries no data, so its content PendingIntent is the same one for every
        // removed channel; FLAG_UPDATE_CURRENT below refreshes it each time.
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(getID("drawable", "new_app_logo_notif"))
                .setColor(LifeCycleHelper.getInstance().getAppContext().getColor(R.color.cytanex_main_light_blue))
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (System.currentTimeMillis() - _lastPlayNotificationSound > 5000) {
                _lastPlayNotificationSound = System.currentTimeMillis();
                String tone;
                Uri alert = null;
                if (PreferenceHelper.getInstance().getBooleanPreference("APChatSoundEnabled", true)) {
                    tone = PreferenceHelper.getInstance().getStringPreference("APChattone", null);
                    if (tone == null) {
                        alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    } else {
                        alert = Uri.parse(tone);
                    }
                    if (alert != null) {
                        builder.setSound(alert);
                    }
                }
            }
            if (PreferenceHelper.getInstance().getBooleanPreference("APChatVibrate", true)) {
                builder.setVibrate(_vibratePatthern);
            }
        }
        builder.setLights(Color.CYAN, 3000, 3000);
        Integer idNotif = channelID.hashCode();


            NotificationCompat.InboxStyle inboxStyle =
                    new NotificationCompat.InboxStyle();

            inboxStyle.setBigContentTitle(channelName);
            inboxStyle.addLine(LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.removed_channel) + " " +channelName);

            builder.setStyle(inboxStyle);

            builder.setContentTitle(channelName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(ID_CHANNEL_MESSAGES);
            }
            builder.setNumber(1);
            // TaskStackBuilder adds the parent activities that the manifest declares for
            // SplashActivity, then the intent itself, so Back from the opened screen walks that
            // stack.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(SplashActivity.class);
            stackBuilder.addNextIntent(intent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            builder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(idNotif, builder.build());
        _listVM.add(idNotif);
    }

    /**
     * Creates a channel with high importance, or low for ID_CHANNEL_ONGOING_CALLS, public on the
     * lock screen and with cyan lights. IDs with the incoming-call prefix get a ringtone from the
     * app's call_sound_provider content URI and a long vibration; other IDs get the default
     * notification sound and a short pattern. Errors from the manager are caught and printed, so a
     * failed creation leaves the channel absent without stopping the caller.
     */
    public void createNotificationChannel(String channelId, String channelName) {
        int importance = NotificationManager.IMPORTANCE_HIGH;

        if (channelId.equals(ID_CHANNEL_ONGOING_CALLS)) {
            importance = NotificationManager.IMPORTANCE_LOW;
        }

        NotificationChannel notificationChannel =
                new NotificationChannel(channelId, channelName,
                        importance);

        notificationChannel.enableLights(true);

        notificationChannel.setLockscreenVisibility(
                Notification.VISIBILITY_PUBLIC);
        notificationChannel.setLightColor(Color.CYAN);

        // Incoming-call channels are recognised by prefix, since their ID ends with a changing
        // index.
        if (!channelId.startsWith(ID_CHANNEL_INCOMING_CALLS_NEW)) {
            // Configure the notification channel.
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(
                    new long[]{0, 200, 500});

            // The default notification sound can be null on devices without one; then no sound is
            // set on the channel.
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            if (defaultSoundUri != null) {

                // Sonification content with notification-event usage for ordinary channels.
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .build();


                notificationChannel.setSound(defaultSoundUri, audioAttributes);
            }
        } else {
            // Ringtone served by the app's own content provider at authority
            // <package>.call_sound_provider, path start_ringing; checkIncomingCallChannel compares
            // a channel's sound with this same URI.
            Uri alert = Uri.parse("content://" + LifeCycleHelper.getInstance().getAppContext().getPackageName() + ".call_sound_provider/start_ringing");

            notificationChannel.enableVibration(true);

            // No delay, then 24 cycles of 200 ms on and 500 ms off, about 16.8 s of vibration in
            // all.
            notificationChannel.setVibrationPattern(
                    new long[]{0,
                            200, 500, 200, 500, 200, 500, 200, 500, 200, 500, 200, 500,
                            200, 500, 200, 500, 200, 500, 200, 500, 200, 500, 200, 500,
                            200, 500, 200, 500, 200, 500, 200, 500, 200, 500, 200, 500,
                            200, 500, 200, 500, 200, 500, 200, 500, 200, 500, 200, 500});
            if (alert != null) {

                // Ring legacy stream and ringtone usage tie the channel's sound to ringing rather
                // than to ordinary notifications.
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_RING)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build();


                notificationChannel.setSound(alert, audioAttributes);
            }
        }

        NotificationManager notificationManager =
                (NotificationManager) LifeCycleHelper.getInstance().getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);


        // Create the notification channel.
        try {
            notificationManager.createNotificationChannel(notificationChannel);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Makes sure the channel for the current incoming-call index exists with high importance and
     * the provider ringtone. The user can lower a channel's importance or change its sound, and a
     * deleted channel ID that is created again comes back with those user settings, so a changed
     * channel is deleted and a new one is made under the next index, which is then stored.
     * Example: index 0 lowered to default importance gives a new ..._U_1 and the preference "1".
     */
    private void checkIncomingCallChannel() {
        // try to get the last installed channel
        int incomingCallIndex = Integer.parseInt(PreferenceHelper.getInstance().getStringPreference(ID_CHANNEL_INCOMING_CALLS_PREF, "0"));

        NotificationManager notificationManager =
                (NotificationManager) LifeCycleHelper.getInstance().getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Looks up the channel for the stored index; null means it was never created or has been
        // deleted.
        NotificationChannel nc = notificationManager.getNotificationChannel(ID_CHANNEL_INCOMING_CALLS_NEW + incomingCallIndex);

        // check if channel found
        if (nc == null)
        {
            createNotificationChannel(ID_CHANNEL_INCOMING_CALLS_NEW + incomingCallIndex, getString("notif_channel_incoming_calls_name"));
        }
        else
        {

            boolean isChannelValid = true;

            // sound and importance of an existing channel cannot be changed, so a channel without them is replaced
            Uri alert = Uri.parse("content://" + LifeCycleHelper.getInstance().getAppContext().getPackageName() + ".call_sound_provider/start_ringing");

            // The sound is compared as a URI, so a channel whose sound was changed or removed
            // (getSound returns null) fails the check.
            if (nc.getImportance() < NotificationManager.IMPORTANCE_HIGH
                    || !alert.equals(nc.getSound()))
            {
                isChannelValid = false;
            }

            if (!isChannelValid)
            {
                // the channel is not valid. Delete it and create a new one.
                notificationManager.deleteNotificationChannel(ID_CHANNEL_INCOMING_CALLS_NEW + incomingCallIndex);
                // Moving to the next index keeps the just-deleted ID from coming back with its old
                // settings.
                incomingCallIndex = incomingCallIndex + 1;
                createNotificationChannel(ID_CHANNEL_INCOMING_CALLS_NEW + incomingCallIndex, getString("notif_channel_incoming_calls_name"));
                // keep the current id
                PreferenceHelper.getInstance().setPref(ID_CHANNEL_INCOMING_CALLS_PREF, "" + incomingCallIndex);
            }
        }
    }

    /**
     * Creates a simple channel with the given importance, cyan lights and no custom sound. The map
     * check runs it once per channel ID for the life of this instance, so a later call for the
     * same ID with a different importance does nothing. Exceptions from the manager reach the
     * caller.
     */
    public void createNotificationChannel(String channelId, String channelName, int importance) {
        if (!mMapListNotifChannelsByID.containsKey(channelId)) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, channelName,
                            importance);

            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.CYAN);
            notificationChannel.setImportance(importance);

            NotificationManager notificationManager =
                    (NotificationManager) LifeCycleHelper.getInstance().getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);


            // Create the notification channel.
            notificationManager.createNotificationChannel(notificationChannel);
            // Remembered only after creation returns without throwing.
            mMapListNotifChannelsByID.put(channelId, notificationChannel);
        }
    }


    /**
     * Posts or refreshes a one-to-one chat notification. The message is appended unless already
     * cached. Above API 23 a MessagingStyle shows the six newest messages with call and reply
     * actions; below, an InboxStyle of the first six with the sender's circular picture as large
     * icon. Sound, vibration and red lights are set only for peer messages.
     */
    public void statusNewChatMessage(ChatMessage chatMessage) {
        System.out.println("statusNewChatMessage");
        Context context = LifeCycleHelper.getInstance().getAppContext();
        if (!mMapListChatMsgByID.containsKey(chatMessage.conversationID)) {
            mMapListChatMsgByID.put(chatMessage.conversationID, new ArrayList<>());
        }
        if (!mMapListChatMsgByID.get(chatMessage.conversationID).contains(chatMessage) ) {
            mMapListChatMsgByID.get(chatMessage.conversationID).add(chatMessage);
        }
        String number = chatMessage.fromNumber;
        Integer id = chatMessage.conversationID.hashCode();
        Intent intent = new Intent(context, SplashActivity.class);
        if (UCaaSHelper.getInstance().isLoggedInUCaaS() && chatMessage.fromContextNumber != null) {
            intent.setData(Uri.fromParts("bbtel", "gotoChatNumber" + chatMessage.conversationID + ":" + chatMessage.fromContextNumber, null));
        } else {
            intent.setData(Uri.fromParts("bbtel", "gotoChatNumber" + chatMessage.conversationID, null));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(getID("drawable", "new_app_logo_notif"))
                .setColor(LifeCycleHelper.getInstance().getAppContext().getColor(R.color.cytanex_main_light_blue))
                .setAutoCancel(true);

        if (chatMessage.isFromPeer) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (System.currentTimeMillis() - _lastPlayNotificationSound > 5000) {
                    _lastPlayNotificationSound = System.currentTimeMillis();
                    String tone;
                    Uri alert = null;
                    if (PreferenceHelper.getInstance().getBooleanPreference("APChatSoundEnabled", true)) {
                        tone = PreferenceHelper.getInstance().getStringPreference("APChattone", null);
                        if (tone == null) {
                            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        } else {
                            alert = Uri.parse(tone);
                        }
                        if (alert != null) {
                            builder.setSound(alert);
                        }
                    }
                }
                if (PreferenceHelper.getInstance().getBooleanPreference("APChatVibrate", true)) {
                    builder.setVibrate(_vibratePatthern);
                }
            }
            builder.setLights(Color.RED, 3000, 3000);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            ChatMessage lastMessage = mMapListChatMsgByID.get(chatMessage.conversationID).get(mMapListChatMsgByID.get(chatMessage.conversationID).size() - 1);
            // The title is "(count) name", with the name taken from the newest message even when
            // the user sent it.
            String displayName = computeMsgName(lastMessage);
            String title =  "(" + mMapListChatMsgByID.get(chatMessage.conversationID).size() + ") " +  displayName;

            IconCompat icon = null;

            try {
                Uri uri = Uri.fromFile(UserHelper.getInstance().getMyLocalPic(LifeCycleHelper.getInstance().getAppContext()));
                if (uri != null) {
                    Bitmap idBitmap = MediaStore.Images.Media.getBitmap(LifeCycleHelper.getInstance().getAppContext().getContentResolver(), uri);
                    icon = IconCompat.createWithBitmap(getCircleBitmap(idBitmap));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Picture of the newest message's sender; a null URI or any failure leaves peerIcon
            // null.
            IconCompat peerIcon = null;
            try {

                Uri uri = UserHelper.getInstance().getPictureUri(lastMessage.fromNumber, LifeCycleHelper.getInstance().getAppContext());
                if(uri  != null) {
                    Bitmap idBitmap = MediaStore.Images.Media.getBitmap(LifeCycleHelper.getInstance().getAppContext().getContentResolver(), uri);
                    peerIcon = IconCompat.createWithBitmap(getCircleBitmap(idBitmap));
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(
                    new Person.Builder().setName("Me").setIcon(icon).build());

            String numberName = computeMsgName(lastMessage);
            // One Person stands for the whole window, named after the newest message's sender, so
            // each peer message shown is attributed to that name and picture.
            Person person = new Person.Builder().setName(numberName).setIcon(peerIcon).build();

            int nb = mMapListChatMsgByID.get(chatMessage.conversationID).size();
            if (nb > 6) {
                for (int i = nb - 6; i < nb; i++) {
                    ChatMessage chatMsg = mMapListChatMsgByID.get(chatMessage.conversationID).get(i);
                    if (chatMsg.message != null) {
                        if (chatMsg.isFromPeer) {
                            // Every entry here is stamped with the current time rather than the
                            // message's own time, unlike the peer texts in
                            // statusNewChannelMessage.
                            style.addMessage(chatMsg.message, System.currentTimeMillis(), person);
                        } else {
                            style.addMessage(chatMsg.message, System.currentTimeMillis(), (Person) null);
                        }
                    }
                    else if (chatMsg.attachedFilename != null) {
                        String ext = chatMsg.attachedFilename.substring(chatMsg.attachedFilename.lastIndexOf('.')+1).toUpperCase();
                        boolean isImage =  ext.equals("PNG") || ext.equals("JPEG") || ext.equals("JPG")|| ext.equals("BMP");
                        boolean isAudio =  ext.equals("WAV") || ext.equals("MP3") || ext.equals("OGG");
                        if (chatMsg.isFromPeer) {
                            if (isImage) {
                                style.addMessage(getString("image_received"), System.currentTimeMillis(), person);
                            }
                            else
                                style.addMessage(chatMsg.attachedFilename, System.currentTimeMillis(), person);
                        } else {
                            if (isImage) {
                                style.addMessage(getString("image_sent"), System.currentTimeMillis(), (Person) null);
                            }
                            else
                                style.addMessage(chatMsg.attachedFilename, System.currentTimeMillis(), (Person) null);
                        }
                    }
                }

            } else {
                for (int i = 0; i < nb && i < 6; i++) {
                    ChatMessage chatMsg = mMapListChatMsgByID.get(chatMessage.conversationID).get(i);
                    if (chatMsg.message != null) {
                        if (chatMsg.isFromPeer) {
                            style.addMessage(chatMsg.message, System.currentTimeMillis(), person);
                        } else {
                            style.addMessage(chatMsg.message, System.currentTimeMillis(), (Person) null);
                        }
                    }
                    else if (chatMsg.attachedFilename != null) {
                        String ext = chatMsg.attachedFilename.substring(chatMsg.attachedFilename.lastIndexOf('.')+1).toUpperCase();
                        boolean isImage =  ext.equals("PNG") || ext.equals("JPEG") || ext.equals("JPG")|| ext.equals("BMP");
                        boolean isAudio =  ext.equals("WAV") || ext.equals("MP3") || ext.equals("OGG");
                        if (chatMsg.isFromPeer) {
                            if (isImage) {
                                style.addMessage(getString("image_received"), System.currentTimeMillis(), person);
                            }
                            else
                                style.addMessage(chatMsg.attachedFilename, System.currentTimeMillis(), person);
                        } else {
                            if (isImage) {
                                style.addMessage(getString("image_sent"), System.currentTimeMillis(), (Person) null);
                            }
                            else
                                style.addMessage(chatMsg.attachedFilename, System.currentTimeMillis(), (Person) null);
                        }
                    }
                }
            }
            builder.setStyle(style);
            builder.setContentTitle(title);
            builder.setNumber(mMapListChatMsgByID.get(chatMessage.conversationID).size());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(ID_CHANNEL_MESSAGES);
            }
            builder.setContentIntent(pendingIntent);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            // Adds the sender number as a tel: URI with a plus prefix.
            builder.addPerson("tel:+" + number);

            // For an attachment-only message, the collapsed text falls back to the sender name.
            if (chatMessage.message == null) {
                builder.setContentText(computeMsgName(chatMessage));
            }

            // Add the action button for Android Nougat

            /** Create call intent */
            String actionCall = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_call);
            Intent callIntent = new Intent(context, NotificationBroadcastReceiver.class);
            callIntent.setAction(CALL_ACTION);
            callIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_INCALL);
            callIntent.putExtra(KEY_CHAT_ID, chatMessage.conversationID);
            callIntent.putExtra(KEY_CALL, chatMessage.fromNumber);

            PendingIntent pendingCallIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(),
                    chatMessage.conversationID.hashCode(), callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action callButton =
                    new NotificationCompat.Action.Builder(
                            R.drawable.ic_call_log_header_incoming_call, actionCall,
                            pendingCallIntent).build();
            builder.addAction(callButton);

            /** Create reply intent */
            String actionReply = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_reply);

            // Create the remote input
            RemoteInput remoteInput =
                    new RemoteInput.Builder(KEY_REPLY)
                            .setLabel(actionReply)
                            .build();


            Intent replyIntent = new Intent(context, NotificationBroadcastReceiver.class);
            replyIntent.setAction(REPLY_ACTION);
            replyIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_INCALL);
            replyIntent.putExtra(KEY_CHANNEL_ID, chatMessage.conversationID);

            PendingIntent pendingReppyIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), chatMessage.conversationID.hashCode(), replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action replyButton =
                    new NotificationCompat.Action.Builder(
                            R.drawable.ic_call_log_header_incoming_call, actionReply,
                            pendingReppyIntent
                    )
                            .addRemoteInput(remoteInput)
                            .setAllowGeneratedReplies(true).build();

            builder.addAction(replyButton);

        }
        else {
            // Below API 24: an InboxStyle of the first six cached texts, with null text shown as
            // an empty line.
            NotificationCompat.InboxStyle inboxStyle =
                    new NotificationCompat.InboxStyle();
            for (int i = 0; i < mMapListChatMsgByID.get(chatMessage.conversationID).size() && i < 6; i++) {
                ChatMessage chatMsg = mMapListChatMsgByID.get(chatMessage.conversationID).get(i);
                if (chatMsg.message != null) {
                    inboxStyle.addLine(chatMsg.message);
                } else {
                    inboxStyle.addLine("");
                }
            }

            ChatMessage lastMessage = mMapListChatMsgByID.get(chatMessage.conversationID).get(mMapListChatMsgByID.get(chatMessage.conversationID).size() - 1);
            try {
                // Sets the newest sender's circular picture as the large icon; a missing or
                // unreadable picture is skipped.
                Uri uri = UserHelper.getInstance().getPictureUri(lastMessage.fromNumber, LifeCycleHelper.getInstance().getAppContext());
                if (uri != null) {
                    Bitmap idBitmap = MediaStore.Images.Media.getBitmap(LifeCycleHelper.getInstance().getAppContext().getContentResolver(), uri);
                    builder.setLargeIcon(getCircleBitmap(idBitmap));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            String title =  "(" + mMapListChatMsgByID.get(chatMessage.conversationID).size() + ") " +  computeMsgName(lastMessage);

            inboxStyle.setBigContentTitle(title);

            // A fromNumber containing "&" prefixes the text with the computed name; otherwise the
            // bare text is shown.
            if (lastMessage.fromNumber.contains("&")) {
                builder.setContentText(computeMsgName(lastMessage) + " : " + lastMessage.message);
            } else {
                builder.setContentText(lastMessage.message);
            }

            builder.setStyle(inboxStyle);

            builder.setContentTitle(title);

            builder.setNumber(mMapListChatMsgByID.get(chatMessage.conversationID).size());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(ID_CHANNEL_MESSAGES);
            }

            String msg = chatMessage.message;

            // For an attachment-only message, this replaces the text set above with the sender
            // name.
            if (msg == null) {
                builder.setContentText(computeMsgName(chatMessage));
            }
        }

        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
        _listVM.add(id);
        if (!RESTFulHelper.getInstance().isLogedIn()) {
            PhoneHelper.getInstance().cleanCachedNumbers();
        }

    }

    /**
     * Refreshes a channel conversation's notification after the user replied, using the caller's
     * context. It caches the reply and builds a MessagingStyle of the six newest text messages
     * with one Person per peer number, with no API level check, no sound, vibration or lights, and
     * no action buttons.
     */
    public void statusRepliedToChannelMessage(ChatMessage chatMessage, Context context) {
        System.out.println("statusRepliedToChannelMessage");

        if (!mMapListChatMsgByID.containsKey(chatMessage.conversationID)) {
            mMapListChatMsgByID.put(chatMessage.conversationID, new ArrayList<>());
        }
        if (!mMapListChatMsgByID.get(chatMessage.conversationID).contains(chatMessage) ) {
            mMapListChatMsgByID.get(chatMessage.conversationID).add(chatMessage);
        }

        String channelID = chatMessage.conversationID;
        String channelNameDisplayed = chatMessage.channelName;
        // Same title choice as statusNewChannelMessage: the stored conversation name when found,
        // else the message's channelName.
        AUIConversation channel = ChatModelHelper.getInstance().getAUIConversation(channelID);
        System.out.println("statusNewChannelMessage " + channel);
        if (channel != null) {
            channelNameDisplayed = channel.getConversationName();
        }

        Integer id = chatMessage.conversationID.hashCode();

        Intent intent = new Intent(context, SplashActivity.class);
        if (UCaaSHelper.getInstance().isLoggedInUCaaS() && chatMessage.fromContextNumber != null) {
            intent.setData(Uri.fromParts("bbtel", "gotoChatNumber" + chatMessage.conversationID + ":" + chatMessage.fromContextNumber, null));
        } else {
            intent.setData(Uri.fromParts("bbtel", "gotoChatNumber" + chatMessage.conversationID, null));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(getID("drawable", "new_app_logo_notif"))
                .setColor(LifeCycleHelper.getInstance().getAppContext().getColor(R.color.cytanex_main_light_blue))
                .setAutoCancel(true);

        IconCompat icon = null;

        try {
            Uri uri = Uri.fromFile(UserHelper.getInstance().getMyLocalPic(LifeCycleHelper.getInstance().getAppContext()));
            if (uri != null) {
                Bitmap idBitmap = MediaStore.Images.Media.getBitmap(LifeCycleHelper.getInstance().getAppContext().getContentResolver(), uri);
                icon = IconCompat.createWithBitmap(getCircleBitmap(idBitmap));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Map<String, Person> mapListPerson = new HashMap<>();
        for (ChatMessage chatMsg : mMapListChatMsgByID.get(chatMessage.conversationID)) {
            if (chatMsg.isFromPeer) {
                if (!mapListPerson.containsKey(chatMsg.fromNumber)) {
                    IconCompat peerIcon = null;
                    try {

                        Uri uri = UserHelper.getInstance().getPictureUri(chatMsg.fromNumber, LifeCycleHelper.getInstance().getAppContext());
                        if (uri != null) {
                            Bitmap idBitmap = MediaStore.Images.Media.getBitmap(LifeCycleHelper.getInstance().getAppContext().getContentResolver(), uri);
                            peerIcon = IconCompat.createWithBitmap(getCircleBitmap(idBitmap));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    String numberName = computeMsgName(chatMsg);
                    Person person = new Person.Builder().setName(numberName).setIcon(peerIcon).build();
                    mapListPerson.put(chatMsg.fromNumber, person);
                }
            }
        }

        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(
                new Person.Builder().setName("Me").setIcon(icon).build());

        int nb = mMapListChatMsgByID.get(chatMessage.conversationID).size();
        // Window of the six newest cached messages. Only text messages are added, so attachments
        // leave gaps and fewer than six entries may appear.
        if (nb > 6) {
            for (int i = nb - 6; i < nb; i++) {
                ChatMessage chatMsg = mMapListChatMsgByID.get(chatMessage.conversationID).get(i);
                if (chatMsg.message != null) {
                    if (chatMsg.isFromPeer) {
                        // Peer texts keep their own timestamp; the user's texts are stamped with
                        // the current time.
                        style.addMessage(chatMsg.message, chatMsg.getTimestampMSec(), mapListPerson.get(chatMsg.fromNumber));
                    } else {
                        style.addMessage(chatMsg.message, System.currentTimeMillis(), (Person) null);
                    }
                }
            }

        } else {
            for (int i = 0; i < nb && i < 6; i++) {
                ChatMessage chatMsg = mMapListChatMsgByID.get(chatMessage.conversationID).get(i);
                if (chatMsg.message != null) {
                    if (chatMsg.isFromPeer) {
                        style.addMessage(chatMsg.message, chatMsg.getTimestampMSec(), mapListPerson.get(chatMsg.fromNumber));
                    } else {
                        style.addMessage(chatMsg.message, System.currentTimeMillis(), (Person) null);
                    }
                }
            }
        }
        style.setConversationTitle(channelNameDisplayed);
        style.setGroupConversation(true);
        builder.setStyle(style);
        builder.setNumber(mMapListChatMsgByID.get(chatMessage.conversationID).size());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(ID_CHANNEL_MESSAGES);
        }
        builder.setContentIntent(pendingIntent);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);

        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
        _listVM.add(id);
        if (!RESTFulHelper.getInstance().isLogedIn()) {
            PhoneHelper.getInstance().cleanCachedNumbers();
        }
    }

    /**
     * Refreshes a one-to-one chat notification after the user replied, using the caller's context.
     * It resembles statusNewChatMessage above API 23 but has no API level check and no sound,
     * vibration or lights, and its peer Person comes from the last peer text among the first six
     * cached messages rather than from the newest message.
     */
    public void statusRepliedToChatMessage(ChatMessage chatMessage, Context context) {
        System.out.println("statusRepliedToChatMessage");
        if (!mMapListChatMsgByID.containsKey(chatMessage.conversationID)) {
            mMapListChatMsgByID.put(chatMessage.conversationID, new ArrayList<>());
        }
        if (!mMapListChatMsgByID.get(chatMessage.conversationID).contains(chatMessage) ) {
            mMapListChatMsgByID.get(chatMessage.conversationID).add(chatMessage);
        }
        Integer id = chatMessage.conversationID.hashCode();

        Intent intent = new Intent(context, SplashActivity.class);
        if (UCaaSHelper.getInstance().isLoggedInUCaaS() && chatMessage.fromContextNumber != null) {
            intent.setData(Uri.fromParts("bbtel", "gotoChatNumber" + chatMessage.conversationID + ":" + chatMessage.fromContextNumber, null));
        } else {
            intent.setData(Uri.fromParts("bbtel", "gotoChatNumber" + chatMessage.conversationID, null));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(getID("drawable", "new_app_logo_notif"))
                .setColor(LifeCycleHelper.getInstance().getAppContext().getColor(R.color.cytanex_main_light_blue))
                .setAutoCancel(true);
        ChatMessage lastMessage = mMapListChatMsgByID.get(chatMessage.conversationID).get(mMapListChatMsgByID.get(chatMessage.conversationID).size() - 1);

        IconCompat icon = null;
        try {
            Uri uri = Uri.fromFile(UserHelper.getInstance().getMyLocalPic(LifeCycleHelper.getInstance().getAppContext()));
            if (uri != null) {
                Bitmap idBitmap = MediaStore.Images.Media.getBitmap(LifeCycleHelper.getInstance().getAppContext().getContentResolver(), uri);
                icon = IconCompat.createWithBitmap(getCircleBitmap(idBitmap));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // name and number of the last peer that sent a text
        String numberName = "";
        String peerNumber = null;
        // Scans only the first six cached messages, and the last peer text among them names the
        // person. With no peer text, numberName stays "" and peerNumber stays null, so the picture
        // lookup runs with null inside the try.
        for (int i = 0; i < mMapListChatMsgByID.get(chatMessage.conversationID).size() && i < 6; i++) {
            ChatMessage chatMsg = mMapListChatMsgByID.get(chatMessage.conversationID).get(i);
            if (chatMsg.message != null && chatMsg.isFromPeer) {
                peerNumber = chatMsg.fromNumber;
                numberName = computeMsgName(chatMsg);
            }
        }

        IconCompat peerIcon = null;
        try {

            Uri uri = UserHelper.getInstance().getPictureUri(peerNumber, LifeCycleHelper.getInstance().getAppContext());
            if(uri  != null) {
                Bitmap idBitmap = MediaStore.Images.Media.getBitmap(LifeCycleHelper.getInstance().getAppContext().getContentResolver(), uri);
                peerIcon = IconCompat.createWithBitmap(getCircleBitmap(idBitmap));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(
                new Person.Builder().setName("Me").setIcon(icon).build());

        // With no peer text among the first six messages, this Person has an empty name and no
        // picture.
        Person person = new Person.Builder().setName(numberName).setIcon(peerIcon).build();

        int nb = mMapListChatMsgByID.get(chatMessage.conversationID).size();
        if (nb > 6) {
            for (int i = nb - 6; i < nb; i++) {
                ChatMessage chatMsg = mMapListChatMsgByID.get(chatMessage.conversationID).get(i);
                if (chatMsg.message != null) {
                    if (chatMsg.isFromPeer) {
                        // Each peer text in the window is attributed to this one Person and
                        // stamped with the current time.
                        style.addMessage(chatMsg.message, System.currentTimeMillis(), person);
                    } else {
                        style.addMessage(chatMsg.message, System.currentTimeMillis(), (Person) null);
                    }
                }
            }

        } else {
            for (int i = 0; i < nb && i < 6; i++) {
                ChatMessage chatMsg = mMapListChatMsgByID.get(chatMessage.conversationID).get(i);
                if (chatMsg.message != null) {
                    if (chatMsg.isFromPeer) {
                        style.addMessage(chatMsg.message, System.currentTimeMillis(), person);
                    } else {
                        style.addMessage(chatMsg.message, System.currentTimeMillis(), (Person) null);
                    }
                }
            }
        }
        // The conversation title is the peer name, which is empty when no peer text was found.
        style.setConversationTitle(person.getName());
        builder.setStyle(style);
        builder.setNumber(mMapListChatMsgByID.get(chatMessage.conversationID).size());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(ID_CHANNEL_MESSAGES);
        }
        builder.setContentIntent(pendingIntent);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);

        String msg = chatMessage.message;

        /** Create call intent */
        String actionCall = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_call);
        Intent callIntent = new Intent(context, NotificationBroadcastReceiver.class);
        callIntent.setAction(CALL_ACTION);
        callIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_INCALL);
        callIntent.putExtra(KEY_CHAT_ID, chatMessage.conversationID);
        // The callback number is the peer number found above and is null when no peer text was
        // cached among the first six.
        callIntent.putExtra(KEY_CALL, peerNumber);

        PendingIntent pendingCallIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(),
                chatMessage.conversationID.hashCode(), callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action callButton =
                new NotificationCompat.Action.Builder(
                        R.drawable.ic_call_log_header_incoming_call, actionCall,
                        pendingCallIntent).build();
        builder.addAction(callButton);

        /** Create reply intent */
        String actionReply = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_reply);

        // Create the remote input
        RemoteInput remoteInput =
                new RemoteInput.Builder(KEY_REPLY)
                        .setLabel(actionReply)
                        .build();


        Intent replyIntent = new Intent(context, NotificationBroadcastReceiver.class);
        replyIntent.setAction(REPLY_ACTION);
        replyIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_INCALL);
        replyIntent.putExtra(KEY_CHANNEL_ID, chatMessage.conversationID);

        PendingIntent pendingReppyIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), chatMessage.conversationID.hashCode(), replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action replyButton =
                new NotificationCompat.Action.Builder(
                        R.drawable.ic_call_log_header_incoming_call, actionReply,
                        pendingReppyIntent
                )
                        .addRemoteInput(remoteInput)
                        .setAllowGeneratedReplies(true).build();

        builder.addAction(replyButton);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
        _listVM.add(id);
        if (!RESTFulHelper.getInstance().isLogedIn()) {
            PhoneHelper.getInstance().cleanCachedNumbers();
        }
    }


    /**
     * Cancel matches tag and ID together, so this removes only a notification posted with the tag
     * "vm" and this ID.
     */
    public void clearNotificationNewVoicemail(int id) {
        NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel("vm", id);
    }

    /**
     * Cancels each recorded ID under the "vm" tag and then empties the list; the loop walks a
     * copy-on-write snapshot.
     */
    public void clearNotificationNewVoicemailAll() {
        NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
        for (Integer id : _listVM) {
            notificationManager.cancel("vm", id.intValue());
        }
        _listVM.clear();
    }

    /**
     * Drops the cached messages of a conversation whose file name equals msgfile, then refreshes
     * or removes the notification. A message is matched on msgfile, or on baseFilesname when
     * msgfile is null. If messages remain, the newest is posted again through
     * statusNewChannelMessage or statusNewChatMessage, whose duplicate check keeps it from being
     * appended twice; otherwise the conversation's notification is cancelled.
     */
    public void messageDeleted(String chatID, String msgfile) {
        if (mMapListChatMsgByID.containsKey(chatID)) {
            // Removing through the iterator lets the ArrayList shrink while it is walked without a
            // ConcurrentModificationException.
            Iterator<ChatMessage> it = mMapListChatMsgByID.get(chatID).iterator();

            while (it.hasNext()) {
                ChatMessage chatMessage = it.next();
                String msgFilename = null;
                if(chatMessage.msgfile != null) {
                    msgFilename =chatMessage.msgfile;
                } else {
                    msgFilename =chatMessage.baseFilesname;
                }

                if (msgFilename != null && msgFilename.equals(msgfile)) {
                    it.remove();
                }
            }
        }
        // Example: deleting the only cached message empties the list, so the else branch cancels
        // the conversation-hash notification; a conversation that was never cached also lands
        // there.
        if(mMapListChatMsgByID.get(chatID) != null && mMapListChatMsgByID.get(chatID).size()  > 0) {

            ChatMessage chatMessage = mMapListChatMsgByID.get(chatID).get(mMapListChatMsgByID.get(chatID).size() - 1);

            if (chatMessage != null) {
                // The newest remaining message chooses the path: channel messages keep the group
                // layout, others the one-to-one layout.
                if (chatMessage.isChannel) {
                    statusNewChannelMessage(chatMessage);
                } else {
                    statusNewChatMessage(chatMessage);
                }
            }

        } else {
            // clearNotif also resets missed-call tracking and drops one _listVM occurrence before
            // the direct cancel.
            clearNotif(chatID.hashCode());
            NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(chatID.hashCode());
        }
    }

    /**
     * Cancels the notification under the fixed ID 999.
     */
    public void clearNotificationUpdate() {
        NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(idUpdate);
    }

    /**
     * Tracks a missed-call ID for clearMissedCall and clearNotif; synchronized with them on the
     * instance.
     */
    synchronized public void addMissedCall(Integer idMissedCall) {
        mListMissedCall.add(idMissedCall);
    }

    /**
     * Removes missed-call notifications from the shade and forgets the tracked missed-call IDs.
     */
    synchronized public void clearMissedCall() {

        NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);

        // getActiveNotifications needs API 23, so older releases skip the shade cleanup and only
        // reset the lists.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] notifs = notificationManager.getActiveNotifications();

            for (StatusBarNotification notif : notifs) {
                // Missed-call notifications are recognised by their group, which
                // statusNotifyMissedCall sets to CATEGORY_CALLS.
                if (notif.getNotification().getGroup() != null && notif.getNotification().getGroup().equals(CATEGORY_CALLS)) {
                    // is a missed call
                    notificationManager.cancel(notif.getId());
                }
            }
        }


        // id is an Integer, so ArrayList.remove(Object) removes a matching element rather than the
        // element at that index.
        for (Integer id : mListMissedCall) {
            _listNotification.remove(id);
        }
        mListMissedCall.clear();
    }

    /**
     * Cancels one notification by ID, resets missed-call tracking and drops the ID from _listVM.
     */
    synchronized public void clearNotif(Integer id) {
        NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
        for (Integer id2 : mListMissedCall) {
            _listNotification.remove(id2);
        }
       mListMissedCall.clear();
        // remove(Object) takes out only the first equal entry; an ID appended three times leaves
        // two.
        _listVM.remove(id);
    }


    /**
     * Cancels each active notification of the app by ID and resets _listNotification and
     * mListMissedCall; below API 23, where getActiveNotifications is unavailable, it returns at
     * once.
     */
    synchronized public void clearAllNotifs() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] notifs = notificationManager.getActiveNotifications();
        for (StatusBarNotification notif : notifs) {
            notificationManager.cancel(notif.getId());
        }
        _listNotification.clear();
        mListMissedCall.clear();
    }

    /**
     * Posts a missed-call notification for a conversation, grouped under CATEGORY_CALLS so
     * clearMissedCall can find it, with a callback button and an inline message reply above API
     * 23. The call is also cached in mMapListMissedCallByID, while the notification text shows
     * only the caller's name.
     */
    public void statusNotifyMissedCall(ChatMessage chatMessage) {
        System.out.println("statusNotifyMissedCall");
        Context context = LifeCycleHelper.getInstance().getAppContext();

        Intent intent = new Intent(context, SplashActivity.class);
        if (UCaaSHelper.getInstance().isLoggedInUCaaS() && chatMessage.fromContextNumber != null) {
            intent.setData(Uri.fromParts("bbtel", "gotoChatNumber" + chatMessage.conversationID + ":" + chatMessage.fromContextNumber, null));
        } else {
            intent.setData(Uri.fromParts("bbtel", "gotoChatNumber" + chatMessage.conversationID, null));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);


        // keep the missed call
        if (!mMapListMissedCallByID.containsKey(chatMessage.conversationID)) {
            mMapListMissedCallByID.put(chatMessage.conversationID, new ArrayList<>());
        }
        // Duplicate check by ChatMessage.equals, so a repeated report of the same call is cached
        // once.
        if (!mMapListMissedCallByID.get(chatMessage.conversationID).contains(chatMessage) ) {
            mMapListMissedCallByID.get(chatMessage.conversationID).add(chatMessage);
        }


        // Uses its own missed-call small icon, and below it the missed-calls channel instead of
        // the messages channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(getID("drawable", "ico_notif_missedcall"))
                .setColor(LifeCycleHelper.getInstance().getAppContext().getColor(R.color.cytanex_main_light_blue))
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (System.currentTimeMillis() - _lastPlayNotificationSound > 5000) {
                _lastPlayNotificationSound = System.currentTimeMillis();
                String tone;
                Uri alert = null;
                if (PreferenceHelper.getInstance().getBooleanPreference("APChatSoundEnabled", true)) {
                    tone = PreferenceHelper.getInstance().getStringPreference("APChattone", null);
                    if (tone == null) {
                        alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    } else {
                        alert = Uri.parse(tone);
                    }
                    if (alert != null) {
                        builder.setSound(alert);
                    }
                }
            }
            if (PreferenceHelper.getInstance().getBooleanPreference("APChatVibrate", true)) {
                builder.setVibrate(_vibratePatthern);
            }
        }
        builder.setLights(Color.CYAN, 3000, 3000);
        try {
            UserHelper.getInstance().getPictureUri(chatMessage.fromNumber, LifeCycleHelper.getInstance().getAppContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The "MC" suffix gives the missed-call notification an ID apart from the chat
        // notification of the same conversation: conversation "42" hashes "42MC" here and "42"
        // there. A new missed call of that conversation replaces the previous one.
        Integer id = (chatMessage.conversationID + "MC").hashCode();
        String name = computeMsgName(chatMessage);
        getString("missed_call_alert");
        String title = getString("missed_call_alert");


        NotificationCompat.InboxStyle inboxStyle =
                new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(title);
        inboxStyle.addLine(name);
        builder.setStyle(inboxStyle);
        builder.setContentTitle(title);
        builder.setContentText(name);
        // The group, not the ID, is what clearMissedCall matches.
        builder.setGroup(CATEGORY_CALLS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(ID_CHANNEL_MISSED_CALLS);
        }

        // Add the action button for Android Nougat
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

            /** Create call intent */
            String actionCall = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_callback);
            Intent callIntent = new Intent(context, NotificationBroadcastReceiver.class);
            callIntent.setAction(CALL_ACTION);
            callIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_INCALL);
            callIntent.putExtra(KEY_CHAT_ID, chatMessage.conversationID);
            callIntent.putExtra(KEY_CALL, chatMessage.fromNumber);

            // The request code is the caller number's hash; the callback and message broadcasts
            // share it but differ by action, so both buttons stay distinct PendingIntents.
            PendingIntent pendingCallIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(),
                    chatMessage.fromNumber.hashCode(), callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action callButton =
                    new NotificationCompat.Action.Builder(
                            R.drawable.ic_call_log_header_incoming_call, actionCall,
                            pendingCallIntent).build();
            builder.addAction(callButton);

            String actionMessage = LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.notif_action_MESSAGE);

            // Create the remote input
            RemoteInput remoteInput =
                    new RemoteInput.Builder(KEY_MESSAGE)
                            .setLabel(actionMessage)
                            .build();


            // The typed text arrives under KEY_MESSAGE. Here KEY_NOTIFICATION_ID holds the
            // missed-call notification's own ID, while the callback intent holds
            // NOTIFICATION_ID_INCALL.
            Intent messageIntent = new Intent(context, NotificationBroadcastReceiver.class);
            messageIntent.setAction(MESSAGE_ACTION);
            messageIntent.putExtra(KEY_NOTIFICATION_ID, id);
            messageIntent.putExtra(KEY_CHAT_ID, chatMessage.conversationID);

            PendingIntent pendingMessageIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(),
                    chatMessage.fromNumber.hashCode(), messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action messageButton =
                    new NotificationCompat.Action.Builder(
                            R.drawable.ic_call_log_header_incoming_call, actionMessage,
                            pendingMessageIntent
                    )
                            .addRemoteInput(remoteInput)
                            .setAllowGeneratedReplies(true).build();
            builder.addAction(messageButton);
        }
        builder.setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
        _listVM.add(id);
    }

    /**
     * Shows that an outgoing call is being set up. From API 26 it clears both fixed call
     * notifications and sends CallStatesForeGroundService its start action. Below, it posts a
     * plain notification under NOTIFICATION_ID_CONNECTING with the peer name and a content intent
     * that opens IncallActivity.
     */
    public void showStatusOutgoingCallInProgress() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);

            // Both fixed call notifications are cancelled first, so no earlier call-state
            // notification stays beside the new state.
            notificationManager.cancel(NOTIFICATION_ID_INCALL);
            notificationManager.cancel(NOTIFICATION_ID_CONNECTING);

            final Intent serviceIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), CallStatesForeGroundService.class);

            serviceIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
            LifeCycleHelper.getInstance().getAppContext().startService(serviceIntent);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final Intent serviceIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), CallStatesForeGroundService.class);
                serviceIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                LifeCycleHelper.getInstance().getAppContext().startService(serviceIntent);
            }
            NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);

            String text = null;
            // Peer name of the line in progress; "anonymous" is replaced by the localized
            // anonymous_chat string before being appended to outgoing_call_alert.
            String name = SIPHelper.getInstance().getPeerName(SIPHelper.getInstance().getInProgressLineNo());
            if (name.equals("anonymous")) {
                name = getString("anonymous_chat");
            }
            text = getString("outgoing_call_alert") + name;
            notificationManager.cancel(NOTIFICATION_ID_INCALL);

            int icon = getID("drawable", "new_app_logo_notif");
            CharSequence tickerText = "" + text;
            long when = System.currentTimeMillis();

            @SuppressWarnings("deprecation")
            Notification notification = new Notification(icon, tickerText, when);
            notification.defaults |= Notification.DEFAULT_VIBRATE;

            Intent notificationIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), IncallActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(LifeCycleHelper.getInstance().getAppContext(), 0, notificationIntent, 0);

            // Built with the framework Notification.Builder and default vibration; the title is
            // the string resource looked up under that key.
            Notification.Builder notifbuilder = new Notification.Builder(LifeCycleHelper.getInstance().getAppContext())
                    .setContentIntent(contentIntent)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setWhen(when)
                    .setSmallIcon(getID("drawable", "new_app_logo_notif"))
                    .setContentTitle(getString("babytel"))
                    .setContentText(text);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = Integer.toString(NOTIFICATION_ID_CONNECTING);
                createNotificationChannel(CHANNEL_ID, CHANNEL_NOTIF_ID_CALL_STATUS, NotificationManager.IMPORTANCE_LOW);
                notifbuilder.setChannelId(CHANNEL_ID);
            }
            Notification NOTIFICATION = notifbuilder.build();
            // ID 0 replaces any earlier setup notification.
            notificationManager.notify(NOTIFICATION_ID_CONNECTING, NOTIFICATION);
        }
    }

    /**
     * Shows an incoming call. From API 26 it first checks the incoming-call channel, clears the
     * fixed call notifications and starts CallStatesForeGroundService. Below, it posts an ongoing,
     * maximum-priority notification under NOTIFICATION_ID_CONNECTING with hang-up and answer
     * buttons and a delete intent.
     */
    public void showStatusIncomingCall() {
        String text = null;

        NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs before each incoming call, so a channel whose importance or sound the user
            // changed is replaced before the call is shown.
            checkIncomingCallChannel();
            notificationManager.cancel(NOTIFICATION_ID_INCALL);
            notificationManager.cancel(NOTIFICATION_ID_CONNECTING);

            final Intent serviceIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), CallStatesForeGroundService.class);
            serviceIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
            LifeCycleHelper.getInstance().getAppContext().startService(serviceIntent);
        } else {
            Log.v("NotifHelper", "showStatusIncomingCall");
            String displayName = SIPHelper.getInstance().getPeerName(SIPHelper.getInstance().getIncomingLineNo());
            if (displayName.equals("anonymous")) {
                displayName = getString("anonymous_chat");
            }
            text = getString("incoming_call_alert") + displayName;
            notificationManager.cancel(NOTIFICATION_ID_INCALL);

            long when = System.currentTimeMillis();

            // The tap intent and the full-screen intent both open IncallActivity carrying the
            // extra NOTIF=true.
            Intent notificationIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), IncallActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.putExtra("NOTIF", true);
            PendingIntent contentIntent = PendingIntent.getActivity(LifeCycleHelper.getInstance().getAppContext(), 0, notificationIntent, 0);
            Intent fullScreenIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), IncallActivity.class);
            fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fullScreenIntent.putExtra("NOTIF", true);
            // Same request code, component and data-less intent as contentIntent, so both resolve
            // to one PendingIntent; FLAG_UPDATE_CURRENT refreshes its extras.
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(LifeCycleHelper.getInstance().getAppContext(), 0, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder;
                // The channel ID passed here is the looked-up string, the same ID the private
                // no-argument createNotificationChannel uses.
                builder = new NotificationCompat.Builder(LifeCycleHelper.getInstance().getAppContext(), getString("babytel"))
                        .setContentTitle(getString("babytel"))
                        .setContentText(text)
                        .setWhen(when)
                        .setOngoing(true)
                        .setOnlyAlertOnce(false)
                        .setSmallIcon(R.drawable.new_app_logo_notif)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true);

            // Ring-like vibration when APVibrate is on: no delay, then 24 cycles of 200 ms on and
            // 500 ms off.
            if (PreferenceHelper.getInstance().getBooleanPreference("APVibrate", true)) {
                builder.setVibrate(new long[]{0,
                        200, 500, 200, 500, 200, 500, 200, 500, 200, 500, 200, 500,
                        200, 500, 200, 500, 200, 500, 200, 500, 200, 500, 200, 500,
                        200, 500, 200, 500, 200, 500, 200, 500, 200, 500, 200, 500,
                        200, 500, 200, 500, 200, 500, 200, 500, 200, 500, 200, 500});
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setFullScreenIntent(fullScreenPendingIntent, true);
            }
            // Maximum priority lets releases that rank notifications by priority show this one as
            // a heads-up.
            builder.setPriority(NotificationCompat.PRIORITY_MAX);

            // Decline incoming call
            Intent declineIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), NotificationBroadcastReceiver.class);
            declineIntent.setAction(CALL_DECLINE_ACTION);
            declineIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_CONNECTING);

            // The decline, answer and dismiss broadcasts use request code 0 and the same receiver;
            // their different actions keep them apart.
            PendingIntent declinePendingIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), 0, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action actionHangUp = new NotificationCompat.Action.Builder(
                    R.drawable.ic_in_call_touch_end, getString("hangup"),
                    declinePendingIntent).build();
            builder.addAction(actionHangUp);

            // Accept incoming call
            Intent answerIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), NotificationBroadcastReceiver.class);
            answerIntent.setAction(CALL_ANSWER_ACTION);
            answerIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_CONNECTING);

            PendingIntent answerPendingIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), 0, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action actionTakeCall = new NotificationCompat.Action.Builder(
                    R.drawable.ic_in_call_touch_answer, getString("take_call"),
                    answerPendingIntent).build();

            builder.addAction(actionTakeCall);

            // Notification dismissed
            Intent DismissIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), NotificationBroadcastReceiver.class);
            DismissIntent.setAction(CALL_DISMISS_ACTION);
            DismissIntent.putExtra(KEY_NOTIFICATION_ID, NOTIFICATION_ID_CONNECTING);

            PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(LifeCycleHelper.getInstance().getAppContext(), 0, DismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Fires when the user swipes the notification away.
            builder.setDeleteIntent(dismissPendingIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = Integer.toString(NOTIFICATION_ID_CONNECTING);
                if(LifeCycleHelper.getInstance().isAppBackgroundState()) {
                    createNotificationChannel(CHANNEL_ID, CHANNEL_NOTIF_ID_CALL_STATUS, NotificationManager.IMPORTANCE_HIGH);

                } else {
                    createNotificationChannel(CHANNEL_ID, CHANNEL_NOTIF_ID_CALL_STATUS, NotificationManager.IMPORTANCE_LOW);

                }
                builder.setChannelId(CHANNEL_ID);
            }
            Notification NOTIFICATION = builder.build();

            notificationManager.notify(NOTIFICATION_ID_CONNECTING, NOTIFICATION);
        }
    }

       /**
        * On API 26 and later creates a high-importance, lock-screen-public channel whose ID is the
        * string resource looked up under that key and whose display name is "Notification".
        */
       private void createNotificationChannel() {

           // Create the NotificationChannel, but only on API 26+
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               NotificationChannel channel = new NotificationChannel(getString("babytel"), "Notification", NotificationManager.IMPORTANCE_HIGH);
               channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
               NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);

               notificationManager.createNotificationChannel(channel);
           }
    }

    /**
     * Moves to the active-call state. From API 26 it clears the fixed call notifications, stops
     * CallStatesForeGroundService and starts OnGoingCallForeGroundService. Below, it picks the
     * text from the SIP state and posts it under NOTIFICATION_ID_INCALL after cancelling the setup
     * notification.
     */
    public void showStatusInCallNow() {
        String text = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent serviceIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), CallStatesForeGroundService.class);
            NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID_INCALL);
            notificationManager.cancel(NOTIFICATION_ID_CONNECTING);


            serviceIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
            LifeCycleHelper.getInstance().getAppContext().startService(serviceIntent);

            Intent onGoingCallServiceIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), OnGoingCallForeGroundService.class);
            onGoingCallServiceIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
            LifeCycleHelper.getInstance().getAppContext().startService(onGoingCallServiceIntent);
        } else {

            // The state checks run in order incoming, outbound in progress, in call; the first
            // true one decides the text and the line whose peer is named. Example: an incoming
            // line with peer "anonymous" gives incoming_call_alert followed by the anonymous_chat
            // string. With none true, the text is in_call_alert alone.
            if (SIPHelper.getInstance().isStateIncoming()) {
                String name = SIPHelper.getInstance().getPeerName(SIPHelper.getInstance().getIncomingLineNo());
                if (name != null && name.equals("anonymous")) {
                    name = getString("anonymous_chat");
                }
                text = getString("incoming_call_alert") + name;
            } else if (SIPHelper.getInstance().isStateOutboundInProgress()) {
                String name = SIPHelper.getInstance().getPeerName(SIPHelper.getInstance().getInProgressLineNo());
                if (name != null && name.equals("anonymous")) {
                    name = getString("anonymous_chat");
                }
                text = getString("outgoing_call_alert") + name;
            } else if (SIPHelper.getInstance().isStateInCall()) {
                String name = SIPHelper.getInstance().getPeerName(SIPHelper.getInstance().getLineActivated());
                if (name != null && name.equals("anonymous")) {
                    name = getString("anonymous_chat");
                }
                text = getString("in_call_alert") + name;
            } else {
                text = getString("in_call_alert");
            }

            NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
            // Only the setup notification is cancelled; posting under ID 1 below replaces any
            // earlier active-call notification.
            notificationManager.cancel(NOTIFICATION_ID_CONNECTING);

            int icon = getID("drawable", "new_app_logo_notif");
            CharSequence tickerText = "" + text;
            long when = System.currentTimeMillis();

            @SuppressWarnings("deprecation")
            Notification notification = new Notification(icon, tickerText, when);
            notification.defaults |= Notification.DEFAULT_VIBRATE;

            Intent notificationIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), IncallActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(LifeCycleHelper.getInstance().getAppContext(), 0, notificationIntent, 0);

            Notification NOTIFICATION = new Notification.Builder(LifeCycleHelper.getInstance().getAppContext())
                    .setContentIntent(contentIntent)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setWhen(when)
                    .setSmallIcon(getID("drawable", "new_app_logo_notif"))
                    .setContentTitle(getString("babytel"))
                    .setContentText(text)
                    .build();

            notificationManager.notify(NOTIFICATION_ID_INCALL, NOTIFICATION);
        }
    }

    /**
     * Ends the call display: on API 26 and later stops both foreground services, then on every
     * release cancels both fixed call notifications and switches PhoneHelper's audio to its
     * hang-up mode.
     */
    public void clearStatusCallInProgress() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Intent serviceIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), CallStatesForeGroundService.class);
            serviceIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
            LifeCycleHelper.getInstance().getAppContext().startService(serviceIntent);

            final Intent onGoingCallServiceIntent = new Intent(LifeCycleHelper.getInstance().getAppContext(), OnGoingCallForeGroundService.class);
            onGoingCallServiceIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
            LifeCycleHelper.getInstance().getAppContext().startService(onGoingCallServiceIntent);
        }

        NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID_INCALL);
        notificationManager.cancel(NOTIFICATION_ID_CONNECTING);


        PhoneHelper.getInstance().setAudioINHANGUPMODE();
    }

    /** Called from another thread (no Looper there): the toast is shown from the main thread. */
    private static boolean postedToMainThread(Runnable toast) {
        // On the main thread nothing is posted and the caller shows the toast itself. From any
        // other thread the caller's runnable is queued on the main looper, and when it runs there
        // this check returns false, so the toast is shown on the main thread.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) return false;
        new android.os.Handler(android.os.Looper.getMainLooper()).post(toast);
        return true;
    }

    /**
     * Shows a centered toast from a string resource, hopping to the main thread first when needed.
     */
    public void toastNotify(int resId, int duration) {
        if (postedToMainThread(() -> toastNotify(resId, duration))) return;
        Toast toast = Toast.makeText(LifeCycleHelper.getInstance().getAppContext(), resId, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /**
     * Builds the display name for a message's sender. For a one-to-one message the contact name
     * for fromNumber wins, then fromName, then the number itself, taking the part after the first
     * comma when there is one; "anonymous" becomes the localized anonymous_chat string, and a
     * context name adds " on " and that name. Channel messages and numbers containing "&" use
     * fromName, replaced by a name parsed from channelInfo when that contains "newmsg".
     */
    private String computeMsgName(ChatMessage chatMessage) {
        if ((!chatMessage.isChannel) && !chatMessage.fromNumber.contains("&")) {
            if (chatMessage.fromNumber.contains("&")) {
                String[] numbers = chatMessage.fromNumber.split("&");
                String names = "";
                for (String part : numbers) {
                    String partName = PhoneHelper.lookUpDisplayNameByNumber(part);
                    if (partName == null && chatMessage.fromName != null) {
                        partName = chatMessage.fromName;
                    }
                    if (part != null && part.contains(",")) {
                        String[] parts = part.split(",");
                        if (parts.length > 1) {
                            part = parts[1];
                        } else {
                            part = parts[0];
                        }
                    }
                    if (partName == null) {
                        partName = part;
                    }
                    names = names + partName + "; ";
                }
                return names.substring(0, names.length() - 2);
            }

            String number = chatMessage.fromNumber;
            // Example: fromNumber "7,5551234" with no contact and no fromName yields "5551234", or
            // "5551234 on Sales" when fromContextName is "Sales".
            String cachedName = PhoneHelper.lookUpDisplayNameByNumber(number);
            if (cachedName == null) {
                if (chatMessage.fromName != null) {
                    cachedName = chatMessage.fromName;
                }
            }
            // The comma split affects only the displayed fallback; the contact lookup above used
            // the full value.
            if (number != null && number.contains(",")) {
                String[] parts = number.split(",");
                if (parts.length > 1) {
                    number = parts[1];
                } else {
                    number = parts[0];
                }
            }
            if (cachedName == null) {
                cachedName = number;
            }
            String nameUI = cachedName;
            if (nameUI != null) {
                // replace substitutes each occurrence, so a longer name containing the word
                // anonymous changes too.
                nameUI = nameUI.replace("anonymous", getString("anonymous_chat"));
            }
            if (chatMessage.fromContextName != null) {
                return nameUI + " on " + chatMessage.fromContextName;
            }
            return nameUI;
        } else {
            String name = chatMessage.fromName;
            if (chatMessage.channelInfo != null) {
                // Takes the second line of the trimmed channelInfo and the second "="-separated
                // field of that line; e.g. "newmsg\nfrom=5551234" gives "5551234", which a contact
                // name then replaces when one is found. A channelInfo with fewer than two lines,
                // or no "=" on the second, makes the indexing throw.
                if (chatMessage.channelInfo.contains("newmsg")) {
                    String[] list = chatMessage.channelInfo.trim().split("\n");
                    name = list[1].split("=")[1];
                    String contactName = PhoneHelper.lookUpDisplayNameByNumber(name);
                    if (contactName != null)
                        name = contactName;

                }
            }
            return name;
        }
    }

    /**
     * Short-duration overload for text.
     */
    public void toastNotify(String text) {
        toastNotify(text, Toast.LENGTH_SHORT);
    }

    /**
     * Shows a centered toast with the given text and duration, posting itself to the main thread
     * when called from another thread.
     */
    public void toastNotify(String text, int duration) {
        if (postedToMainThread(() -> toastNotify(text, duration))) return;
        Toast toast = Toast.makeText(LifeCycleHelper.getInstance().getAppContext(), text, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Short-duration overload for a string resource.
     */
    public void toastNotify(int resource) {
        toastNotify(resource, Toast.LENGTH_SHORT);
    }


    /**
     * Center-crops the bitmap to a square of its shorter side and masks it to a circle on a
     * transparent background. The input is recycled, so callers must not use it afterwards.
     * Example: a 300x200 input gives a 200x200 output, cropped from x 50 to 250, with radius 100.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {

        int sourceWidth = bitmap.getWidth();

        int sourceHeight = bitmap.getHeight();

        Rect srcRect;

        Bitmap output;

        Rect dstRect;

        float r;

        // Get the smallest dimension

        if (sourceWidth > sourceHeight) {

            // Wider than tall: the square side is the height and the crop is centered
            // horizontally.
            output = Bitmap.createBitmap(sourceHeight, sourceHeight, Bitmap.Config.ARGB_8888);

            int dx = (sourceWidth - sourceHeight) / 2;

            int dy = 0;

            srcRect = new Rect(dx, dy, sourceHeight + dx, sourceHeight + dy);

            dstRect = new Rect(0, 0, sourceHeight, sourceHeight);

            // Integer division happens before the cast, so an odd side of 201 gives radius 100.
            r = (float) (sourceHeight / 2);

        } else {

            // Taller or square: the side is the width and the crop is centered vertically; a
            // square input gets an offset of 0.
            output = Bitmap.createBitmap(sourceWidth, sourceWidth, Bitmap.Config.ARGB_8888);

            int dx = 0;

            int dy = (sourceHeight - sourceWidth) / 2;

            srcRect = new Rect(dx, dy, sourceWidth + dx, sourceWidth + dy);

            dstRect = new Rect(0, 0, sourceWidth, sourceWidth);

            r = (float) (sourceWidth / 2);

        }

        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();

        paint.setAntiAlias(true);

        // Starts from fully transparent pixels, so everything outside the circle stays
        // transparent.
        canvas.drawARGB(0, 0, 0, 0);

        // Under SRC_IN only this paint's alpha matters; the opaque circle becomes the mask.
        paint.setColor(0xff424242);

        // A circle centered at (r, r) with radius r fills the output square.
        canvas.drawCircle(r, r, r, paint);

        // SRC_IN keeps the source bitmap's pixels only where the circle was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Source and destination rectangles have the same size, so the crop is copied one to one.
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);

        // Frees the input's pixel memory; the returned bitmap is a separate copy.
        bitmap.recycle();

        return output;

    }

}
