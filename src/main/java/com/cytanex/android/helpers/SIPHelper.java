/*
 * Keeps one process-wide SIP session around a single SipClientUDP stack and reacts to its call and
 * registration events. Account credentials from the login data and an outbound proxy chosen by
 * login environment feed registerSIP. The notification mode together with foreground or background
 * state decides when to register or unregister. Per-line arrays indexed 0 to 19 hold the dialed
 * string, peer number and name, context, and start and connect times; they are filled when a call
 * is placed or an INVITE arrives, and cleared when the stack reports WAITING_FOR_CALL.
 * callStatusChanged drives the in-call screen, tones, audio focus, wake lock, notification and
 * per-call stats. Answering, hangup, DTMF, transfer and reset run on new threads, and changeTo
 * waits for a pending reset before registering again.
 */
package com.cytanex.android.helpers;

import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.android.webrtc.audio.MobileAEC;
import com.cytanex.android.services.stats.ACallEvent;
import com.cytanex.android.services.stats.IncallStatsEvent;
import com.cytanex.android.services.stats.OutcallStatsEvent;
import com.cytanex.android.services.stats.TransferCallEvent;
import com.cytanex.android.services.stats.TransferDeviceEvent;
import com.cytanex.android.softphone.IncallActivity;
import com.cytanex.android.softphone.LoginActivity;
import com.cytanex.android.softphone.json.LoginDatas;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.sip.SipAccount;
import com.cytanex.sip.SipClientUDP;
import com.cytanex.sip.SipClientUdpCallEvent;
import com.cytanex.sip.SipClientUdpListener;
import com.cytanex.sip.SipClientUdpRegisterEvent;
import com.google.firebase.iid.FirebaseInstanceId;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Receives stack callbacks because getSipStack adds this object as the client's listener when it
 * creates the client.
 */
public class SIPHelper implements SipClientUdpListener {
	/**
	 * Created lazily by the synchronized getInstance, so concurrent first calls share one object.
	 */
	private static SIPHelper INSTANCE = null;

	private static final String TAG = "SIPHelper";
	/**
	 * Port paired with sipOutboundProxy when registerSIP sets the stack's proxy.
	 */
	private static final int SIP_PORT = 5065;

	private SipClientUDP sipClient;
	/**
	 * Volatile because reset writes it on the caller's thread while changeTo may read it from
	 * another thread; only the latest reset thread is kept.
	 */
	private volatile Thread resetThread;
	private String username;
	private String displayName;
	private String authusername;
	private String sipDomain;
	private String sipPassword;
	/**
	 * Set once by setSIPPreferences; later calls there skip copying credentials and only
	 * re-activate SIP.
	 */
	public boolean _isconfigured = false;

	/**
	 * Decides in goBackgroundMode and activateMode whether registration is dropped or kept;
	 * ANYTIME is the value before any changeTo.
	 */
	public NOTIFICATION_TYPE activeNotifType = NOTIFICATION_TYPE.ANYTIME;

	private String sipOutboundProxy = "pushapp.sbc.example";

	private boolean isRegistered = false;

	private String[] originalOutboundNumberLines = new String[20]; // original raw input number per line
	private String[] peerNumberLines = new String[20]; // peer number in short format per line
	private String[] peerNameLines = new String[20]; // peer name per line
	private String[] contextNamesLines = new String[20]; // incoming call context name per line
	private String[] contextNumbersLines = new String[20]; // incoming call context number per line
	private long[] timeCallStartedLines = new long[20]; // call start time per line

	/**
	 * Digits after the first comma of a dialed string, sent one by one once the outgoing call
	 * connects, then cleared.
	 */
	private String outgoingDTMF = null;

	/**
	 * True from an incoming INVITE until its line returns to WAITING_FOR_CALL; used to spot a
	 * CANCEL for a ringing call and a missed call in insertCallLog.
	 */
	private boolean[] receivingCall = new boolean[20];
	/**
	 * Set when the user hangs up a line that is still ringing; cleared on each new INVITE and by
	 * reset.
	 */
	private boolean receivedIgnoredCall = false;
	/**
	 * -1 means the line never connected; set on the first connect event and restored to -1 by
	 * insertCallLog.
	 */
	private long[] timeCallConnectedLines = new long[20]; // call connect time per line
	private long[] timeCallConnectedElapsedLines = new long[20]; // call connect elapsed realtime per line
	private long timeCallConnectedConference = -1;
	private long timeCallConnectedElapsedConference = -1;

	/**
	 * Line to transfer to once another line connects; -1 means none, and any hangup or error also
	 * sets it back to -1.
	 */
	private int _autoTransfer = -1;
	/**
	 * Target line of the last callTransfer, kept only for the TRANSFER_COMPLETE log.
	 */
	private int _lineWhoGetTransfer = -1;

	/**
	 * One stats event per line, put when a call starts (outgoing or incoming) and removed and sent
	 * when that line ends.
	 */
	private Map<Integer, ACallEvent> mMapCallEventByLine = new HashMap<>();
	private String mLastCallInitFrom = "";
	private TransferCallEvent mTransferCallEvent;
	private TransferDeviceEvent mTransferDeviceEvent;
	protected boolean mExperiencedBadQuality = false;
	public boolean updateNotificationModeAfterLogin = false;

	/**
	 * Reason header text from a CANCEL saying the call was completed elsewhere; a non-null value
	 * makes insertCallLog skip its missed-call path, and each new INVITE clears it.
	 */
	String _receivedAnsweringDevice = null;

	public boolean isExperiencedBadQuality() {
		return mExperiencedBadQuality;
	}

	public void setExperiencedBadQuality(boolean mExperiencedBadQuality) {
		this.mExperiencedBadQuality = mExperiencedBadQuality;
	}

	public void setLastCallInitFrom(String mLastCallInitFrom) {
		this.mLastCallInitFrom = mLastCallInitFrom;
	}

	/**
	 * Must run before registerSIP, which reads sipOutboundProxy when it registers; an environment
	 * not in the switch leaves the current proxy as it was.
	 */
	public void setDevEnv() {
		switch (LoginHelper.getInstance().getPushAppLoginEnv()) {
			case DEV:
				sipOutboundProxy = "pushappdev.sbc.example";
				break;
			case STAGE:
				sipOutboundProxy = "pushapp-stage.sbc.example";
				break;
			case NETEM:
				sipOutboundProxy = "pushapp-netem.sbc.example";
				break;
			case PROD:
				sipOutboundProxy = "pushapp.sbc.example";
				break;
		}
	}

	public enum NOTIFICATION_TYPE {
		WHENOPEN, ANYTIME, NONOTIF;
	}

