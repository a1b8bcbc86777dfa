package com.cytanex.android.helpers;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.cytanex.android.softphone.IncallActivity;
import com.cytanex.android.softphone.MediaButtonService;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.contacts.PhoneEntry;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The phone side of the app: the device id sent with every server command, numbers (cleaning,
 * formatting, preparing for a call), look-ups of contacts by number or id (company directory and
 * phone book), placing an outgoing call after a short connection test, and the call's audio
 * (mode, microphone, ringing and tones, Bluetooth, media buttons).
 */
public class PhoneHelper {

	/**
	 * Audio outputs of a call.
	 */
	public enum EAudioOuput {
		BLUETOOTH, SPEAKER, PHONE
	}

	/**
	 * Packets of the connection test made before an outgoing call.
	 */
	private static final int NBR_PACKETS_TEST_BEFORE_CALL = 50;

	private static PhoneHelper mInstance = null;

	/**
	 * Names and contact ids by number, filled by the look-ups; cleanCachedNumbers empties them.
	 */
	private static ConcurrentHashMap<String, String> mCachedNames = new ConcurrentHashMap<String, String>();
	private static ConcurrentHashMap<String, String> mCachedIDs = new ConcurrentHashMap<String, String>();

	private boolean mAddPhoneCall = false;
	private ECallState mCallState = ECallState.NO_CALL;

	private boolean mTestingBeforeOutboundCall = false;
	private Context mOutgoingCallActivityForPingResult = null;
	private String mNumberAfterPingResult = null;

	private Ringtone mRingtone = null;
	private ToneGenerator mRingBackTone = null;

	private long mTimeStampStartBT = 0;
	private long mTimeStampLastBTConnection = 0;
	private long mLastMediaButtonEvent = -1;

	private final CtrlPingClientListener mPingBeforeCallListener = new CtrlPingClientListener() {
		@Override
		public void pingResult(CtrlPingClientResult p_result) {
			onPingBeforeCallResult(p_result);
		}
	};

	public static synchronized PhoneHelper getInstance() {
		if (mInstance == null) {
			mInstance = new PhoneHelper();
		}
		return mInstance;
	}

	private PhoneHelper() {
	}

	private static Context getContext() {
		return LifeCycleHelper.getInstance().getAppContext();
	}

	private static boolean canReadContacts() {
		return getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
	}

	// *****************************************************************************************
	// Device
	// *****************************************************************************************

