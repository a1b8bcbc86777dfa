/*
 * Handles Firebase Cloud Messaging events for the app. A refreshed registration token is saved to
 * preferences and reported along with the device ID. Each data payload value is read as a
 * whitespace-separated command whose first token selects a handler: call wake-ups, trial-limit
 * flags, deleted messages, channel changes, new conversation messages, and user, contact or
 * timeline sync requests. Handlers work through the app's singleton helpers and touch the current
 * or main activity only when one exists, moving UI work onto its thread. When a Google sign-in
 * token is stored, a pending silent re-sign-in is awaited first, and then the whole message is
 * processed again.
 */
package com.cytanex.android.services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.cytanex.R;
import com.cytanex.android.helpers.ChatHelper;
import com.cytanex.android.helpers.ChatModelHelper;
import com.cytanex.android.helpers.ConnectionHelper;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.LoginHelper;
import com.cytanex.android.helpers.NotificationHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.softphone.LoginActivity;
import com.cytanex.android.softphone.SplashActivity;
import com.cytanex.android.softphone.chat.AChatGroupDialogActivity;
import com.cytanex.android.softphone.chat.ChatMessage;
import com.cytanex.android.softphone.chat.ChatMessageType;
import com.cytanex.android.softphone.chat.model.UIChannel;
import com.cytanex.android.util.RBBUtils;
import com.cytanex.android.util.network.LoadConvPropertiesFragment;
import com.cytanex.android.util.network.LoadMessagesCallback;
import com.cytanex.android.util.network.LoadMessagesFragment;
import com.cytanex.android.util.network.LoadUserPropertiesFragment;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The platform calls onNewToken and onMessageReceived on this service. onMessageReceived runs off
 * the main thread, so every dialog or view refresh below goes through runOnUiThread on an activity
 * obtained from LifeCycleHelper.
 */
public class FCMIDListenerService extends FirebaseMessagingService {

    private static final String TAG = "FCMIDListenerService";
    /**
     * The class object is shared by every instance of the service, so it serializes the wake-lock
     * start and stop calls wrapped in synchronized blocks below. The start in the "call" branch is
     * not wrapped, so it does not take part.
     */
    private static final Object LOCK = FCMIDListenerService.class;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Runs when Firebase issues a new token. The token, the time of issue in epoch milliseconds
     * and the app version code are written to preferences before the token is reported with the
     * device ID. Code that reads "registration_id" therefore sees the new value from then on.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PreferenceHelper.getInstance().setPref("registration_id", token);
        PreferenceHelper.getInstance().setPref("registration_date", Long.toString(System.currentTimeMillis()));
        PreferenceHelper.getInstance().setPref("registration_app_version", LifeCycleHelper.getInstance().getAppVersionCode());
        // The null check covers the case where ConnectionHelper has no register timer scheduled.
        // Otherwise the timer is cancelled now that a token exists.
        if (ConnectionHelper.getInstance().getRegisterTimer() != null) {
            ConnectionHelper.getInstance().getRegisterTimer().cancel();
        }

