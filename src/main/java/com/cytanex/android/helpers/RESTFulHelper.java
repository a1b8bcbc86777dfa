/*
 * Keeps the signed-in account's identity and talks to the AS+ web service over HTTPS, sending
 * every request with Basic credentials built from the phone number, the password and an
 * environment-specific code pair. init or initUcaas set the identity, setDevEnv or setUcaasEnv
 * pick the base URL, and tryLoginToASPlus then fetches the devprov and raw settings.
 * parseInputStream scans those XML replies with regular expressions into three string maps, which
 * getPreference reads back. The same singleton holds the company directory and the OPN lists and
 * writes them, with the settings maps, to Java-serialized files in the app's files directory, so
 * logASPlusWithCache can restore a session without the network. OPN validation runs as createOPN,
 * then challengeOPN, then verifyOPN, all sharing the job URL in mCurrentJobUrl, and
 * setLogedIn(false) wipes the shared state.
 */
package com.cytanex.android.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.CursorLoader;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.cytanex.R;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.contacts.EmailEntry;
import com.cytanex.android.softphone.contacts.PhoneEntry;
import com.cytanex.android.softphone.contacts.UCaaSContactEntry;
import com.cytanex.android.softphone.json.EAccountType;
import com.cytanex.android.softphone.json.ELoginEnv;
import com.cytanex.android.softphone.json.LoginDatas;
import com.cytanex.android.softphone.json.LoginInput;
import com.cytanex.android.softphone.ucaas.UCaaSContact;
import com.cytanex.android.softphone.ucaas.UCaaSDirectory;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.softphone.user.OPNUser;
import com.cytanex.android.util.PrefKeyValue;
import com.cytanex.android.util.RBBUtils;
import com.cytanex.sip.Base64;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class RESTFulHelper {

	/**
	 * Names of the serialized cache files, each resolved against the app's files directory.
	 * clearCachedElements deletes the three contact files and the three settings files but not
	 * opns.ser or opnsUnvalidated.ser, which setLogedIn(false) overwrites with empty lists
	 * instead.
	 */
	private final String TRIPLET_CONTACTS_SER = "tripletContacts.ser";
    private final String TRIPLET_CONTACTS_MAP_SER = "tripletContactsMap.ser";
    private final String TRIPLET_CONTACTS_EXT_MAP_SER = "tripletContactsExtMap.ser";
	private final String OPNS_SER = "opns.ser";
	private final String OPNS_UNVALIDATED_SER = "opnsUnvalidated.ser";
	private final String RAW_SETTINGS_SER = "rawSettings.ser";
	private final String DEVPROV_SETTINGS_SER = "devProvSettings.ser";
	private final String LOCS911_SER = "911Locations.ser";

	/**
	 * Job URL taken from the Location header by createOPN; challengeOPN and verifyOPN append
	 * "/challenge" or "/verification" to it. Before any job exists it is null, so the built URL
	 * text starts with "null", new URL rejects it for lacking a protocol, and both methods return
	 * false.
	 */
	private String mCurrentJobUrl = null;
	
	/**
	 * mOPNList holds the numbers returned by synchronizeOPNNumbers and is what isOneOfMyNumber
	 * checks; mUnvalidatedOPNList holds numbers added locally through addUnvalidatedOPNS. The
	 * getters hand out these same list objects, so callers see later changes, and
	 * setLogedIn(false) clears them in place rather than replacing them.
	 */
	public ArrayList<OPNUser> mOPNList = new ArrayList<OPNUser>();
	public ArrayList<OPNUser> mUnvalidatedOPNList = new ArrayList<OPNUser>();

	/**
	 * Created on the first getInstance call; the private constructor makes getInstance the only
	 * way to obtain one.
	 */
	private static RESTFulHelper INSTANCE = null;

	public static long timeStamp;

	/**
	 * Base hosts and API version. Service paths are built as base + "/srv/ws/v" + version +
	 * suffix, so the accounts path reads "/srv/ws/v5/accounts".
	 */
	private static final String _baseASPlusUrlProd = "https://asplus.example";
	private static final String _baseASPlusUrlDev = "https://asplus-dev.example";
	private static final String _baseASPlusAPIVersion = "5";

	public static final String _baseUcaasUrlProd = "https://ucaas.example";
	public static final String _baseUcaasUrlDev = "https://ucaas-dev.example";
    public static final String _baseUcaasUrlStage = "https://ucaas-stage.example";

	/**
	 * Code pair appended to the user and password parts of the Basic credentials in
	 * basicAuthorization; each environment setter switches the pair together with the base URL.
	 */
	private static final String _doubleAuthUserCodeProd = "YOUR_PROD_USER_CODE";
	private static final String _doubleAuthPassCodeProd = "YOUR_PROD_PASS_CODE";
	private static final String _doubleAuthUserCodeDev = "YOUR_DEV_USER_CODE";
	private static final String _doubleAuthPassCodeDev = "YOUR_DEV_PASS_CODE";

    /**
     * The constant's name is passed to setRequestMethod through toString, so each name must be a
     * valid HTTP method.
     */
    enum ASPLUS_METHOD {
        GET, PUT, DELETE, POST
    }

    /**
     * Selects which map parseInputStream fills and which map getPreference reads. SOCIAL has no
     * case in either switch: parseInputStream scans the reply but stores nothing, and
     * getPreference returns null.
     */
    public enum SETTINGS_VIEW {
        RAW, DEVPROV, SOCIAL, _911
    }

    // Accepts a certificate only if it is valid for the requested host
    static final HostnameVerifier DO_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            return hv.verify(hostname, session);
        }
    };

	/**
	 * Start on the production values and change only through setDevEnv or setUcaasEnv.
	 */
	private String _doubleAuthUserCode = _doubleAuthUserCodeProd;
	private String _doubleAuthPassCode = _doubleAuthPassCodeProd;

	/**
	 * Both environment setters rebuild the accounts, PSTN and device URLs from _baseASPlusUrl, and
	 * the URL getters read them at request time, so an environment change applies from the next
	 * request.
	 */
	private String _baseASPlusUrl = _baseASPlusUrlProd;
	private String _baseASPlusUrlJobs = _baseASPlusUrl + "/srv/ws/v" + _baseASPlusAPIVersion + "/jobs";
	private String _baseASPlusUrlAccounts = _baseASPlusUrl + "/srv/ws/v" + _baseASPlusAPIVersion + "/accounts";
	private String _baseASPlusUrlPSTN = _baseASPlusUrl + "/srv/ws/v" + _baseASPlusAPIVersion + "/pstn";
	private String _baseASPlusUrlCentrexDevice = _baseASPlusUrl + "/srv/ws/v" + _baseASPlusAPIVersion + "/sip/devices";
	
	/**
	 * Residential number, or "extension@company" after the three-argument init or after a RAW
	 * reply for an email login. It is the user part of the Basic credentials, so its form decides
	 * which account the service authenticates.
	 */
	private String _phoneNumber = null;
	private String _webPassword = null;
    private String _accountPK;
	
	/**
	 * A non-null company number is the only test in isCentrexLogin, which in turn decides the URL
	 * forms, the login sequence and the OPN paths.
	 */
	private String _centrexCompanyNumber = null;
	private String _centrexExtension = null;
	/**
	 * Filled by parseInputStream and by the deserialize methods; null until then and again after
	 * setLogedIn(false). getPreference dereferences them without a null check.
	 */
	public HashMap<String, String> _rawSettings;
	public HashMap<String, String> _devprovSettings;
	public HashMap<String, String> _911List;

    /**
     * While _emailUcaas is set, the devprov, raw and contact URL builders use the "apps?user="
     * form ahead of the Centrex and residential forms.
     */
    private String _emailUcaas;
    private String _webtokenUcaas;
    private boolean mLoggedinUCaaS;
    
	/**
	 * Set true when a devprov map holds both "auth-name" and "sip-pw", either from the network in
	 * queryServiceDEVPROVstd or from the cache in logASPlusWithCache.
	 */
	private boolean _isLogedIn = false;
	public boolean _isInit = false;
	public boolean _isForceLoggedOut = false;
	private String TAG = "RESTFulClient";

	/**
	 * Keys that saveUserSettingsToAccount may send to the account; filled once in the constructor.
	 */
	ArrayList<String> _prefToRest = new ArrayList<String>();

	/**
	 * Comma-delimited label lists searched by substring in getASPlusLabel. The home list ends with
	 * a comma and the work list starts with one, so a comma-prefixed label can only match from the
	 * start of a listed word.
	 */
	private static final String _ASPlusMappingHome = "home,maison,domicile,";

	private static final String _ASPlusMappingWork = ",work,travail,business,assistant";

	/**
	 * STAGE and DEV both map to the dev base and the dev code pair; any other value, null
	 * included, selects production. Only the accounts, PSTN and device URLs are rebuilt.
	 */
	public void setDevEnv(ELoginEnv loginEnv) {
		if (loginEnv == ELoginEnv.STAGE || loginEnv == ELoginEnv.DEV) {
			_doubleAuthUserCode = _doubleAuthUserCodeDev;
			_doubleAuthPassCode = _doubleAuthPassCodeDev;
			_baseASPlusUrl = _baseASPlusUrlDev;
		} else {
			_doubleAuthUserCode = _doubleAuthUserCodeProd;
			_doubleAuthPassCode = _doubleAuthPassCodeProd;
			_baseASPlusUrl = _baseASPlusUrlProd;
		}
		_baseASPlusUrlAccounts = _baseASPlusUrl + "/srv/ws/v" + _baseASPlusAPIVersion + "/accounts";
		_baseASPlusUrlPSTN = _baseASPlusUrl + "/srv/ws/v" + _baseASPlusAPIVersion + "/pstn";
		_baseASPlusUrlCentrexDevice = _baseASPlusUrl + "/srv/ws/v" + _baseASPlusAPIVersion + "/sip/devices";
	}

	/**
	 * Unlike setDevEnv, STAGE gets its own base while still using the dev code pair; the same
	 * three path suffixes are appended to the chosen UCaaS base.
	 */
	public void setUcaasEnv(ELoginEnv loginEnv) {
        if (loginEnv == ELoginEnv.STAGE) {
            _doubleAuthUserCode = _doubleAuthUserCodeDev;
            _doubleAuthPassCode = _doubleAuthPassCodeDev;
            _baseASPlusUrl = _baseUcaasUrlStage;
        } else if (loginEnv == ELoginEnv.DEV) {
            _doubleAuthUserCode = _doubleAuthUserCodeDev;
            _doubleAuthPassCode = _doubleAuthPassCodeDev;
            _baseASPlusUrl = _baseUcaasUrlDev;
        } else {
            _doubleAuthUserCode = _doubleAuthUserCodeProd;
            _doubleAuthPassCode = _doubleAuthPassCodeProd;
            _baseASPlusUrl = _baseUcaasUrlProd;
        }
		_baseASPlusUrlAccounts = _baseASPlusUrl + "/srv/ws/v" + _baseASPlusAPIVersion + "/accounts";
		_baseASPlusUrlPSTN = _baseASPlusUrl + "/srv/ws/v" + _baseASPlusAPIVersion + "/pstn";
		_baseASPlusUrlCentrexDevice = _baseASPlusUrl + "/srv/ws/v" + _baseASPlusAPIVersion + "/sip/devices";
	}

	/**
	 * Returns whichever base the last environment setter chose, which may be an AS+ host or a
	 * UCaaS host.
	 */
	public String getUcaasURL() {
		return _baseASPlusUrl;
	}

	/**
	 * Checks numberToCheck against the stored "mynumber" preference, falling back to
	 * getMyPhoneNumber, and then against the validated OPNs. Comparisons are exact string equality
	 * with no formatting, so "555-1234" and "5551234" differ.
	 */
	public boolean isOneOfMyNumber(String numberToCheck) {
		String myNumber = PreferenceHelper.getInstance().getStringPreference("mynumber", null);
		if (myNumber == null) {
			myNumber = getMyPhoneNumber();
		}
		if (myNumber == null) {
			return false;
		}
		if (myNumber.equals(numberToCheck)) {
			return true;
		}
		// For "ext@company" the part after '@', the company, is compared, e.g. "101@5551234"
		// matches "5551234". For the "company,ext" form from getMyPhoneNumber the part after ',',
		// the extension, is compared, e.g. "5551234,101" matches "101".
		if (myNumber.contains("@")) {
			String splitter[] = myNumber.split("@");
			if (splitter[1].equals(numberToCheck)) {
				return true;
			}
		} else if (myNumber.contains(",")) {
			String splitter[] = myNumber.split(",");
			if (splitter[1].equals(numberToCheck)) {
				return true;
			}
		}

		// Only mOPNList is searched; numbers still waiting in mUnvalidatedOPNList do not count as
		// the user's.
		for (OPNUser user : mOPNList) {
			if (user.getOPNNumber().equals(numberToCheck)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Uploads the device address book to the account's contact list. Nothing happens unless the
	 * helper is initialised, logged in and in Centrex mode. Without READ_CONTACTS the cursor stays
	 * null, so nothing is sent and no toast is shown.
	 */
	public void syncContact(Activity activity) {
		if(!getInstance()._isInit || !getInstance().isLogedIn() || !isCentrexLogin()){
			return;
		}
		PreferenceHelper.getInstance().getStringPreference(
				"LASTSYNCCONTACTS", "");

		try {
			Cursor contactCursor = null;
			if (LifeCycleHelper	.getInstance()
					.getAppContext()
					.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
				// Stamps the sync time before the query runs, so a sync that later fails still
				// updates LASTSYNCCONTACTS.
				PreferenceHelper.getInstance().setPref("LASTSYNCCONTACTS",
						Long.toString(System.currentTimeMillis()));
				// Selects contacts with a non-empty display name and at least one phone number,
				// ordered by name with localized collation. Only the id and name columns are
				// fetched; the numbers come from PhoneHelper per contact.
				CursorLoader cursorLoader = new CursorLoader(activity,
						ContactsContract.Contacts.CONTENT_URI,
						new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
						"((" + ContactsContract.Contacts.DISPLAY_NAME
								+ " NOTNULL) AND ("
								+ ContactsContract.Contacts.DISPLAY_NAME
								+ " != '' ) AND ("
								+ ContactsContract.Contacts.HAS_PHONE_NUMBER
								+ " == 1))", null,
						ContactsContract.Contacts.DISPLAY_NAME
								+ " COLLATE LOCALIZED ASC");
				// loadInBackground runs the query synchronously on the calling thread.
				contactCursor = cursorLoader.loadInBackground();
			}
			if (contactCursor != null) {
				ArrayList<ContactEntry> userContacts = new ArrayList<ContactEntry>();
				contactCursor.moveToFirst();
				while (!contactCursor.isAfterLast()) {
					try {
						// A failure while building one entry skips that contact; a failure while
						// reading its numbers keeps the contact with no numbers set. Either way
						// the loop moves on to the next row.
						ContactEntry entry = new ContactEntry(getColumVal(contactCursor, ContactsContract.Contacts._ID));
						entry.setDisplayName(getColumVal(contactCursor,android.provider.ContactsContract.Contacts.DISPLAY_NAME));
						try {
							ArrayList<PhoneEntry> phoneNumbers = PhoneHelper.getInstance().getContactsNumbers(entry.getId());
							entry.setPhoneNumbers(phoneNumbers);
						} catch (Exception e) {
							e.printStackTrace();
						}
						userContacts.add(entry);
					} catch (Exception e) {
						e.printStackTrace();
					}
					contactCursor.moveToNext();
				}
				contactCursor.close();
				// An empty list sends nothing. The done toast appears whenever a cursor was
				// obtained, whatever syncUserContact returned or threw; only an exception outside
				// the inner catches shows the failure toast with its message.
				if (userContacts.size() > 0) {
					try {
						RESTFulHelper.getInstance().syncUserContact(userContacts);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				NotificationHelper.getInstance().toastNotify(
						getString(activity, "syncvoiceassistantsynceddone"));
			}
		} catch (Exception e) {
			NotificationHelper.getInstance().toastNotify(
					getString(activity, "syncvoiceassistantsyncedfailed")+":"+e.getMessage());
		}
		
		
	}
	
	/**
	 * Resolves a string resource by name at runtime. getIdentifier returns 0 when no such resource
	 * exists, and the literal "Not found" is then returned instead of throwing.
	 */
	public String getString(Activity activity, String stringName) {
		Resources res = activity.getResources();
		int resInt = res.getIdentifier(stringName, "string",
				activity.getPackageName());
		if (resInt == 0) {
			Log.e(TAG, "Cannot find resource String: " + stringName);
			return "Not found";
		} else {
			return activity.getResources().getString(resInt);
		}
	}

	/**
	 * colName must be in the cursor's projection: otherwise getColumnIndex returns -1 and
	 * getString(-1) fails.
	 */
	public String getColumVal(Cursor curCursor, String colName) {
		int index = curCursor.getColumnIndex(colName);
		return curCursor.getString(index);
	}

	public static RESTFulHelper getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RESTFulHelper();
		}
		return INSTANCE;
	}

    /**
     * For UCaaS accounts an id token takes precedence over email and password, and only the email
     * branch replaces _emailUcaas and _webPassword. _isInit is set only for UCaaS accounts, so
     * other account types still need one of the init methods before a query.
     */
    public void initUcaas(LoginInput input, LoginDatas datas) {
        if (datas.getAccountType() == EAccountType.UCAAS) {
            if (input.getSignin2_id_token() != null) {
                _webtokenUcaas = input.getSignin2_id_token();
            } else {
                _emailUcaas = input.getUserID();
                _webPassword = input.getPassword();
            }
            _isInit = true;
        }
        // RESIDENTIAL keeps the main number as _phoneNumber and clears the Centrex fields. Every
        // other type, UCaaS included, enters Centrex mode when the main account number is
        // non-null.
        if (datas.getAccountType() == EAccountType.RESIDENTIAL) {
            _phoneNumber = datas.getMainAccountNumber();
            _centrexCompanyNumber = null;
            _centrexExtension = null;
        } else {
            _centrexCompanyNumber = datas.getMainAccountNumber();
            _centrexExtension = datas.getExtension();
            _phoneNumber = null;
        }
    }

    /**
     * Updates only the Centrex pair; credentials, _phoneNumber and _isInit are left as they are.
     */
    public void initUcaas(LoginDatas datas) {
        _centrexCompanyNumber = datas.getMainAccountNumber();
        _centrexExtension = datas.getExtension();
    }

    /**
     * An email login starts with no company number, so isCentrexLogin stays false until a RAW
     * reply supplies callerId and extension through parseInputStream.
     */
    public void initUcaas(String email, String password) {
        _emailUcaas = email;
        _centrexCompanyNumber = null;
        _centrexExtension = null;
        _phoneNumber = null;
        _webPassword = password;
        _isInit = true;
    }

	/**
	 * Residential login: the number alone is the Basic user part, and Centrex mode is cleared.
	 */
	public void init(String rbbPhoneNumber, String password) {
        _phoneNumber = rbbPhoneNumber;
        _centrexCompanyNumber = null;
        _centrexExtension = null;
        _webPassword = password;
        _isInit = true;
    }

    /**
     * Centrex login: the Basic user part becomes "extension@company", e.g. extension "101" and
     * company "5551234" give "101@5551234".
     */
    public void init(String companyNumber, String extension, String password) {
        _centrexCompanyNumber = companyNumber;
        _centrexExtension = extension;
        _phoneNumber = extension + "@" + companyNumber;
        _webPassword = password;
        _isInit = true;
    }

    /**
     * Centrex mode gives "company,extension", e.g. "5551234,101", not the "101@5551234" form held
     * in _phoneNumber. Otherwise the residential number is returned, which may be null.
     */
    public String getMyPhoneNumber() {
        String myNumber = "";
        if (isCentrexLogin())
            myNumber = _centrexCompanyNumber + "," + _centrexExtension;
        else
            myNumber = _phoneNumber;

        return myNumber;
    }

    public String getCentrexExtension() {
        return _centrexExtension;
    }

    public String getCentrexCompanyNumber() {
        return _centrexCompanyNumber;
    }

    public String getResidentialPhoneNumber() {
		return _phoneNumber;
	}

	public boolean isCentrexLogin() {
		return _centrexCompanyNumber != null;
	}

	private String _displayName = null;

	/**
	 * Prefers the UCaaS drawer name when UCaaSHelper reports a UCaaS session, then the login
	 * data's full name. Without login data the literal "Not in loggedindata" is returned.
	 */
	public String getDisplayName() {
		if (LoginHelper.getInstance().getLoginDatas() != null) {
			if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                return UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getFullName();
            }
            return LoginHelper.getInstance().getLoginDatas().getFullName();
		} else {
			return "Not in loggedindata";
		}
	}

	/**
	 * Keeps the flag in memory and also persists it under "isForceLoggedOut".
	 */
	public void setIsForceLoggedOut(boolean on) {
		_isForceLoggedOut = on;
		PreferenceHelper.getInstance().setPref("isForceLoggedOut", on);
	}

	/**
	 * Ready means an init method has run and a login has succeeded; setLogedIn(false) clears the
	 * second part but leaves _isInit set.
	 */
	public boolean isReady() {
		return _isInit && isLogedIn();
	}
	
	/**
	 * Overwrites opnsUnvalidated.ser with the whole list through Java serialization, so OPNUser
	 * must be Serializable. Any failure is only printed, and a failure after the stream is opened
	 * leaves the file truncated or partly written.
	 */
	public void serializeUnvalidatedOPNs() {
		File rootFolderPath = LifeCycleHelper
				.getInstance().getAppContext().getFilesDir();
		ObjectOutputStream out;
		try {
			FileOutputStream fos = new FileOutputStream(new File(rootFolderPath
					+ File.separator + OPNS_UNVALIDATED_SER));
			out = new ObjectOutputStream(fos);
			out.writeObject(mUnvalidatedOPNList);
			out.close();
			fos.close();
			Log.d(TAG, "OPNs serialized");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces mOPNList from opns.ser, then merges opnsUnvalidated.ser into the unvalidated list
	 * through addUnvalidatedOPNS, which drops duplicates. Both reads share one try, so a missing
	 * opns.ser skips the merge as well. A missing file still returns true; any other failure
	 * returns false.
	 */
	public boolean deserializeOPNs() {
		File rootFolderPath = LifeCycleHelper
				.getInstance().getAppContext().getFilesDir();
		try {
			try {
				mOPNList = (ArrayList<OPNUser>) RBBUtils.readObject(new File(rootFolderPath + File.separator + OPNS_SER));
					Log.d(TAG, "OPNs deserialized");
					
					for (OPNUser opns : (ArrayList<OPNUser>) RBBUtils.readObject(new File(rootFolderPath + File.separator + OPNS_UNVALIDATED_SER))) {
						addUnvalidatedOPNS(opns);
					}
						Log.d(TAG, "Unvalidated OPNs deserialized");
					
			} catch (FileNotFoundException e) {
				Log.d(TAG,"deserializeOPNs: "+e.getMessage());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Replaces the unvalidated list wholesale, without the de-duplication of addUnvalidatedOPNS.
	 * logASPlusWithCache calls this right after deserializeOPNs, so the file's contents replace
	 * the merged list.
	 */
	public boolean deserializeUnvalidatedOPNs() {
		File rootFolderPath = LifeCycleHelper
				.getInstance().getAppContext().getFilesDir();
		try {
			try {
					mUnvalidatedOPNList = (ArrayList<OPNUser>) RBBUtils.readObject(new File(rootFolderPath + File.separator + OPNS_UNVALIDATED_SER));
						Log.d(TAG, "Unvalidated OPNs deserialized");
					
			} catch (FileNotFoundException e) {
				Log.d(TAG,"Unvalidated OPNs deserialized: file not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Same scheme as serializeUnvalidatedOPNs, applied to the validated list.
	 */
	public void serializeOPNs() {
		File rootFolderPath = LifeCycleHelper
				.getInstance().getAppContext().getFilesDir();
		ObjectOutputStream out;
		try {
			FileOutputStream fos = new FileOutputStream(new File(rootFolderPath
					+ File.separator + OPNS_SER));
			out = new ObjectOutputStream(fos);
			out.writeObject(mOPNList);
			out.close();
			fos.close();
			Log.d(TAG, "OPNs serialized");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the three settings maps in a fixed order and stops at the first failure, returning
	 * false. A missing devprov file therefore leaves the devprov and 911 maps at their previous
	 * values. Unlike the OPN loaders, a missing file counts as a failure here.
	 */
	public boolean deserializeASPlusData() {
		File rootFolderPath = LifeCycleHelper
				.getInstance().getAppContext().getFilesDir();
		try {
			_rawSettings = (HashMap<String, String>) RBBUtils.readObject(new File(rootFolderPath + File.separator + RAW_SETTINGS_SER));
			Log.d(TAG, "Raw settings deserialized");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		try {
			_devprovSettings = (HashMap<String, String>) RBBUtils.readObject(new File(rootFolderPath + File.separator + DEVPROV_SETTINGS_SER));
			Log.d(TAG, "DevProv settings deserialized");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		try {
			_911List = (HashMap<String, String>) RBBUtils.readObject(new File(rootFolderPath + File.separator + LOCS911_SER));
			Log.d(TAG, "911 locations deserialized");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

    /**
     * Only setLoggedinUCaaS changes this flag; setLogedIn(false) does not reset it.
     */
    public boolean isLoggedinUCaaS() {
        return mLoggedinUCaaS;
    }

    public void setLoggedinUCaaS(boolean loggedin) {
        mLoggedinUCaaS = loggedin;
    }

	/**
	 * Each file is deleted in its own try, so a failure on one does not stop the rest. The
	 * in-memory maps, the directory fields and the OPN files are left untouched.
	 */
	public void clearCachedElements() {
		File rootFolderPath = LifeCycleHelper.getInstance().getAppContext().getFilesDir();
		try {
			File delFile = new File(rootFolderPath + File.separator + TRIPLET_CONTACTS_SER);
			if (delFile.exists()) {
			    delFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        try {
            File delFile = new File(rootFolderPath + File.separator + TRIPLET_CONTACTS_MAP_SER);
            if (delFile.exists()) {
                delFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            File delFile = new File(rootFolderPath + File.separator + TRIPLET_CONTACTS_EXT_MAP_SER);
            if (delFile.exists()) {
                delFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
			File delFile = new File(rootFolderPath + File.separator + RAW_SETTINGS_SER);
			if (delFile.exists()) {
			    delFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			File delFile = new File(rootFolderPath + File.separator + DEVPROV_SETTINGS_SER);
			if (delFile.exists()) {
			    delFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			File delFile = new File(rootFolderPath + File.separator + LOCS911_SER);
			if (delFile.exists()) {
			    delFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the directory list, the id map and the extension map in that order inside one try, so
	 * a failure stops the remaining writes and the later files keep their older contents. A null
	 * field is written as a serialized null.
	 */
	public void serializeTripletContacts() {
		File rootFolderPath = LifeCycleHelper.getInstance().getAppContext().getFilesDir();
		ObjectOutputStream out;
		try {
			FileOutputStream fos = new FileOutputStream(new File(rootFolderPath + File.separator + TRIPLET_CONTACTS_SER));
			out = new ObjectOutputStream(fos);
			out.writeObject(mCompanyDirectory);
			out.close();
			fos.close();
			Log.d(TAG, "ContactsList serialized");
            FileOutputStream fosMap = new FileOutputStream(new File(rootFolderPath + File.separator + TRIPLET_CONTACTS_MAP_SER));
            out = new ObjectOutputStream(fosMap);
            out.writeObject(mCompanyDirectoryMap);
            out.close();
            fosMap.close();
            Log.d(TAG, "Raw settings serialized");
            FileOutputStream fosExtMap = new FileOutputStream(new File(rootFolderPath + File.separator + TRIPLET_CONTACTS_EXT_MAP_SER));
            out = new ObjectOutputStream(fosExtMap);
            out.writeObject(mCentrexExtensionMap);
            out.close();
            fosExtMap.close();
            Log.d(TAG, "Raw settings serialized");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs only while mCompanyDirectory is null, so this method never overwrites a loaded
	 * directory from disk. Each file is read in its own try; if the list file fails, the next call
	 * reads all three again.
	 */
	public void deserializeTripletContacts() {
		if (mCompanyDirectory == null) {
			File rootFolderPath = LifeCycleHelper.getInstance().getAppContext().getFilesDir();
            try {
                mCompanyDirectory = (ArrayList<ContactEntry>) RBBUtils.readObject(new File(rootFolderPath + File.separator + TRIPLET_CONTACTS_SER));
                Log.d(TAG, "Triplet Contacts deserialized");
            } catch (Exception e) {
                e.printStackTrace();
            }
			try {
                mCompanyDirectoryMap = (ConcurrentHashMap<String, ContactEntry>) RBBUtils.readObject(new File(rootFolderPath + File.separator + TRIPLET_CONTACTS_MAP_SER));
                Log.d(TAG, "Triplet Contacts Map deserialized");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mCentrexExtensionMap = (ConcurrentHashMap<String, ContactEntry>) RBBUtils.readObject(new File(rootFolderPath + File.separator + TRIPLET_CONTACTS_EXT_MAP_SER));
                Log.d(TAG, "Triplet Contacts Ext Map deserialized");
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
	}

	/**
	 * Each map gets its own try, so one failed write does not prevent the others.
	 */
	public void serializeASPlusData() {
		File rootFolderPath = LifeCycleHelper
				.getInstance().getAppContext().getFilesDir();
		ObjectOutputStream out;
		try {
			FileOutputStream fos = new FileOutputStream(new File(rootFolderPath
					+ File.separator + RAW_SETTINGS_SER));
			out = new ObjectOutputStream(fos);
			out.writeObject(_rawSettings);
			out.close();
			fos.close();
			Log.d(TAG, "Raw settings serialized");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			FileOutputStream fos = new FileOutputStream(new File(rootFolderPath
					+ File.separator + DEVPROV_SETTINGS_SER));
			out = new ObjectOutputStream(fos);
			out.writeObject(_devprovSettings);
			out.close();
			fos.close();
			Log.d(TAG, "DevProv settings serialized");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			FileOutputStream fos = new FileOutputStream(new File(rootFolderPath
					+ File.separator + LOCS911_SER));
			out = new ObjectOutputStream(fos);
			out.writeObject(_911List);
			out.close();
			fos.close();
			Log.d(TAG, "911 locations serialized");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Restores a session without the network when rawSettings.ser exists. The loaders' return
	 * values are ignored; the null check on _devprovSettings below decides whether the cache is
	 * usable.
	 */
	public boolean logASPlusWithCache() {
	    System.out.println("logASPlusWithCache");
		File rootFolderPath = LifeCycleHelper
				.getInstance().getAppContext().getFilesDir();
		File f = new File(rootFolderPath + File.separator + RAW_SETTINGS_SER);
		if(f.exists()){
			System.out.println("BEfore deserializeASPlusData");
			deserializeASPlusData();
			deserializeOPNs();
			deserializeUnvalidatedOPNs();
			System.out.println("After deserializeASPlusData");
	        // getPreference needs _devprovSettings to be loaded; without it the cache does not count.
	        if (_devprovSettings == null) {
	            return false;
	        }
	        // The devprov account number becomes _accountPK, which the directory, 911 and OPN URLs
	        // need. Login is accepted on the same two keys that queryServiceDEVPROVstd checks.
	        _accountPK = (String)getPreference(SETTINGS_VIEW.DEVPROV, "account-no");
	        if(getPreference(SETTINGS_VIEW.DEVPROV, "auth-name") != null && getPreference(SETTINGS_VIEW.DEVPROV, "sip-pw") != null){
				setLogedIn(true);
				return true;
	        }
		}
		return false;
	}

    /**
     * Derives _accountPK from the voicemail box when the login data has one: for "box@1234" it
     * takes the part after '@', "1234", and otherwise the whole value. Without login data or a box
     * the current value is kept.
     */
    public void assignAccountPK() {
	    if (LoginHelper.getInstance().getLoginDatas() == null || LoginHelper.getInstance().getLoginDatas().getVmBox() == null) {
            return;
        }
        if (LoginHelper.getInstance().getLoginDatas().getVmBox().contains("@")) {
            _accountPK = LoginHelper.getInstance().getLoginDatas().getVmBox().split("@")[1];
        } else {
            _accountPK = LoginHelper.getInstance().getLoginDatas().getVmBox();
        }
    }



	/**
	 * Centrex logins fetch RAW first, then devprov. When devprov fails the device is treated as
	 * new: a mobile id is created and devprov is tried once more. Other logins fetch devprov
	 * first, then RAW, and then require a non-empty account number and a loaded 911 list.
	 * BadLoginException is rethrown in both paths.
	 */
	public boolean tryLoginToASPlus() throws Exception {
	    System.out.println("tryLoginToASPlus");
		
		if(isCentrexLogin()){
			
			long d = System.currentTimeMillis();
			try {
				// A BadLoginException, raised by queryASPlus on a 401 or 404, ends the login at
				// once. Other failures whose message carries the unauthorized marker from the
				// error body become BadLoginException; anything else returns false.
				queryServiceRAW();
			} catch (BadLoginException e) {
				throw e;
			} catch (Exception e) {
				if(e.getMessage() != null && e.getMessage().contains("name=\"unauthorized\"")){
					throw new BadLoginException();
				}
				e.printStackTrace();
				return false;
			}
			System.out.println("Perfs queryServiceRAW " + (System.currentTimeMillis()-d));
			try {
				d = System.currentTimeMillis();
				// Any devprov failure, including a missing auth-name or sip-pw, is routed by this
				// throw to the catch below, which treats it as a first login.
				if(!queryServiceDEVPROVstd()){
					throw new Exception("Error DevProv");
				}
				System.out.println("Perfs queryServiceDEVPROVstd " + (System.currentTimeMillis()-d));
				
				_accountPK = (String)getPreference(SETTINGS_VIEW.DEVPROV, "account-no");
				
				long d2 = System.currentTimeMillis();
				getCompanyDirectory();
				System.out.println("Perfs getCentrexCompanyDirectory " + (System.currentTimeMillis()-d2));
				return true;
			} catch (Exception e1) {
				e1.printStackTrace();
				// First time login -> create phone on RBB
				try {
					// -> create mobile id
					new Thread(new Runnable() {
						// Runs the PUT on a new thread; a read timeout is ignored and any other
						// error is only printed.
						public void run() {
							try {
								createCentrexMobIDonASPlus();
							} catch (SocketTimeoutException e) {
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
					}).start();
					// wait 2 sec
					Thread.sleep(2000);
					// -> login
					// The retry runs after a fixed 2 s pause whether or not the PUT has finished.
					// The PUT result is never checked.
					if(queryServiceDEVPROVstd()){
						_accountPK = (String)getPreference(SETTINGS_VIEW.DEVPROV, "account-no");
						getCompanyDirectory();
						return true;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return false;
		} else {
			try {
				 
				// Devprov must succeed before RAW is fetched. _accountPK must be non-empty because
				// get911Locations builds its URL from it.
				if(queryServiceDEVPROVstd()) {
					queryServiceRAW();
					_accountPK = (String)getPreference(SETTINGS_VIEW.DEVPROV, "account-no");
					if(_accountPK!=null && !_accountPK.equalsIgnoreCase("")){
						if(get911Locations()){
							return true;
						}
					}
				}
				return false;
				
			} catch(BadLoginException e){
				throw e;
			} catch (Exception e) {
				Log.d(TAG, "query failed", e);
				Log.d(TAG, e.toString());
				// Same mapping as in the Centrex branch: an unauthorized marker in the message
				// becomes BadLoginException, and other failures return false.
				if(e.getMessage() != null && e.getMessage().contains("name=\"unauthorized\"")){
					throw new BadLoginException();
				}else return false;
			}
		}
		
	}

	/**
	 * Chooses the devprov URL by precedence: email login, then Centrex, then residential. The
	 * Centrex form prefixes the extension with "x" and adds the device id, e.g. company "5551234"
	 * and extension "101" give ".../sip/devices/<device
	 * id>/mobile?account=5551234&user=x101&view=devprov&fmt=xml".
	 */
	private String getDevProvURL() {
	    if (_emailUcaas != null) {
	        return _baseASPlusUrlCentrexDevice + "/" + PhoneHelper.getInstance().getDeviceId() + "/apps?user=" + _emailUcaas
                + "&view=devprov&fmt=xml";
        } else if (isCentrexLogin()) {
			return _baseASPlusUrlCentrexDevice + "/" + PhoneHelper.getInstance().getDeviceId() + "/mobile?account=" + _centrexCompanyNumber + "&user=x" + _centrexExtension + "&view=devprov&fmt=xml";
		} else {
            return _baseASPlusUrlPSTN + "/" + _phoneNumber + "/account?view=devprov&fmt=xml";
        }
	}

	/**
	 * The locale's language code is tested with contains("fr"), so a French default gives "fr-CA"
	 * and every other language gives "en-CA". The same email, Centrex, residential precedence as
	 * getDevProvURL applies, with the extension again prefixed by "x".
	 */
	private String getServiceRAWURL() {
		String lang = null;
		if(Locale.getDefault().getLanguage().toLowerCase().contains("fr")){
			lang = "fr-CA";
		} else {
			lang = "en-CA";
		}
        if (_emailUcaas != null) {
            return _baseASPlusUrlPSTN + "/" + _centrexCompanyNumber + "/apps?user=" + _emailUcaas + "&fmt=xml&loc=" + lang;
        }else if (isCentrexLogin()) {
			return _baseASPlusUrlPSTN + "/" + _centrexCompanyNumber + "/account/users/x" + _centrexExtension + "?fmt=xml"+"&loc="+lang;
		} else {
		    return _baseASPlusUrlPSTN + "/" + _phoneNumber + "/account?view=raw&fmt=xml"+"&loc="+lang;
        }
	}
	
	/**
	 * Same three-way precedence; the Centrex form targets user "x<extension>" under the company
	 * number.
	 */
	private String getContactSyncURL() {
        if (_emailUcaas != null) {
            return _baseASPlusUrlPSTN + "/" + _centrexCompanyNumber + "/apps/contacts?user=" + _emailUcaas + "&fmt=xml";
        }else if (isCentrexLogin()) {
			return _baseASPlusUrlPSTN + "/" + _centrexCompanyNumber + "/account/users/x" + _centrexExtension + "/contacts" + "?fmt=xml";
		} else {
			return _baseASPlusUrlPSTN + "/" + _phoneNumber + "/contacts?fmt=xml";
		}
	}
	
	/**
	 * Built from _accountPK, which a login, the cache or assignAccountPK sets; it is null before
	 * that and again after setLogedIn(false).
	 */
	private String getCentrexDirectoryURL() {
		return _baseASPlusUrlAccounts + "/" + _accountPK + "/users?include=opns&fmt=json";
	}
	
	private String getCentrexCreateMobIDURL() {
		return _baseASPlusUrlCentrexDevice + "/" + PhoneHelper.getInstance().getDeviceId() + "/mobile?account=" + _centrexCompanyNumber + "&user=x" + _centrexExtension + "&fmt=xml";
	}
	
	private String get911listURL() {
		return _baseASPlusUrlAccounts + "/" + _accountPK + "/alis?fmt=xml";
	}

	/**
	 * location is an id, not a caption, and it is URL-encoded, e.g. "A B" becomes "A+B".
	 */
	private String getSave911listURL(String location) throws Exception {
		return _baseASPlusUrlAccounts + "/" + _accountPK + "/alis?current="
				+ URLEncoder.encode(location, "UTF-8") + "&fmt=xml";
	}

	/**
	 * Requires a prior init call. The reply replaces the devprov map, and a true result and the
	 * logged-in flag come only when both "auth-name" and "sip-pw" are present. HTTP failures
	 * propagate from queryASPlus, with 401 and 404 as BadLoginException.
	 */
	public boolean queryServiceDEVPROVstd() throws Exception {
		if (_isInit) {
		String url = getDevProvURL();
        String reply = queryASPlus(ASPLUS_METHOD.GET, url);
		 parseInputStream(reply, SETTINGS_VIEW.DEVPROV);

			if(getPreference(SETTINGS_VIEW.DEVPROV, "auth-name") != null && getPreference(SETTINGS_VIEW.DEVPROV, "sip-pw") != null){
				setLogedIn(true);
				return true;
			}
			return false;
		} else {
			throw new Exception(
					"REST client must be initiated before sending a query.");
		}
	}

	/**
	 * Unlike devprov, the RAW reply is merged into the existing map, so keys missing from a later
	 * reply keep their old values. The method returns true whenever no exception is thrown.
	 */
	public boolean queryServiceRAW() throws Exception {
		if (_isInit) {
			String result = queryASPlus(ASPLUS_METHOD.GET, getServiceRAWURL());
			parseInputStream(result, SETTINGS_VIEW.RAW);
			return true;
		} else {
			throw new Exception(
					"REST client must be initiated before sending a query.");
		}
	}
	
	/**
	 * mCompanyDirectoryMap is keyed by "x" + extension plus the voicemail key "x*98";
	 * mCentrexExtensionMap is keyed by the bare extension and has no voicemail entry. Each
	 * directory load replaces both with new maps.
	 */
	ConcurrentHashMap<String, ContactEntry> mCompanyDirectoryMap = null;
	ConcurrentHashMap<String, ContactEntry> mCentrexExtensionMap = null;
	ArrayList<ContactEntry> mCompanyDirectory = null;
	
	/**
	 * id is a directory key such as "x101" or "x*98". A null id, an unknown id or an unloaded map
	 * gives null.
	 */
	public ContactEntry getCompanyContactByID(String id) {
		if (mCompanyDirectoryMap == null) {
			getCompanyDirectory();
		}
		if (id != null && mCompanyDirectoryMap != null) {
			return mCompanyDirectoryMap.get(id);
		} else {
			return null;
		}
	}

    /**
     * Requires LoginHelper to hold login data, because its account type is read without a null
     * check. UCaaS accounts build the directory from UCaaSHelper's list, Centrex accounts call
     * loadCentrexCompanyDirectory, and other account types change nothing.
     */
    public void loadCompanyDirectory() {
        System.out.println("loadCompanyDirectory");
        if (LoginHelper.getInstance().getLoginDatas().getAccountType() == EAccountType.UCAAS) {
            System.out.println("   if (LoginHelper.getInstance().getLoginDatas().getAccountType() == EAccountType.UCAAS) {");
            UCaaSDirectory directory = UCaaSHelper.getInstance().loadUCaaSContactsDirectory();
            try {
                ArrayList<ContactEntry> companyDirectory = new ArrayList<ContactEntry>();
                ConcurrentHashMap<String, ContactEntry> companyDirectoryMap = new ConcurrentHashMap<String, ContactEntry>();
                // The extension map is replaced before the loop, while the list and id map are
                // swapped in only at the end. A failure mid-loop therefore leaves a partly filled
                // extension map beside the previous list and id map.
                mCentrexExtensionMap = new ConcurrentHashMap<String, ContactEntry>();
                try {
                    if(directory != null) {
                        try {
                            for ( UCaaSContact user : directory.getUsers() ) {
                                // Each user becomes an entry with id "x" + extension and a name of
                                // first + " " + last, e.g. extension "101" with names "A" and "B"
                                // gives id "x101" named "A B". Its first number is the extension,
                                // with the company label and the flag true.
                                UCaaSContactEntry newContactEntry = new UCaaSContactEntry("x" + user.getExtension() , user.getFirstName() + " "+user.getLastName(),
                                        new PhoneEntry(user.getExtension(), LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.label_company_desc), true));

                                newContactEntry.setFamilyName(user.getLastName());
                                newContactEntry.setGivenName(user.getFirstName());
                                newContactEntry.setRole(user.getRole());
                                newContactEntry.setCompanyName(user.getCompanyName());
                                newContactEntry.setUCaaSID(user.getUserID());
                                // Email and mobile are added only when non-empty; the mobile gets
                                // the fixed label "Mobile".
                                if (user.getEmail() != null && !user.getEmail().isEmpty()) {
                                    newContactEntry.addEmail(new EmailEntry(user.getEmail()));
                                }
                                if (user.getMobile() != null && !user.getMobile().isEmpty()) {
                                    newContactEntry.addPhoneNumber(new PhoneEntry(user.getMobile(), "Mobile"));
                                }
                                companyDirectory.add(newContactEntry);
                                companyDirectoryMap.put("x" + user.getExtension() , newContactEntry);
                                mCentrexExtensionMap.put(user.getExtension() , newContactEntry);
                            }
                            //SPECIFIC VOICEMAIL ENTRY
                            ContactEntry newContactEntry = new ContactEntry("x*98", LifeCycleHelper.getInstance().getAppContext().getString(R.string.voicemail),
                                    new PhoneEntry("*98", LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.label_company_desc), true));
                            // Voicemail is added after all users, under id "x*98" with number
                            // "*98", so it is the last list entry. It goes into the id map only,
                            // not the extension map.
                            companyDirectory.add(newContactEntry);
                            companyDirectoryMap.put("x*98" , newContactEntry);
                            // The fields are replaced only after the whole list is built, and the
                            // three cache files are written only on this success path.
                            mCompanyDirectoryMap = companyDirectoryMap;
                            mCompanyDirectory = companyDirectory;
                            serializeTripletContacts();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        // With no UCaaS directory, the list and id map become empty and nothing is
                        // written to disk.
                        mCompanyDirectory = new ArrayList<ContactEntry>();
                        mCompanyDirectoryMap = new ConcurrentHashMap<String, ContactEntry>();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (LoginHelper.getInstance().getLoginDatas().getAccountType() == EAccountType.CENTREX) {
            loadCentrexCompanyDirectory();
        }
    }

	public ArrayList<ContactEntry> getCompanyDirectory() {
		return mCompanyDirectory;
	}

    boolean _getInProgresscentrexDirectory  = false;

    /**
     * The flag makes overlapping calls return at once, without loading or waiting. The reply is a
     * JSON object whose values are user objects; their keys are ignored, and each user yields an
     * entry keyed by "x" + its "ext".
     */
    public void loadCentrexCompanyDirectory() {
        if (!_getInProgresscentrexDirectory) {
            _getInProgresscentrexDirectory = true;
            try {
                ArrayList<ContactEntry> companyDirectory = new ArrayList<ContactEntry>();
                ConcurrentHashMap<String, ContactEntry> companyDirectoryMap = new ConcurrentHashMap<String, ContactEntry>();
                mCentrexExtensionMap = new ConcurrentHashMap<String, ContactEntry>();
                try {
                    // A 401 or 404 surfaces here as BadLoginException and is caught below like any
                    // other failure, leaving the previous directory in place.
                    String reply = queryASPlus(ASPLUS_METHOD.GET, getCentrexDirectoryURL());
                    JSONObject obj = new JSONObject(reply);
                    Iterator<String> keysJsonItr = obj.keys();
                    Object key;
                    while (keysJsonItr.hasNext()) {
                        key = keysJsonItr.next();
                        JSONObject objObject = obj.getJSONObject(key.toString());
                        // optString returns "" for a missing field, so a user without "ext" gets
                        // id "x", and the name is built from whatever name parts exist, e.g. " B"
                        // when only familyName is set.
                        String extension = objObject.optString("ext");
                        String familyName = objObject.optString("familyName");
                        String givenName = objObject.optString("givenName");
                        ContactEntry newContactEntry = new ContactEntry("x" + extension , givenName + " "+familyName,
                                new PhoneEntry(extension, LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.label_company_desc), true));
                        newContactEntry.setFamilyName(familyName);
                        newContactEntry.setGivenName(givenName);
                        JSONArray phoneNumbers = objObject.optJSONArray("opns");
                        if (phoneNumbers != null) {
                            for (int i = 0; i < phoneNumbers.length(); i++) {
                                JSONObject pn = phoneNumbers.getJSONObject(i);
                                String label = pn.optString("label");
                                String number = pn.optString("pn");
                                // Each OPN becomes an extra number with its own label and the flag
                                // false, placed after the extension entry that carries true.
                                newContactEntry.getPhoneNumbers().add(new PhoneEntry(number, label, false));
                            }
                        }
                        companyDirectory.add(newContactEntry);
                        companyDirectoryMap.put("x" + extension , newContactEntry);
                        //Ext Map similar but with exten not prepended by 'x'
                        mCentrexExtensionMap.put(extension , newContactEntry);
                    }
                    //SPECIFIC VOICEMAIL ENTRY
                    ContactEntry newContactEntry = new ContactEntry("x*98", LifeCycleHelper.getInstance().getAppContext().getString(R.string.voicemail),
                            new PhoneEntry("*98", LifeCycleHelper.getInstance().getAppContext().getResources().getString(R.string.label_company_desc), true));
                    companyDirectory.add(newContactEntry);
                    companyDirectoryMap.put("x*98" , newContactEntry);
                    mCompanyDirectoryMap = companyDirectoryMap;
                    mCompanyDirectory = companyDirectory;
                    // The flag is cleared on every exit: before the disk write on success, and in
                    // both catch blocks on failure, so a failed load does not block the next call.
                    _getInProgresscentrexDirectory = false;
                    serializeTripletContacts();
                } catch (Exception e) {
                    _getInProgresscentrexDirectory = false;
                    e.printStackTrace();
                }
            } catch (Exception e) {
                _getInProgresscentrexDirectory = false;
                e.printStackTrace();
            }
        }
    }

	/**
	 * Re-fetches RAW and merges it into _rawSettings; a non-empty result also runs
	 * saveUserSettingsToPhone.
	 */
	public void refreshAccountSettings() throws Exception {
		queryServiceRAW();
	}
	
	/**
	 * Sends a PUT without a body to the device's mobile URL. The reply text is discarded, so only
	 * an exception signals failure.
	 */
	private void createCentrexMobIDonASPlus() throws Exception {
		queryASPlus(ASPLUS_METHOD.PUT, getCentrexCreateMobIDURL());
	}
	
	public boolean refresh911List() throws Exception {
		return get911Locations();
	}

	/**
	 * Centrex logins return false without sending a request. Otherwise the reply is merged into
	 * _911List as caption-to-id entries plus a "current" entry.
	 */
	public boolean get911Locations() throws MalformedURLException,
			UnsupportedEncodingException, IOException, Exception {
		if (!isCentrexLogin()) {
			if (_isInit) {
				String reply = queryASPlus(ASPLUS_METHOD.GET,
						get911listURL());
				parseInputStream(reply, SETTINGS_VIEW._911);
				return true;
			} else {
				throw new Exception(
						"REST client must be initiated before sending a query.");
			}
		} else {
			return false;
		}
	}
	
	/**
	 * location is a caption as stored by parseInputStream; its id is looked up and sent. For a map
	 * {"Office" -> "7"}, save911Location("Office") PUTs current=7, and the reply is parsed back
	 * into the map, refreshing "current". An unknown caption or a null map throws before any
	 * request.
	 */
	public boolean save911Location(String location) throws Exception {
		if (_isInit) {
			String locationId = null;
			if (_911List != null && _911List.get(location) != null) {
				locationId = _911List.get(location);
			}
			if (locationId == null) {
				throw new Exception("Can't find 911list mapping to set:"
						+ location);
			}

			String result = queryASPlus(ASPLUS_METHOD.PUT,
					getSave911listURL(locationId));
			parseInputStream(result, SETTINGS_VIEW._911);
			return true;
		} else {
			throw new Exception(
					"REST client must be initiated before sending a query.");
		}
	}

	
	/**
	 * Scans the XML reply with regular expressions rather than a parser. Each pattern uses a
	 * greedy ".+", and since "." stops at line breaks, each match covers at most one line.
	 * Splitting a match on double quotes then puts the first quoted value at index 1 and the
	 * second at index 3.
	 */
	private void parseInputStream(String currentSettings, SETTINGS_VIEW settingsView) throws ParserConfigurationException,
			SAXException, IOException {
	    System.out.println("settingsView:"+settingsView);
		String source = currentSettings;
		String pattern = null;
		String[] parsed;
		String matched;
		String current = null;

		_displayName = null;

		HashMap<String, String> hashMap = new HashMap<String, String>();

		if (settingsView == SETTINGS_VIEW._911) {
			// Takes the id of the currently selected location, e.g. current="7" splits into
			// ["current=", "7"].
			pattern = "current=\"(.+)\"";
			Matcher matcher = Pattern.compile(pattern).matcher(source);
			if (matcher.find()) {
				parsed = matcher.group().split("\"");
				current = parsed[1];
			}

			// For id="7" caption="Office" the split gives id "7" at index 1 and caption "Office"
			// at index 3. The map stores caption to id, so two locations with the same caption
			// keep only the later id.
			pattern = "id=\"(.+)\" caption=\"(.+)\"";
			matcher = Pattern.compile(pattern).matcher(source);

			while (matcher.find()) {
				matched = matcher.group();
				parsed = matched.split("\"");
				hashMap.put(replaceEscapedChars(parsed[3]), parsed[1]);
				// When the entry's id equals the current one, "current" maps to that caption, so
				// getPreference with SETTINGS_VIEW._911 and "current" returns the selected
				// location's caption.
				if (current != null && current.equals(parsed[1])) {
					hashMap.put("current", replaceEscapedChars(parsed[3]));
				}
			}
		} else {

			// For name="lang" value="fr" the key is "lang" and the value "fr"; only values are
			// unescaped. A value="" with no later quote on the line does not match, so that key is
			// left out rather than stored empty.
			pattern = "name=\"(.+)\" value=\"(.+)\"";
			Matcher matcher = Pattern.compile(pattern).matcher(source);
			// Check all occurrences
			while (matcher.find()) {
				matched = matcher.group();
				parsed = matched.split("\"");
				hashMap.put(parsed[1], replaceEscapedChars(parsed[3]));
			}
		}

		switch (settingsView) {

		// RAW merges into the existing map. "lang" is renamed "preferredLanguage" after the merge,
		// so a reply carrying "lang" overwrites an earlier "preferredLanguage".
		case RAW:
			if (_rawSettings != null) {
				_rawSettings.putAll(hashMap);
			} else {
				_rawSettings = hashMap;
			}
			if (_rawSettings.isEmpty()) {
				Log.e(TAG, "No settings were retreived.");
			} else {
				if(_rawSettings.containsKey("lang")){
					_rawSettings.put("preferredLanguage", _rawSettings.get("lang"));
					_rawSettings.remove("lang");
				}
				// For an email login the reply supplies the company number and extension. This
				// makes isCentrexLogin true and changes _phoneNumber to "extension@company", the
				// Basic user part of every later request. If only one key is present, the other
				// keeps its current value, which may be null.
				if (_emailUcaas != null){
					if (_rawSettings.containsKey("callerId")){
						_centrexCompanyNumber = _rawSettings.get("callerId");
					}
					if (_rawSettings.containsKey("extension")){
						_centrexExtension = _rawSettings.get("extension");
					}
					_phoneNumber = _centrexExtension + "@" + _centrexCompanyNumber;
                }
				// Runs only when the merged map is non-empty.
				saveUserSettingsToPhone();
			}
			break;
		// DEVPROV replaces the map's contents, so keys absent from the new reply disappear; an
		// existing map object is kept and refilled.
		case DEVPROV:
			if (_devprovSettings != null) {
				_devprovSettings.clear();
				_devprovSettings.putAll(hashMap);
			} else {
				_devprovSettings = hashMap;
			}
			if (_devprovSettings.isEmpty()) {
				Log.e(TAG, "No settings were retreived.");
			}
			break;
		case _911:
			if (_911List != null) {
				_911List.putAll(hashMap);
			} else {
				_911List = hashMap;
			}
			if (_911List.isEmpty()) {
				Log.e(TAG, "No settings were retreived.");
			}
			break;
		}
	}

	/**
	 * Calls the one-argument PreferenceHelper.setPref for fifteen account keys, the same keys as
	 * _prefToRest minus "_911List". It runs after every RAW parse that leaves a non-empty map.
	 */
	public void saveUserSettingsToPhone() {
		Log.d(TAG, "saveUserSettingsToPhone called");
			Log.d(TAG, "Saving settings to phone");

			PreferenceHelper.getInstance().setPref("telCallFwdMode");
			PreferenceHelper.getInstance().setPref("telCallFwdNumber");
			PreferenceHelper.getInstance().setPref("telRingCountFwd");
			PreferenceHelper.getInstance().setPref("telDoNotDisturb");

			PreferenceHelper.getInstance().setPref("telCallFwdOnFailureEnabled");
			PreferenceHelper.getInstance().setPref("telCallFwdOnFailureNumber");
			PreferenceHelper.getInstance().setPref("telDisableTelephoneAnswering");

			PreferenceHelper.getInstance().setPref("forwardingEmailAddress");
			PreferenceHelper.getInstance().setPref("forwardVmToEmail");
			PreferenceHelper.getInstance().setPref("telRingCount");

			PreferenceHelper.getInstance().setPref("telBlockLongDistance");
			PreferenceHelper.getInstance().setPref("telBlockInternational");
			PreferenceHelper.getInstance().setPref("telBlockDirectoryAssistance");

			PreferenceHelper.getInstance().setPref("preferredLanguage");
			PreferenceHelper.getInstance().setPref("timeZone");
	}
	
	public ArrayList<OPNUser> getMyOPNS() {
		return mOPNList;
	}
	
	/**
	 * Adds opn unless a listed number is equal after RBBUtils.formatPhoneNumber, or its own number
	 * is null, empty, or one for which formatPhoneNumber returns null. This method writes nothing
	 * to disk; serializeUnvalidatedOPNs does that.
	 */
	public ArrayList<OPNUser> addUnvalidatedOPNS(OPNUser opn) {
		boolean opnExist = false;
		for (OPNUser opnU : mUnvalidatedOPNList) {
			if (opnU.getOPNNumber() != null && RBBUtils.formatPhoneNumber(opnU.getOPNNumber()).equals(
					RBBUtils.formatPhoneNumber(opn.getOPNNumber()))) {
				opnExist = true;
				break;
			}
		}
		if (!opnExist && opn.getOPNNumber() != null && !opn.getOPNNumber().isEmpty()) {
			if (RBBUtils.formatPhoneNumber(opn.getOPNNumber()) != null) {
			    mUnvalidatedOPNList.add(opn);
			}
		}
		return mUnvalidatedOPNList;
	}
	
	public ArrayList<OPNUser> getUnvalidatedOPNS() {
		return mUnvalidatedOPNList;
	}
	
	/**
	 * The list is cleared before the request, so any failure leaves it empty, and serializeOPNs
	 * then writes the list to disk in every case. Centrex accounts read the user's own OPNs under
	 * "x" + extension; other accounts read the account's OPNs.
	 */
	public void synchronizeOPNNumbers() {
		mOPNList.clear();
		String query; 
		if(isCentrexLogin()){
//			/accounts/{accountID}/users/{userID}/opns
			query = _baseASPlusUrlAccounts + "/" + _accountPK + "/users/"+"x"+_centrexExtension+"/opns";
		} else {
//			/accounts/{accountID}/opns
			query = _baseASPlusUrlAccounts + "/" + _accountPK + "/opns";
		}
		try {
			String result = queryASPlus(ASPLUS_METHOD.GET, query);
			JSONObject jObj = new JSONObject(result);
			JSONArray jsonArray = jObj.getJSONArray("opns");
			for (int i = 0; i < jsonArray.length(); i++){
				JSONObject first = jsonArray.getJSONObject(i);         
				// "pk" and "pn" are required and "label" is optional. A missing required field
				// throws, which ends the loop and keeps the entries read so far.
				String pk = first.getString("pk");
				String label = first.optString("label");
				String pn = first.getString("pn");
				OPNUser opn = new OPNUser(pk, label, pn);
				mOPNList.add(opn);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		serializeOPNs();
	}
	
	/**
	 * POSTs to the job's "/action" path with no body. The return carries no data: "" means a 200
	 * or 201 reply and null means any failure, which is how verifyOPN reads it.
	 */
	public String commitOPN(String currentJob) {
		try {
			URL url = new URL(currentJob + "/action");
			
			HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
			httpsURLConnection.setReadTimeout(5000);
			httpsURLConnection.setHostnameVerifier(DO_VERIFY);
			httpsURLConnection.setRequestMethod(ASPLUS_METHOD.POST.toString());
			httpsURLConnection.setUseCaches(false);
			httpsURLConnection.setRequestProperty("Authorization", "Basic " + basicAuthorization());
			DataInputStream inputStream = new DataInputStream(
					httpsURLConnection.getInputStream());
			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
			// The body is read to the end and discarded.
			int code = httpsURLConnection.getResponseCode();
			httpsURLConnection.getHeaderField("Location");

			if (code == HttpsURLConnection.HTTP_OK || code == HttpsURLConnection.HTTP_CREATED) {
				byte[] buffer = new byte[4096];
				try {
					int length = 0;
					while ((length = inputStream.read(buffer)) != -1) {
						byteArray.write(buffer, 0, length);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				byteArray.close();
				inputStream.close();
				Log.d(TAG,
						"Encoding: "
								+ httpsURLConnection.getHeaderFields()
										.toString());
			} else {
				String content = null;
				try {
					content = new String(byteArray.toByteArray(), "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.e(TAG, currentJob + " Error(" + String.valueOf(code)
						+ "): " + httpsURLConnection.getResponseMessage()
						+ (content == null ? "" : content));
				throw new Exception("Error(" + String.valueOf(code) + "): "
						+ httpsURLConnection.getResponseMessage()
						+ (content == null ? "" : content));
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return "";
	}

	/**
	 * Sends a DELETE for the given pk. getResponseCode is what sends the request, and its value is
	 * not compared. The method returns false on every path.
	 */
	public boolean deleteOPN(String opnPK) {

		try {
			String query; 
			if(isCentrexLogin()){
				query = _baseASPlusUrlAccounts + "/" + _accountPK + "/users/"+"x"+_centrexExtension+"/opns/?pk="+opnPK;
			} else {
				query = _baseASPlusUrlAccounts + "/" + _accountPK + "/opns/?pk="+opnPK;
			}
			URL url = new URL(query);
			
			HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
			httpsURLConnection.setReadTimeout(5000);
			httpsURLConnection.setHostnameVerifier(DO_VERIFY);
			httpsURLConnection.setRequestMethod(ASPLUS_METHOD.DELETE.toString());
			httpsURLConnection.setUseCaches(false);
			httpsURLConnection.setRequestProperty("Authorization", "Basic " + basicAuthorization());
			httpsURLConnection.getResponseCode();
			httpsURLConnection.getHeaderField("Location");
			
			
			Log.d(TAG,
					"Encoding: "
							+ httpsURLConnection.getHeaderFields()
									.toString());
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}


	/**
	 * POSTs to the job's "/challenge" path with a 50 s read timeout, longer than the 5 s used
	 * elsewhere. The result is true only when the body is exactly "true" with no whitespace; any
	 * other body, status or exception gives false.
	 */
	public boolean challengeOPN() {
		try {
			URL url = new URL(mCurrentJobUrl + "/challenge");
			HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
			httpsURLConnection.setReadTimeout(50000);
			httpsURLConnection.setHostnameVerifier(DO_VERIFY);
			httpsURLConnection.setRequestMethod(ASPLUS_METHOD.POST.toString());
			httpsURLConnection.setUseCaches(false);
			httpsURLConnection.setRequestProperty("Authorization", "Basic " + basicAuthorization());
			DataInputStream inputStream = new DataInputStream(
					httpsURLConnection.getInputStream());
			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
			int code = httpsURLConnection.getResponseCode();
			httpsURLConnection.getHeaderField("Location");
			if (code == HttpsURLConnection.HTTP_OK || code == HttpsURLConnection.HTTP_CREATED) {
				byte[] buffer = new byte[4096];
				try {
					int length = 0;
					while ((length = inputStream.read(buffer)) != -1) {
						byteArray.write(buffer, 0, length);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				inputStream.close();
				Log.d(TAG,
						"Encoding: "
								+ httpsURLConnection.getHeaderFields()
										.toString());
				String result = new String(byteArray.toByteArray(), "UTF-8");
				byteArray.close();
				System.out.println("OPN RESULT CHALLE");
				if (result.equals("true")) {
					return true;
				} else {
					return false;
				}
			} else {
				String content = null;
				try {
					content = new String(byteArray.toByteArray(), "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				byteArray.close();
				Log.e(TAG,
						mCurrentJobUrl + " Error(" + String.valueOf(code)
								+ "): "
								+ httpsURLConnection.getResponseMessage()
								+ (content == null ? "" : content));
				throw new Exception("Error("
						+ String.valueOf(code)
						+ "): "
						+ httpsURLConnection.getResponseMessage()
						+ (content == null ? "" : content));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Removes the first entry whose number equals opnNumber exactly, without the formatting that
	 * addUnvalidatedOPNS applies, then rewrites the file even when nothing was removed. opnNumber
	 * must be non-null.
	 */
	public void deleteTemporaryOPN(String opnNumber) {
		Iterator<OPNUser> iter = mUnvalidatedOPNList.iterator();
		while (iter.hasNext()) {
		    if (opnNumber.equals(iter.next().getOPNNumber())) {
		        iter.remove();
		        break;
		    }
		}
		serializeUnvalidatedOPNs();
	}

	/**
	 * Sends the user's answer for the current job. A 200 reply commits the job through commitOPN
	 * and returns whether the commit succeeded; 406 and every other code return false.
	 */
	public boolean verifyOPN(String response) {
		try {
			URL url = new URL(mCurrentJobUrl + "/verification");
			
			HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
			httpsURLConnection.setReadTimeout(5000);
			httpsURLConnection.setHostnameVerifier(DO_VERIFY);
			httpsURLConnection.setRequestMethod(ASPLUS_METHOD.PUT.toString());
			httpsURLConnection.setUseCaches(false);
			httpsURLConnection.setRequestProperty("Authorization", "Basic " + basicAuthorization());
			httpsURLConnection.setDoOutput(true);
			
			OutputStream outputStream = httpsURLConnection.getOutputStream();
			// The answer is written as given, without URL-encoding, in the platform's default
			// charset.
			outputStream.write(("answer="+response).getBytes());
			outputStream.flush();
			outputStream.close();
			int code = httpsURLConnection.getResponseCode();
			
			if (code == HttpsURLConnection.HTTP_OK) {
				return commitOPN(mCurrentJobUrl) != null;
			} else if (code == HttpsURLConnection.HTTP_NOT_ACCEPTABLE) {
				return false;
			} else {
				Log.d(TAG, "Encoding: "+httpsURLConnection.getHeaderFields().toString());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Starts OPN validation. The job URL from the Location header is stored in mCurrentJobUrl,
	 * and challengeOPN and verifyOPN then act on that job. On failure an empty string is returned
	 * and the stored job is left as it was.
	 */
	public String createOPN(String nationalNumber, String name) {
		String query; 
		if(isCentrexLogin()){
			query = _baseASPlusUrlAccounts + "/" + _accountPK + "/users/"+"x"+_centrexExtension+"/opns/jobs";
		} else {
			query = _baseASPlusUrlAccounts + "/" + _accountPK + "/opns/jobs";
		}
		String currentJob = "";
		try {
			// Only the label is URL-encoded; the number is sent as passed.
			currentJob = postOPNJob(query, "phoneNo="+nationalNumber + "&label="+URLEncoder.encode(name, "UTF-8"));
			// postOPNJob returns the Location header, which is null when the reply has none; that
			// null then becomes the current job.
			mCurrentJobUrl = currentJob;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentJob;
	}

	/**
	 * POSTs a form body and, on 200 or 201, reads and discards the body and returns the reply's
	 * Location header. Any other outcome throws, and the caller decides how to report it.
	 */
	private String postOPNJob(String rawQuery, String parameter) throws Exception {
		URL url = new URL(rawQuery);
		
		HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
		httpsURLConnection.setReadTimeout(5000);
		httpsURLConnection.setHostnameVerifier(DO_VERIFY);
		httpsURLConnection.setRequestMethod(ASPLUS_METHOD.POST.toString());
		httpsURLConnection.setUseCaches(false);
		httpsURLConnection.setRequestProperty("Authorization", "Basic " + basicAuthorization());
		httpsURLConnection.setDoOutput(true);

		OutputStream outputStream = httpsURLConnection.getOutputStream();
		outputStream.write(parameter.getBytes());
		outputStream.flush();
		outputStream.close();

		DataInputStream inputStream = new DataInputStream(
				httpsURLConnection.getInputStream());
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		int code = httpsURLConnection.getResponseCode();
		byte[] buffer = new byte[4096];

		String rawLocation = httpsURLConnection.getHeaderField("Location");
		if (code == HttpsURLConnection.HTTP_OK || code == HttpsURLConnection.HTTP_CREATED) {
			try {
				int length = 0;
				while ((length = inputStream.read(buffer)) != -1) {
					byteArray.write(buffer, 0, length);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			byteArray.close();
			inputStream.close();
			Log.d(TAG,
					"Encoding: "
							+ httpsURLConnection.getHeaderFields()
									.toString());

			return rawLocation;
		} else {
			String content = null;
			try {
				content = new String(byteArray.toByteArray(), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			byteArray.close();

			Log.e(TAG, rawQuery + " Error(" + String.valueOf(code) + "): "
					+ httpsURLConnection.getResponseMessage()
					+ (content == null ? "" : content));
			throw new Exception("Error(" + String.valueOf(code) + "): "
					+ httpsURLConnection.getResponseMessage()
					+ (content == null ? "" : content));
		}
	}

	/**
	 * The Basic credentials of every AS+ request, "<phone>;<user code>:<password>;<pass code>",
	 * encoded on one line. _phoneNumber is the user part, so in Centrex mode it must already hold
	 * ext@company. Backslashes are doubled first and each ';' then gets a backslash, so the
	 * backslash added before ';' is not doubled again. For the password a;b\c the sent part is
	 * a\;b\\c. _webPassword must be non-null because the escape calls run on it.
	 */
	private String basicAuthorization() {
		String credentials = _phoneNumber + ";" + _doubleAuthUserCode+":";
		credentials += _webPassword.replaceAll("\\\\", "\\\\\\\\").replaceAll(";", "\\\\;") + ";";
		credentials += _doubleAuthPassCode.replaceAll("\\\\", "\\\\\\\\").replaceAll(";", "\\\\;");
		// Removes any line breaks the encoder inserted, because a header value must be a single
		// line.
		return Base64.encodeString(credentials).replace("\r", "").replace("\n", "");
	}

    /**
     * Sends a request without a body and returns the reply body as UTF-8 text. Only 200 counts as
     * success: 401 and 404 both throw BadLoginException. Any other code throws an Exception whose
     * message ends with the error body, and tryLoginToASPlus searches that message for the
     * unauthorized marker.
     */
    private String queryASPlus(ASPLUS_METHOD method, String rawQuery) throws Exception {
        URL url = new URL(rawQuery);

		HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
		httpsURLConnection.setReadTimeout(5000);
		httpsURLConnection.setHostnameVerifier(DO_VERIFY);
        httpsURLConnection.setRequestMethod(method.toString());
		httpsURLConnection.setUseCaches(false);
		httpsURLConnection.setRequestProperty("Authorization", "Basic " + basicAuthorization());

        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();

        // getResponseCode sends the request and blocks until the status arrives; only a read
        // timeout is set on the connection.
        final int code = httpsURLConnection.getResponseCode();
		switch (code) {
			case HttpsURLConnection.HTTP_OK:
			    break;
			case HttpsURLConnection.HTTP_UNAUTHORIZED:
				throw new BadLoginException();
			case HttpsURLConnection.HTTP_NOT_FOUND:
				throw new BadLoginException();
			default:
                String content = null;
                try {
                    // A reply with no error body gives a null stream. The reader then throws, the
                    // catch prints it, and content stays null.
                    content = convertStreamToString(httpsURLConnection.getErrorStream());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(TAG, rawQuery + " Error(" + String.valueOf(code) + "): " + httpsURLConnection.getResponseMessage() + (content == null ? "" : content));
                throw new Exception("Error(" + String.valueOf(code) + "): " + httpsURLConnection.getResponseMessage() + (content == null ? "" : content));
		}

        byte[] buffer = new byte[4096];
        DataInputStream inputStream = new DataInputStream(httpsURLConnection.getInputStream());
        try {
            int length = 0;
            // A read error is printed, and the partial body is returned as if it were complete.
            while ((length = inputStream.read(buffer)) != -1) {
                byteArray.write(buffer, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
		}
		inputStream.close();
		Log.d(TAG, "Encoding: " + httpsURLConnection.getHeaderFields().toString());

		String result = new String(byteArray.toByteArray(), "UTF-8");
        byteArray.close();

        return result;
	}

	/**
	 * Requires a prior init call. The JSON is written by hand, with double quotes stripped rather
	 * than escaped from ids, names, labels and numbers, each of which must be non-null. Contacts
	 * with no numbers get no "phonenumber" key. Only a 200 returns true; every other code returns
	 * false without reading a body.
	 */
	public boolean syncUserContact(ArrayList<ContactEntry> contacts)
			throws Exception {
		if (_isInit) {
			String formedUrl = getContactSyncURL();
			URL url = new URL(formedUrl);

			Log.v(TAG, "syncUserContact formedUrl: " + formedUrl
					+ " NbrContact: " + contacts.size());

			HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url
					.openConnection();
			httpsURLConnection.setReadTimeout(10000);
			httpsURLConnection.setHostnameVerifier(DO_VERIFY);
			httpsURLConnection.setRequestMethod("POST");
			httpsURLConnection.setDoInput(true);
			httpsURLConnection.setDoOutput(true);
			httpsURLConnection.setUseCaches(false);
			httpsURLConnection.setRequestProperty("Content-Type",
					"application/json; charset=utf-8");
			httpsURLConnection.setRequestProperty("Authorization", "Basic " + basicAuthorization());
			BufferedOutputStream w = new BufferedOutputStream(httpsURLConnection.getOutputStream());
			w.write("{\n".getBytes("UTF-8"));
			w.write("\"contacts\": {\n".getBytes("UTF-8"));
			w.write("\"contact\": [\n".getBytes("UTF-8"));
			boolean firstContact = true;
			for (ContactEntry contactEntry : contacts) {
				// A comma goes before every element except the first. With line breaks removed,
				// one contact gives {"contacts": {"contact": [{"id": "12", "displayname": "A B",
				// "phonenumber": [ {"label": "Home", "number": "555"}]}]}}.
				w.write(("\n" + (firstContact ? "" : ",") + "{\n").getBytes("UTF-8"));
				w.write(("\"id\": \"" + contactEntry.getId().replace("\"", "") + "\",\n").getBytes("UTF-8"));
				w.write(("\"displayname\": \"" + contactEntry.getDisplayName().replace("\"", "")+ "\"").getBytes("UTF-8"));

				ArrayList<PhoneEntry> nbrList = contactEntry.getPhoneNumbers();
				if (nbrList != null && nbrList.size() > 0) {
					w.write(",\n\"phonenumber\": [\n".getBytes("UTF-8"));
					boolean first = true;
					for (PhoneEntry phoneEntry : nbrList) {
						w.write(((first ? " " : ",") + "{\"label\": \""
								+ phoneEntry.getPhoneNumberLabel().replace("\"", "").trim()
								+ "\", \"number\": \""
								+ phoneEntry.getPhoneNumber().replace("\"", "") + "\"}").getBytes("UTF-8"));
						first = false;
					}
					w.write("\n]".getBytes("UTF-8"));
				}
				w.write("\n}\n".getBytes("UTF-8"));
				firstContact = false;
			}
			w.write("]\n".getBytes("UTF-8"));
			w.write("}\n".getBytes("UTF-8"));
			w.write("}\n".getBytes("UTF-8"));
			w.flush();
			
			int code = httpsURLConnection.getResponseCode();
			switch (code) {
			case HttpsURLConnection.HTTP_OK:
				Log.v(TAG, "Sync...Done 200 OK");
				break;
			case HttpsURLConnection.HTTP_BAD_REQUEST:
				Log.e(TAG, "Error: " + httpsURLConnection.getResponseMessage());
				return false;
			default:
				Log.e(TAG, "Error: " + httpsURLConnection.getResponseMessage());
				return false;
			}

			// Retrieve response from server
			DataInputStream inputStream = new DataInputStream(httpsURLConnection.getInputStream());
			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			try {
				int length = 0;
				while ((length = inputStream.read(buffer)) != -1) {
					byteArray.write(buffer, 0, length);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			byteArray.close();
			inputStream.close();
			w.close();
			httpsURLConnection.disconnect();
			return true;
		} else {
			throw new Exception(
					"REST client must be initiated before sending a query.");
		}
	}

	/**
	 * Trims and lower-cases the label, prefixes a comma, and searches each list by substring, work
	 * first. "Work " gives ",work", found in the work list; "maison" gives ",maison", found in the
	 * home list; "cell" gives "Mobile". An empty label becomes ",", which the work list contains,
	 * so it maps to "Work". labelName must be non-null.
	 */
	public String getASPlusLabel(String labelName) {
		labelName = ","+labelName.trim().toLowerCase();
		if (_ASPlusMappingWork.contains(labelName)) {
			return "Work";
		} else if (("," + _ASPlusMappingHome).contains(labelName)) {
			return "Home";
		} else {
			return "Mobile";
		}
	}

	/**
	 * Sends one setting plus any extras to the account by PUT to the RAW URL. It returns null on
	 * success and the error body on any non-200 reply. If no settings are loaded, they are fetched
	 * first. containsKey and isSameValue are only logged; whether anything is sent depends only on
	 * _prefToRest listing the key.
	 */
	public String saveUserSettingsToAccount(PrefKeyValue newSetting, ArrayList<PrefKeyValue> additionalSettings) throws Exception {
		boolean containsKey = false;
		boolean isSameValue = false;
		if (_rawSettings == null) {
			Log.v(TAG, "rawSettings == null");
			refreshAccountSettings();
		}
		else{
			containsKey = _rawSettings.containsKey(newSetting.getKey());
			if(containsKey){
				isSameValue = _rawSettings.get(newSetting.getKey()).equals(
					newSetting.getValue());	
			}
		}
		Log.v(TAG, "saveUserSettingsToAccount containsKey:" + containsKey
				+ " isSameValue:" + isSameValue);

		// Only settings that are stored on the account are sent
		if (_prefToRest.contains(newSetting.getKey())) {
			
			if (_isInit) {
				// An empty forwarding address is sent as "-".
				if (newSetting.getKey().equals("forwardingEmailAddress")
						&& newSetting.getValue().equals("")) {
					newSetting.setValue("-");
				}
				URL url = new URL(getServiceRAWURL());
				String formData;
				// In Centrex mode "preferredLanguage" goes out under the key "lang", the reverse
				// of the rename in parseInputStream; other keys keep their names. For
				// telRingCount=4 plus an extra preferredLanguage=fr in Centrex mode, the body is
				// "telRingCount=4&lang=fr".
				if(isCentrexLogin() && newSetting.getKey().equals("preferredLanguage")){
					formData = URLEncoder.encode("lang", "UTF-8");
				} else { 
					formData = URLEncoder.encode(newSetting.getKey(), "UTF-8");
				}
				formData += "=" + URLEncoder.encode(newSetting.getValue(), "UTF-8");

				for (PrefKeyValue newSettings : additionalSettings) {
					if(isCentrexLogin() && newSettings.getKey().equals("preferredLanguage")){
						formData += "&" + URLEncoder.encode("lang", "UTF-8") + "="
								+ URLEncoder.encode(newSettings.getValue(), "UTF-8");
					} else {
						formData += "&" + URLEncoder.encode(newSettings.getKey(), "UTF-8") + "="
								+ URLEncoder.encode(newSettings.getValue(), "UTF-8");
					}
				}

				Log.v(TAG, "formedUrl: " + getServiceRAWURL() + " dataUrl: "+ formData);
				HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
				httpsURLConnection.setReadTimeout(5000);
				httpsURLConnection.setHostnameVerifier(DO_VERIFY);
				httpsURLConnection.setRequestMethod("PUT");
				httpsURLConnection.setDoInput(true);
				httpsURLConnection.setDoOutput(true);
				httpsURLConnection.setUseCaches(false);
				httpsURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				httpsURLConnection.setRequestProperty("Authorization", "Basic " + basicAuthorization());
				BufferedOutputStream w = new BufferedOutputStream(httpsURLConnection.getOutputStream());
				w.write(formData.getBytes("UTF-8"));
				w.flush();
				int code = httpsURLConnection.getResponseCode();
				switch (code) {
				case HttpsURLConnection.HTTP_OK:
					break;
				case HttpsURLConnection.HTTP_BAD_REQUEST:
					Log.e(TAG, "Error: " + httpsURLConnection.getResponseMessage());
					//Access content
					String errorContent = convertStreamToString(httpsURLConnection.getErrorStream());
					Log.e(TAG, "Error Content: " + errorContent);
					return errorContent;
				default:
					Log.e(TAG, "Error: " + httpsURLConnection.getResponseMessage());
					//Access content
					String otherErrorContent = convertStreamToString(httpsURLConnection.getErrorStream());
					Log.e(TAG, "Error Content: " + otherErrorContent);
					return otherErrorContent;
				}
				// Retrieve response from server
				DataInputStream inputStream = new DataInputStream(httpsURLConnection.getInputStream());
				ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				try {
					int length = 0;
					while ((length = inputStream.read(buffer)) != -1) {
						byteArray.write(buffer, 0, length);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				inputStream.close();
				// A 200 reply is parsed as RAW, merging the returned settings into _rawSettings.
				// This conversion uses the platform default charset, not UTF-8.
				parseInputStream(new String(byteArray.toByteArray()), SETTINGS_VIEW.RAW);
				byteArray.close();
				w.close();
				httpsURLConnection.disconnect();
			} else {
				throw new Exception(
						"REST client must be initiated before sending a query.");
			}
		} else {
			Log.e(TAG, "Value did not change... doing nothing");
		}
		return null;
	}
	
	/**
	 * Reads line by line, appending '\n' after every line including the last, in the platform
	 * default charset, and closes the stream when done. A read error returns what was read so far.
	 */
	private String convertStreamToString(InputStream inputStream) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
            	inputStream.close();
            } catch (Exception ignored) {
            }
        }

        return sb.toString();
    }

	public void logout() {
		setLogedIn(false);
	}

	/**
	 * The selected map must be loaded, because a null map throws NullPointerException. SOCIAL
	 * returns null.
	 */
	public Object getPreference(SETTINGS_VIEW settingsView, String setting) {
		switch (settingsView) {
		case RAW:
			return _rawSettings.get(setting);
		case DEVPROV:
			return _devprovSettings.get(setting);
		case _911:
			return _911List.get(setting);
		default:
			return null;
		}
	}

	public boolean isLogedIn() {
		return _isLogedIn;
	}

	/**
	 * Passing true only sets the flag. Passing false wipes the identity, password, email, account
	 * number, all three settings maps and the directory, clears both OPN lists in place, writes
	 * them to disk as empty, and resets two preferences. _isInit, the environment and the settings
	 * cache files are left as they are.
	 */
	public void setLogedIn(boolean b) {
		_isLogedIn = b;
		if (b == false) {
			_accountPK = null;
			_centrexCompanyNumber = null;
			_centrexExtension = null;
			_phoneNumber = null;
			_webPassword = null;
			_emailUcaas = null;
			_rawSettings = null;
			_devprovSettings = null;
			_911List = null;
			mCompanyDirectory = null;
            mCompanyDirectoryMap = null;
            mCentrexExtensionMap = null;
			mOPNList.clear();
			mUnvalidatedOPNList.clear();
			serializeUnvalidatedOPNs();
			serializeOPNs();
			PreferenceHelper.getInstance().setPref("LAST_SHOW_OPN", "0");
			PreferenceHelper.getInstance().setPref("SMS_VALUE", "");
		}
	}
	
	/**
	 * &amp; is decoded after &lt; and &gt;, so "&amp;lt;" becomes the text "&lt;" and not "<".
	 */
	public final String replaceEscapedChars(String data) {
		return data.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&").replaceAll("&quot;", "\"").replaceAll("&apos;", "\'");
	}

	/**
	 * Fills _prefToRest with the fifteen keys that saveUserSettingsToPhone also handles, plus
	 * "_911List".
	 */
	private RESTFulHelper() {
		_prefToRest.add("telCallFwdNumber");
		_prefToRest.add("telRingCountFwd");
		_prefToRest.add("telCallFwdMode");
		_prefToRest.add("telDoNotDisturb");
		
		_prefToRest.add("telCallFwdOnFailureEnabled");
		_prefToRest.add("telCallFwdOnFailureNumber");
		_prefToRest.add("telDisableTelephoneAnswering");
		
		_prefToRest.add("forwardingEmailAddress");
		_prefToRest.add("forwardVmToEmail");
		_prefToRest.add("telRingCount");
		
		_prefToRest.add("telBlockLongDistance");
		_prefToRest.add("telBlockInternational");
		_prefToRest.add("telBlockDirectoryAssistance");
		
		_prefToRest.add("preferredLanguage");
		_prefToRest.add("timeZone");
		_prefToRest.add("_911List");
	}

}