	/**
	 * The id of this device (Settings.Secure.ANDROID_ID), sent with every server command.
	 */
	public String getDeviceId() {
		return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public AudioManager getAudioManager() {
		return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
	}

	// *****************************************************************************************
	// Numbers
	// *****************************************************************************************

	/**
	 * The number with everything but digits, '*', '#' and the extension comma removed:
	 * "+1 (555) 123-4567" gives "15551234567", "*98" stays "*98", a name gives "".
	 */
	public String getCleanNumber(String number) {
		return number.replaceAll("[^0-9*#,]", "");
	}

	/**
	 * A number handed in for a call (tel: URI, dial pad, timeline): letters of a vanity number
	 * become their keypad digits, then only the characters a call can dial stay ("1-800-FLOWERS"
	 * gives "18003569377", "+1 (555) 123-4567" gives "15551234567").
	 */
	public String prepareForCall(String number) {
		return getCleanNumber(PhoneNumberUtils.convertKeypadLettersToDigits(number));
	}

	/**
	 * True when the text is something a call can dial: at least one digit, and nothing but
	 * digits, '*', '#', '+', ',' and separators (spaces, dashes, dots, parentheses).
	 */
	public boolean isPhonableNumber(String number) {
		if (number == null)
			return false;
		return number.matches("[0-9*#+,()\\-. ]*[0-9][0-9*#+,()\\-. ]*");
	}

	/**
	 * The number formatted for display in the user's country ("5551234567" gives
	 * "(555) 123-4567" in the US); a number that cannot be formatted is returned as it is.
	 */
	public String formatPhoneNumber(String number) {
		String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
		return (formatted != null) ? formatted : number;
	}

	/**
	 * True when the number is this handset's own cellular number (a call from or to it is not for
	 * the app). Unknown own number: false.
	 */
	public boolean checkIfSameNumber(String number) {
		if (number == null)
			return false;
		try {
			TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
			String line1 = tm.getLine1Number();
			if (line1 == null || getCleanNumber(line1).isEmpty())
				return false;
			return PhoneNumberUtils.compare(getCleanNumber(line1), getCleanNumber(number));
		} catch (Exception e) {
			// No permission to read the own number
			return false;
		}
	}

	// *****************************************************************************************
	// Contacts
	// *****************************************************************************************

	/**
	 * The id of the contact that has this number: "x" + extension for the company directory
	 * (numbers "<company>,<ext>", a bare extension, or a company contact's other number), else
	 * the phone-book contact id, else null.
	 */
	public String searchIdByNumber(String number) {
		if (number == null || number.isEmpty())
			return null;
		if (mCachedIDs.containsKey(number))
			return mCachedIDs.get(number);

		String id = null;
		try {
			String extension = number;
			String companyNumber = RESTFulHelper.getInstance().getCentrexCompanyNumber();
			if (companyNumber != null && number.startsWith(companyNumber + ",")) {
				extension = number.substring(companyNumber.length() + 1);
			}
			ContactEntry companyContact = RESTFulHelper.getInstance().getCompanyContactByID("x" + extension);
			if (companyContact != null) {
				id = companyContact.getId();
			} else if (getCleanNumber(number).length() >= 7 && RESTFulHelper.getInstance().getCompanyDirectory() != null) {
				// A company contact's other numbers (mobile, own phone numbers)
				for (ContactEntry contact : RESTFulHelper.getInstance().getCompanyDirectory()) {
					for (PhoneEntry phoneEntry : contact.getPhoneNumbers()) {
						if (!phoneEntry.isCentrexExtension() && phoneEntry.getPhoneNumber() != null && PhoneNumberUtils.compare(phoneEntry.getPhoneNumber(), number)) {
							id = contact.getId();
						}
					}
					if (id != null)
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (id == null && canReadContacts() && !number.contains(",")) {
			Cursor cur = null;
			try {
				Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
				cur = getContext().getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
				if (cur != null && cur.moveToFirst()) {
					id = cur.getString(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cur != null)
					cur.close();
			}
		}

		if (id != null)
			mCachedIDs.put(number, id);
		return id;
	}

	/**
	 * The id of the contact that has this number, or the number itself when no contact has it.
	 */
	public static String lookUpIDByNumber(String number) {
		String id = getInstance().searchIdByNumber(number);
		return (id != null) ? id : number;
	}

	/**
	 * The name of the contact that has this number (company directory first, then the phone
	 * book), or null.
	 */
	public static String lookUpDisplayNameByNumber(String number) {
		if (number == null || number.isEmpty())
			return null;
		if (mCachedNames.containsKey(number))
			return mCachedNames.get(number);

		String name = null;
		String id = getInstance().searchIdByNumber(number);
		if (id != null) {
			ContactEntry contact = getInstance().getContactEntryFromId(id);
			if (contact != null)
				name = contact.getDisplayName();
		}

		if (name != null)
			mCachedNames.put(number, name);
		return name;
	}

	/**
	 * The phone-book type of this number: 1 home, 2 mobile, 3 work (ContactsContract's
	 * Phone.TYPE_*), 0 when unknown.
	 */
	public int lookUpNumberTypeByNumber(String number) {
		int type = 0;
		if (number == null || number.isEmpty() || !canReadContacts())
			return type;
		Cursor cur = null;
		try {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			cur = getContext().getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.TYPE}, null, null, null);
			if (cur != null && cur.moveToFirst()) {
				type = cur.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
		}
		return type;
	}

	/**
	 * Forgets the names and ids found so far (contacts may have changed).
	 */
	public void cleanCachedNumbers() {
		mCachedNames.clear();
		mCachedIDs.clear();
	}

	/**
	 * The contact with this id: "x..." from the company directory, else from the phone book
	 * (with its numbers), else null.
	 */
	public ContactEntry getContactEntryFromId(String id) {
		if (id == null)
			return null;
		if (id.startsWith("x")) {
			return RESTFulHelper.getInstance().getCompanyContactByID(id);
		}

		ContactEntry contact = ContactsHelper.getInstance().getPersonnalContactByID(id);
		if (contact == null && canReadContacts()) {
			Cursor cur = null;
			try {
				cur = getContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
						new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.DISPLAY_NAME},
						ContactsContract.Contacts._ID + " = ?", new String[]{id}, null);
				if (cur != null && cur.moveToFirst()) {
					contact = new ContactEntry(cur.getString(0), cur.getString(2));
					contact.setPhotoURI(cur.getString(1));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cur != null)
					cur.close();
			}
		}
		if (contact != null && contact.getPhoneNumbers().isEmpty()) {
			getContactsNumbers(contact);
		}
		return contact;
	}

	/**
	 * The phone-book numbers of the contact with this id, each with its type label ("Mobile",
	 * "Work", or the user's own label).
	 */
	public ArrayList<PhoneEntry> getContactsNumbers(String contactId) {
		ArrayList<PhoneEntry> phoneEntries = new ArrayList<PhoneEntry>();
		if (contactId == null || !canReadContacts())
			return phoneEntries;
		ContentResolver resolver = getContext().getContentResolver();
		Cursor cur = null;
		try {
			cur = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL},
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
			if (cur != null && cur.moveToFirst()) {
				do {
					String label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getContext().getResources(), cur.getInt(1), cur.getString(2)).toString();
					PhoneEntry phoneEntry = new PhoneEntry(cur.getString(0), label);
					if (!phoneEntries.contains(phoneEntry))
						phoneEntries.add(phoneEntry);
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null)
				cur.close();
		}
		return phoneEntries;
	}

	/**
	 * Fills the contact with its phone-book numbers.
	 */
	public void getContactsNumbers(ContactEntry contact) {
		contact.setPhoneNumbers(getContactsNumbers(contact.getId()));
	}

	// *****************************************************************************************
	// Outgoing call
	// *****************************************************************************************

	public boolean isAddPhoneCall() {
		return mAddPhoneCall;
	}

	public void setAddPhoneCall(boolean addPhoneCall) {
		this.mAddPhoneCall = addPhoneCall;
	}

	public void setCallState(ECallState callState) {
		this.mCallState = callState;
	}

	/**
	 * Calls this number. Outside a call, a short connection test runs first (the call screen
	 * shows the call in progress meanwhile) and the call is placed when its result comes; a bad
	 * result is remembered, so the user is told after the call. When the test is disabled or a
	 * call is already on, the call is placed at once.
	 */
	public void preCallIntent(String number, Context ctx) {
		String numberToCall = prepareForCall(number);
		if (SIPHelper.getInstance().isStateInCall() || mTestingBeforeOutboundCall || CtrlPingClient.getInstance().isDisabledTemporarily()) {
			placeCall(numberToCall, ctx);
			return;
		}
		mTestingBeforeOutboundCall = true;
		mOutgoingCallActivityForPingResult = ctx;
		mNumberAfterPingResult = numberToCall;
		SIPHelper.getInstance().updateNotificationStatusMessage();
		showInCallScreen(ctx);
		CtrlPingClient.getInstance().addPingListener(mPingBeforeCallListener);
		CtrlPingClient.getInstance().startQualityTest(NBR_PACKETS_TEST_BEFORE_CALL);
	}

	private void onPingBeforeCallResult(CtrlPingClientResult result) {
		CtrlPingClient.getInstance().removePingListener(mPingBeforeCallListener);
		if (!mTestingBeforeOutboundCall)
			return;
		CtrlPingClientResult.QUALITYRESULT quality = result.getQuality();
		if (quality == CtrlPingClientResult.QUALITYRESULT.BAD || quality == CtrlPingClientResult.QUALITYRESULT.FAILED) {
			SIPHelper.getInstance().setExperiencedBadQuality(true);
		}
		Context ctx = mOutgoingCallActivityForPingResult;
		String numberToCall = mNumberAfterPingResult;
		placeCall(numberToCall, ctx);
	}

	private void placeCall(String numberToCall, Context ctx) {
		mTestingBeforeOutboundCall = false;
		mOutgoingCallActivityForPingResult = null;
		mNumberAfterPingResult = null;
		SIPHelper.getInstance().initiateCall(numberToCall, true);
		setCallState(ECallState.PHONE_CALL);
		SIPHelper.getInstance().updateNotificationStatusMessage();
		showInCallScreen(ctx);
	}

	private void showInCallScreen(Context ctx) {
		final IncallActivity incallActivity = LifeCycleHelper.getInstance().getInCallActivity();
		if (incallActivity != null && incallActivity.isActivityRunning()) {
			incallActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					incallActivity.showState();
				}
			});
		} else {
			Context context = (ctx != null) ? ctx : getContext();
			Intent callIntent = new Intent(context, IncallActivity.class);
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(callIntent);
		}
	}

	/**
	 * True while the connection test before an outgoing call runs.
	 */
	public boolean isTestingBeforeOutboundCall() {
		return mTestingBeforeOutboundCall;
	}

	/**
	 * The screen that asked for the call being tested, or null when no test runs.
	 */
	public Object getOutgoingCallActivityForPingResult() {
		return mOutgoingCallActivityForPingResult;
	}

	/**
	 * Drops a call waiting for its connection test (the call failed or was hung up).
	 */
	public void resetCallAfterPingResult() {
		CtrlPingClient.getInstance().removePingListener(mPingBeforeCallListener);
		mTestingBeforeOutboundCall = false;
		mOutgoingCallActivityForPingResult = null;
		mNumberAfterPingResult = null;
	}

	// *****************************************************************************************
	// Audio
	// *****************************************************************************************

	public void setMicrophoneMute(boolean mute) {
		getAudioManager().setMicrophoneMute(mute);
	}

	public void setAudioINCALLMODE() {
		getAudioManager().setMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	/**
	 * Back to normal audio after a call: speaker and Bluetooth audio off.
	 */
	public void setAudioINHANGUPMODE() {
		AudioManager audioManager = getAudioManager();
		audioManager.setSpeakerphoneOn(false);
		if (audioManager.isBluetoothScoOn()) {
			audioManager.setBluetoothScoOn(false);
			audioManager.stopBluetoothSco();
		}
		audioManager.setMode(AudioManager.MODE_NORMAL);
	}

	/**
	 * Rings with the ringtone chosen in the settings (APRingtone), else the phone's, until stopRinging.
	 */
	public synchronized void playRinging() {
		if (mRingtone == null) {
			String chosen = PreferenceHelper.getInstance().getStringPreference("APRingtone", null);
			mRingtone = RingtoneManager.getRingtone(getContext(),
					chosen != null ? Uri.parse(chosen) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		}
		if (mRingtone != null && !mRingtone.isPlaying()) {
			mRingtone.play();
		}
	}

	public synchronized void stopRinging() {
		if (mRingtone != null) {
			mRingtone.stop();
			mRingtone = null;
		}
	}

	/**
	 * The ring-back tone of an outgoing call, at this volume (0 to 100), until stopRingBack.
	 */
	public synchronized void startRingBack(int volume) {
		stopRingBack();
		try {
			mRingBackTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, volume);
			mRingBackTone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void stopRingBack() {
		if (mRingBackTone != null) {
			mRingBackTone.stopTone();
			mRingBackTone.release();
			mRingBackTone = null;
		}
	}

	/**
	 * Nothing in the app plays a reconnecting sound, so there is nothing to stop.
	 */
	public void stopReconnectingSound() {
	}

	public void playEndSound() {
		playTone(ToneGenerator.TONE_PROP_PROMPT, 300);
	}

	public void playBusySound() {
		playTone(ToneGenerator.TONE_SUP_BUSY, 2000);
	}

	public void playErrorSound() {
		playTone(ToneGenerator.TONE_SUP_ERROR, 1000);
	}

	private void playTone(int tone, int durationMs) {
		try {
			final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
			toneGenerator.startTone(tone, durationMs);
			new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					toneGenerator.release();
				}
			}, durationMs + 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// *****************************************************************************************
	// Bluetooth and media buttons
	// *****************************************************************************************

	/**
	 * True when Bluetooth is on and a headset is connected.
	 */
	public boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		try {
			return adapter != null && adapter.isEnabled() && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
		} catch (Exception e) {
			// No Bluetooth permission
			return false;
		}
	}

	/**
	 * Sends the call's audio to the Bluetooth headset.
	 */
	public void setActivateBluetooth() {
		mTimeStampStartBT = System.currentTimeMillis();
		AudioManager audioManager = getAudioManager();
		audioManager.setSpeakerphoneOn(false);
		audioManager.startBluetoothSco();
		audioManager.setBluetoothScoOn(true);
	}

	public long getTimeStampStartBT() {
		return mTimeStampStartBT;
	}

	public long getTimeStampLastBTConnection() {
		return mTimeStampLastBTConnection;
	}

	public void setTimeStampLastBTConnection(long timeStamp) {
		this.mTimeStampLastBTConnection = timeStamp;
	}

	/**
	 * Time of the last media button press handled, -1 for none.
	 */
	public long getLastMediaButtonEvent() {
		return mLastMediaButtonEvent;
	}

	public void setLastMediaButtonEvent(long timeStamp) {
		this.mLastMediaButtonEvent = timeStamp;
	}

	/**
	 * Headset buttons answer and hang up while a call is on: MediaButtonService handles them.
	 */
	public void registerMediaButton() {
		try {
			getContext().startService(new Intent(getContext(), MediaButtonService.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void unregisterMediaButton() {
		getContext().stopService(new Intent(getContext(), MediaButtonService.class));
	}
}
