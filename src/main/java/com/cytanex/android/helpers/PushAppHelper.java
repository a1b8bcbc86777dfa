package com.cytanex.android.helpers;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import com.cytanex.android.softphone.chat.IChatDialogActivity;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.contacts.PhoneEntry;
import com.cytanex.android.softphone.user.StatsToSend;
import com.cytanex.android.util.EncryptorTripleDes;
import com.cytanex.android.util.network.ExecuteCommandsTask;
import com.cytanex.sip.Base64;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class PushAppHelper
{
	/**
	 * Each extension is wrapped in pipes on both sides so a lookup of "|.ext|" matches whole
	 * entries only.
	 */
	final static String _PUSHAPP_EXTENSION_NOTALLOWED = "|.log|.email|.ulaw|";
	private static final String TAG = "PushAppHelper";

	private static PushAppHelper INSTANCE = null;
	private PushAppHelper() {
        // setDevEnv stores its chosen host under PUSH_APP_HOSTNAME before this read. When the
        // environment matches no case, the field initializer's host is what gets stored.
        setDevEnv();
	    pushAppServerHostname = PreferenceHelper.getInstance().getStringPreference(
				"PUSH_APP_HOSTNAME", "host-prod.example");
    }

	public static PushAppHelper getInstance() {
		if(INSTANCE == null) INSTANCE = new PushAppHelper();
		return INSTANCE;
	}

	public boolean isCallAlive()
	{
		String ret="";
		try
		{
			ret = sendToServer("iscallpushwaiting " + PhoneHelper.getInstance().getDeviceId());
			// Only a reply of exactly "false" after trimming means no call. Any other reply or any
			// error counts as alive.
			if(ret.trim().equals("false") == true)
				return(false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return(true);
		}
		return(true);
	}

	// Stats to send
	private final String STATS_TO_SEND_SER = "statstosend.ser";
	private HashMap<String, StatsToSend> mStatsToSendList = new HashMap<String, StatsToSend>();
	/**
	 * A duplicate key replaces the earlier entry. The whole map is rewritten to disk on every add.
	 */
	public void addStatsToSend(String key, StatsToSend statsToSend) {
		mStatsToSendList.put(key, statsToSend);
		serializeStatsToSend();
	}

	/**
	 * This only runs while connected. Otherwise the saved stats stay in the map and in the file.
	 */
	public void sendSavedStats() {
		if (ConnectionHelper.getInstance().isConnected())
		{
			// The map is iterated over a snapshot, so changes to the live map during sending do
			// not disturb the loop.
			HashMap<String, StatsToSend> hashMapToSend = new HashMap<String, StatsToSend>(mStatsToSendList);
			Collection<StatsToSend> values = hashMapToSend.values();
			for (StatsToSend statsToSend : values) {
				PushAppHelper.getInstance().sendDeviceStats(statsToSend.getDeviceID(), statsToSend.getStringToSend());
			}
			// Everything is cleared once the sends have been handed off, whatever their outcome.
			mStatsToSendList.clear();
			serializeStatsToSend();
		}
	}

	public void sendSavedStats(String key) {
		try {
			// The entry is removed before sending, so a failed send drops it. Exceptions are
			// swallowed.
			StatsToSend remove = mStatsToSendList.remove(key);
			if (remove != null)
			{
				PushAppHelper.getInstance().sendDeviceStats(remove.getDeviceID(), remove.getStringToSend());
				serializeStatsToSend();
			}
		} catch (Exception ex) {
			//ignore
		}
	}

	public void serializeStatsToSend() {
		Context context = LifeCycleHelper.getInstance().getAppContext();
		String localFolder = context.getFilesDir().toString();
		try
		{
			// This overwrites the file with the full current map. A missing files directory is
			// ignored silently.
			FileOutputStream fileOut = new FileOutputStream(new File(localFolder + File.separator + STATS_TO_SEND_SER));
			ObjectOutputStream oos = new ObjectOutputStream(fileOut);
			oos.writeObject(mStatsToSendList);
			oos.close();
			fileOut.close();
			android.util.Log.d(TAG, "OPNs serialized");
 		}
		catch(FileNotFoundException e) { }
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	@SuppressWarnings("unchecked")
	public boolean deserializeStatsToSend() {
		Context context = LifeCycleHelper.getInstance().getAppContext();
		String localFolder = context.getFilesDir().toString();
		try
		{
			FileInputStream fileIn = new FileInputStream(new File(localFolder + File.separator + STATS_TO_SEND_SER));
			ObjectInputStream ois = new ObjectInputStream(fileIn);
			// This replaces the in-memory map wholesale with the file's contents.
			mStatsToSendList = (HashMap<String, StatsToSend>)ois.readObject();
			ois.close();
			fileIn.close();
			android.util.Log.d(TAG, "Stats deserialized");
			return (true);
		}
		catch(FileNotFoundException e) { }
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Returns false both when no file exists and when reading fails.
		return (false);
	}

	public String sendToServer(String command) throws Exception
	{
		// Every public command goes over TLS to the configured host on port 5569.
		String result = sendToServerSSL(pushAppServerHostname, pushAppServerPortSSL, command);
		return(result);
	}
	
	Thread thReceiveWords = null;
	
	public String pushAppServerHostname = "host-dev.example";
	public void setDevEnv() {
		switch (LoginHelper.getInstance().getPushAppLoginEnv())
		{
            case STAGE:
                pushAppServerHostname = "host-stage.example";
                break;
            case PROD:
                pushAppServerHostname = "host-prod.example";
                break;
			case DEV:
				pushAppServerHostname = "host-dev.example";
				break;
			case NETEM:
				pushAppServerHostname = "host-test.example";
				break;
            default:
                break;
		}
		PreferenceHelper.getInstance().setPref("PUSH_APP_HOSTNAME", pushAppServerHostname);
	}
	public static final int pushAppServerPortSSL = 5569;
	SSLSocket clientSocketSSL = null;

	private String sendToServerSSL(String pushAppServer, int pushAppServerPortSSL2, String command) throws Exception
	{
	    OutputStream  out;
	    BufferedReader reader = null;
	    DataInputStream in = null;
	    InputStream		inputStream = null;
	    String			result;
  
		// Load current keystore.
		final char[] KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();
		final KeyStore keystore = KeyStore.getInstance("BKS");
		// The same BKS store supplies both the client key and the trust anchors for the server
		// certificate.
		inputStream = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(PushAppHelper.getID("raw", "bbtelsbc_client"));
		try {
		    keystore.load(inputStream, KEYSTORE_PASSWORD);
		} finally {
		    inputStream.close();
		}

		// Use keystore to set up the key and trust manager factories.
		final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keystore, KEYSTORE_PASSWORD);

		final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keystore);

		final SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(
		    keyManagerFactory.getKeyManagers(),
		    trustManagerFactory.getTrustManagers(),
		    new SecureRandom());

		SSLSocketFactory s = sslContext.getSocketFactory();

		android.util.Log.v(TAG, "command: " + command);
		String encCommand = "";
		Socket st = null;
		SSLSocket sslSocket = null;
		try
		{
			EncryptorTripleDes encryptor = new EncryptorTripleDes();
			// The command is 3DES-encrypted, Base64-encoded as a single line and ended with CRLF,
			// so the server sees exactly one line per command.
			encCommand = Base64.encodeBytes(encryptor.encrypt(command), false) + "\r\n";
			st = new Socket();
			st.setSoTimeout(3000); // read timeout of 3 sec so this thread is not blocked forever
			st.connect(new InetSocketAddress(pushAppServer, pushAppServerPortSSL2), 10*1000);
			// The plain socket is connected first so the 10 s connect timeout and the 3 s read
			// timeout apply. Wrapping with autoClose true makes closing sslSocket also close st.
			sslSocket = (SSLSocket) s.createSocket(st, pushAppServer, pushAppServerPortSSL2, true);
		    sslSocket.setTcpNoDelay(true);
		    sslSocket.startHandshake();
		    out = sslSocket.getOutputStream();
		    out.write(encCommand.getBytes());
		    out.flush();
		
		    in = new DataInputStream(sslSocket.getInputStream());
	    
		    String line;
	    
		    // Now receive characters till none left.
		    reader = new BufferedReader(new InputStreamReader(in));
		    result = "";
		    // The reply is read until the server closes the stream. Each 3 s read wait can end in
		    // SocketTimeoutException, which is rethrown to the caller.
		    while ((line = reader.readLine()) != null)
		    {
		        // Every line gets a trailing "\n", so a one-line reply such as "false" comes back
		        // as "false\n". Callers trim before comparing.
		        result = result + line + "\n";
		    }
		    
		    android.util.Log.v(TAG, "Result: " + result);
		}
		catch (Throwable e)
		{
			throw e;
		}
		finally
		{
			// Each close sits in its own try so a null or failed resource does not stop the rest
			// from closing. Both the NullPointerException and IOException are swallowed.
			try
	    	{
	    		st.close();
	    	}
	    	catch(Exception e) { }
	    	try
	    	{
	    		sslSocket.close();
	    	}
	    	catch(Exception e) { }
	    	try
	    	{
	        	in.close();
	    	}
	    	catch(Exception e) { }
	    	try
	    	{
	        	reader.close();
	    	}
	    	catch(Exception e) { }
		}
	    
	    return (result);
	}

/**
 * This is a plain TCP variant of sendToServerSSL that uses the same one-line protocol, with a 3 s
 * connect timeout instead of 10 s.
 */
private String sendToServer(String pushAppServer, int pushAppServerPort, String command) throws Exception
{
    DataOutputStream out;
    BufferedReader reader = null;
    DataInputStream in = null;
    String			result;
  
	Socket st = null;
	try
	{
		EncryptorTripleDes encryptor = new EncryptorTripleDes();
		
		String encCommand = Base64.encodeBytes(encryptor.encrypt(command), false) + "\r\n";
		st = new Socket();
		st.setSoTimeout(3000); // read timeout of 3 sec so this thread is not blocked forever
		st.connect(new InetSocketAddress(pushAppServer, pushAppServerPort), 3000);
		st.setTcpNoDelay(true);
		out = new DataOutputStream(st.getOutputStream());
		out.write(encCommand.getBytes());
		out.flush();
    
		// Receive text from server
		in = new DataInputStream(st.getInputStream());
    
		String line;
    
		// Now receive characters till none left.
		reader = new BufferedReader(new InputStreamReader(in));
		result = "";
		while ((line = reader.readLine()) != null)
		{
			result = result + line + "\n";
		}
	    android.util.Log.v(TAG, "Result: " + result);
	}
	catch (Throwable e)
	{
		throw e;
	}
	finally
	{
		try
    	{
    		st.close();
    	}
    	catch(Exception e) { }
    	try
    	{
        	in.close();
    	}
    	catch(Exception e) { }
    	try
    	{
        	reader.close();
    	}
    	catch(Exception e) { }
	}
    
    return (result);
}
	public static int getID(final String whichClass, final String key) {
		  final Resources res = LifeCycleHelper.getInstance().getAppContext().getResources();
		  final String packageName = LifeCycleHelper.getInstance().getAppContext().getPackageName();
		  // Resources.getIdentifier returns 0 when no resource of that type and name exists.
		  final int returnValue = res.getIdentifier(key, whichClass, packageName);
		  return returnValue;
	}


	CopyOnWriteArrayList<String> _iTTContactIds = null;
	ArrayList<ContactEntry> _iTTContacts = null;

	private volatile Map<String/*ContactID*/, ArrayList<PhoneEntry>/*PhoneEntries*/> mMapPhoneEntriesByContactID =
			new HashMap<String/*ContactID*/, ArrayList<PhoneEntry>/*PhoneEntries*/>();

	private ArrayList<ContactEntry> _iTTContactsInProgress = null;
	private int _iTTContactsInProgressCurrent = 0;
	private Timer _iTTContactsInProgressTimer = null;
	String _iTTDids = null;
	String _iTTDidsSent = null;

	public CopyOnWriteArrayList<String> getiTTContactIds()
	{
		return(_iTTContactIds);
	}

	public ArrayList<ContactEntry> getiTTContacts()
	{
		return(_iTTContacts);
	}

	public boolean isiTTContact(String pn)
	{
		// This is false until the contact ID list has been loaded.
		if(_iTTContactIds != null)
			return(_iTTContactIds.contains(pn));
		return(false);
	}

	/**
	 * Resets contact, sync and cache state to the same values the fields start with, and cancels
	 * the in-progress timer.
	 */
	public void logout()
	{
		_iTTContactIds = null;
		_iTTContacts = null;
		_iTTContactsInProgress = null;
		if(_iTTContactsInProgressTimer != null)
		{
			_iTTContactsInProgressTimer.cancel();
			_iTTContactsInProgressTimer = null;
		}
		_iTTDidsSent = null;
		timeOfLastSync = -1;
		_iTTContactsInProgress = null;
		mMapPhoneEntriesByContactID.clear();
		PreferenceHelper.getInstance().setPref("LAST_DISCOVERY", null);
		mCachedContacts = new ArrayList<>();
		mCachedLoaded = false;
		alreadySync = false;
		ConversationHelper.getInstance().clearCachedElements();
		RESTFulHelper.getInstance().clearCachedElements();
	}
	
	public boolean isCompanyID(String pn)
	{
		String cleanNumber = ChatHelper.getInstance().getCleanNumber(pn);
		// A match needs a Centrex login and a clean number that starts with the company number
		// plus a comma. For company number 123, "123,45" matches.
		boolean isCompID = RESTFulHelper.getInstance().isCentrexLogin() && cleanNumber.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber() + ",");
		return (isCompID);
	}
	
	// Chat - IChatDialogActivity
	IChatDialogActivity _chatDialogActivity = null;
	boolean isMicrophoneMute = false;
	
	long _PushAppEpochTimeUTCGapMsec = 0;
	/**
	 * Local = server + gap. With a gap of 500, server time 2000 maps to 2500.
	 */
	public long getLocaleEpochTimeUTCFromServerTimeMsec(long serverTime)
	{
		return(serverTime + _PushAppEpochTimeUTCGapMsec);
	}
	/**
	 * Server = local - gap, the inverse of the method above.
	 */
	public long getServerEpochTimeUTCFromLocaleTimeMsec(long localeTime)
	{
		return(localeTime - _PushAppEpochTimeUTCGapMsec);
	}

	public long currentTimeMillisServerEpochTimeUTC()
	{
		long serverTime = System.currentTimeMillis() - _PushAppEpochTimeUTCGapMsec;
		return(serverTime);
	}

	long _lastTimeSyncEpochTimeUTCGap = -1;
	Timer _timerSyncEpochTimeUTCGap = null;
	private void syncEpochTimeUTCGap()
	{
		// The gap is refreshed at most once every 12 h (43,200,000 ms). The initial -1 makes the
		// first call always pass this check.
		if(System.currentTimeMillis() - _lastTimeSyncEpochTimeUTCGap >= (1000*60*60*12))
		{
			try
			{
				// The gap is local minus server time, so a reply of 1000000 at local 1000500 gives
				// 500. The reply must be a decimal millisecond count, or the exception leaves the
				// previous gap in place.
				_PushAppEpochTimeUTCGapMsec = System.currentTimeMillis() - Long.valueOf(PushAppHelper.getInstance().sendToServer("getEpochTimeUTC").trim());
				// This is only set on success, so a failed sync is retried on the next timer run.
				_lastTimeSyncEpochTimeUTCGap = System.currentTimeMillis();
				System.out.println("PushAppEpochTimeUTCGap: " +_PushAppEpochTimeUTCGapMsec);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void startTimerSyncEpochTimeUTCGap()
	{
		// Only one timer is ever created per instance.
		if(_timerSyncEpochTimeUTCGap == null)
		{
			_timerSyncEpochTimeUTCGap = new Timer();
			_timerSyncEpochTimeUTCGap.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					syncEpochTimeUTCGap();
				}
			}, 0, 1000*60*60*24);
		}
	}

	public void registerPushApp(String did, String server, String instanceID, String devID, String lang, String timeZone)
	{
		String osVersion = "";
		try
		{ 
			try
			{
				// Whitespace in the model is replaced with underscores so the command's
				// space-separated fields stay aligned, e.g. "33 Pixel_7".
				osVersion = Build.VERSION.SDK_INT + " " + Build.MODEL.replaceAll("\\s+","_");
			}
			catch(Exception e)
			{ 
				e.printStackTrace();
			}
			if(osVersion.equals(""))
			{
				osVersion = "unknown";
			}
		    String vmid = PreferenceHelper.getInstance().getStringPreference("vmid", null);
			String ret;
			if ( RESTFulHelper.getInstance().isCentrexLogin() ){
				// The Centrex form inserts extension@companyNumber before the OS field. The vmid
				// is appended only when one is stored.
				ret = PushAppHelper.getInstance().sendToServer("firstLoginNotification" + " ac" + LifeCycleHelper.getInstance().getAppVersionName() + " " +did + "@" + server + " " + instanceID + " " + devID + " " + lang + " " + timeZone + " " + RESTFulHelper.getInstance().getCentrexExtension() + "@" + RESTFulHelper.getInstance().getCentrexCompanyNumber() + " " + osVersion + ( vmid != null ? " " + vmid : "" ));
			}
			else{
				ret = PushAppHelper.getInstance().sendToServer("firstLoginNotification" + " ac" + LifeCycleHelper.getInstance().getAppVersionName() + " " +did + "@" + server + " " + instanceID + " " + devID + " " + lang + " " + timeZone + " " + osVersion + ( vmid != null ? " " + vmid : ""));
		    }
			if(ret != null)
			{
				try
				{
					if(ret.contains("<update>") == true)
					{
						ret.substring(ret.indexOf("<update>")+8, ret.indexOf("</update>")).trim();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			try
			{
				// Pinging is disabled temporarily only when the reply contains
				// "<TestConnection>false". Any other reply, or a null one, re-enables it.
				if(ret == null || ret.contains("<TestConnection>false") == false)
					CtrlPingClient.getInstance().setDiabledTemporarily(false);
				else
					CtrlPingClient.getInstance().setDiabledTemporarily(true);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		catch(Exception ex)
		{
			Logger.getLogger(PushAppHelper.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	public void removeSMSID(String didList)
	{
		try
		{
			String vmid = PreferenceHelper.getInstance().getStringPreference("vmid", null);		
			// Both the DID list and a stored vmid are required. Otherwise nothing is sent.
			if(didList != null && vmid != null)
			{
				String command = "removeSMSDID" + " " + didList + " " + vmid;
				ExecuteCommandsTask task = new ExecuteCommandsTask(null, null);
				task.execute(command);
			}
		}
		catch(Exception ex)
		{
			Logger.getLogger(PushAppHelper.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	public void setSMSID(String did, String smsIDs)
	{
		try
		{
			String vmid = PreferenceHelper.getInstance().getStringPreference("vmid", null);		
			// Nothing is sent without a DID and a stored vmid.
			if(did != null && vmid != null)
			{
				String command = "setSMSDID" + " " + did + " " + vmid + " " + smsIDs;
				ExecuteCommandsTask task = new ExecuteCommandsTask(null, null);
				task.execute(command);
			}
		}
		catch(Exception ex)
		{
			Logger.getLogger(PushAppHelper.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	public void sendDeviceStatsToProd(String deviceId, String stats) {
		if(deviceId != null)
		{
			try
			{
				String command = "stats" + " " + deviceId + " " + stats;
				ExecuteCommandsTask task = new ExecuteCommandsTask(null, null);
				// This differs from sendDeviceStats only in flagging the task with
				// setForceToProd(true).
				task.setForceToProd(true);
				task.execute(command);
			}
			catch(Exception ex)
			{
				Logger.getLogger(PushAppHelper.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	public void sendDeviceStats(String deviceId, String stats)
	{
		if(deviceId != null)
		{
			try
			{
			String command = "stats" + " " + deviceId + " " + stats;
			ExecuteCommandsTask task = new ExecuteCommandsTask(null, null);
			task.execute(command);
			}
			catch(Exception ex)
			{
				Logger.getLogger(PushAppHelper.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	public void setCloudId(String nickname, String cloudid)
	{
		String vmid = PreferenceHelper.getInstance().getStringPreference("vmid", null);		
		// Nothing is sent without a stored vmid. Failures are only printed.
		if(vmid != null)
		{
			String command = "setCloudId" + " " + nickname + " " + vmid + " " + cloudid;
			try
			{
				PushAppHelper.getInstance().sendToServer(command);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public String getMySMSDid(String did)
	{
		String vmid = PreferenceHelper.getInstance().getStringPreference("vmid", null);		
		String command = "getMySMSDid" + " " + did + " " + vmid;
		try
		{
			return(PushAppHelper.getInstance().sendToServer(command));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Any failure yields an empty string instead of an exception.
		return("");
	}
	
	public void registerPushAppNotificationMode(String did, String mode)
	{
		String command = "setNotificationMode" + " " + did + " " + mode;
		try
		{
			PushAppHelper.getInstance().sendToServer(command);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void unregisterPushApp(String callId) throws Exception
	{
		try
		{
			// A null call ID sends nothing. Server errors are logged and rethrown.
			if(callId != null)
			{
			    PushAppHelper.getInstance().sendToServer("removeCallNotification" + " " + callId);
			}
		}
		catch(Exception ex)
		{
			Logger.getLogger(ConnectionHelper.class.getName()).log(Level.SEVERE, null, ex);
			throw(ex);
		}
	}

	// Contacts
	long timeOfLastSync = -1;

	boolean alreadySync = false;
	protected ArrayList<ContactEntry> mCachedContacts = new ArrayList<ContactEntry>();
	protected boolean mCachedLoaded = false;

	public static final String CALL_ISSUES_STATS = "CALL_ISSUES_STATS";
	public static final String OFFLINE_STATS = "OFFLINE_STATS";

}