        // Reports the pairing of device ID and token through PushAppHelper. This runs on every
        // token refresh, not only the first.
        PushAppHelper.getInstance().setCloudId(PhoneHelper.getInstance().getDeviceId(), token);
    }

    /**
     * Processes one push. Each value of the data map is an independent command, and the keys are
     * ignored. The first whitespace token chooses the branch, and unknown commands are only
     * logged. Any exception ends the loop, so values after a failing one are skipped for this
     * push.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        String from = message.getFrom();
        // The values are visited in the map's own iteration order, so no order between several
        // commands in one push is guaranteed by this code.
        Map<String, String> data = message.getData();

        // Activities started from this non-activity context need FLAG_ACTIVITY_NEW_TASK, which
        // every start below adds.
        Context mainApp = LifeCycleHelper.getInstance().getAppContext();

        try {
            for (String msg: data.values()) {
                System.out.println("Data Received received " + msg);
                // The split is on runs of any whitespace, including newlines, so a multi-line
                // payload turns into one flat token list. For example, "call 1001" gives
                // elements[0] = "call", and the last element "1001" is the number.
                String[] elements = msg.split("\\s+");
                // May be null when no number is stored. The membership checks below then find no
                // match, because split never produces null members.
                String myNumber = PreferenceHelper.getInstance().getStringPreference("mynumber", null);
                // Defaults to false, so incoming-call wake-ups are handled unless the preference
                // was explicitly set to true.
                boolean blockCallByApp = PreferenceHelper.getInstance().getBooleanPreference("APBlockIncomingCalls", false);
                /*** SIGNIN2 Auto code *************/
                if(LoginHelper.getInstance().getLoginInput().getSignin2_id_token() != null) {
                    // The block below runs only when a Google sign-in ID token is stored. It also
                    // needs GoogleSignIn to return a last signed-in account; otherwise the command
                    // is processed directly.
                    System.out.println(" getSignin2_id_token isn't null");
                    try {
                        GoogleSignInAccount alreadySignedInAccount = GoogleSignIn.getLastSignedInAccount(LifeCycleHelper.getInstance().getAppContext());
                        if (alreadySignedInAccount != null) {
                            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                    .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                                    .requestEmail()
                                    .build();

                            GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(LifeCycleHelper.getInstance().getAppContext(), gso);
                            // A fresh silent sign-in is requested with ID token and email scopes.
                            // If its task is already successful, processing simply continues below
                            // with the existing session.
                            Task<GoogleSignInAccount> pendingResult =
                                    mGoogleSignInClient.silentSignIn();
                            if (pendingResult != null) {
                                // A task that is not yet successful may still be running or may
                                // have failed. In either case the listener decides the outcome,
                                // and the return below stops this call for the whole message.
                                if (!pendingResult.isSuccessful()) {
                                    try {
                                        // The listener reruns the complete message after a
                                        // successful sign-in. Values handled earlier in the loop
                                        // are therefore handled again on that second pass.
                                        pendingResult.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                                            @Override
                                            public void onComplete(Task<GoogleSignInAccount> task) {
                                                try {
                                                    // getResult with ApiException.class throws that
                                                    // exception when sign-in failed. On success the new
                                                    // ID token replaces the stored one and the login
                                                    // input is serialized, then loginSplash runs before
                                                    // the message is replayed. The replay checks the
                                                    // stored token again and starts another silent
                                                    // sign-in, so it proceeds past this block only if
                                                    // that one is already complete.
                                                    GoogleSignInAccount account = pendingResult.getResult(ApiException.class);
                                                    LoginHelper.getInstance().getLoginInput().setSignin2_id_token(account.getIdToken());
                                                    System.out.println("silentSignin Sucessfull delayed");
                                                    LoginHelper.getInstance().serializeLoginInput();
                                                    LoginHelper.getInstance().loginSplash();
                                                    FCMIDListenerService.this.onMessageReceived(message);
                                                } catch (ApiException e) {
                                                    // On a sign-in API failure the user is logged out
                                                    // and the forced-logout flag is set, so the REST
                                                    // layer can tell this logout apart. LoginActivity is
                                                    // then opened as a new task.
                                                    NotificationHelper.getInstance().toastNotify("Error while Google signin");
                                                    e.printStackTrace();
                                                    LoginHelper.getInstance().logoutUser();
                                                    RESTFulHelper.getInstance().setIsForceLoggedOut(true);

                                                    Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
                                                } catch (Exception e) {
                                                    // Any other failure, such as a null account, leads
                                                    // to the same logout and LoginActivity path. The
                                                    // toast and the logout come in the opposite order
                                                    // here.
                                                    LoginHelper.getInstance().logoutUser();
                                                    NotificationHelper.getInstance().toastNotify("Error while Google signin");
                                                    RESTFulHelper.getInstance().setIsForceLoggedOut(true);

                                                    Intent intent = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    LifeCycleHelper.getInstance().getAppContext().startActivity(intent);
                                                }
                                            }
                                        });
                                        // Returning here leaves onMessageReceived entirely. No
                                        // later value of this push is handled until the listener
                                        // replays the message.
                                        return;
                                    } catch (Exception e) {
                                        // If attaching the listener throws, the error is printed
                                        // and the current value is processed without waiting for
                                        // sign-in.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in the sign-in check itself is printed, and the command is
                        // still processed with the session as it stands.
                        e.printStackTrace();
                    }
                }

                // This needs an "Incoming" command in any letter case, a call that PushAppHelper
                // reports alive, and incoming calls not blocked by the preference. If the call is
                // not alive, the else-if chain finds no other match for "Incoming" and the value
                // ends up logged as not handled.
                if (elements[0].equalsIgnoreCase("Incoming") && PushAppHelper.getInstance().isCallAlive() && !blockCallByApp) {
                    //Refresh timestamp
                    RESTFulHelper.getInstance().timeStamp = System.currentTimeMillis();
                    // A registered SIP stack receives the call itself, so the push only needs to
                    // wake the app when SIP is not registered.
                    if (!SIPHelper.getInstance().isRegistered()) {
                        // The called number is the last token, whatever number of tokens precede
                        // it.
                        String calledNumber = elements[elements.length-1];
                        // The push is ignored in two cases: when the called number belongs to this
                        // phone, or when the app is already in launched-for-call mode. The log
                        // lines tell the two cases apart.
                        if (PhoneHelper.getInstance().checkIfSameNumber(calledNumber) || LifeCycleHelper.getInstance().isLaunchedForCall()) {
                            if (LifeCycleHelper.getInstance().isLaunchedForCall()) {
                                Log.i(TAG, "Already LaunchedForCall mode. Ignoring notification.");
                            } else {
                                Log.i(TAG, "Cellphone is calling account that is registered to. Ignoring call.");
                            }
                        } else {
                            // A wake lock is taken before waking SIP so the device stays awake
                            // while the login and registration below run.
                            synchronized (LOCK) {
                                LifeCycleHelper.getInstance().startWakeLock();
                            }
                            // From API 26 (Android O) the call is brought up inside this process.
                            // Older versions hand it to SplashActivity instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                try {
                                    LifeCycleHelper.getInstance().setLaunchedForCall(true);
                                    // loginSplash is called for its result. SIP is activated
                                    // whenever the login state is anything other than
                                    // NOT_LOGGED_IN, and any exception only prints, leaving the
                                    // launched-for-call flag set.
                                    if (LoginHelper.getInstance().loginSplash() != LoginHelper.ELoginState.NOT_LOGGED_IN) {
                                        SIPHelper.getInstance().activateSIP();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                Log.v(TAG, "is not account number, calling SplashActivity activity");
                                // The "NOTIF" extra set to true marks the launch as coming from a
                                // push. NEW_TASK is required because mainApp is not an activity.
                                Intent newIntent = new Intent(mainApp, SplashActivity.class);
                                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                newIntent.putExtra("NOTIF", true);
                                LifeCycleHelper.getInstance().setLaunchedForCall(true);
                                mainApp.startActivity(newIntent);
                                // On this pre-O path the wake lock is released right after the
                                // activity is started, under the same monitor that guarded its
                                // start.
                                synchronized (LOCK) {
                                    LifeCycleHelper.getInstance().stopWakeLock();
                                }
                            }
                        }
                    } else {
                        Log.v(TAG, "is registered, doing nothing.");
                    }
                } else if (elements[0].equals("trialLimitReached")) {
                    System.out.println("trialLimitReached received " + msg);
                    // This splits on newlines only, unlike elements, so each line keeps its
                    // "key=value" form intact.
                    String[] messages  = msg.split("\n");

                    boolean update = false;
                    boolean limitReachedCall = false;
                    boolean limitReachedExternalTextEnabledSMS = false;
                    boolean limitReachedSMS = false;
                    boolean limitReachedVoiceToText = false;

                    for(String message_ : messages){
                        if(message_.startsWith("limitReachedCall=")){
                            // Each substring offset equals its prefix length: "limitReachedCall="
                            // is 17 characters. So "limitReachedCall=true" yields "true", and
                            // Boolean.parseBoolean accepts only "true" in any case, making
                            // anything else false.
                            limitReachedCall = Boolean.parseBoolean(message_.substring(17));
                        }else if(message_.startsWith("limitReachedExternalTextEnabledSMS=")){
                            // 35 is the length of "limitReachedExternalTextEnabledSMS=".
                            limitReachedExternalTextEnabledSMS = Boolean.parseBoolean(message_.substring(35));
                        }else if(message_.startsWith("limitReachedSMS=")){
                            // 16 is the length of "limitReachedSMS=".
                            limitReachedSMS = Boolean.parseBoolean(message_.substring(16));
                        }else if(message_.startsWith("limitReachedVoiceToText=")){
                            // 24 is the length of "limitReachedVoiceToText=".
                            limitReachedVoiceToText = Boolean.parseBoolean(message_.substring(24));
                        }
                    }

                    // The comparison must come before the setters below overwrite the stored
                    // values. A repeated push with identical flags then leaves update false, and
                    // no dialog appears.
                    if (LoginHelper.getInstance().getLoginDatas().isLimitReachedCall() != limitReachedCall
                            || LoginHelper.getInstance().getLoginDatas().isLimitReachedExternalTextEnabledSMS() != limitReachedExternalTextEnabledSMS
                            || LoginHelper.getInstance().getLoginDatas().isLimitReachedSMS() != limitReachedSMS
                            || LoginHelper.getInstance().getLoginDatas().isLimitReachedVoiceToText() != limitReachedVoiceToText) {
                        update = true;
                    }
                    // The new flags are stored even when nothing changed, so LoginHelper always
                    // holds the latest pushed state.
                    LoginHelper.getInstance().getLoginDatas().setLimitReachedCall(limitReachedCall);
                    LoginHelper.getInstance().getLoginDatas().setLimitReachedExternalTextEnabledSMS(limitReachedExternalTextEnabledSMS);
                    LoginHelper.getInstance().getLoginDatas().setLimitReachedSMS(limitReachedSMS);
                    LoginHelper.getInstance().getLoginDatas().setLimitReachedVoiceToText(limitReachedVoiceToText);

                    try {
                        // The dialog appears only on a change that leaves the trial limit reached
                        // and only while there is a current activity to host it. A change that
                        // clears every limit updates the flags silently.
                        if (update
                                && LoginHelper.getInstance().getLoginDatas().isTrialLimitReached()
                                && LifeCycleHelper.getInstance().getAppContext() != null
                                && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null) {
                            // Dialogs must be built on the UI thread. This method runs on a
                            // Firebase worker thread, so the work is posted to the current
                            // activity.
                            LifeCycleHelper.getInstance().getAppContext().getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The current activity is fetched again inside the runnable.
                                    // It is used as the dialog's context with the device-default
                                    // light alert theme.
                                    new AlertDialog.Builder(LifeCycleHelper.getInstance().getAppContext().getCurrentActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                                            .setMessage("You have reached your free trial limit. Please contact support.")
                                            .setPositiveButton("Contact Support", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent openURL = new Intent(android.content.Intent.ACTION_VIEW);
                                                    // ACTION_VIEW with an https URI lets whichever app
                                                    // handles web links open the support page.
                                                    openURL.setData(Uri.parse("https://support.example/"));
                                                    // Started from the service context
                                                    openURL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    // This unqualified startActivity is the service's
                                                    // own method, not the activity's, which is why
                                                    // NEW_TASK is added above.
                                                    startActivity(openURL);
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setNegativeButton(R.string.opn_delete_cancel, new DialogInterface.OnClickListener() {
                                                // The cancel button only dismisses the dialog, and
                                                // the updated limit flags stay stored.
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (elements[0].equals("MessageDeleted")) {
                    String conv_id = elements[1];
                    String message_id = elements[2];
                    // When local files exist for the message, they are deleted before the cached
                    // entry is dropped, and ConversationHelper is then asked for the ".vm" file of
                    // that message ID. Without local files only the cached entry is removed.
                    if (RBBUtils.fileExist(conv_id, message_id)) {
                        RBBUtils.deleteFiles(conv_id, message_id);
                        ConversationHelper.getInstance().deleteCachedMessage(conv_id, message_id, 0);
                        ConversationHelper.getInstance().getMessageFile(conv_id, message_id+".vm");
                    } else {
                        ConversationHelper.getInstance().deleteCachedMessage(conv_id, message_id, 0);
                    }

                    // Only a flag is set on the last chat dialog, so it reloads when next used.
                    // Its views are not touched from this thread.
                    if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
                        LifeCycleHelper.getInstance().getLastChatDialogActivity().setNeedRefresh(true);
                    }

                    // The notification side is told in every case, including when the app is in
                    // the background.
                    NotificationHelper.getInstance().messageDeleted(conv_id, message_id);
                    // Restoring messages and refreshing views happen only in the foreground. A
                    // failed restore is printed and does not stop the UI refresh that follows.
                    if (!LifeCycleHelper.getInstance().isAppBackgroundState()) {
                        try {
                            ConversationHelper.getInstance().restoreConversationMessages(conv_id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The instanceof test guards the cast inside the runnable. That runnable
                        // reads the current activity again when it runs on the UI thread.
                        if (LifeCycleHelper.getInstance().getAppContext() != null &&
                                LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null &&
                                LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() instanceof AChatGroupDialogActivity) {
                            LifeCycleHelper.getInstance().getAppContext().getCurrentActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((AChatGroupDialogActivity)LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).refreshUI();
                                }
                            });

                        }
                        // The timelines are resynchronized on this worker thread, not the UI
                        // thread.
                        if (LifeCycleHelper.getInstance().getMainActivity() != null) {
                            LifeCycleHelper.getInstance().getMainActivity().resynchronizeTimeLines();
                        }
                    }

                } else if (elements[0].equalsIgnoreCase("call")) {
                    // The format is "call ... <number>", and the last token is the number to dial.
                    // The wake lock is taken outside LOCK, and this branch does not release it.
                    System.out.println("FCMIDListenerService call");
                    LifeCycleHelper.getInstance().startWakeLock();
                    String calledNumber = elements[elements.length-1];
                    if (!SIPHelper.getInstance().isRegistered()) {
                        Log.v(TAG, "GCM call not registered");
                        // The number is kept in LifeCycleHelper and also passed as a tel: URI, so
                        // SplashActivity can place the call once SIP is up.
                        LifeCycleHelper.getInstance().setIntentCallNumber(calledNumber);

                        Intent newIntent = new Intent(mainApp, SplashActivity.class);
                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        newIntent.setData(Uri.parse("tel:" + calledNumber));
                        mainApp.startActivity(newIntent);
                    }else { // SIP is registered so the call will be made
                        Log.v(TAG,"GCM call registered");
                        // With SIP registered the call is placed directly, using the main
                        // activity, which may be null, as the host.
                        PhoneHelper.getInstance().preCallIntent(calledNumber,LifeCycleHelper.getInstance().getMainActivity());
                    }
                } else if (elements[0].equalsIgnoreCase("channel")) {
                    String channelId = elements[1];
                    boolean isOpened;
                    // The channel counts as opened when it is the chat last opened in
                    // ChatModelHelper. Some actions below act only in that case.
                    if (ChatModelHelper.getInstance().getLastOpenedID() != null && ChatModelHelper.getInstance().getLastOpenedID().equals(channelId)) {
                        isOpened = true;
                    } else {
                        isOpened = false;
                    }

                    // Tokens are addParticipant, then the adder in elements[3], then the added
                    // members joined by "&" in elements[4]. Any remaining words form the
                    // notification text.
                    if (elements[2].equals("addParticipant")) {
                        String addedBy = elements[3];
                        String membersList = elements[4];
                        List<String> channelMembers = new ArrayList<>();
                        // For example, "1002&1003" gives ["1002", "1003"]. myNumber must match one
                        // entry exactly for the user to count as added.
                        for (String member : membersList.split("&")) {
                            channelMembers.add(member);
                        }

                        // A limit of 6 keeps everything after the fifth token as one string.
                        // "channel c1 addParticipant 1001 1002&1003 joined the group" gives
                        // newElements[5] = "joined the group". With only five tokens, index 5 does
                        // not exist and the outer catch ends handling.
                        String[] newElements = msg.split("\\s+", 6);
                        String newInfos = newElements[5];

                        // When the user is among the added members, a join notification is shown.
                        // Otherwise the change concerns others, and the locally known channel is
                        // updated instead.
                        if (channelMembers.contains(myNumber)) {
                            NotificationHelper.getInstance().statusJoinChannel(newInfos, channelId);
                        } else {
                            if (ChatModelHelper.getInstance().getAUIConversation(channelId) != null) {
                                ((UIChannel)ChatModelHelper.getInstance().getAUIConversation(channelId)).loadChannelProperties();
                                // When the channel is on screen, server messages are fetched and
                                // any open conversation-info screen is refreshed.
                                if (isOpened && LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
                                    ConversationHelper.getInstance().getServerChatMessages(channelId);
                                    if (LifeCycleHelper.getInstance().getConversationInfosActivity() != null) {
                                        LifeCycleHelper.getInstance().getConversationInfosActivity().refreshUI();
                                    }
                                }
                            }
                        }

                        if (LifeCycleHelper.getInstance().getAppContext() != null &&
                                LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null) {
                            // This runs whether or not the user was added. It loads fresh channel
                            // properties through a fragment on the current activity, which is cast
                            // to AppCompatActivity.
                            LoadConvPropertiesFragment.getInstance(((AppCompatActivity)LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(), elements[1].split("\n")[0]);
                        }
                    } else if (elements[2].equals("removeParticipant")) {
                        String removedBy = elements[3];
                        String membersList = elements[4];

                        String[] newElements = msg.split("\\s+", 6);
                        String newInfos = newElements[5];

                        // The user among the removed members, as addParticipant tells of an add.
                        if (Arrays.asList(membersList.split("&")).contains(myNumber)) {
                            // Unlike the add case, the local channel model is not updated here.
                            // Only the properties fragment below reloads it.
                            NotificationHelper.getInstance().statusRemovedChannel(newInfos, channelId);
                        }

                        if (LifeCycleHelper.getInstance().getAppContext() != null &&
                                LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null) {
                            LoadConvPropertiesFragment.getInstance(((AppCompatActivity)LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(), elements[1].split("\n")[0]);
                        }
                    } else if (elements[2].equals("setType")) {
                        if (isOpened && LifeCycleHelper.getInstance().getAppContext() != null &&
                                LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null) {
                            LoadConvPropertiesFragment.getInstance(((AppCompatActivity)LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(), elements[1].split("\n")[0]);
                        }
                    } else if (elements[2].equals("setName")) {
                        if (LifeCycleHelper.getInstance().getAppContext() != null &&
                                LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null) {
                            LoadConvPropertiesFragment.getInstance(((AppCompatActivity)LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(), elements[1].split("\n")[0]);
                        }
                    } else if (elements[2].equals("setOnlyCreatorCanAddParticipant")) {
                        if (LifeCycleHelper.getInstance().getAppContext() != null &&
                                LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null) {
                            LoadConvPropertiesFragment.getInstance(((AppCompatActivity)LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(), elements[1].split("\n")[0]);
                        }
                    } else if (elements[2].equals("newmsg")) {
                        System.out.println("Data received: newmsg");
                        String[] splitMsg  = msg.split("\n");
                        String text = null;
                        String attachedFilename = null;
                        String  fromNumber = null;
                        for(String content : splitMsg){
                            if(content.startsWith("text=")){
                                text = content.substring(5);
                            }else if(content.startsWith("filename=")){
                                attachedFilename = content.substring(9);
                            }else if(content.startsWith("from=")){
                                fromNumber = content.substring(5);
                            }
                        }

                        // A random ID in 0 to 99999 is used for the local message, so two messages
                        // can get the same ID.
                        int idMSG = generateRandomNumberId();
                        ChatMessage receivedMessage = new ChatMessage(idMSG, fromNumber, System.currentTimeMillis(), null);
                        receivedMessage.attachedFilename = attachedFilename;
                        receivedMessage.fromNumber = fromNumber;
                        receivedMessage.message = text;
                        receivedMessage.conversationID = elements[1];
                        receivedMessage.isChannel = true;
                        // The raw payload is attached as channelInfo. The notification code can
                        // then read any extra lines not parsed here.
                        receivedMessage.channelInfo = msg;

                        // The notification is keyed by the channel ID, taken from elements[1].
                        ChatHelper.getInstance().refreshAndShowNotification(false,elements[1], receivedMessage);
                    }

                }else if(elements[0].equalsIgnoreCase("CONVERSATION")){
                    // Message or call-log event for a conversation. elements[1] is the
                    // conversation ID, and an optional elements[2] marks a transcription. The
                    // fields arrive as prefixed lines in the same payload.
                    System.out.println("Data received: newmsg" + msg);

                    String  text = null;
                    String  attachedFilename = null;
                    String  msgfile = null;
                    String  fromNumber = null;
                    String  fromName = null;
                    String  channelName = null;
                    String  fromContextName = null;
                    String  fromContextNumber = null;
                    String  callLogType = null;
                    String  origTime = null; // Not used
                    String  toNumberOrig = null; // Not used
                    String  fromNumberOrig = null;
                    String  toNumber = null; // Not used
                    String  fromNumberFinal;
                    // Lines are matched by prefix in the order of the chain below. "file0=" and
                    // "filename=" both set attachedFilename, so whichever appears later wins. Any
                    // line starting with "muted" or "voicemail" sets its flag, whatever follows.
                    String[] splitMsgContent = msg.split("\n");

                    boolean isMuted = false;
                    boolean isVM = false;
                    boolean notificationFromPeer;
                    boolean notificationFromPeerOrVM_;
                    for (String content : splitMsgContent) {
                        if(content.startsWith("text=")){
                            text = content.substring(5);
                        }else if(content.startsWith("file0=")){
                            attachedFilename = content.substring(6);
                        }else if(content.startsWith("filename=")){
                            attachedFilename = content.substring(9);
                        }else if(content.startsWith("from=")){
                            fromNumber = content.substring(5);
                        }else if(content.startsWith("fromName=")){
                            fromName = content.substring(9);
                        }else if(content.startsWith("channelName=")){
                            channelName = content.substring(12);
                        }else if(content.startsWith("CALL_TYPE=")){
                            callLogType = content.substring(10);
                        }else if(content.startsWith("ORIGTIME=")){
                            origTime = content.substring(9);
                        }else if(content.startsWith("to=")){
                            toNumber = content.substring(3);
                        }else if(content.startsWith("muted")){
                            isMuted = true;
                        }else if(content.startsWith("voicemail")){
                            isVM = true;
                        }else if(content.startsWith("fromOrig=")){
                            fromNumberOrig = content.substring(9);
                        }else if(content.startsWith("toOrig=")){
                            toNumberOrig = content.substring(7);
                        }else if(content.startsWith("msgfile=")){
                            msgfile = content.substring(8);
                        }else if(content.startsWith("UCaaS-Context-Number=")){
                            fromContextNumber = content.substring(21);
                        }else if(content.startsWith("UCaaS-Context-Name=")){
                            fromContextName = content.substring(19);
                        }
                    }

                    // The original sender, when given, decides whether the message comes from a peer
                    if(fromNumberOrig != null){
                        // With fromOrig, a message forwarded on behalf of one of the user's own
                        // numbers counts as not from a peer, even if from= names someone else.
                        fromNumberFinal = fromNumberOrig;
                        notificationFromPeer = !RESTFulHelper.getInstance().isOneOfMyNumber(fromNumberFinal);
                    }else {
                        fromNumberFinal = fromNumber;
                        notificationFromPeer = !RESTFulHelper.getInstance().isOneOfMyNumber(fromNumberFinal);
                    }

                    // True when the message comes from a peer or is a voicemail
                    notificationFromPeerOrVM_ = notificationFromPeer | isVM;

                    // Transcription update for an existing voicemail-type message. It needs
                    // attachedFilename to contain a dot. Otherwise substring gets a negative end
                    // or a null receiver, and the outer catch ends handling.
                    if (elements.length > 2 && elements[2].startsWith("transcription")) {
                        // The base name is everything before the first dot, so "abc123.txt" gives
                        // "abc123". It is used to find the message the transcription belongs to.
                        String baseName = attachedFilename.substring(0, attachedFilename.indexOf("."));
                        // When the original message is found, the transcription file is fetched
                        // and attached to it. When it is not found, only the new notification
                        // entry below is made.
                        ChatMessage part = ConversationHelper.getInstance().extactMessageFromConversation(elements[1].split("\n")[0], baseName);
                        if (part != null) {
                            ConversationHelper.getInstance().getMessageFile(elements[1], attachedFilename);
                            part.attachedFilename = attachedFilename;
                        }
                        int idMSG = generateRandomNumberId();
                        ChatMessage receivedMessage = new ChatMessage(idMSG, fromNumber, System.currentTimeMillis(), null);
                        receivedMessage.attachedFilename = attachedFilename;
                        receivedMessage.fromNumber = fromNumber;
                        receivedMessage.fromName = fromName;
                        receivedMessage.fromContextName = fromContextName;
                        receivedMessage.fromContextNumber = fromContextNumber;
                        receivedMessage._type = ChatMessageType.TRASNCRIPTION;
                        receivedMessage.message = text;
                        receivedMessage.channelName = channelName;
                        receivedMessage.msgfile = msgfile;
                        receivedMessage.conversationID = elements[1].split("\n")[0];
                        receivedMessage.isFromPeer = notificationFromPeer;

                        // The notification is keyed by fromNumber here, while call logs key by
                        // conversation ID.
                        ChatHelper.getInstance().refreshAndShowNotification(false, fromNumber, receivedMessage);
                        // The chat dialog is flagged for refresh whenever the current activity
                        // implements LoadMessagesCallback. The messages are reloaded through a
                        // fragment only in the foreground.
                        if (LifeCycleHelper.getInstance().getAppContext() != null &&
                                LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null &&
                                LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() instanceof LoadMessagesCallback) {

                            if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null) {
                                LifeCycleHelper.getInstance().getLastChatDialogActivity().setNeedRefresh(true);
                            }

                            if (!LifeCycleHelper.getInstance().isAppBackgroundState()) {
                                LoadMessagesFragment.getInstance(((AppCompatActivity)LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(),
                                        elements[1].split("\n")[0]);
                            }
                        }
                    } else if (!isMuted && (notificationFromPeerOrVM_) && callLogType != null) {
                        // Call-log entry. It is taken only when the conversation is not muted, the
                        // event comes from a peer or is a voicemail, and a CALL_TYPE line was
                        // present.
                        int idMSG = generateRandomNumberId();
                        ChatMessage receivedMessage = new ChatMessage(idMSG, fromNumber, System.currentTimeMillis(), null);
                        receivedMessage.attachedFilename = attachedFilename;
                        receivedMessage.fromNumber = fromNumber;
                        receivedMessage.fromName = fromName;
                        receivedMessage.callLogType = callLogType;
                        receivedMessage._type = ChatMessageType.CALL;
                        receivedMessage.message = text;
                        receivedMessage.msgfile = msgfile;
                        receivedMessage.fromContextName = fromContextName;
                        receivedMessage.fromContextNumber = fromContextNumber;
                        receivedMessage.channelName = channelName;
                        receivedMessage.conversationID = elements[1].split("\n")[0];
                        receivedMessage.isFromPeer = notificationFromPeer;

                        // Any occurrence of "voicemail" anywhere in the raw payload, including
                        // inside the text, replaces the displayed text with "Voicemail".
                        if (msg.contains("voicemail")) {
                            receivedMessage.message = "Voicemail";
                        }

                        // The notification is keyed by the conversation ID. The messages reload
                        // only when the current activity implements LoadMessagesCallback and the
                        // app is in the foreground.
                        ChatHelper.getInstance().refreshAndShowNotification(false,elements[1].split("\n")[0], receivedMessage);
                        if (LifeCycleHelper.getInstance().getAppContext() != null
                                && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null
                                && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() instanceof LoadMessagesCallback) {
                            if (!LifeCycleHelper.getInstance().isAppBackgroundState()) {
                                LoadMessagesFragment.getInstance(((AppCompatActivity)LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(),
                                        elements[1].split("\n")[0]);
                            }
                        }
                    }  else if (!isMuted && notificationFromPeerOrVM_) {
                        // Ordinary message from a peer, or voicemail without a call type, in a
                        // conversation that is not muted.
                        int idMSG = generateRandomNumberId();
                        ChatMessage receivedMessage = new ChatMessage(idMSG, fromNumber, System.currentTimeMillis(), null);
                        receivedMessage.attachedFilename = attachedFilename;
                        receivedMessage.fromNumber = fromNumber;
                        receivedMessage.fromName = fromName;
                        receivedMessage.message = text;
                        receivedMessage.msgfile = msgfile;
                        receivedMessage.channelName = channelName;
                        receivedMessage.fromContextName = fromContextName;
                        receivedMessage.fromContextNumber = fromContextNumber;
                        receivedMessage.conversationID = elements[1].split("\n")[0];

                        // A conversation ID containing "@" without full context fields is treated
                        // as a channel. The raw payload is kept, and the sender's display name is
                        // looked up.
                        if ((receivedMessage.fromContextName == null || receivedMessage.fromContextNumber == null) && receivedMessage.conversationID.contains("@")) {
                            receivedMessage.isChannel = true;
                            receivedMessage.channelInfo = msg;

                            //Check lookup name
                            String nameLookedUp = PhoneHelper.lookUpDisplayNameByNumber(fromNumber);
                            // A failed lookup keeps the fromName sent in the payload.
                            if (nameLookedUp != null) {
                                receivedMessage.fromName = nameLookedUp;
                            }
                        }
                        
                        receivedMessage.isFromPeer = notificationFromPeer;

                        if (msg.contains("voicemail")) {
                            receivedMessage.message = "Voicemail";
                        }

                        // The notification is keyed by the sender's number. The reload below needs
                        // the foreground, a current activity and LoadMessagesCallback together.
                        ChatHelper.getInstance().refreshAndShowNotification(false, fromNumber, receivedMessage);
                        if (LifeCycleHelper.getInstance().getAppContext() != null
                                && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null
                                && !LifeCycleHelper.getInstance().isAppBackgroundState()
                                && LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() instanceof LoadMessagesCallback) {
                            LoadMessagesFragment.getInstance(((AppCompatActivity)LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(),
                                    elements[1].split("\n")[0]);
                        }
                    } else if (LifeCycleHelper.getInstance().getLastChatDialogActivity() != null
                            && ChatModelHelper.getInstance().getLastOpenedID() != null
                            && ChatModelHelper.getInstance().getLastOpenedID().equals(elements[1].split("\n")[0])) {
                        // This is reached for muted events or the user's own non-voicemail
                        // messages. When that conversation is open in the chat dialog, only the
                        // message list is reloaded, even if it is muted.
                        if (LifeCycleHelper.getInstance().getMainActivity()!= null && !LifeCycleHelper.getInstance().isAppBackgroundState() && LifeCycleHelper.getInstance().getAppContext() != null &&
                                LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null &&
                                LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() instanceof LoadMessagesCallback) {
                            LoadMessagesFragment.getInstance(((AppCompatActivity)LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(),
                                    elements[1].split("\n")[0]);
                        }
                    }else if(isMuted){
                        // A muted conversation that is not open gets no notification. The
                        // timelines are resynchronized on a new thread, and refreshApp then runs
                        // on the UI thread.
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                if(LifeCycleHelper.getInstance().getMainActivity() != null){
                                    LifeCycleHelper.getInstance().getMainActivity().resynchronizeTimeLines();
                                    LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            LifeCycleHelper.getInstance().getMainActivity().refreshApp();
                                        }
                                    });
                                }
                            }
                        };
                        Thread thread = new Thread(task);
                        thread.start();
                    } else {
                        // The remaining case is the user's own, unmuted message in a conversation
                        // that is not open, which just refreshes the timeline.
                        ChatHelper.getInstance().refreshTL();
                    }

                }else if (elements[0].equalsIgnoreCase("user")) {
                    // "user props <id>" or "user pic <id>" reloads that user's properties. Without
                    // a third token nothing happens.
                    if ((elements[1].equals("props") || elements[1].equals("pic"))) {
                        if (LifeCycleHelper.getInstance().getAppContext() != null&&
                                LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null) {
                            // Only this branch checks the token count. The contacts branches below
                            // index elements[2] directly.
                            if (elements.length >= 3) {
                                LoadUserPropertiesFragment.getInstance(((AppCompatActivity)LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(),
                                        elements[2]);
                            }
                        }
                    }
                }else if (elements[0].equalsIgnoreCase("contacts")) {
                    // "contacts list" is accepted and does nothing. Picture and property changes
                    // reload the named user through a fragment.
                    if (elements[1].equals("list")) {

                    }else if(elements[1].equals("pic")){
                        // With no third token, elements[2] throws, and the outer catch ends
                        // handling.
                        if (LifeCycleHelper.getInstance().getAppContext() != null&&
                                LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null) {
                            LoadUserPropertiesFragment.getInstance(((AppCompatActivity)LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(),
                                    elements[2]);
                        }
                    } else if (elements[1].equals("props")) {
                        if (LifeCycleHelper.getInstance().getAppContext() != null&&
                                LifeCycleHelper.getInstance().getAppContext().getCurrentActivity() != null) {
                            LoadUserPropertiesFragment.getInstance(((AppCompatActivity)LifeCycleHelper.getInstance().getAppContext().getCurrentActivity()).getSupportFragmentManager(),
                                    elements[2]);

                        }
                    }
                }else if(elements[0].equalsIgnoreCase("conversations")){
                    // Conversation property changes resynchronize timelines directly on this
                    // worker thread, with no UI refresh.
                    if(elements[1].equals("props")){
                        if(LifeCycleHelper.getInstance().getMainActivity() != null){
                            LifeCycleHelper.getInstance().getMainActivity().resynchronizeTimeLines();                            }
                    }
                }else if (elements[0].equalsIgnoreCase("sync")) {
                    // Each sync branch does the slow synchronization on a new thread and then
                    // calls refreshApp on the UI thread. The main activity is read again inside
                    // each runnable, since it may be gone by then.
                    if(elements[1].equalsIgnoreCase("menu")){
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                if(LifeCycleHelper.getInstance().getMainActivity() != null){
                                    LifeCycleHelper.getInstance().getMainActivity().resynchronizeTimeLines();
                                    LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            LifeCycleHelper.getInstance().getMainActivity().refreshApp();
                                        }
                                    });
                                }
                            }
                        };
                        Thread thread = new Thread(task);
                        thread.start();
                    }else if(elements[1].equalsIgnoreCase("timelinefeeds")){
                        if(LifeCycleHelper.getInstance().getMainActivity() != null) {

                            Runnable task = new Runnable() {
                                @Override
                                public void run() {
                                    if(LifeCycleHelper.getInstance().getMainActivity() != null){
                                        LifeCycleHelper.getInstance().getMainActivity().resynchronizeTimeLines();
                                        LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                LifeCycleHelper.getInstance().getMainActivity().refreshApp();
                                            }
                                        });
                                    }
                                }
                            };
                            Thread thread = new Thread(task);
                            thread.start();
                        }
                    }else if(elements[1].equalsIgnoreCase("contact") && elements[2].equalsIgnoreCase("favorites")){
                        if(LifeCycleHelper.getInstance().getMainActivity() != null){
                            Runnable task = new Runnable() {
                                @Override
                                public void run() {
                                    if(LifeCycleHelper.getInstance().getMainActivity() != null){
                                        LifeCycleHelper.getInstance().getMainActivity().synchronizeFavorites();
                                        LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                LifeCycleHelper.getInstance().getMainActivity().refreshApp();
                                            }
                                        });
                                    }
                                }
                            };
                            Thread thread = new Thread(task);
                            thread.start();
                        }
                    } else {
                        // Sync targets other than menu, timelinefeeds and contact favorites are
                        // only logged.
                        Log.v(TAG, "textMessage not handled: " + msg);
                    }
                } else {
                    // Commands matching no branch are only logged, as is "Incoming" when its call
                    // conditions fail.
                    Log.v(TAG, "textMessage not handled: " + msg);
                }
            }
        } catch (Exception ex) {
            // One catch covers the whole loop, so a failure in any value skips every later value
            // of this push.
            ex.printStackTrace();
        }
    }

    /**
     * Returns a pseudo-random ID for a locally built ChatMessage. A new Random is created for each
     * draw.
     */
    private int generateRandomNumberId() {
        // -1 marks no ID drawn yet.
        int randomID = -1;
        while (randomID == -1) {
            Random rand = new Random();
            // nextInt(100000) returns 0 to 99999, so a single pass always leaves the loop.
            randomID = rand.nextInt(100000);
        }
        return randomID;
    }
}