	public static synchronized SIPHelper getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new SIPHelper();
		}
		return INSTANCE;
	}

	public String getSipPassword() {
		return sipPassword;
	}

	public void setSipPassword(String sipPassword) {
		this.sipPassword = sipPassword;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSipDomain() {
		return sipDomain;
	}

	public void setSipDomain(String sipDomain) {
		this.sipDomain = sipDomain;
	}

	public String getSipOutboundProxy() {
		return sipOutboundProxy;
	}

	public void setSipOutboundProxy(String sipOutboundProxy) {
		this.sipOutboundProxy = sipOutboundProxy;
	}

	/**
	 * The constructor calls this, so the client exists and is listening once the singleton is
	 * built; the listener is added only when the client is created, never twice.
	 */
	public SipClientUDP getSipStack() {
		if (sipClient == null) {
			sipClient = new SipClientUDP();
			sipClient.addSipClientUdpListener(this);
		}
		return sipClient;
	}

	public boolean isRegistered() {
		return this.isRegistered;
	}

	/**
	 * Time slots start at -1 because connect and call-log logic treat -1 as not connected; start
	 * times stay 0 until a call starts.
	 */
	private SIPHelper() {
		for (int i = 0; i < 20; i++) {
			timeCallConnectedLines[i] = -1;
			timeCallConnectedElapsedLines[i] = -1;
		}

		getSipStack();
	}

	public NOTIFICATION_TYPE getActiveNotifType() {
		return activeNotifType;
	}

	/**
	 * Re-applies the current mode without changing it, so registration follows the same rules as
	 * in changeTo.
	 */
	public void activateSIP() {
		Log.v(TAG, "application is visible" + "goForegroundMode called");
		activateMode(activeNotifType);
	}

	/**
	 * Acts only when no line is busy and no outgoing ping result is pending. ANYTIME and NONOTIF
	 * unregister; WHENOPEN keeps the registration while the app is in the background.
	 */
	public void goBackgroundMode() {
		Log.v(TAG, "application is visible" + "goBackgroundMode called " + sipClient.getCallStatus() + "  " + (PhoneHelper.getInstance().getOutgoingCallActivityForPingResult() == null));
		if (sipClient.getCallStatus() == SipClientUDP.SipCallStatus.WAITING_FOR_CALL) {
			if (null == PhoneHelper.getInstance().getOutgoingCallActivityForPingResult()) {
				switch (activeNotifType) {
					case ANYTIME:
						unresgisterSIP();
						break;
					case NONOTIF:
						unresgisterSIP();
						break;
					default:
						break;
				}
			}
		}

	}

	public void setAECMode(MobileAEC.AggressiveMode mode) {
		sipClient.setAECMode(mode);
	}

	/**
	 * Maps the mode to the value sent with the device id: WHENOPEN is bg, ANYTIME on, NONOTIF off.
	 */
	public void updateNotificationModePushApp() {
		String notif = "on";
		switch (activeNotifType) {
			case WHENOPEN:
				notif = "bg";
				break;
			case ANYTIME:
				notif = "on";
				break;
			case NONOTIF:
				notif = "off";
				break;
		}
		PushAppHelper.getInstance().registerPushAppNotificationMode(PhoneHelper.getInstance().getDeviceId(), notif);
	}

	/**
	 * The token is read once here and shared with the cloud-id thread. Registration and SMS sync
	 * need all four credentials; the cloud-id refresh runs in every case as long as a token
	 * exists.
	 */
	public void registerPushApp() {
		String newToken = FirebaseInstanceId.getInstance().getToken();
		// With any credential missing, nothing is registered and the SMS preference stays
		// untouched.
		if (username == null || sipDomain == null || authusername == null || sipPassword == null) {
		} else {
			PushAppHelper.getInstance().registerPushApp(username, sipDomain, authusername, sipPassword, PhoneHelper.getInstance().getDeviceId(), newToken);
			// SMS sync runs only outside UCaaS login and compares the stored SMS_VALUE with the
			// login data so the server is called only on change.
			if( ! UCaaSHelper.getInstance().isLoggedInUCaaS() ) {
				String smsPreference = PreferenceHelper.getInstance().getStringPreference("SMS_VALUE", "");
				String newSMSValue = LoginHelper.getInstance().getLoginDatas().getSmsDID();
				// No SMS number now: the stored value is cleared, and the device's SMS id is
				// removed only if a non-empty value was stored before.
				if(newSMSValue == null) {
					PreferenceHelper.getInstance().setPref("SMS_VALUE", "");
					if (smsPreference != null && smsPreference.isEmpty() == false) {
						PushAppHelper.getInstance().removeSMSID(PhoneHelper.getInstance().getDeviceId());
					}
				} else {
					// Example: stored empty and new "123" are not equal, so setSMSID is sent;
					// stored "123" and new "123" send nothing. The new value is stored either way.
					if (smsPreference != null && smsPreference.equals(newSMSValue) == false) {
						PushAppHelper.getInstance().setSMSID(PhoneHelper.getInstance().getDeviceId(), newSMSValue);
					} else if (smsPreference == null) {
						PushAppHelper.getInstance().setSMSID(PhoneHelper.getInstance().getDeviceId(), newSMSValue);
					}
					PreferenceHelper.getInstance().setPref("SMS_VALUE", newSMSValue);
				}
			}
			// The mode update runs on its own thread so this call does not wait on it; the flag is
			// read when that thread runs.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (updateNotificationModeAfterLogin) {
						updateNotificationModePushApp();
					}
				}
			}).start();
		}
		// refresh device cloud id
		new Thread(new Runnable() {
			@Override
			public void run() {
				// newToken only gates the call; the token actually sent is read again from
				// Firebase.
				if (newToken != null) {
					PushAppHelper.getInstance().setCloudId(PhoneHelper.getInstance().getDeviceId(), FirebaseInstanceId.getInstance().getToken());
				}
			}
		}).start();
	}

	public boolean isSMSEnabled() {
		if(LoginHelper.getInstance().getLoginDatas() != null) {
			return LoginHelper.getInstance().getLoginDatas().isSMSEnabled();
		} else {
			return false;
		}
	}

	/**
	 * Without a device id, nothing is sent and the preference is left as it was; exceptions from
	 * the unregister call pass to the caller.
	 */
	public void unregisterPushApp() throws Exception {
		String deviceId = PhoneHelper.getInstance().getDeviceId();
		if (deviceId != null) {
			Log.v(TAG, "unregistrating device.");
			PushAppHelper.getInstance().unregisterPushApp(deviceId);
			PreferenceHelper.getInstance().setPref("HAS_SEND_PLATFORM_INFOS", false);
		} else {
			Log.v(TAG, "registration id is null.");
		}
	}

	public void desactivate() {
		deactivateMode(activeNotifType);
	}

	/**
	 * Every mode unregisters the same way; unresgisterSIP still refuses while the app was launched
	 * for a call.
	 */
	private void deactivateMode(NOTIFICATION_TYPE mode) {
		Log.v(TAG, "deactivateMode called, mode: " + mode.toString());
		switch (mode) {
			case WHENOPEN:
				unresgisterSIP();
				break;
			case ANYTIME:
				unresgisterSIP();
				break;
			case NONOTIF:
				unresgisterSIP();
				break;
		}
	}

	/**
	 * WHENOPEN always registers. ANYTIME and NONOTIF skip registration when the app is in the
	 * background and was not launched for a call.
	 */
	private void activateMode(NOTIFICATION_TYPE mode) {
		Log.v(TAG, "activateMode called, mode: " + mode.toString());
		switch (mode) {
			case WHENOPEN:
				registerSIP();
				break;
			case ANYTIME:
				if (LifeCycleHelper.getInstance().isAppBackgroundState() && !LifeCycleHelper.getInstance().isLaunchedForCall()) {
					System.out.print("Wrong sequency");
				} else {
					registerSIP();
				}
				break;
			case NONOTIF:
				if (LifeCycleHelper.getInstance().isAppBackgroundState() && !LifeCycleHelper.getInstance().isLaunchedForCall()) {
					System.out.print("Wrong sequency");
				} else {
					registerSIP();
				}
				break;
		}

		// The mode is stored even when registration was skipped, so a later activateSIP retries
		// with it.
		this.activeNotifType = mode;
	}

	/**
	 * Order matters: the old mode is torn down, which may start a reset thread. Joining that
	 * thread keeps the stack reset from running alongside the new registration, then the new mode
	 * is activated and reported. On interrupt, the flag is restored and the switch goes ahead
	 * without waiting.
	 */
	public void changeTo(NOTIFICATION_TYPE newMode) {
		Log.v(TAG, "changeTo called," + "new mode: " + newMode.toString());
		deactivateMode(this.activeNotifType);
		Thread pendingReset = resetThread;
		if (pendingReset != null) {
			try {
				pendingReset.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		activateMode(newMode);

		updateNotificationModePushApp();
	}

	/**
	 * An unregistered stack needs username, displayName, authusername and sipDomain (the password
	 * is not checked). It then gets proxy, account, user agent, socket and register timer in that
	 * order. An already registered stack is only asked to re-register at once.
	 */
	private void registerSIP() {
		Log.d(TAG, "register SIP server");
		if (!sipClient.isRegistered()) {
			if (username == null || displayName == null || authusername == null || sipDomain == null) {
				Log.e(TAG, "Username or authusername or sipDomain is null");
			} else {
				try {
					sipClient.setSipProxy(sipOutboundProxy, SIP_PORT); // Outbound proxy
					// Stays empty if reading the device model fails, leaving the user agent
					// without build details.
					String buildInfo = "";
					try {
						buildInfo = Build.MODEL + ":" + Build.VERSION.SDK_INT;
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					sipClient
							.setAccountInfos(SipAccount.SipSocketType.UDP, displayName, username, sipDomain, authusername, sipPassword,
									"Softphone Android ac" + LifeCycleHelper.getInstance().getAppVersionName() + "_" + LifeCycleHelper.getInstance().getAppVersionCode() + " " + buildInfo); // Sip Client Agent
					sipClient.initSipSocket();
					sipClient.startRegisterTimer();
					// Marks that registration was started, not confirmed; registerStatusChanged
					// sets it back to false on FAILED.
					this.isRegistered = true;
					// The auth user is shown only when it differs from the username, e.g.
					// "100/auth100".
					updateStatus("Registering SIP with " + username + (authusername.equals(username) ? "" : "/" + authusername) + " on " + sipOutboundProxy);
				} catch (UnknownHostException ex) {
					Logger.getLogger(SIPHelper.class.getName()).log(Level.SEVERE, null, ex);
					updateStatus("Problem while registering SIP with " + username);
				} catch (Exception ex) {
					Logger.getLogger(SIPHelper.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		} else {
			sipClient.registerForce();
			Log.i("SIPHelper", "Is all ready registered, registerForce");
		}
	}

	public void remapConnection() {
		Log.v(TAG, "remapConnection");
		sipClient.remapSockets();
	}

	/**
	 * The stack reset runs on a new thread kept in resetThread for changeTo to join. The local
	 * flags are cleared at once, before that reset finishes; receivingCall clears only entries 0
	 * and 1 here.
	 */
	public void reset() {
		if (sipClient != null) {
			resetThread = new Thread(new Runnable() {
				@Override
				public void run() {
					sipClient.reset();
				}
			});
			resetThread.start();
		} else {
			Log.w(TAG, "sipClient is null");
		}
		receivedIgnoredCall = false;
		receivingCall[0] = false;
		receivingCall[1] = false;
		this.isRegistered = false;
	}

	/**
	 * While the app was launched to take a call, the registration is kept; otherwise reset drops
	 * it.
	 */
	public void unresgisterSIP() {
		if (LifeCycleHelper.getInstance().isLaunchedForCall()) {
			Log.v(TAG, "Block Unregistering SIP server: isLaunchedForCall()");
		} else {
			Log.v(TAG, "Unregistering SIP server");
			reset();
			this.isRegistered = false;
		}
	}

	/* Incoming call */

	public void takeCall() {
		// -1 means no line is ringing, so nothing is answered.
		int incomingLineNo = sipClient.getIncomingLineNo();
		if (incomingLineNo != -1) {
			takeCall(incomingLineNo);
		}
	}

	/**
	 * Answers on a new thread and re-checks that this line still rings. The microphone is unmuted
	 * and the audio buttons refreshed before the answer so the screen matches the audio.
	 */
	public void takeCall(final int lineNo) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (sipClient.isReceivingIncomingCall(lineNo)) {
						PhoneHelper.getInstance().setMicrophoneMute(false);
						if (LifeCycleHelper.getInstance().getInCallActivity() != null) {
							LifeCycleHelper.getInstance().getInCallActivity().refreshAudioButtons(false);
						}
						sipClient.answer(lineNo);
					} else {
						Log.v("SIPHelper", "There is not call incoming..");
					}
				} catch (Exception ex) {
					Logger.getLogger(SIPHelper.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}).start();
	}

	/**
	 * An active conference (not on hold) has all its lines hung up and is then cleared. Otherwise
	 * the choice is the active line, then the last in-call line from LifeCycleHelper if it is
	 * still in call, then the line on hold; a result of -1 makes hangupCall return without action.
	 */
	public void hangupActivePhoneCall() {
		int hangupLineNo;
		if ((getInstance().isInConference() && !getInstance().isConferenceOnHold())) {
			CopyOnWriteArrayList<Integer> conferenceLineList = getInstance().getConferenceLines();
			for (int lineNo : conferenceLineList) {
				getInstance().hangupCall(lineNo);
			}
			getInstance().clearConference();
		} else {
			hangupLineNo = getInstance().getLineActivated();
			if (hangupLineNo == -1) {
				hangupLineNo = LifeCycleHelper.getInstance().getLatestInCallLineActivated();
				if (hangupLineNo != -1 && getInstance().getLinesInCall().contains(hangupLineNo)) {
					//hangup on the latest call is still in call
				} else {
					//default hangup on call that is on hold
					hangupLineNo = getInstance().getLineOnHold();
				}
			}
			getInstance().hangupCall(hangupLineNo);
		}
	}

	/* Outgoing call */

	public void initiateCall(String rawNumber, boolean dialplan) {
		// Outgoing calls play the end tone on hangup; receivingCall turns this off for incoming
		// ones.
		needEndSound = true;

		if (getLineOnHold() != -1 && getLinesInCall().size() > 1) {
			Logger.getLogger(SIPHelper.class.getName()).log(Level.SEVERE, "Can not add a call while more than 1 line is already on hold");
		} else {
			updateStatus("Calling: " + rawNumber);
			try {

				String phoneNumber = rawNumber;

				// DTMF if any
				String[] splits = rawNumber.split("\\,");
				phoneNumber = splits[0];
				if (splits.length >= 2) {
					outgoingDTMF = splits[1];
				} else {
					outgoingDTMF = null;
				}
				int lineNo = -1;
				// With the dial plan on a Centrex login, three-digit numbers are dialed as is and
				// others get the *81 prefix with the stack's dial plan off. So "101" stays "101"
				// and "0612345678" becomes "*810612345678".
				if (dialplan && RESTFulHelper.getInstance().isCentrexLogin()) {
					if (phoneNumber.length() == 3) {
						lineNo = sipClient.call(phoneNumber, false);
					} else {
						lineNo = sipClient.call("*81" + phoneNumber, false);
					}
				} else {
					lineNo = sipClient.call(phoneNumber, dialplan);
				}
				// -1 means the stack placed no call, so no per-line state or stats event is kept.
				if (lineNo != -1) {
					peerNumberLines[lineNo] = phoneNumber;
					// The raw string, DTMF part included, is what getPeerNumber returns first.
					originalOutboundNumberLines[lineNo] = rawNumber;
					timeCallStartedLines[lineNo] = System.currentTimeMillis();

					String id = PhoneHelper.lookUpIDByNumber(phoneNumber);
					// A call counts as Centrex when the number maps to a company contact id.
					boolean centrex = RESTFulHelper.getInstance().getCompanyContactByID(id) != null;

					OutcallStatsEvent outcallStatsEvent = new OutcallStatsEvent(false, centrex, mLastCallInitFrom);
					mMapCallEventByLine.put(lineNo, outcallStatsEvent);

					PhoneHelper.getInstance().setMicrophoneMute(false);
					if (LifeCycleHelper.getInstance().getInCallActivity() != null) {
						LifeCycleHelper.getInstance().getInCallActivity().refreshAudioButtons(false);
					}
				}
			} catch (Exception ex) {
				Logger.getLogger(SIPHelper.class.getName()).log(Level.SEVERE, "Failed while trying to initiate a call. Exception: {1}", ex);
			}
		}
	}

	/**
	 * Returns "" for -1; otherwise the raw dialed string, then the short peer number, then "?"
	 * when neither is known.
	 */
	public String getPeerNumber(int lineNo) {
		if (lineNo == -1)
			return "";
		if (this.originalOutboundNumberLines != null && lineNo <= this.originalOutboundNumberLines.length) {
			if (this.originalOutboundNumberLines[lineNo] != null)
				return this.originalOutboundNumberLines[lineNo];
		}
		if (this.peerNumberLines != null && lineNo <= this.peerNumberLines.length) {
			if (this.peerNumberLines[lineNo] != null)
				return this.peerNumberLines[lineNo];
		}
		return "?";
	}

	/**
	 * Returns "" for -1 and null when the line has no context name.
	 */
	public String getCallContextName(int lineNo) {
		if (lineNo == -1)
			return "";

		if (this.contextNamesLines != null && (lineNo <= this.contextNamesLines.length) && (this.contextNamesLines.length > lineNo)) {
			if (this.contextNamesLines[lineNo] != null)
				return this.contextNamesLines[lineNo];
		}
		return null;
	}

	public String getCallContextNumber(int lineNo) {
		if (lineNo == -1)
			return "";

		if (this.contextNumbersLines != null && (lineNo <= this.contextNumbersLines.length) && (this.contextNumbersLines.length > lineNo)) {
			if (this.contextNumbersLines[lineNo] != null)
				return this.contextNumbersLines[lineNo];
		}
		return null;
	}

	/**
	 * With a known peer number, the contact name is looked up by the formatted raw dialed string
	 * or, failing that, the peer number. Without a contact, the SIP display name is used unless
	 * blank, then the number. Without a peer number: 99 gives "Conference", a valid line gives its
	 * stored name or "", other values "?".
	 */
	public String getPeerName(int lineNo) {
		if (lineNo == -1)
			return "";
		if (this.peerNumberLines.length > lineNo && this.peerNumberLines[lineNo] != null) {
			String peerName = PhoneHelper.lookUpDisplayNameByNumber((this.originalOutboundNumberLines[lineNo] != null) ? PhoneNumberUtils.formatNumber(this.originalOutboundNumberLines[lineNo]) : PhoneNumberUtils
					.formatNumber(this.peerNumberLines[lineNo]));

			if (peerName == null) {
				if (lineNo == -1) {
					return "?";
				} else if (lineNo == 99) {
					return "Conference";
				} else if (lineNo >= 0 && lineNo < this.peerNameLines.length) {
					if (this.peerNameLines[lineNo] != null) {
						if (this.peerNameLines[lineNo].trim().equals("")) {
							return this.peerNumberLines[lineNo];
						} else {
							return this.peerNameLines[lineNo];
						}
					} else {
						return this.peerNumberLines[lineNo];
					}
				} else {
					return "?";
				}
			} else {
				return peerName;
			}

		} else {
			if (lineNo == -1) {
				return "?";
			} else if (lineNo == 99) {
				return "Conference";
			} else if (lineNo >= 0 && lineNo < this.peerNameLines.length) {
				if (this.peerNameLines[lineNo] != null) {
					return this.peerNameLines[lineNo];
				}
				return "";
			} else {
				return "?";
			}
		}
	}

	/**
	 * With the block preference on, the line is hung up and nothing else happens. A call whose
	 * caller number checkIfSameNumber matches is ignored.
	 */
	public void receivingCall(final int lineNo, boolean webRTC, String webRTCID) {
		if (PreferenceHelper.getInstance().getBooleanPreference("APBlockIncomingCalls", false)) {
			getInstance().hangupCall(lineNo);
			return;
		}

		if (!PhoneHelper.getInstance().checkIfSameNumber(getCallerNumber())) {// Different Numbers, continue
			// Incoming calls get no end tone and no leftover DTMF. Clearing the raw number makes
			// getPeerNumber fall back to the SIP peer number.
			needEndSound = false;
			outgoingDTMF = null;
			originalOutboundNumberLines[lineNo] = null;
			receivingCall[lineNo] = true;

			// A running in-call screen is refreshed on its UI thread. Otherwise a new
			// IncallActivity is started; NEW_TASK is needed because the app context is not an
			// activity.
			if (LifeCycleHelper.getInstance().getInCallActivity() != null
					&& LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
				LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (LifeCycleHelper.getInstance().getInCallActivity() != null)
							LifeCycleHelper.getInstance().getInCallActivity().showState();
					}
				});
			} else {
				Intent i = new Intent(LifeCycleHelper.getInstance().getAppContext(), IncallActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (webRTC) {
					i.putExtra("uniqueID", webRTCID);
				}
				LifeCycleHelper.getInstance().getAppContext().startActivity(i);
			}
		} else {
			Log.i(TAG, "Cellphone is calling account that is registered to. Ignoring call.");
		}

	}

	public long getTimeCallConnected(int lineNo) {
		if (lineNo == 99)
			return this.timeCallConnectedConference;
		else
			return this.timeCallConnectedLines[lineNo];
	}

	/**
	 * Elapsed-realtime twin of getTimeCallConnected, for durations that ignore wall-clock changes.
	 */
	public long getTimeCallConnectedElapsed(int lineNo) {
		if (lineNo == 99)
			return this.timeCallConnectedElapsedConference;
		else
			return this.timeCallConnectedElapsedLines[lineNo];
	}

	/**
	 * Sends a hangup request for each of the 20 lines, each on its own thread.
	 */
	public void hangupCall() {
		for (int i = 0; i < 20; i++) {
			hangupCall(i);
		}
	}

	/**
	 * -1 is ignored. A pending auto transfer is always cancelled. The BYE runs on a new thread. A
	 * still-ringing line is marked as ignored, and the wake lock is released when no call is
	 * reported afterwards.
	 */
	public void hangupCall(final int lineNo) {
		if (lineNo == -1) {
			return;
		}
		_autoTransfer = -1;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!sipClient.isInCall() && !sipClient.isReceivingIncomingCall()) {
						Log.v("SIPHelper", "There is no active call.");
					} else {
						if (sipClient.isReceivingIncomingCall(lineNo)) {
							//user hung up while the incoming call was still ringing
							receivedIgnoredCall = true;
						}
						sipClient.bye(lineNo);
						System.out.println("BYEBYE hangupCall");
					}
					if (!isStateInCall()) {
						LifeCycleHelper.getInstance().stopWakeLock();
					}
				} catch (Exception ex) {
					Logger.getLogger(SIPHelper.class.getName()).log(Level.SEVERE, "Failed while trying to end call. Exception: {1}", ex);
				}
			}
		}).start();
	}

	/**
	 * True after an outgoing call starts or any call connects, false for incoming calls;
	 * WAITING_FOR_CALL plays the end tone once and clears it.
	 */
	private boolean needEndSound;

	/* DTMF Sending */
	public void sendDTMF(final char c) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "DTMF: " + c);
				sipClient.sendDTMF(c);
			}
		}).start();
	}

	public void updateStatus(String status) {
		Log.v(TAG, status);
	}

	/**
	 * Null when the stack has no incoming number.
	 */
	public String getCallerNumber() {
		if (sipClient.getIncomingNumber() != null) {
			return sipClient.getIncomingNumber();
		}
		return null;
	}

	public String getCallerDisplayName() {
		if (sipClient.getIncomingName() != null) {
			return sipClient.getIncomingName();
		}
		return null;
	}

	/**
	 * A new network path needs the stack's sockets remapped; the disconnect handlers below only
	 * log.
	 */
	public void onWifiConnected() {
		Log.v(TAG, "onWifiConnected called");
		remapConnection();
	}

	public void onWifiDisconnected() {
		Log.v(TAG, "onWifiDisconnected called");
	}

	public void on3GConnected() {
		Log.v(TAG, "on3GConnected called");
		remapConnection();
	}

	public void on3GDisconnected() {
		Log.v(TAG, "on3GDisconnected called");
	}

	/* Call status Helpers */

	public boolean isInitialized() {
		return (sipClient != null);
	}

	/**
	 * 99 while a conference is active and not on hold, otherwise the stack's active line, -1
	 * without a stack.
	 */
	public int getLineActivated() {
		if (sipClient != null) {
			if (sipClient.isInConference() && !sipClient.isConferenceOnHold()) {
				return 99;
			} else {
				return sipClient.getLineActivated();
			}
		} else {
			Log.v(TAG, "sipClient: null");
			return -1;
		}
	}

	public int getLineOnHold() {
		if (sipClient != null) {
			return sipClient.getLineOnHold();
		} else {
			Log.v(TAG, "sipClient: null");
			return -1;
		}
	}

	public boolean isLineActive(int n) {
		if (sipClient != null) {
			return sipClient.isLineActive(n);
		} else {
			Log.v(TAG, "sipClient: null");
			return false;
		}
	}

	/**
	 * Forwards n to the stack's getLineOnHold overload.
	 */
	public int getAnotherLineOnHold(int n) {
		if (sipClient != null) {
			return sipClient.getLineOnHold(n);
		} else {
			Log.v(TAG, "sipClient: null");
			return -1;
		}
	}

	public void setLineActivated(int n) {
		if (sipClient != null) {
			sipClient.setLineActivated(n);
		} else {
			Log.v(TAG, "sipClient: null");
		}
	}

	public void setOnHold(boolean state) {
		if (sipClient != null) {
			sipClient.setActivatedLineOnHold(state);
		} else {
			Log.v(TAG, "sipClient: null");
		}
	}

	public boolean isActivatedLineOnHold() {
		if (sipClient != null) {
			return sipClient.isActivatedLineOnHold();
		} else {
			Log.v(TAG, "sipClient: null");
			return false;
		}
	}

	public int getInProgressLineNo() {
		if (sipClient != null) {
			return sipClient.getMakeInProgressLineNo();
		} else {
			Log.v(TAG, "sipClient: null");
			return -1;
		}
	}

	public boolean isReadyToCall() {
		if (sipClient != null) {
			return sipClient.isReadyToCall();
		} else {
			Log.v(TAG, "sipClient: null");
			return false;
		}
	}

	public boolean isMultipleLines() {
		if (sipClient != null) {
			return sipClient.isInCallMultiLines();
		} else {
			Log.v(TAG, "sipClient: null");
			return false;
		}
	}

	public boolean isStateIncomingConnected() {
		return (sipClient != null) && (sipClient.getCallStatus() == SipClientUDP.SipCallStatus.RECV_CONNECTED);
	}

	public boolean isStateInConnectedCall() {
		if (sipClient != null) {
			return sipClient.isInConnectedCall();
		} else {
			return false;
		}
	}

	public boolean isStateInCall() {
		if (sipClient != null) {
			return sipClient.isInCall();
		} else {
			return false;
		}
	}

	public void clearConference() {
		sipClient.clearConference();
	}

	public ArrayList<Integer> getLinesInCall() {
		return sipClient.getLinesInCall();
	}

	public boolean isInConnectedCall(int line) {
		return sipClient.isInConnectedCall(line);
	}

	/**
	 * The conference clock restarts each time the stack accepts an add, so it measures from the
	 * latest successful add.
	 */
	public void addToConference(int first_line, int second_line) {
		Log.v(TAG, "addToConference: " + first_line + " " + second_line);
		if (sipClient.addToConference(first_line, second_line)) {
			timeCallConnectedConference = System.currentTimeMillis();
			timeCallConnectedElapsedConference = SystemClock.elapsedRealtime();
		}
	}

	public void addToConference(int line) {
		if (sipClient.addToConference(line)) {
			timeCallConnectedConference = System.currentTimeMillis();
			timeCallConnectedElapsedConference = SystemClock.elapsedRealtime();
		}
	}

	public int getIncomingLineNo() {
		return sipClient.getIncomingLineNo();
	}

	public boolean isConferenceOnHold() {
		return sipClient.isConferenceOnHold();
	}

	public CopyOnWriteArrayList<Integer> getConferenceLines() {
		return sipClient.getConferenceLines();
	}

	public boolean isInConference() {
		return sipClient.isInConference();
	}

	public void removeFromConference(int line) {
		sipClient.removeFromConference(line);
	}

	public boolean isStateIncoming() {
		if (sipClient != null) {
			return sipClient.isStateIncoming();
		} else {
			return false;
		}
	}

	public ArrayList<Integer> getConferenceLineConnectedNotIn() {
		return sipClient.getConferenceLineConnectedNotIn();
	}

	public boolean isStateOutboundInProgress(int linenum) {
		if (sipClient != null)
			return sipClient.isOutboundInProgress(linenum);
		else
			return false;
	}

	public boolean isStateOutboundInProgress() {
		if (sipClient != null) {
			return sipClient.isOutboundInProgress();
		} else {
			return false;
		}
	}

	public boolean isStateOutgoingConnected() {
		return (sipClient != null) && (sipClient.getCallStatus() == SipClientUDP.SipCallStatus.MAKE_CONNECTED);
	}

	/**
	 * When a different line connects, callStatusChanged transfers it to this line and clears the
	 * value.
	 */
	public void setAutoTransfer(int lineno) {
		_autoTransfer = lineno;
	}

	public boolean isAutoTransfer() {
		return (_autoTransfer != -1);
	}

	/**
	 * Runs on a new thread. The target line is recorded first, then any pending transfer stats
	 * event gets Centrex flags for both peers from a contact-id lookup of each number. Only then
	 * is the stack asked to transfer; errors are printed.
	 */
	public void callTransfer(final int from, final int to) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					_lineWhoGetTransfer = to;
					if (getInstance().getTransferCallEvent() != null) {
						TransferCallEvent event = getInstance().getTransferCallEvent();
						String fromId = PhoneHelper.lookUpIDByNumber(getInstance().getPeerNumber(from));
						boolean fromCentrex = RESTFulHelper.getInstance().getCompanyContactByID(fromId) != null;

						String toId = PhoneHelper.lookUpIDByNumber(getInstance().getPeerNumber(to));
						boolean toCentrex = RESTFulHelper.getInstance().getCompanyContactByID(toId) != null;

						event.setFromCentrex(fromCentrex);
						event.setToCentrex(toCentrex);
					}

					sipClient.transfer(from, to);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		).start();
	}

	/**
	 * Runs for each stack call event. It updates per-line state, tones, screen and stats for the
	 * event's status, then sets audio focus, background registration and wake lock from the
	 * stack's overall status.
	 */
	@Override
	public void callStatusChanged(SipClientUdpCallEvent event) {
		// The connection test timer stops on every event and restarts only in WAITING_FOR_CALL.
		LifeCycleHelper.getInstance().stopTimerTestConnection();
		updateStatus("status: " + event.getLineNo() + ":" + event.getSipCallStatus());
		switch (event.getSipCallStatus()) {
			case RECV_INVITE_RECEIVED:
				boolean block = PreferenceHelper.getInstance().getBooleanPreference("APBlockIncomingCalls", false);
				System.out.println("DND VALLLUE IS " + block);
				// With the block preference on, nothing is stored for the call and receivingCall
				// is not reached; the audio focus and wake-lock steps after the switch still run.
				if (block) {
					break;
				}
				if (event.getIncomingContextName() != null) {
					contextNamesLines[event.getLineNo()] = event.getIncomingContextName();
				}
				// The context number is overwritten even with null so an earlier call's value does
				// not show; the name is only replaced when present.
				if (event.getIncomingContextNumber() != null) {
					contextNumbersLines[event.getLineNo()] = event.getIncomingContextNumber();
				} else {
					contextNumbersLines[event.getLineNo()] = null;
				}
				peerNumberLines[event.getLineNo()] = event.getIncomingNumber();
				peerNameLines[event.getLineNo()] = event.getIncomingName();
				updateNotificationStatusMessage();

				PhoneHelper.getInstance().registerMediaButton();

				receivedIgnoredCall = false;
				// Clears an answered-elsewhere reason left by an earlier call.
				receivedAnsweringDevice(null);//clear it

				// Ringing is started here only below Android O (API 26).
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					PhoneHelper.getInstance().playRinging();
				}

				LifeCycleHelper.getInstance().receivedIncomingCallAction();

				// A non-default start time with no connect time is how insertCallLog recognises an
				// unanswered call.
				timeCallStartedLines[event.getLineNo()] = System.currentTimeMillis();
				updateStatus(
						"Call status changed: " + event.getSipCallStatus() + " From: " + event.getIncomingName() + " "
								+ event.getIncomingNumber());

				// Called after the per-line fields are set, so the screen it opens or refreshes
				// reads the new caller.
				receivingCall(event.getLineNo(), event.getSipMessage().containsWebRTC(),
						event.getSipMessage().getWebRTCID());

				String id = PhoneHelper
						.lookUpIDByNumber(event.getIncomingNumber());
				boolean centrex = RESTFulHelper.getInstance().getCompanyContactByID(id) != null;
				IncallStatsEvent callEvent = new IncallStatsEvent(false, centrex);
				mMapCallEventByLine.put(event.getLineNo(), callEvent);

				break;

			// Both connect states share handling: tones stop, end tone is armed, connect times and
			// UI are updated, and queued DTMF and auto transfer run.
			case RECV_CONNECTED:
			case MAKE_CONNECTED:
				updateNotificationStatusMessage();
				System.out.println("PhoneHelper.getInstance().stopRinging() SIPHELPER 828");
				PhoneHelper.getInstance().stopRinging();
				PhoneHelper.getInstance().stopRingBack();

				needEndSound = true;

				// Only the first connect event on a line sets the times; later connect events keep
				// them.
				if (timeCallConnectedLines[event.getLineNo()] == -1) {
					timeCallConnectedLines[event.getLineNo()] = System.currentTimeMillis();
				}
				if (timeCallConnectedElapsedLines[event.getLineNo()] == -1) {
					timeCallConnectedElapsedLines[event.getLineNo()] = SystemClock.elapsedRealtime();
				}

				if (LifeCycleHelper.getInstance().getInCallActivity() != null && LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
					LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (LifeCycleHelper.getInstance().getInCallActivity() != null
									&& LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
								LifeCycleHelper.getInstance().getInCallActivity().showState();
							}
						}
					});
				}

				updateStatus("Call status changed: " + event.getSipCallStatus());

				// Clearing the flag lets unresgisterSIP drop the registration later.
				LifeCycleHelper.getInstance().setLaunchedForCall(false);

				// send the DTMF digits dialed after the number
				if (outgoingDTMF != null) {
					char[] d = outgoingDTMF.toCharArray();
					for (char c : d) {
						try {
							Thread.sleep(700);
						} catch (InterruptedException ex) {
							Log.e(TAG, "Error while sleeping in thread.");
							ex.printStackTrace();
						}
						sendDTMF(c);
					}
					outgoingDTMF = null;
				}

				// Transfers only when the target differs from the line that just connected; the
				// target is cleared even if the call throws.
				if (_autoTransfer != -1 && _autoTransfer != event.getLineNo()) {
					try {
						callTransfer(event.getLineNo(), _autoTransfer);
					} catch (Exception e) {
					}
					_autoTransfer = -1;
				}

				ACallEvent acallEvent = mMapCallEventByLine.get(event.getLineNo());
				if (acallEvent != null) {
					acallEvent.mConnected = true;
				}

				break;
			// Handled for provisional 1xx responses. getSDPAudioPort is called only for its
			// exception: with an SDP audio port the local ringback stops, and without one it
			// throws and local ringback starts. Any other failure is ignored.
			case MAKE_IN_PROGRESS:
				updateNotificationStatusMessage();
				try {
					if (event.getSipMessage().getResponseNumber() >= 100 && event.getSipMessage().getResponseNumber() < 200) {
						updateStatus("Call status changed:" + event.getSipCallStatus());
						PhoneHelper.getInstance().setAudioINCALLMODE();
						try {
							event.getSipMessage().getSDPAudioPort();
							PhoneHelper.getInstance().stopRingBack();
						} catch (Exception exx) {
							PhoneHelper.getInstance().startRingBack(35);
						}
					}
				} catch (Exception ex) {

				}

				PhoneHelper.getInstance().registerMediaButton();

				break;

			// A line ended. Stats are sent, the line's call log and times reset, tones stopped,
			// errors reported, the screen and registration updated, and the line's fields cleared.
			case WAITING_FOR_CALL:
				updateNotificationStatusMessage();

				LifeCycleHelper.getInstance().startTimerTestConnection();
				// Stats must be sent before insertCallLog resets the per-line times to -1.
				// Duration is whole seconds, e.g. (now - connect) = 125 400 ms gives 125, and 0 for
				// a call that never connected. The entry is sent once, for the call that ended.
				ACallEvent endEvent = mMapCallEventByLine.remove(event.getLineNo());
				if (endEvent != null) {
					endEvent.mCallDuration = timeCallConnectedLines[event.getLineNo()] == -1 ? 0 : (int) ((System.currentTimeMillis() - timeCallConnectedLines[event.getLineNo()]) / 1000);
					PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), endEvent.getStatsCommand());
				}

				// Pending transfer events are sent and dropped when any line ends, not only the
				// transferred one.
				if (mTransferCallEvent != null) {
					PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), mTransferCallEvent.getStatsCommand());
					mTransferCallEvent = null;
				}

				if (mTransferDeviceEvent != null) {
					PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), mTransferDeviceEvent.getStatsCommand());
					mTransferDeviceEvent = null;
				}

				insertCallLog(event.getLineNo());
				System.out.println("PhoneHelper.getInstance().stopRinging() SIPHELPER 891");
				// Tones stop only when no other line still rings or is dialing out.
				if (!isStateIncoming()) {
					PhoneHelper.getInstance().stopRinging();
				}
				if (!isStateOutboundInProgress()) {
					PhoneHelper.getInstance().stopRingBack();
				}
				PhoneHelper.getInstance().stopReconnectingSound();

				// The flag makes the end tone play once per ended call.
				if (needEndSound) {
					needEndSound = false;
					PhoneHelper.getInstance().playEndSound();
				}

				PhoneHelper.getInstance().setCallState(ECallState.NO_CALL);

				sipClient.getConferenceLines();

				// On error, the busy tone plays when the message contains busy (any case, e.g.
				// "Busy Here"), else the error tone. When an auto transfer was pending, the error
				// is marked on the transfer device event instead and no tone plays.
				if (event.getErrorMessage() != null) {
					if (_autoTransfer == -1) {
						if (event.getErrorMessage().toLowerCase().contains("busy")) {
							PhoneHelper.getInstance().playBusySound();
						} else {
							PhoneHelper.getInstance().playErrorSound();
						}
					} else {
						if (getInstance().getTransferDeviceEvent() != null) {
							getInstance().getTransferDeviceEvent().setError(true);
						}
					}
					_autoTransfer = -1;

					PhoneHelper.getInstance().resetCallAfterPingResult();
					if (LifeCycleHelper.getInstance().getInCallActivity() != null) {
						// A screen that is not running is finished. A running one gets the line's
						// message and shows it on its UI thread.
						if (!LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
							LifeCycleHelper.getInstance().getInCallActivity().finish();
						} else {
							LifeCycleHelper.getInstance().getInCallActivity().setErrorMsg(event.getLineNo(), event.getErrorMessage());
							LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									LifeCycleHelper.getInstance().getInCallActivity().showErrorMsg();
								}
							});
						}
					}

					PhoneHelper.getInstance().setAudioINHANGUPMODE();
					PhoneHelper.getInstance().unregisterMediaButton();
				} else if (isStateInCall() == false) {
					LifeCycleHelper.getInstance().setLaunchedForCall(false);

					sipClient.resetConference();
					if (LifeCycleHelper.getInstance().getInCallActivity() != null) {
						if (!LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
							LifeCycleHelper.getInstance().getInCallActivity().finish();

							if (!isStateInCall() && LifeCycleHelper.getInstance().isAppBackgroundState()) {
								unresgisterSIP();
							}

						} else {
							LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (LifeCycleHelper.getInstance().getInCallActivity() != null && LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
										System.out.println("HANGUP SipHelper 971");
										LifeCycleHelper.getInstance().getInCallActivity().hangupPhoneCall();
									}

									if (!isStateInCall() && LifeCycleHelper.getInstance().isAppBackgroundState()) {
										unresgisterSIP();
									}
								}
							});
						}
					} else {
						Log.v(TAG, "getInCallActivity == null!!!");

						if (LifeCycleHelper.getInstance().isAppBackgroundState()) {
							unresgisterSIP();
						}
					}
					PhoneHelper.getInstance().setAudioINHANGUPMODE();
					PhoneHelper.getInstance().unregisterMediaButton();
				} else {
					if (LifeCycleHelper.getInstance().getInCallActivity() != null) {
						LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (LifeCycleHelper.getInstance().getInCallActivity() != null) {
									LifeCycleHelper.getInstance().getInCallActivity().showState();
								}
							}
						});
					}
				}

				// Detecting where was the call handled
				if (event.getSipMessage().startsWith("CANCEL") && receivingCall[event.getLineNo()]) {
					String reason = null;
					if (event.getSipMessage().toString().contains("Reason:")) {
						try {
							reason = event.getSipMessage().findLine("Reason");
							System.out.println("incomingAnsweredElseWhere, reason: " + reason);
							if (reason.contains("text=\"Call completed")) {
								receivedAnsweringDevice(reason);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				// Context numbers are not cleared here; the next INVITE on the line overwrites
				// them.
				receivingCall[event.getLineNo()] = false;
				originalOutboundNumberLines[event.getLineNo()] = null;
				peerNameLines[event.getLineNo()] = null;
				peerNumberLines[event.getLineNo()] = null;
				contextNamesLines[event.getLineNo()] = null;
				// With lines still in call, the stack's in-call line becomes active so hold and
				// hangup act on it.
				if (!isStateInCall()) {
					sipClient.clearConference();
				} else {
					// Searching for call is still inCall then switch to that line
					int lineIncall = sipClient.getInCallLineNo();
					Log.v(TAG, "Still inCall switch to line: " + lineIncall);
					if (lineIncall != -1) {
						sipClient.setLineActivated(lineIncall);
					}
					if (LifeCycleHelper.getInstance().getInCallActivity() != null && LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning()) {
						LifeCycleHelper.getInstance().getInCallActivity().showState();
					}
				}

				updateStatus("Call status changed: " + event.getSipCallStatus());
				break;

            // Marks the pending transfer successful and ends the lines that are not incoming;
            // errors are printed, not rethrown.
            case TRANSFER_COMPLETE:
                try {
                    Log.e("SIPHelper", "Transfer completed: bye " + _lineWhoGetTransfer);
                    if (mTransferCallEvent != null) mTransferCallEvent.setSuccess(true);
                    try {
                        sipClient.byeIfNotIncoming();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            default:
	            updateStatus("Call status changed[default]: " + event.getSipCallStatus());
                break;
        }
		// Audio focus follows the stack's status after each event. Idle abandons focus, and
		// receiving-connected or waiting-for-challenge take it solo. A single line in call while
		// another INVITE rings takes half focus, and every other case takes it solo.
		if (sipClient.getCallStatus() == SipClientUDP.SipCallStatus.WAITING_FOR_CALL) {
			LifeCycleHelper.getInstance().appAbandonAudioFocus();
		} else if (sipClient.getCallStatus() == SipClientUDP.SipCallStatus.RECV_CONNECTED
				|| sipClient.getCallStatus() == SipClientUDP.SipCallStatus.MAKE_WAIT_CHALLENGE) {
			LifeCycleHelper.getInstance().appRequestAudioFocusSolo();
		} else if (sipClient.getLinesInCall().size() == 1
				&& sipClient.getCallStatus() == SipClientUDP.SipCallStatus.RECV_INVITE_RECEIVED) {
			LifeCycleHelper.getInstance().appRequestAudioFocusHalf();
		} else {
			LifeCycleHelper.getInstance().appRequestAudioFocusSolo();
		}

		// An idle stack in the background goes through goBackgroundMode, which may unregister by
		// mode.
		if ((sipClient.getCallStatus() == SipClientUDP.SipCallStatus.WAITING_FOR_CALL) && LifeCycleHelper.getInstance().isAppBackgroundState()) {
			getInstance().goBackgroundMode();
		}

		// The wake lock is held while any call exists and released otherwise.
		if (isStateInCall()) {
			LifeCycleHelper.getInstance().startWakeLock();
		} else {
			LifeCycleHelper.getInstance().stopWakeLock();
		}
	}

	/**
	 * Priority: a ringing call (unless blocked), then a call in progress, then a pre-call test,
	 * else the status is cleared. Any exception is printed and the notification left as it was.
	 */
	public void updateNotificationStatusMessage() {
		try {
			if (sipClient.isReceivingIncomingCall()) {
				if (PreferenceHelper.getInstance().getBooleanPreference("APBlockIncomingCalls", false)) {

				} else {
					Log.v(TAG, "updateNotificationStatusMessage showStatusIncomingCall");
					NotificationHelper.getInstance().showStatusIncomingCall();
				}
			} else if (sipClient.isInCall()) {
				Log.v(TAG, "updateNotificationStatusMessage showStatusInCallNow");
				NotificationHelper.getInstance().showStatusInCallNow();
			} else if (PhoneHelper.getInstance().isTestingBeforeOutboundCall()) {
				Log.v(TAG, "updateNotificationStatusMessage showStatusOutgoingCallInProgress");
				NotificationHelper.getInstance().showStatusOutgoingCallInProgress();
			} else {
				Log.v(TAG, "updateNotificationStatusMessage clearStatusCallInProgress");
				NotificationHelper.getInstance().clearStatusCallInProgress();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only FAILED changes local state; other events leave isRegistered as registerSIP set it.
	 */
	@Override
	public void registerStatusChanged(SipClientUdpRegisterEvent event) {
		updateStatus("Registration status changed: " + event.getRegEvent());
		// A refused REGISTER is no registration: an "Incoming" push then registers again.
		if (event.getRegEvent() == SipClientUdpRegisterEvent.RegEvent.FAILED) this.isRegistered = false;
	}

	/**
	 * @return the authusername
	 */
	public String getAuthusername() {
		return authusername;
	}

	/**
	 * @param authusername the authusername to set
	 */
	public void setAuthusername(String authusername) {
		this.authusername = authusername;
	}

	/**
	 * Null clears it; called with null on each INVITE and with the Reason line on a completed
	 * CANCEL.
	 */
	public void receivedAnsweringDevice(String reason) {
		_receivedAnsweringDevice = reason;
	}

	public String getReceivedAnsweringDevice() {
		return _receivedAnsweringDevice;
	}

	/**
	 * Called on WAITING_FOR_CALL before the per-line fields are cleared. An incoming call that
	 * started, never connected and was not answered elsewhere gets a one-shot check one second
	 * later. If a reason arrived by then, it is cleared. The line's times are reset to -1 in every
	 * case.
	 */
	private void insertCallLog(int peerIndex) {
		System.out.println("insertCallLog: " + peerIndex);
		try {
			if (timeCallStartedLines[peerIndex] != -1 && timeCallConnectedLines[peerIndex] == -1) {
				if (receivingCall[peerIndex] && _receivedAnsweringDevice == null) {
					final String peerNumber = peerNumberLines[peerIndex];
					getPeerName(peerIndex);
					getPeerNumber(peerIndex);
					final long time = timeCallStartedLines[peerIndex];

					System.out.println("insertCallLog: start timer");
					// The task cancels its own Timer after its single run, so the timer thread
					// ends.
					final Timer clearTimer = new Timer();
					clearTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							if (_receivedAnsweringDevice == null) {
								if (peerNumber.equalsIgnoreCase("anonymous") == false) {
								}
							} else {
								_receivedAnsweringDevice = null;
							}
							clearTimer.cancel();
						}
					}, 1000);
				}
			}
			// Resetting here lets the next call on this line record fresh start and connect times.
			timeCallStartedLines[peerIndex] = -1;
			timeCallConnectedLines[peerIndex] = -1;
			timeCallConnectedElapsedLines[peerIndex] = -1;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @param displayName the displayName to set
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * The first call with data copies credentials; the auth username falls back to the SIP
	 * from-user when empty. Every later call keeps them and only re-activates SIP. Null data logs
	 * out, opens LoginActivity in a new task and returns false.
	 */
	public boolean setSIPPreferences(LoginDatas data) {
		Log.d(TAG, "setSIPPreferences called ");
		System.out.println("Perfs setSIPPreferencesCalled");
		if (data != null) {
			if (!getInstance()._isconfigured) {
				getInstance()._isconfigured = true;
				// store vmID
				PreferenceHelper.getInstance().setPref("vmid", data.getVmBox());
				getInstance().setUsername(data.getSipFromUser());
				PreferenceHelper.getInstance().setPref("mynumber", RESTFulHelper.getInstance().getMyPhoneNumber());

				getInstance().setDisplayName(data.getFullName());
				if (data.getSipAuthUsername() != null && !data.getSipAuthUsername().isEmpty()) {
					getInstance().setAuthusername(data.getSipAuthUsername());
				} else {
					getInstance().setAuthusername(data.getSipFromUser());
				}
				getInstance().setSipPassword(data.getSipPassword());
				getInstance().setSipDomain(data.getSipDomain());
			}
			activateSIP();
			return true;
		} else {
			Log.d(TAG, "setSIPPreferences not logged in, sending back to Login Activity");
			LoginHelper.getInstance().logoutUser();
			Intent i = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			LifeCycleHelper.getInstance().getAppContext().startActivity(i);
		}
		return false;
	}

	/**
	 * Returns null if the line has no stats event. An entry lasts from the start of a call on the
	 * line until the call ends and its stats are sent.
	 */
	public ACallEvent getCallEventByLine(int lineNo) {
		if (mMapCallEventByLine != null && mMapCallEventByLine.containsKey(lineNo)) {
			return mMapCallEventByLine.get(lineNo);
		}

		return (null);
	}

	public TransferDeviceEvent getTransferDeviceEvent() {
		if (mTransferDeviceEvent != null) {
			return mTransferDeviceEvent;
		}
		return null;
	}

	public TransferCallEvent getTransferCallEvent() {
		if (mTransferCallEvent != null) {
			return mTransferCallEvent;
		}
		return null;
	}

	/**
	 * Must be set before callTransfer for the Centrex flags to be filled; it is sent and dropped
	 * when any line ends.
	 */
	public void setTransferCallEvent(TransferCallEvent event) {
		mTransferCallEvent = event;
	}

	/**
	 * Marked as an error when a call fails with an auto transfer pending, then sent and dropped
	 * when any line ends.
	 */
	public void setTransferDeviceEvent(TransferDeviceEvent event) {
		mTransferDeviceEvent = event;
	}
}
