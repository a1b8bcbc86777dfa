/*
 * Talks to a push server for the app and keeps the state those exchanges feed. Each request opens
 * a fresh connection to the configured host on port 5569, mostly over TLS with keys from a bundled
 * BKS keystore, and sends one line: the command encrypted by EncryptorTripleDes, Base64-encoded
 * and ended by CRLF. Replies come as text lines until the server closes, or as "name|size" lines
 * ended by an empty line and followed by each file's raw bytes in order. The singleton also holds
 * the host, a clock offset, queued statistics saved to disk, contact discovery results and the
 * speech-to-text socket; logout resets discovery state.
 */
package com.cytanex.android.helpers;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;
import com.cytanex.android.softphone.chat.ChatMessage;
import com.cytanex.android.softphone.chat.IChatDialogActivity;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.contacts.PhoneEntry;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.softphone.user.StatsToSend;
import com.cytanex.android.util.EncryptorTripleDes;
import com.cytanex.android.util.RBBUtils;
import com.cytanex.android.util.network.ExecuteCommandsTask;
import com.cytanex.sip.Base64;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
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
	 * Extensions are wrapped in pipes so that a substring test against the whole string finds a
	 * listed extension such as ".log". The two upload loops test against a literal with the same
	 * text instead of this constant, so a change here must be made there too.
	 */
	final static String _PUSHAPP_EXTENSION_NOTALLOWED = "|.log|.email|.ulaw|";
	private static final String TAG = "PushAppHelper";

	/**
	 * Created on the first getInstance call and kept for the life of the process; every method
	 * that needs the server goes back through this one object.
	 */
	private static PushAppHelper INSTANCE = null;
	/**
	 * setDevEnv runs before the preference read, so PUSH_APP_HOSTNAME has already been written
	 * with the host chosen for the current login environment when it is read back here. The
	 * default argument only matters if the preference store holds no value under that key.
	 */
	private PushAppHelper() {
        setDevEnv();
	    pushAppServerHostname = PreferenceHelper.getInstance().getStringPreference(
				"PUSH_APP_HOSTNAME", "host-prod.example");
    }

	/**
	 * Lazily builds the single instance; the constructor talks to LoginHelper and
	 * PreferenceHelper, so the first call must come after those are usable.
	 */
	public static PushAppHelper getInstance() {
		if(INSTANCE == null) INSTANCE = new PushAppHelper();
		return INSTANCE;
	}

	/**
	 * Asks the server whether a call push is still pending for this device. Only a reply that is
	 * exactly "false" after trimming gives false; any other text, an empty reply, or any failure
	 * (timeout, TLS error, no network) gives true. For example, a reply of "false\n" trims to
	 * "false" and returns false, while "" returns true.
	 */
	public boolean isCallAlive()
	{
		String ret="";
		try
		{
			ret = sendToServer("iscallpushwaiting " + PhoneHelper.getInstance().getDeviceId());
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
	/**
	 * Pending statistics keyed by a caller-chosen string; putting an existing key replaces the
	 * earlier entry. The whole map is written to statstosend.ser after each change and read back
	 * by deserializeStatsToSend.
	 */
	private HashMap<String, StatsToSend> mStatsToSendList = new HashMap<String, StatsToSend>();
	/**
	 * Adds or replaces one entry and immediately rewrites the whole file, so the disk copy matches
	 * memory after each call.
	 */
	public void addStatsToSend(String key, StatsToSend statsToSend) {
		mStatsToSendList.put(key, statsToSend);
		serializeStatsToSend();
	}

	/**
	 * Does nothing while ConnectionHelper reports no connection. Otherwise each entry is handed to
	 * sendDeviceStats, which passes it to an ExecuteCommandsTask, and the map is cleared and saved
	 * right after execute is called for every entry, without waiting for any reply.
	 */
	public void sendSavedStats() {
		if (ConnectionHelper.getInstance().isConnected())
		{
			// Iterates a copy, so sendDeviceStats runs over a fixed snapshot of the entries.
			HashMap<String, StatsToSend> hashMapToSend = new HashMap<String, StatsToSend>(mStatsToSendList);
			Collection<StatsToSend> values = hashMapToSend.values();
			for (StatsToSend statsToSend : values) {
				PushAppHelper.getInstance().sendDeviceStats(statsToSend.getDeviceID(), statsToSend.getStringToSend());
			}
			mStatsToSendList.clear();
			serializeStatsToSend();
		}
	}

	/**
	 * Sends and removes a single entry. An unknown key removes nothing and leaves the file
	 * untouched; any exception is swallowed, so callers get no signal of failure.
	 */
	public void sendSavedStats(String key) {
		try {
			StatsToSend stats = mStatsToSendList.remove(key);
			if (stats != null)
			{
				PushAppHelper.getInstance().sendDeviceStats(stats.getDeviceID(), stats.getStringToSend());
				serializeStatsToSend();
			}
		} catch (Exception ex) {
			//ignore
		}
	}

	/**
	 * Overwrites the file in the app's files directory with the current map. A
	 * FileNotFoundException (for example when the directory cannot be written) is ignored without
	 * a log; other errors only print a stack trace, so the in-memory map stays the reference
	 * either way.
	 */
	public void serializeStatsToSend() {
		Context context = LifeCycleHelper.getInstance().getAppContext();
		String localFolder = context.getFilesDir().toString();
		try
		{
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
	/**
	 * Replaces the in-memory map with the saved one and returns true; a missing file or a read
	 * error returns false and leaves the current map as it was. The cast is unchecked because the
	 * file content is read back as a plain object.
	 */
	@SuppressWarnings("unchecked")
	public boolean deserializeStatsToSend() {
		Context context = LifeCycleHelper.getInstance().getAppContext();
		String localFolder = context.getFilesDir().toString();
		try
		{
			mStatsToSendList = (HashMap<String, StatsToSend>)RBBUtils.readObject(new File(localFolder + File.separator + STATS_TO_SEND_SER));
			android.util.Log.d(TAG, "Stats deserialized");
			return (true);
		}
		catch(FileNotFoundException e) { }
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return (false);
	}

	/**
	 * Every blocking text command in this class goes through here, so it always uses TLS with the
	 * current host and port 5569; it throws on any network, TLS or encryption failure.
	 */
	public String sendToServer(String command) throws Exception
	{
		return sendToServerSSL(pushAppServerHostname, pushAppServerPortSSL, command);
	}
	
	/**
	 * Receiver thread of the speech-to-text stream. That thread keeps reading only while this
	 * field still refers to it, so setting it to null asks it to stop after its current read.
	 */
	Thread thReceiveWords = null;
	
	/**
	 * Server host used by every request. It is public and mutable; setDevEnv and the constructor
	 * overwrite it, and each connecting method reads it at call time.
	 */
	public String pushAppServerHostname = "host-dev.example";
	/**
	 * Maps the login environment to a host; an environment outside the four listed leaves the
	 * current value. The host is then saved to PUSH_APP_HOSTNAME in every case, so the preference
	 * always mirrors the field after this call.
	 */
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
	/**
	 * Port of every connection made here, TLS or not.
	 */
	public static final int pushAppServerPortSSL = 5569;
	/**
	 * The live speech-to-text socket, shared by v2tStreaming, its receiver thread and
	 * v2tStreamingStop; null when no stream is open.
	 */
	SSLSocket clientSocketSSL = null;

	/**
	 * Sends one command and returns the whole reply. It builds a TLS context whose key and trust
	 * managers both come from the bundled keystore, connects a plain socket (10 s connect timeout,
	 * 3 s read timeout), layers TLS over it, writes the encrypted line and reads lines until the
	 * server closes. Each line is appended with "\n", so a reply of "OK\r\nabc" becomes
	 * "OK\nabc\n" because readLine drops the CR. Any failure is thrown to the caller after the
	 * streams are closed.
	 */
	public String sendToServerSSL(String pushAppServer, int port, String command) throws Exception
	{
	    OutputStream  out;
	    BufferedReader reader = null;
	    DataInputStream in = null;
	    InputStream		inputStream = null;
	    String			result;
  
		// Load current keystore.
		final char[] KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();
		final KeyStore keystore = KeyStore.getInstance("BKS");
		// getID resolves the raw resource by name at run time; if it is not found the id is 0 and
		// openRawResource throws before any connection is made.
		inputStream = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(PushAppHelper.getID("raw", "bbtelsbc_client"));
		try {
		    // The stream is closed in the finally block whether or not the load succeeds.
		    keystore.load(inputStream, KEYSTORE_PASSWORD);
		} finally {
		    inputStream.close();
		}

		// Use keystore to set up the key and trust manager factories.
		final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keystore, KEYSTORE_PASSWORD);

		final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same keystore serves as trust store, so the server's certificate must chain to an
		// entry in it; the platform's default trust anchors are not used here.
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
			// The Base64 text plus CRLF forms a single line, which is how the server separates one
			// command from the next.
			encCommand = Base64.encodeBytes(encryptor.encrypt(command), false) + "\r\n";
			st = new Socket();
			// The read timeout is set on the underlying socket before it is wrapped, so it also
			// bounds the TLS layer's reads, which go through this socket.
			st.setSoTimeout(3000); // read timeout of 3 sec so this thread is not blocked forever
			st.connect(new InetSocketAddress(pushAppServer, port), 10*1000);
			// autoClose is true, so closing sslSocket also closes st.
			sslSocket = (SSLSocket) s.createSocket(st, pushAppServer, port, true);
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
		    // The loop ends only at end of stream, so the server must close the connection after
		    // replying. A server that stays silent for 3 s raises a timeout exception and the
		    // partial result is lost.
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
			// Each close sits in its own try, so a null reference (from a failure before that
			// object existed) or a failing close does not stop the remaining ones.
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
 * Plain TCP variant of the same exchange: same encryption, framing and read-to-end loop, but
 * without TLS and with a 3 s connect timeout. It is private and differs from the public
 * one-argument method only by its parameters.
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
		// The socket is already connected here, and the command is written in one call and flushed
		// immediately after.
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
	/**
	 * Writes the whole file to the stream, 1 KB at a time, and closes the file.
	 */
	private static void sendFile(File file, OutputStream out) throws IOException {
		try (RandomAccessFile aFile = new RandomAccessFile(file, "r")) {
			FileChannel inChannel = aFile.getChannel();
			ByteBuffer buffer = ByteBuffer.allocate(1024);
			// read returns -1 at end of file; position() is the number of bytes filled by this
			// read, and clear() resets the buffer for the next one. The target stream is left open
			// and unflushed, so callers can write several files back to back on it.
			while (inChannel.read(buffer) > 0) {
				out.write(buffer.array(), 0, buffer.position());
				((Buffer) buffer).clear();
			}
		}
	}

	/**
	 * Looks up a resource id by name and type in the app's own package; an unknown name gives 0.
	 */
	public static int getID(final String type, final String name) {
		  final Resources res = LifeCycleHelper.getInstance().getAppContext().getResources();
		  final String packageName = LifeCycleHelper.getInstance().getAppContext().getPackageName();
		  return res.getIdentifier(name, type, packageName);
	}


	/**
	 * Ids of contacts found to be on the discovery list; null until the first match, filled by
	 * loadCachedITT and finilizeGetiTTContacts, and reset to null by logout.
	 */
	CopyOnWriteArrayList<String> _iTTContactIds = null;
	/**
	 * The matching ContactEntry objects, kept in the same order as the ids above.
	 */
	ArrayList<ContactEntry> _iTTContacts = null;

	/**
	 * Cache of phone entries per contact id, filled on demand by getPhonesEntriesByID and cleared
	 * on logout.
	 */
	private volatile Map<String/*ContactID*/, ArrayList<PhoneEntry>/*PhoneEntries*/> mMapPhoneEntriesByContactID =
			new HashMap<String/*ContactID*/, ArrayList<PhoneEntry>/*PhoneEntries*/>();

	/**
	 * List processed by the discovery timer; getiTTContacts points it at mCachedContacts itself,
	 * not at a copy.
	 */
	private ArrayList<ContactEntry> _iTTContactsInProgress = null;
	/**
	 * Set to the cache size before the company directory is merged in; it is only printed by the
	 * timer task.
	 */
	private int _iTTContactsInProgressCurrent = 0;
	/**
	 * Timer that retries discovery every 6 s; cancelled and nulled once discovery runs, when there
	 * is nothing to do, or on logout.
	 */
	private Timer _iTTContactsInProgressTimer = null;
	/**
	 * Pipe-delimited numbers the server reported on its last discovery reply, or loaded from
	 * LAST_DISCOVERY. isiTTDid looks for "|number|" inside it.
	 */
	String _iTTDids = null;
	/**
	 * Numbers already sent in discovery queries, joined by "|". Checks against it are substring
	 * tests, used to skip numbers that were already queried.
	 */
	String _iTTDidsSent = null;

	public CopyOnWriteArrayList<String> getiTTContactIds()
	{
		return(_iTTContactIds);
	}

	public ArrayList<ContactEntry> getiTTContacts()
	{
		return(_iTTContacts);
	}

	/**
	 * Tests membership in the contact id list, not in the number list; before any match has been
	 * recorded the list is null and the result is false.
	 */
	public boolean isiTTContact(String pn)
	{
		if(_iTTContactIds != null)
			return(_iTTContactIds.contains(pn));
		return(false);
	}

	/**
	 * Clears all discovery and contact state so the next login starts over. timeOfLastSync at -1
	 * lets the next getiTTContacts pass its one-hour check, alreadySync false lets its timer run
	 * discovery again, and mCachedLoaded false lets loadCachedITT reload. LAST_DISCOVERY is
	 * cleared so cached results from this login are not reused.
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
		_iTTDids = null;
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
	
	/**
	 * True only for a Centrex login whose cleaned number starts with the company number followed
	 * by a comma; with company number "555", a cleaned "555,201" gives true and "5552010000" gives
	 * false.
	 */
	public boolean isCompanyID(String pn)
	{
		String cleanNumber = ChatHelper.getInstance().getCleanNumber(pn);
		return RESTFulHelper.getInstance().isCentrexLogin() && cleanNumber.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber() + ",");
	}
	
	// Chat - IChatDialogActivity
	IChatDialogActivity _chatDialogActivity = null;
	/**
	 * Microphone mute state saved when a speech-to-text stream starts, and restored by
	 * v2tStreamingStop.
	 */
	boolean isMicrophoneMute = false;
	
	/**
	 * Local clock minus server clock, in milliseconds, as measured by syncEpochTimeUTCGap; 0 until
	 * the first successful sync. With local time 1,000,500 and server time 1,000,000 it is 500, so
	 * a server time of 2,000,000 maps to local 2,000,500.
	 */
	long _PushAppEpochTimeUTCGapMsec = 0;
	public long getLocaleEpochTimeUTCFromServerTimeMsec(long serverTime)
	{
		return(serverTime + _PushAppEpochTimeUTCGapMsec);
	}
	/**
	 * Inverse of the method above: subtracts the same gap, so converting there and back returns
	 * the original value.
	 */
	public long getServerEpochTimeUTCFromLocaleTimeMsec(long localeTime)
	{
		return(localeTime - _PushAppEpochTimeUTCGapMsec);
	}

	/**
	 * Current local time expressed in the server's clock, using the last measured gap.
	 */
	public long currentTimeMillisServerEpochTimeUTC()
	{
		return System.currentTimeMillis() - _PushAppEpochTimeUTCGapMsec;
	}

	/**
	 * Starts at -1 so the first check in syncEpochTimeUTCGap passes: current time minus -1 is far
	 * above the 12-hour threshold.
	 */
	long _lastTimeSyncEpochTimeUTCGap = -1;
	Timer _timerSyncEpochTimeUTCGap = null;
	/**
	 * Refreshes the clock gap at most once every 12 hours (43,200,000 ms). The server reply must
	 * trim to a decimal long; a parse or network failure leaves both the gap and the last sync
	 * time unchanged, so the next timer tick tries again. The gap includes the request's round
	 * trip, since it compares the local time after the reply arrives with the server's time when
	 * it answered.
	 */
	private void syncEpochTimeUTCGap()
	{
		if(System.currentTimeMillis() - _lastTimeSyncEpochTimeUTCGap >= (1000*60*60*12))
		{
			try
			{
				_PushAppEpochTimeUTCGapMsec = System.currentTimeMillis() - Long.valueOf(PushAppHelper.getInstance().sendToServer("getEpochTimeUTC").trim());
				_lastTimeSyncEpochTimeUTCGap = System.currentTimeMillis();
				System.out.println("PushAppEpochTimeUTCGap: " +_PushAppEpochTimeUTCGapMsec);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts the sync timer once per process; later calls see the timer and do nothing. The first
	 * tick runs at once, then every 24 hours, which is longer than the 12-hour threshold, so every
	 * later tick performs a sync.
	 */
	public void startTimerSyncEpochTimeUTCGap()
	{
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

	/**
	 * Sends the first-login registration as one space-separated command. The OS field is the SDK
	 * level plus the model with whitespace turned into "_", for example SDK 33 and model "Pixel 7"
	 * give "33 Pixel_7", which itself takes two tokens. Centrex logins add "extension@company"
	 * before it, and the vmid preference is appended last when present. Any failure is logged and
	 * not thrown.
	 */
	public void registerPushApp(String sipUser, String sipDomain, String authUser, String sipPassword, String deviceId, String cloudToken)
	{
		String osVersion = "";
		try
		{ 
			try
			{
				osVersion = Build.VERSION.SDK_INT + " " + Build.MODEL.replaceAll("\\s+","_");
			}
			catch(Exception e)
			{ 
				e.printStackTrace();
			}
			// Building the OS string can only leave it empty if reading Build fields threw, and
			// the server still gets a non-empty token.
			if(osVersion.equals(""))
			{
				osVersion = "unknown";
			}
		    String vmid = PreferenceHelper.getInstance().getStringPreference("vmid", null);
			String ret;
			if ( RESTFulHelper.getInstance().isCentrexLogin() ){
				ret = PushAppHelper.getInstance().sendToServer("firstLoginNotification" + " ac" + LifeCycleHelper.getInstance().getAppVersionName() + " " +sipUser + "@" + sipDomain + " " + authUser + " " + sipPassword + " " + deviceId + " " + cloudToken + " " + RESTFulHelper.getInstance().getCentrexExtension() + "@" + RESTFulHelper.getInstance().getCentrexCompanyNumber() + " " + osVersion + ( vmid != null ? " " + vmid : "" ));
			}
			else{
				ret = PushAppHelper.getInstance().sendToServer("firstLoginNotification" + " ac" + LifeCycleHelper.getInstance().getAppVersionName() + " " +sipUser + "@" + sipDomain + " " + authUser + " " + sipPassword + " " + deviceId + " " + cloudToken + " " + osVersion + ( vmid != null ? " " + vmid : ""));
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
				// A reply containing "<TestConnection>false" disables the ping client temporarily;
				// any other reply re-enables it.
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

	/**
	 * Needs both a DID list and a stored vmid, otherwise nothing is sent. The command is handed to
	 * an ExecuteCommandsTask, so this method returns without the server's reply.
	 */
	public void removeSMSID(String didList)
	{
		try
		{
			String vmid = PreferenceHelper.getInstance().getStringPreference("vmid", null);		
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
	/**
	 * Same rules as removeSMSID except that only did is checked; a null smsIDs is concatenated as
	 * the text "null".
	 */
	public void setSMSID(String did, String smsIDs)
	{
		try
		{
			String vmid = PreferenceHelper.getInstance().getStringPreference("vmid", null);		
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

	/**
	 * Same command as sendDeviceStats, but the task's force-to-prod flag is set before execute. A
	 * null deviceId sends nothing.
	 */
	public void sendDeviceStatsToProd(String deviceId, String stats) {
		if(deviceId != null)
		{
			try
			{
				String command = "stats" + " " + deviceId + " " + stats;
				ExecuteCommandsTask task = new ExecuteCommandsTask(null, null);
				task.setForceToProd(true);
				task.execute(command);
			}
			catch(Exception ex)
			{
				Logger.getLogger(PushAppHelper.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	/**
	 * Builds "stats <deviceId> <stats>" and hands it to an ExecuteCommandsTask; a null deviceId
	 * sends nothing and errors are only logged.
	 */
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

	/**
	 * Blocking call that requires a stored vmid; without one nothing is sent. Failures print a
	 * stack trace and are not reported to the caller.
	 */
	public void setCloudId(String nickname, String cloudid)
	{
		String vmid = PreferenceHelper.getInstance().getStringPreference("vmid", null);		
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
	
	/**
	 * Returns the server's raw reply, or an empty string on any failure. A missing vmid is not
	 * checked and is sent as the text "null".
	 */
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
		return("");
	}
	
	/**
	 * Blocking call; failures are printed and not reported to the caller.
	 */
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

	/**
	 * Blocking call; errors are logged under ConnectionHelper's logger name and rethrown, so the
	 * caller sees server failures.
	 */
	public void unregisterPushApp(String deviceId) throws Exception
	{
		try
		{
			// A null device ID sends nothing. Server errors are logged and rethrown.
			if(deviceId != null)
			{
			    PushAppHelper.getInstance().sendToServer("removeCallNotification" + " " + deviceId);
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

	/**
	 * Set by the discovery timer after it runs; only logout clears it, so later discovery timers
	 * cancel themselves on their first idle tick.
	 */
	boolean alreadySync = false;
	/**
	 * Contacts gathered from the company directory for discovery; logout replaces the list with a
	 * new empty one.
	 */
	protected ArrayList<ContactEntry> mCachedContacts = new ArrayList<ContactEntry>();
	/**
	 * Guards loadCachedITT so the cached results are applied only once per login.
	 */
	protected boolean mCachedLoaded = false;

	public static final String CALL_ISSUES_STATS = "CALL_ISSUES_STATS";
	public static final String OFFLINE_STATS = "OFFLINE_STATS";

	/**
	 * Normalises the number and looks for it between pipes in the discovery string. The cleaned
	 * number loses a leading "company," prefix under Centrex, and a 10-digit number gets a leading
	 * "1": a cleaned "5145551234" becomes "15145551234" and matches only if the string contains
	 * "|15145551234|". An entry therefore matches only with a pipe on both sides.
	 */
	public boolean isiTTDid(String did) {
		if(_iTTDids != null) {
			synchronized (_iTTDids) { 
				did = ChatHelper.getInstance().getCleanNumber(did);
				if(RESTFulHelper.getInstance().isCentrexLogin()) {
					if(did.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber()+",")) {
						did = did.substring((RESTFulHelper.getInstance().getCentrexCompanyNumber()+",").length());
					}
				}
				if(did.length() == 10) {  //Add country 1 just in case
					did = "1"+did;
				}
				try {
					if(_iTTDids != null && _iTTDids.contains("|" + did + "|")) {
						return true;
					}
				}
				catch (Exception e) {}
			}
		}
		return false;
	}
	
	/**
	 * Fetches the numbers from PhoneHelper once per contact id and serves later calls from the
	 * map. The check is containsKey, so a null result is cached too and is not fetched again until
	 * logout clears the map.
	 */
	public synchronized ArrayList<PhoneEntry> getPhonesEntriesByID(String pContactID){
		if (!mMapPhoneEntriesByContactID.containsKey(pContactID)){
			mMapPhoneEntriesByContactID.put(pContactID, PhoneHelper.getInstance().getContactsNumbers(pContactID));
		}
		return mMapPhoneEntriesByContactID.get(pContactID);
	}
	
	public ArrayList<ContactEntry> getTTContactsInProgress() {
		return _iTTContactsInProgress;
	}

	public boolean isCachedLoaded() {return mCachedLoaded;}
	
	/**
	 * Applies the last saved discovery result without contacting the server. Under Centrex it
	 * copies the company directory into the cache, loads LAST_DISCOVERY into the number string,
	 * flags each contact with at least one matching number and records it in the id and contact
	 * lists, then asks the main activity to refresh on the UI thread. If the directory is null the
	 * loop throws before mCachedLoaded is set, so a later call tries again.
	 */
	public void loadCachedITT(Activity pActivity)
	{
		if (!mCachedLoaded){

			try {
				if(RESTFulHelper.getInstance().isCentrexLogin()) {
					for (ContactEntry contactEntry:RESTFulHelper.getInstance().getCompanyDirectory()){
						mCachedContacts.add(contactEntry);
					}
				}
				String pCachedInONNumbersList = PreferenceHelper.getInstance().getStringPreference("LAST_DISCOVERY", "");
				try 
				{
					// This replaces, rather than appends to, any number string gathered earlier.
					_iTTDids = pCachedInONNumbersList;
				} catch (Exception ex) { ex.printStackTrace(); }
				for (ContactEntry contactEntry:mCachedContacts){
					if(contactEntry.getId() == null) {
						continue;
					}
					boolean foundContact = false;
					for (PhoneEntry phoneEntry:contactEntry.getPhoneNumbers()) {
						if(isiTTDid(phoneEntry.getPhoneNumber())) {
							System.out.println("iTTContact(Cached) found: " + contactEntry.getDisplayName() + "[" + contactEntry.getId() + "] " + phoneEntry.getPhoneNumber());
							foundContact = true;
							break;
						}
					}
					if(foundContact) {
						if(_iTTContactIds == null) {
							_iTTContactIds = new CopyOnWriteArrayList<String>();
						}
						if(_iTTContacts == null) {
							_iTTContacts = new ArrayList<ContactEntry>();
						}
						contactEntry.setITT(true);
						_iTTContactIds.add(contactEntry.getId());
						_iTTContacts.add(contactEntry);
					}
				}
				// Set before the UI refresh, so a failing refresh does not cause the contacts to
				// be added to the lists a second time.
				mCachedLoaded = true;
				LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						LifeCycleHelper.getInstance().getMainActivity().refreshApp();
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
			}
									
		}
	}

	/**
	 * Runs discovery at most once per hour: timeOfLastSync is set only after a timer run
	 * completes. It merges new company directory entries into the cache, aims the timer at that
	 * list and schedules a task every 6 s. A tick during a call does nothing, so discovery waits
	 * until the line is idle. When not already synced and the list is non-empty, the tick runs
	 * discovery, stops the timer, records the time, saves contacts and refreshes the UI if the
	 * result changed; otherwise it just stops the timer.
	 */
	public void getiTTContacts(final Activity pActivity){
		long timeSinceLastSync = System.currentTimeMillis() -timeOfLastSync;
		//Set limit to sync time
		if ( timeSinceLastSync >3600*1000){
			System.out.println("start Processing getiTTContacts"); 
			
			try {
				_iTTContactsInProgressCurrent = mCachedContacts.size();
				if(RESTFulHelper.getInstance().isCentrexLogin()) {
					if(RESTFulHelper.getInstance().getCompanyDirectory() != null) {
						for (ContactEntry contactEntry:RESTFulHelper.getInstance().getCompanyDirectory()){
							// contains relies on ContactEntry equality, so an entry equal to one
							// already cached is not added twice.
							if(!mCachedContacts.contains(contactEntry)) {
								mCachedContacts.add(contactEntry);
							}
						}
					}
				}
				_iTTContactsInProgress = mCachedContacts;
				System.out.println("iTTContacts Nbr Contact to Check="+mCachedContacts.size());

				// A previous timer is cancelled first, so repeated calls within the hour never
				// leave two discovery timers running.
				if(_iTTContactsInProgressTimer != null) {
					_iTTContactsInProgressTimer.cancel();
				}
				_iTTContactsInProgressTimer = new Timer();
				_iTTContactsInProgressTimer.schedule(new TimerTask() {
					public void run() {
						if(!SIPHelper.getInstance().isStateInCall()) {
							if(alreadySync != true && _iTTContactsInProgress != null && !_iTTContactsInProgress.isEmpty()) {
								 System.out.println("finilizeGetiTTContacts iTTContactsInProgressCurrent="+_iTTContactsInProgressCurrent);
								 System.out.println("finilizeGetiTTContactsfinilizeGetiTTContacts");
								 boolean resultSync = finilizeGetiTTContacts(_iTTContactsInProgress);
								 if(_iTTContactsInProgressTimer != null) {
									 _iTTContactsInProgressTimer.cancel();
								 }
								 _iTTContactsInProgressTimer = null;
								 alreadySync = true;
								 timeOfLastSync = System.currentTimeMillis();
								 RESTFulHelper.getInstance().serializeTripletContacts();
								 System.out.println("finilizeGetiTTContactsfinilizeGetiTTContacts " + resultSync);
								 if(resultSync && LifeCycleHelper.getInstance().getMainActivity() != null) {
									LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable()
									{
										public void run()
										{
											LifeCycleHelper.getInstance().getMainActivity().refreshApp();
										}
									});
								 }
							}
							else if(alreadySync || _iTTContactsInProgress == null || _iTTContactsInProgress.isEmpty()) {
								if(_iTTContactsInProgressTimer != null) {
									_iTTContactsInProgressTimer.cancel();
									_iTTContactsInProgressTimer = null;
								}
								 System.out.println("finilizeGetiTTContacts iTTContactsInProgressCurrent="+_iTTContactsInProgressCurrent);
								
							}
						}
					}
				}, 0, 6000);

									
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}			
	}
	/**
	 * Queries one number when its cleaned form is not already in the sent string. The server reply
	 * is appended to the discovery string after a "|" separator, and the number as passed in, not
	 * its cleaned form, is appended to the sent string. A missing vmid is sent as "null"; failures
	 * only print a stack trace.
	 */
	public void updateITTNumber(String number){	
		String cleanNumber=ChatHelper.getInstance().getCleanNumber(number);
		if(_iTTDidsSent==null || !_iTTDidsSent.contains(cleanNumber)){
			try{
				String vmid=PreferenceHelper.getInstance().getStringPreference("vmid",null );
				String command = "discovery "+PhoneHelper.getInstance().getDeviceId()+" "+vmid+" "+cleanNumber;
				String result = PushAppHelper.getInstance().sendToServer(command);
				if(_iTTDidsSent==null){
					_iTTDidsSent=number+"|";
				}else{
					_iTTDidsSent+=number+"|";
				}
				if(_iTTDids==null){
					_iTTDids=result;
				}else{
					_iTTDids+="|"+result;
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Sends one discovery query for all new numbers and re-flags every contact. Without Centrex,
	 * numbers already sent are skipped. With Centrex, a number starting with the company number
	 * and containing a comma is reduced to the part after its first comma; other numbers are
	 * queried only when new and 3 to 5 characters long. So "555,201" becomes "201", "4321" is
	 * queried and a 10-digit number is skipped. Returns true only when the reply differs from the
	 * saved LAST_DISCOVERY; no contacts or no vmid returns false.
	 */
	public boolean finilizeGetiTTContacts(ArrayList<ContactEntry> contacts) {
		boolean resultDiscovery=false;
		if(contacts.size() > 0) {
			String vmid=PreferenceHelper.getInstance().getStringPreference("vmid",null );
			if(vmid == null) {
				return resultDiscovery;
			}
			String command = "discovery "+PhoneHelper.getInstance().getDeviceId()+" "+vmid+" ";
			String toCheckNumbers="";
			for (ContactEntry contactEntry:contacts){
				for (PhoneEntry phoneEntry: contactEntry.getPhoneNumbers()){
					String didToCheck = phoneEntry.getPhoneNumber();
					didToCheck=ChatHelper.getInstance().getCleanNumber(didToCheck);
					if(RESTFulHelper.getInstance().isCentrexLogin()) {
						if(didToCheck.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber()) && didToCheck.contains(",")) {
							// split with limit -1 keeps empty fields, so "555," gives an empty
							// extension that is still queried.
							didToCheck = didToCheck.split(",", -1)[1];
							if(_iTTDidsSent != null && _iTTDidsSent.contains(didToCheck)){//Don't Query if Not new
								continue;
							}
							toCheckNumbers+=didToCheck+"|";
						}
						else if(_iTTDidsSent != null && _iTTDidsSent.contains(didToCheck) || didToCheck.length() <= 2 ||didToCheck.length() >= 6){//Don't Query if Not new
							continue;
						}
						else{
							toCheckNumbers+=didToCheck+"|";						
						}
					}
					else {
						if(_iTTDidsSent != null && _iTTDidsSent.contains(didToCheck)){//Don't Query if Not new
							continue;
						}
						toCheckNumbers+=didToCheck+"|";						
					}
				}
			}
			try{
				// The query is sent even when no number was new, so the server's reply still
				// replaces the stored result.
				command+=toCheckNumbers;
				String result = PushAppHelper.getInstance().sendToServer(command);
				// Both strings are nulled just before being set, so the branches below always take
				// the first path and each field ends up holding only this query's data.
				_iTTDids = null;
				_iTTDidsSent=null;
				String currentInOnNumbers = PreferenceHelper.getInstance().getStringPreference("LAST_DISCOVERY", "");
				// Compared after trimming both sides, so a difference in surrounding whitespace
				// alone does not count as a change.
				resultDiscovery = !result.trim().equals(currentInOnNumbers.trim());
				PreferenceHelper.getInstance().setPref("LAST_DISCOVERY", result);
				if(_iTTDidsSent==null){
					_iTTDidsSent=toCheckNumbers;
				}else{
					_iTTDidsSent+=toCheckNumbers;
				}
				if(_iTTDids==null){
					_iTTDids=result;
				}else{
					_iTTDids+="|"+result;
				}	
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			
			// Lists are emptied even when the query failed, and are then rebuilt from whatever
			// number string is current.
			if(_iTTContactIds != null)
			{
				_iTTContactIds.clear();
			}
			if(_iTTContacts != null)
			{
				_iTTContacts.clear();
			}
			for (ContactEntry contactEntry:contacts){
				if(contactEntry.getId() == null) {
					continue;
				}
				// Cleared first so a contact whose numbers no longer match loses its flag instead
				// of keeping the one from an earlier pass.
				contactEntry.setITT(false);
				boolean foundContact = false;
				for (PhoneEntry phoneEntry:contactEntry.getPhoneNumbers()) {
					if(isiTTDid(phoneEntry.getPhoneNumber())) {
						System.out.println("iTTContact found: " + contactEntry.getDisplayName() + "[" + contactEntry.getId() + "] " + phoneEntry.getPhoneNumber());
						foundContact = true;
						break;
					}
				}
				if(foundContact) {
					if(_iTTContactIds == null) {
						_iTTContactIds = new CopyOnWriteArrayList<String>();
					}
					if(_iTTContacts == null) {
						_iTTContacts = new ArrayList<ContactEntry>();
					}
					contactEntry.setITT(true);
					_iTTContactIds.add(contactEntry.getId());
					_iTTContacts.add(contactEntry);
				}
	
			}
		}
		return resultDiscovery;
	}

	/**
	 * getColumnIndex gives -1 for a missing column, and that index is passed straight to
	 * getString.
	 */
	public String getColumVal(Cursor cursor,String searchColumn){
		int columId = cursor.getColumnIndex(searchColumn);
		return cursor.getString(columId);		
	}

  /**
   * Uploads the files of one chat message as a voicemail. It returns true without doing anything
   * when no vmid is stored. After the TLS connection it sends leavemessage (the UCaaS form adds
   * the local number) and reads lines until one starts with "OK". Without OK the collected text is
   * stored as the message's send error and false is returned; with OK an empty preamble clears the
   * error, while a non-empty one is stored but the upload goes on. Returns true once the upload is
   * done or no folder exists.
   */
  public boolean uploadNewMsgFromMe(String toBox, String chatMsgID, String folderName) {
    String boxId = PreferenceHelper.getInstance().getStringPreference("vmid", null);
    if (boxId == null) return true;
    SSLContext sslcontext;
    SSLSocketFactory sslsocketfactory;
    SSLSocket socket = null;     // Create a socket to connect to the server
    Socket serverSocket = null;
    DataInputStream dis = null;
    BufferedReader reader = null;
    OutputStream outs = null;

    boolean ok = false;
    try {
      char[] passphrase = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();
      KeyStore ksTrust = KeyStore.getInstance("BKS");
      InputStream kfin = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(PushAppHelper.getID("raw", "bbtelsbc_client"));
      try {
        ksTrust.load(kfin, passphrase);
      } finally {
        kfin.close();
      }

      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ksTrust, passphrase);

      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(ksTrust);

      sslcontext = SSLContext.getInstance("TLS");

      sslcontext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new java.security.SecureRandom());

      sslsocketfactory = sslcontext.getSocketFactory();

      serverSocket = new Socket();
      // 10 s read timeout on the underlying socket; the whole exchange, including the file upload,
      // uses this one connection.
      serverSocket.setSoTimeout(10000);
      serverSocket.connect(new InetSocketAddress(pushAppServerHostname, pushAppServerPortSSL), 10000);
      socket = (SSLSocket) sslsocketfactory.createSocket(serverSocket, pushAppServerHostname, pushAppServerPortSSL, true);

      socket.setTcpNoDelay(true);
      socket.startHandshake();

      EncryptorTripleDes crypt = new EncryptorTripleDes();
      String cmd;
      if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
        cmd = "ucaascontext leavemessage " + PhoneHelper.getInstance().getDeviceId() + " " + boxId + " " + UCaaSHelper.getInstance().getLocalPhoneNumberContext().getNumber() + " " + toBox;
      } else {
        cmd = "leavemessage " + PhoneHelper.getInstance().getDeviceId() + " " + boxId + " " + toBox;
      }
      cmd = Base64.encodeBytes(crypt.encrypt(cmd), false) + "\r\n";
      byte[] bytes = cmd.getBytes();
      new String(bytes, "UTF-8");
      socket.getOutputStream().write(bytes);
      socket.getOutputStream().flush();

      dis = new DataInputStream(socket.getInputStream());
      reader = new BufferedReader(new InputStreamReader(dis));

      // Collect the server's reply lines until one starts with "OK"
      String result = "";
      // Lines before the OK line are kept as error text; the OK line itself and anything after it
      // are not read here.
      String line = reader.readLine();
      boolean isOK = false;
      while (line != null) {
        if (line.startsWith("OK")) {
          isOK = true;
          break;
        }
        result += (line + "\n");
        line = reader.readLine();
      }
      if (!isOK) {
        setChatMessageVMerror(chatMsgID, result, folderName);
        reader.close();
        // The thrown message is caught below and saved again as the send error, which also gives
        // the return value false.
        throw new Exception(result);
      } else {
        if (result.isEmpty()) {
          clearChatMessageVMerror(chatMsgID, folderName);
        } else {
          setChatMessageVMerror(chatMsgID, result, folderName);
        }
      }

      System.out.println("sendVoicemail toBox:" + toBox);

      ArrayList<String> exts = new ArrayList<String>();
      File directory = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), folderName);
      // get all the files from a directory
      File[] fList = directory.listFiles();
      // listFiles returns null when the folder is missing or cannot be listed, which counts as
      // success with nothing to send.
      if (fList == null) {
        System.out.println("File not found");
        return true;
      }

      outs = socket.getOutputStream();
      boolean atLeastOneFile = false;
      ArrayList<File> allFilesToSend = new ArrayList<File>();
      int i;
      // Picks files whose name contains the message id. Header lines go out as each file is
      // picked, and the contents follow only after the empty line, in the same order. Two files
      // "abc.m4a" (2048 bytes) and "abc.txt" (10 bytes) give "abc.m4a|2048\nabc.txt|10\n\n"
      // followed by 2058 bytes. Order follows the directory listing.
      for (i = 0; i < fList.length; i++) {
        File file = fList[i];
        if (file.isFile()) {
          if (!file.getName().contains(chatMsgID)) {
            continue;
          }
          System.out.println("File " + file.getName() + "|" + file.length());
          String ext = null;
          if (file.getName().contains(".")) {
            // Extension runs from the last dot and is lowercased, so "A.B.WAV" gives ".wav"; names
            // without a dot are never sent.
            ext = (file.getName().substring(file.getName().lastIndexOf("."))).toLowerCase();
          }
          if (ext != null) {
            // Only the first file of each extension is sent, and .log, .email and .ulaw files are
            // never sent.
            if (!exts.contains(ext) && !"|.log|.email|.ulaw|".contains(ext)) {
              exts.add(ext);
              cmd = file.getName() + "|" + file.length() + "\n";

              bytes = cmd.getBytes("UTF-8");
              outs.write(bytes);
              allFilesToSend.add(file);
              atLeastOneFile = true;
            }
          }
        }
      }
      if (atLeastOneFile) {
        cmd = "\n";
        bytes = cmd.getBytes("UTF-8");
        outs.write(bytes);
        for (File f : allFilesToSend) {
          sendFile(f, outs);
        }
        outs.flush();
        // Closing the socket's output stream also closes the socket; this is the end-of-upload
        // signal to the server.
        outs.close();
      } else {
        System.out.println("File not found.");
      }
      ok = true;

    } catch (SocketException e) {
      // For socket failures the stored error text is the server host name rather than the
      // exception message.
      setChatMessageVMerror(chatMsgID, pushAppServerHostname, folderName);
    } catch (Exception e) {
      String msg = e.getMessage();
      msg = (msg != null ? msg : e.toString());
      setChatMessageVMerror(chatMsgID, msg, folderName);
      e.printStackTrace();
    } finally {
      try {
        if (serverSocket != null) {
          serverSocket.close();
        }
      } catch (Exception e) {
      }
      try {
        if (socket != null) {
          socket.close();
        }
      } catch (Exception e) {
      }
      try {
        if (dis != null) {
          dis.close();
        }
      } catch (Exception e) {
      }
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (Exception e) {
      }
      try {
        if (outs != null) {
          outs.close();
        }
      } catch (Exception e) {
      }
    }
    return ok;
  }

	/**
	 * Same upload as uploadNewMsgFromMe but with the leavemessagePhoneNumber command; the UCaaS
	 * form adds the call context number of the most recently activated call line. The connection
	 * uses the platform's default TLS socket factory, not the bundled keystore. Returns true once
	 * OK is received even if sending files fails, false when OK is missing or the connection
	 * fails, with the error saved on the message, and true without sending when no vmid is stored.
	 */
	public boolean uploadNewMsgThenDelete(String boxNr, String voicemailid, String path) {
        String vmid = PreferenceHelper.getInstance().getStringPreference("vmid", null);
		if (vmid == null) return true;
		
        SSLSocket clientSocketSSL_Send = null;

        DataInputStream inputBuffStream = null;
        OutputStream out = null;
        BufferedReader inbuf = null;
    	Socket socketNative = null;
        try {
        	SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
            socketNative =  new Socket();
            socketNative.setSoTimeout(10000);
            socketNative.connect(new InetSocketAddress(pushAppServerHostname, pushAppServerPortSSL), 10000);
            clientSocketSSL_Send = (SSLSocket) sf.createSocket(socketNative, pushAppServerHostname, pushAppServerPortSSL, true);        
            clientSocketSSL_Send.setTcpNoDelay(true);
            clientSocketSSL_Send.startHandshake();

            EncryptorTripleDes encryptor = new EncryptorTripleDes();
            
            String clientString = null;
            if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
            	clientString = "ucaascontext leavemessagePhoneNumber "+PhoneHelper.getInstance().getDeviceId()+" "+vmid+" "+ SIPHelper.getInstance().getCallContextNumber(LifeCycleHelper.getInstance().getLatestInCallLineActivated()) +" "+ boxNr;
            } else {
                clientString = "leavemessagePhoneNumber "+PhoneHelper.getInstance().getDeviceId()+" "+vmid+" "+ boxNr;
            }
			String clientStringEnc = Base64.encodeBytes( encryptor.encrypt(clientString), false);
			clientStringEnc += "\r\n";
			byte[] cbuf = (clientStringEnc).getBytes();
			String dua = new String(cbuf, "UTF-8");
			clientSocketSSL_Send.getOutputStream().write(cbuf);			
			clientSocketSSL_Send.getOutputStream().flush(); 

			inputBuffStream = new DataInputStream(clientSocketSSL_Send.getInputStream());
			inbuf = new BufferedReader(new InputStreamReader(inputBuffStream));
			String line = "";
			// lines received before "OK" are collected as the error text
			String response = "";
			boolean okReceived = false;
			// Reading stops at the first line starting with "OK"; if the server closes first,
			// everything read becomes the thrown error text.
			for (line = inbuf.readLine(); line != null; line = inbuf.readLine()) {
				if (line.startsWith("OK")) {
					okReceived = true;
					break;
				}
				response += line + "\n";
			}
			if (okReceived) {
				System.out.println("sendVoicemail toBox:" + boxNr);
				try {
					ArrayList<String> sentExts = new ArrayList<String>();
					
					 File destinationFolder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), path);	
					 File[] fileList = destinationFolder.listFiles();
					 if (fileList != null) {
						 out = clientSocketSSL_Send.getOutputStream();
						 boolean hasFiles = false;
						 ArrayList<File> filesToBeDeleted = new ArrayList<File>();
						 // announce one file per extension as "name|length", then a blank line, then the contents
						 for (int i = 0; i < fileList.length; i++) {
						    	// Same selection rules as the other upload: the name must contain
						    	// the voicemail id, and only the first file per lowercased
						    	// extension is sent, .log, .email and .ulaw excluded.
						    	if (fileList[i].isFile() && fileList[i].getName().contains(voicemailid)) {
						    		System.out.println("File " + fileList[i].getName() +"|"+ fileList[i].length());
						    		String ext = null;
						    		if (fileList[i].getName().contains(".")) {
						    			ext = fileList[i].getName().substring(fileList[i].getName().lastIndexOf(".")).toLowerCase();
						    		}
						    		if ((ext != null) && (!sentExts.contains(ext)) &&
						    				(!"|.log|.email|.ulaw|".contains(ext))) {
						    			sentExts.add(ext);
						    			String fileHeader = fileList[i].getName() +"|"+ fileList[i].length();
						    			out.write((fileHeader + "\n").getBytes("UTF-8"));
						    			filesToBeDeleted.add(fileList[i]);
						    			hasFiles = true;
						    		}				    		
						    	}
						    }
						 if (hasFiles) {
							 out.write(("\n").getBytes("UTF-8"));
							 for(File file : filesToBeDeleted) {
								 sendFile(file, out);
						        // Files are not deleted right away; deleteOnExit only marks them
						        // for removal when the virtual machine terminates normally.
						        file.deleteOnExit();
							 }
							 out.flush();
							 out.close();
						 } else {
						        System.out.println("File not found.");
						 }
					 } else {
						 System.out.println("File not found");
					 }
				 
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached after OK even when the file block threw, since that inner catch only
				// prints the error.
				return true;
			} else {
				throw new Exception(response);
			}
        } catch (Exception e) {
			setChatMessageVMerror(voicemailid, (e.getMessage() != null) ? e.getMessage() : e.toString(), path);
			e.printStackTrace();
        } finally {
        	try {
        		socketNative.close();
        	} catch (Exception e) {}
            try {
    			clientSocketSSL_Send.close();
    		} catch (Exception e) {}
    		try {
    			inputBuffStream.close();
    		} catch (Exception e) {}
    		try {
				inbuf.close();
			} catch (Exception e) {}
    		try {
				out.close();
			} catch (Exception e) {}
        }
        return false;
    }
	
	
	/**
	 * Stops the stream: nulling the thread field ends the receiver loop at its next check, and
	 * closing the socket makes a pending read fail, so the thread does not wait for more data. The
	 * saved microphone mute state is then restored.
	 */
	public void v2tStreamingStop() {
		thReceiveWords = null;
		try {
			clientSocketSSL.close();
		} catch (Exception e) {}
		clientSocketSSL = null;

		PhoneHelper.getInstance().getAudioManager().setMicrophoneMute(isMicrophoneMute);
	}
	
	/**
	 * Opens the speech-to-text stream and returns its socket, or null on failure. The microphone
	 * is unmuted first, after saving its state, and remains unmuted on failure until
	 * v2tStreamingStop runs. With no stored vmid nothing is sent and whatever socket the field
	 * already holds is returned. The command ends with the language tag, for example "en-US", and
	 * the first reply line must start with "OK" before the receiver thread starts.
	 */
	public SSLSocket v2tStreaming(IChatDialogActivity chatDialogActivity, PushAppHelper.V2TLang lang) {
		
        SSLSocket clientSocketSSL_Send = null;
        isMicrophoneMute=PhoneHelper.getInstance().getAudioManager().isMicrophoneMute();
        PhoneHelper.getInstance().getAudioManager().setMicrophoneMute(false);
        
        String vmid = PreferenceHelper.getInstance().getStringPreference("vmid", null);
        if (vmid != null)
        try {

            char[] keyStorePassphrase = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();
            KeyStore trustStore = KeyStore.getInstance("BKS");
            InputStream is = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(getID("raw", "bbtelsbc_client"));
            try {
                trustStore.load(is, keyStorePassphrase);
            } finally {
                is.close();
            }
            TrustManagerFactory trustFactory = null;
            KeyManagerFactory keyFactory = null;
                            
            keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyFactory.init(trustStore, keyStorePassphrase);
            trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustFactory.init(trustStore);
    
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(keyFactory.getKeyManagers(), trustFactory.getTrustManagers(), new java.security.SecureRandom());
                
            // the socket is created from ctx's factory
            SSLSocketFactory factory = ctx.getSocketFactory();
            Socket socketNative = new Socket();
            // 3 s read timeout on the underlying socket; the receiver thread reads through it too,
            // so a read failure there ends that thread through its catch block.
            socketNative.setSoTimeout(3000);
            socketNative.connect(new InetSocketAddress(pushAppServerHostname, pushAppServerPortSSL), 10000);
            clientSocketSSL_Send = (SSLSocket) factory.createSocket(socketNative, pushAppServerHostname, pushAppServerPortSSL, true);
            // Stored in the shared field before the handshake, so the catch below can close it
            // even when the handshake fails.
            clientSocketSSL = clientSocketSSL_Send;
            clientSocketSSL_Send.setTcpNoDelay(true);
            clientSocketSSL_Send.startHandshake();

            EncryptorTripleDes encryptor = new EncryptorTripleDes();
            String clientString = "v2tStreaming "+PhoneHelper.getInstance().getDeviceId()+" "+vmid+" "+ lang._langValue;
            String clientStringEnc = Base64.encodeBytes( encryptor.encrypt(clientString), false);
    		clientStringEnc += "\r\n";
    		byte[] cbuf = (clientStringEnc).getBytes();
    		clientSocketSSL_Send.getOutputStream().write(cbuf);			
    		clientSocketSSL_Send.getOutputStream().flush();
    			
    		DataInputStream inputBuffStream = new DataInputStream(clientSocketSSL_Send.getInputStream());
    		BufferedReader inbuf = new BufferedReader(new InputStreamReader(inputBuffStream));
    		String line = "";
    			    			
    		line = inbuf.readLine();
    		Log.v("PushAppHelper", "Result: "+line);
			// A server that closes without replying gives a null line, which throws here and takes
			// the same cleanup path as a refusal.
			if (line.startsWith("OK")) {
				_chatDialogActivity = chatDialogActivity;
				thReceiveWords = new Thread(new Runnable() {
					@Override
					public void run() {
						Log.v("PushAppHelper", "ReceiveWords on");
					  try {
				    		DataInputStream inputBuffStream = new DataInputStream(clientSocketSSL.getInputStream());
				    		BufferedReader inbuf = new BufferedReader(new InputStreamReader(inputBuffStream));
				    			
				    		String sentence = null;
			                // Continues only while this thread is still the registered receiver;
			                // v2tStreamingStop or a new failed start nulls the field.
			                while (thReceiveWords == Thread.currentThread()) {
			            			String strReceived = inbuf.readLine();
			            			if (strReceived == null) {
			            				Log.v("PushAppHelper", "ReceiveWords null STR");
			            				break;
			            			}
			            			// Empty lines are skipped without touching the pending
			            			// sentence.
			            			if (strReceived.equals("")) {
			            				Log.v("PushAppHelper", "ReceiveWords empty STR");
			            				continue;
			            			}
			            			
			            			// A transcript line stores the text between its first pair of
			            			// double quotes. With a sentence pending, an "is_final" line
			            			// delivers it as final text, and a "stability:" line with a
			            			// value above 0.7 delivers it as interim text; both clear it.
			            			// For example, transcript: "hello there" followed by
			            			// stability: 0.8 delivers "hello there", while stability: 0.5
			            			// keeps it pending.
			            			if (sentence != null) {
			            				if (strReceived.contains("is_final")) {
				            				_chatDialogActivity.v2tStreamingReceiveTextFinal(sentence);
				            				sentence = null;
				            			} else { 
				            				if (strReceived.contains("stability:")) {
					            				try {
					            					Double f = Double.valueOf(strReceived.split(":")[1].trim());
					            					if (f > 0.7) {
					            						_chatDialogActivity.v2tStreamingReceiveText(sentence);
					            						sentence = null;
					            					}
					            				} catch (Exception e) {
					            					e.printStackTrace();
					            				}
				            				} 
				            				else if (strReceived.contains("transcript:")) {
					            				sentence = strReceived.split("\"")[1];
					            			} 
					            		}
			            			} else {
			            				if (strReceived.contains("transcript:")) {
				            				sentence = strReceived.split("\"")[1];
				            			} 
			            			}
			            			Log.v("PushAppHelper", "ReceiveWords: "+strReceived);
			            	}
				    	} catch (Exception e) {
				    		Log.v("PushAppHelper", "ReceiveWords: Exception");
				    	}
		            }
				}); 
		         thReceiveWords.start();
			} else {
				System.out.println("Failed v2tStreaming");
				throw new Exception("V2T does not received OK.");
			}
        } catch (Exception e) {
        	// Nulls both shared fields so the method returns null and any receiver thread stops.
        	thReceiveWords = null;
        	try {
    			clientSocketSSL.close();
    		} catch (Exception e1) {}
    		clientSocketSSL = null;
	    	e.printStackTrace();
        }
		return clientSocketSSL;
	}
	
	
	/**
	 * Removes the senderror key from the message's "<id>.vm" properties file in the given folder
	 * and rewrites it in UTF-8. A missing or unreadable file is treated as empty, so the write
	 * creates a file holding only the properties header. The in-memory ChatMessage, when found, is
	 * updated to match.
	 */
	public void clearChatMessageVMerror(String tsFilename, String path) {
        String baseFilename = tsFilename + ".vm";
        Properties propertiesData = new Properties();
        
        File destinationFolder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), path);	
        
        try {
            FileInputStream fileIn = new FileInputStream(destinationFolder + File.separator + baseFilename);
            propertiesData.load(new InputStreamReader(fileIn, Charset.forName("UTF-8")));
            fileIn.close();
        } catch (Exception e1) {}
        try {
            FileOutputStream fileOut = new FileOutputStream(destinationFolder + File.separator + baseFilename);
            propertiesData.remove("senderror");
            propertiesData.store(new OutputStreamWriter(fileOut, "UTF-8"), "");
            fileOut.close();
        } catch (Exception e) {
			e.printStackTrace();
		}
        
        ChatMessage _chatMessage = ConversationHelper.getInstance().getChatMessageFrombaseFilename(tsFilename);
        if (_chatMessage != null) _chatMessage.senderror = null;
	}
    
    /**
     * Stores error under senderror in the message's "<id>.vm" properties file, keeping the other
     * keys, creating the file when missing, and mirrors the text on the in-memory ChatMessage when
     * there is one.
     */
    public void setChatMessageVMerror(String tsFilename, String error, String path) {
    	System.out.println("okReceived error "+error);
        String baseFilename = tsFilename + ".vm";
        Properties propertiesData = new Properties();
        
        File destinationFolder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), path);	
        
        try {
            FileInputStream fileIn = new FileInputStream(destinationFolder + File.separator + baseFilename);
            propertiesData.load(new InputStreamReader(fileIn, Charset.forName("UTF-8")));
            fileIn.close();
        } catch (Exception e1) {}
        try {
            FileOutputStream fileOut = new FileOutputStream(destinationFolder + File.separator + baseFilename);
            propertiesData.setProperty("senderror", error);
            propertiesData.store(new OutputStreamWriter(fileOut, "UTF-8"), "");
            fileOut.close();
        } catch (Exception e) {
			e.printStackTrace();
		}
        
        ChatMessage _chatMessage = ConversationHelper.getInstance().getChatMessageFrombaseFilename(tsFilename);
        if (_chatMessage != null) _chatMessage.senderror = error;
    }

	/**
	 * Downloads the files of one message into conversation/<folder>/<filename without
	 * extension>_files. The host is refreshed from the login environment first. The header ends at
	 * two consecutive '\n' bytes, so a reply using "\r\n\r\n" is not recognised as ending the
	 * header. Each "name|size" entry is written to a temporary file and renamed when complete.
	 * pushCustomFilename, when given, replaces the name of every file. filename must contain a
	 * dot, or building the folder name throws. Errors propagate to the caller.
	 */
	public void getMessageFile(String folder, String filename, String pushCustomFilename)
			throws Exception {

		Socket socket = null;
		try {
			getInstance().setDevEnv();
			KeyStore tks = KeyStore.getInstance("BKS");
			Resources res = LifeCycleHelper.getInstance().getAppContext().getResources();
			InputStream is = res.openRawResource(getID("raw", "bbtelsbc_client"));
			try {
				tks.load(is, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
			} catch (Throwable t) {
				is.close();
				throw t;
			}
			is.close();
			
			KeyManagerFactory kmf = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());

			kmf.init(tks, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
					.getDefaultAlgorithm());

			tmf.init(tks);

			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

			SSLSocketFactory factory = ctx.getSocketFactory();
			socket = new Socket();
			socket.setSoTimeout(10000);
			socket.connect(new InetSocketAddress(this.pushAppServerHostname, pushAppServerPortSSL), 10000);
			SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket,
					this.pushAppServerHostname, pushAppServerPortSSL, true);
			sslSocket.setTcpNoDelay(true);

			sslSocket.startHandshake();

			EncryptorTripleDes enc = new EncryptorTripleDes();
			String vmid = PreferenceHelper.getInstance().getStringPreference("vmid", null);

			System.out.println("getmessagefile " + PhoneHelper.getInstance().getDeviceId() + " "
					+ vmid + " " + folder + " " + filename);
			String cmd = null;
			if (!UCaaSHelper.getInstance().isLoggedInUCaaS()) {
				cmd = Base64.encodeBytes(enc.encrypt("getmessagefile " + PhoneHelper.getInstance().getDeviceId() + " "
						+ vmid + " " + folder + " " + filename), false) + "\r\n";
			} else {
				cmd = Base64.encodeBytes(enc.encrypt("ucaascontext getmessagefile " + PhoneHelper.getInstance().getDeviceId()
						+ " "
						+ vmid
						+ " "
						+ UCaaSHelper.getInstance().getLocalPhoneNumberContext().getNumber() + " "
						+ folder + " " + filename), false) + "\r\n";
			}

			sslSocket.getOutputStream().write(cmd.getBytes());
			sslSocket.getOutputStream().flush();
			sslSocket.setSoTimeout(10000);

			DataInputStream dataInputStream = new DataInputStream(sslSocket.getInputStream());
			// The header is gathered in a 10 MB buffer, so a larger header overflows it and the
			// download fails.
			ByteBuffer headerBuffer = ByteBuffer.allocate(10485760);
			boolean readFileNow = false;
			byte[] buffer = new byte[1048576];
			byte[] newLineBytes = "\n".getBytes();
			int newLineAt = newLineBytes[0];
			boolean newLineFound = false;
			byte[] remainingBuff = null;
			boolean atLeastOneReadReceived = false;
			int bytesRead;
			// Read the header (one "name|size" line per file) up to the first empty line;
			// bytes after it already belong to the file contents.
			headerLoop: while ((bytesRead = dataInputStream.read(buffer)) != -1) {
				for (int j = 0; j < bytesRead; j++) {
					if (buffer[j] != newLineAt) {
						newLineFound = false;
					} else if (!newLineFound) {
						newLineFound = true;
					} else {
						headerBuffer.put(buffer, 0, j);
						if (bytesRead > j + 1) {
							remainingBuff = new byte[bytesRead - j - 1];
							System.arraycopy(buffer, j + 1, remainingBuff, 0,
									bytesRead - j - 1);
						}
						atLeastOneReadReceived = true;
						readFileNow = true;
						break headerLoop;
					}
				}
				headerBuffer.put(buffer, 0, bytesRead);
				atLeastOneReadReceived = true;
			}

			String json;
			if (atLeastOneReadReceived) {
				// The whole buffer array is decoded, unused capacity included; trim removes those
				// zero characters as well as whitespace, since they sort below the space
				// character.
				json = new String(headerBuffer.array(), "UTF-8").trim();
			} else {
				json = "";
			}
			System.out.println("getMessages ret:\n" + json);
			// Without an empty line there are no file contents, and the method returns after
			// logging the header.
			if (!readFileNow) {
				dataInputStream.close();
				return;
			}

			ArrayList<String> ret = new ArrayList(Arrays.asList(json.split("\n")));
			ArrayList<String> fileNames = new ArrayList();
			Iterator<String> iterator = ret.iterator();
			while (iterator.hasNext()) {
				String line = iterator.next().trim();
				if (line.equals("")) {
					continue;
				}
				String filenameWithoutExtension = filename.substring(0, filename.indexOf("."));
				File filePath = new File(LifeCycleHelper.getInstance()
						.getAppContext().getFilesDir()
						+ File.separator
						+ "conversation"
						+ File.separator + folder + File.separator + filenameWithoutExtension + "_files");
				if (!filePath.exists()) {
					filePath.mkdirs();
				}
				String[] fileInfo = line.split("\\|");
				String filenameToCreate = fileInfo[0];
				// A header line without "|" or with a non-numeric size throws here, ending the
				// whole download with that exception.
				int fileSize = Integer.valueOf(fileInfo[1]);
				File f = new File(filePath + File.separator + new File(filenameToCreate).getName()
						+ ".tmp" + generateRandomId());
				FileOutputStream fos = new FileOutputStream(f);
				int bytesUsed;
				try {
					boolean readMore;
					// Start with the bytes already received after the header or the previous file.
					if (remainingBuff != null) {
						// Bytes left over after the header or the previous file are used first.
						// With 100 bytes left and a 30-byte file, 30 are written and the other 70
						// are kept for the next file.
						if (fileSize <= remainingBuff.length) {
							fos.write(remainingBuff, 0, fileSize);

							byte[] newRemBuff = new byte[remainingBuff.length - fileSize];
							System.arraycopy(remainingBuff, fileSize, newRemBuff, 0,
									remainingBuff.length - fileSize);
							remainingBuff = newRemBuff;
							bytesUsed = fileSize;
							readMore = false;
						} else {
							fos.write(remainingBuff, 0, remainingBuff.length);
							bytesUsed = remainingBuff.length;
							remainingBuff = null;
							readMore = true;
						}
					} else {
						bytesUsed = 0;
						readMore = true;
					}
					if (readMore) {
						// Reads until the file is complete. With a 5000-byte file, 1000 already
						// written and a 4500-byte read, only 4000 are written and the last 500
						// become the leftover for the next file.
						while ((bytesRead = dataInputStream.read(buffer)) != -1) {
							int bytesUsed2 = bytesUsed + bytesRead;
							if (bytesUsed2 > fileSize) {
								if (bytesUsed < fileSize) {
									fos.write(buffer, 0, fileSize - bytesUsed);
								}
								int fileNeeded = fileSize - bytesUsed;
								int remainingBytes = bytesRead - fileNeeded;
								remainingBuff = new byte[remainingBytes];
								System.arraycopy(buffer, bytesRead - remainingBytes,
										remainingBuff, 0, remainingBytes);
								bytesUsed += fileNeeded;
								break;
							}
							fos.write(buffer, 0, bytesRead);
							bytesUsed = bytesUsed2;
						}
					}
				} finally {
					fos.close();
				}
				// A short file, when the stream ends early, is skipped and its temporary file
				// stays on disk.
				if (bytesUsed != fileSize) {
					System.out.println("Problem with " + filenameToCreate + " "
							+ bytesUsed + " should be:" + fileSize);
					continue;
				}
				final File newFile = new File(filePath + File.separator
						+ (pushCustomFilename != null ? pushCustomFilename : filenameToCreate));
				// Canonical path check: the target must lie strictly inside the message folder,
				// otherwise the temporary file is deleted and the entry skipped.
				if (!isInsideFolder(filePath, newFile)) {
					System.out.println("Problem with " + filenameToCreate
							+ " outside of " + filePath);
					f.delete();
					continue;
				}
				fileNames.add(filenameToCreate);
				// An existing target is moved aside under a random name and deleted before the
				// rename, because renameTo's behaviour onto an existing file depends on the
				// platform.
				if (newFile.exists()) {
					try {
						File fileOld = new File(filePath + File.separator
								+ filenameToCreate + ".rename"
								+ generateRandomId());
						newFile.renameTo(fileOld);

						fileOld.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				f.renameTo(newFile);
			}
			dataInputStream.close();

			// One message per file name without extension.
			ArrayList<String> fileNamesToShow = new ArrayList();
			// One newMessage call per base name, so "a.m4a" and "a.txt" both produce a single call
			// for "a"; failures are printed and the loop goes on.
			Iterator<String> nameIterator = fileNames.iterator();
			while (nameIterator.hasNext()) {
				final String name = nameIterator.next();
				final int i = name.lastIndexOf('.');
				String baseName = name;
				if (i > 0) {
					baseName = name.substring(0, i);
				}
				if (fileNamesToShow.contains(baseName)) {
					continue;
				}
				fileNamesToShow.add(baseName);
				try {
					ConversationHelper.getInstance().newMessage(
							folder, baseName, true, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Throwable t) {
			throw t;
		} finally {
			try {
				socket.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * True only when the file's canonical path is strictly under the folder: with folder /x/conv,
	 * "/x/conv/a" passes while "/x/conv/../y" and the folder itself do not.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base + File.separator);
	}

    /**
     * retrieves a message file from the push server
     * 
     */
    public void getMessageFile(final String number, final String filename) throws Exception {
        
        // Same protocol as the other getMessageFile, but files go straight into
        // conversation/<number> and names are checked before writing. An invalid name's bytes are
        // still read into a temporary file and then deleted, so the following entries stay aligned
        // with the stream.
        Socket socket = null;
        try {
            char[] keyStorePass = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("BKS");
            int key = getID("raw","bbtelsbc_client");
            InputStream keyStoreStream = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(key);
            try {
                keyStore.load(keyStoreStream, keyStorePass);
            } finally {
                keyStoreStream.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, keyStorePass);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
            SSLSocketFactory factory = sslContext.getSocketFactory();
            
            socket = new Socket();
            socket.setSoTimeout(10 * 1000);
            socket.connect(new InetSocketAddress(pushAppServerHostname, pushAppServerPortSSL), 10 * 1000);
            
            SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, pushAppServerHostname, pushAppServerPortSSL, true);
            sslSocket.setTcpNoDelay(true);
            sslSocket.startHandshake();
            
            EncryptorTripleDes des = new EncryptorTripleDes();
            String vmid = PreferenceHelper.getInstance().getStringPreference("vmid", null);
            System.out.println("getmessagefile " + PhoneHelper.getInstance().getDeviceId() + " " + vmid + " " + number + " " + filename);
            byte transData[];
            
            if( !UCaaSHelper.getInstance().isLoggedInUCaaS() )
            		transData = (Base64.encodeBytes(des.encrypt("getmessagefile " + PhoneHelper.getInstance().getDeviceId() + " " + vmid + " " + number + " " + filename), false) + "\r\n").getBytes(); 
            else
            		transData = (Base64.encodeBytes(des.encrypt("ucaascontext getmessagefile " + PhoneHelper.getInstance().getDeviceId() + " " + vmid + " " + UCaaSHelper.getInstance().getLocalPhoneNumberContext().getNumber() + " " + number + " " + filename), false) + "\r\n").getBytes();
        		
            //send the "getmessagefile" request
            sslSocket.getOutputStream().write(transData);
            sslSocket.getOutputStream().flush();
            
            //wait for the response
            sslSocket.setSoTimeout(10 * 1000);
            
            int thisRead = 0;
            DataInputStream dis = new DataInputStream(sslSocket.getInputStream());
            ByteBuffer bb = ByteBuffer.allocate(1024*1024*10);
            byte buffer[] = new byte[1024 * 1024];
            boolean gotit = false;
            boolean result=false;
            byte thisChar = "\n".getBytes()[0];
            boolean prevRet = false;
            byte[] remainByte=null;
            // Header reading uses the same rule as above: two consecutive '\n' bytes end it, and
            // the bytes after the second are the start of the first file.
            while ((thisRead = dis.read(buffer)) != -1) {
	            	for(int i=0;i<thisRead;i++){
	            		if(buffer[i]==thisChar){
	            			if(prevRet==false){
	            				prevRet=true;
	            			}
	            			else{
	            				/*
	            				 * We get two rets, one at end of metadata and one at end of header
	            				 */
	            				if(thisRead>i){ 
	            					bb.put(buffer, 0, i);
	            					if(thisRead>(i+1)){
	            						remainByte = new byte[thisRead-(i+1)];	        					
	            						System.arraycopy(buffer, i+1, remainByte, 0, thisRead-(i+1));	
	            					}
	            					result=true;
	        					}
	            				gotit=true;
	            				break;
	            				
	            			}
	            		}
	            		else
	            			prevRet=false;
	            	}
	            	if(gotit==true)
	            		break;	            	
	            	bb.put(buffer, 0, thisRead);
	            	result=true;
            }
            String str="";
            if(result==true){
            		str = new String(bb.array(),"UTF8").trim();
            }
            
            System.out.println("getMessages ret:\n" + str);
            // gotit is false when the server closed before the empty line; then only the stream is
            // closed and nothing is written.
            if (gotit) {
                ArrayList<String> list = new ArrayList(Arrays.asList(str.split("\n")));
                ArrayList<String> files = new ArrayList<String>();
	            	for( String line : list ){
	            		line = line.trim();
	            		if( !line.equals("")){
	            			File f = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator + "conversation" + File.separator + number);
	            			if(!f.exists())
	            				f.mkdirs();
	            			String[] params = line.split("\\|");
		                String filen = params[0];
		                int slen= Integer.parseInt(params[1]);
		                // Checked up front so an unsafe name never appears in any path; the
		                // temporary file then gets a name made only of ".tmp" and a random number.
		                boolean validName = isInsideFolder(f, filen);
		                
		                File tmp = new File(f + File.separator + (validName ? filen : "") + ".tmp" + generateRandomId());
	                FileOutputStream fos = new FileOutputStream(tmp);
	                int written=0;
	                boolean readMore=true;
	                try {
	    			if(remainByte!=null){
	                    	int rlen = remainByte.length;
	                    	// With 100 leftover bytes and a 30-byte file, the file is complete
	                    	// without another read and the remaining 70 go to the next entry.
	                    	if(slen<=rlen){ //we just have to trim the buffer
	    	        				fos.write(remainByte, 0, slen);
	    	        				written+=slen;
	    	        				byte[] newb = new byte[rlen-slen];
	    	        				System.arraycopy(remainByte, slen, newb, 0, rlen-slen);
	    	        				readMore=false; //Don't need to read anything
	    	        				remainByte=newb; //the rest belongs to the next file
	    	        			}
	    	        			else{ //we have to write first part of what we read
	    	        				fos.write(remainByte, 0, rlen);
	    	        				written+=rlen;	    	        				
	    	        				remainByte=null;
	    	        			}
	                }
	                while(readMore &&  ((thisRead = dis.read(buffer)) != -1)){
	                		if((written+thisRead)>slen){
	                			/*
	                			 * Trim it properly otherwise we continue streaming until exceeded tx size
	                			 */
	                			if(written<slen){
	                				int write = slen-written;
	        	        				fos.write(buffer, 0, write);
	                			}
        	        			// Example: slen 5000, written 1000, read 4500 gives newlen 4000,
        	        			// so 4000 bytes are written and the last 500 are kept as leftover.
        	        			int newlen=(slen-written);
        	        			written+=slen-written;
        	        			int rem =thisRead-newlen;
        	        			remainByte = new byte[rem];
	                			System.arraycopy(buffer, newlen, remainByte, 0, rem);	                			
	                			break;
	                		}
	                		else
	                			fos.write(buffer, 0, thisRead);	                		
	                		written+=thisRead;
	                	}
	                } finally {
	                fos.close();
	                }
	                // A file is kept only when it is complete and its name passed the check; an
	                // incomplete file with a valid name leaves its temporary file behind.
	                if(written==slen && validName){ //and our tx went ok
	                		files.add(filen);	                
	                		//rename it
	                		File permf = new File(f + File.separator + filen);	                		
	                		if(permf.exists())
	                		{
	                			try{
	                				File fileOld = new File(f + File.separator + filen + ".rename" + generateRandomId());
		                				// move the current file aside before replacing it
		                				permf.renameTo(fileOld);
		                				fileOld.delete();
	                			}
	                			catch(Exception e){
	                				e.printStackTrace();
	                			}
	                		}
	                    tmp.renameTo(permf);
	                }
	                else if(!validName){
	                		tmp.delete();
	                		System.out.println("Problem with " + filen + " not within " + f);
	                }
	                else{
	                		System.out.println("Problem with " + filen + " " + written + " should be:" + slen);
	                }
            	}
            }         
            dis.close();
            /*
             * Now notify about each received message
             */
            ArrayList<String> found = new ArrayList<String>();
            // Notifies once per base name, in the order the files arrived.
            for( String message: files){
            		int dot=message.lastIndexOf('.');
            		if(dot>0)
            			message=message.substring(0,dot);            		
            		if(found.contains(message)==false){
	            		found.add(message);	            		
	            		try{
	            			ConversationHelper.getInstance().newMessage(number, message, true, false);	
	            		}
	            		catch (Exception e){
		    				e.printStackTrace();
		    			}
            		}
            }
            }
            else
                dis.close();
        } 
        finally {
        		try{
        			socket.close();
        		}catch (Exception e){}
        }
    }

	/**
	 * Resolves the name against the folder; the result must be strictly inside it, and a
	 * canonicalisation error counts as outside.
	 */
	private static boolean isInsideFolder(File folder, String name) {
		try {
			String base = folder.getCanonicalPath();
			String target = new File(folder, name).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public String getPushAppHostName(){
		return pushAppServerHostname;
	}

	/**
	 * Requests the messages of conversation {@code id} from the push server over TLS
	 * and stores the received files in the conversation directory.
	 */
	public void getMessages(String id, String lastDownloaded, String lastUploaded) throws Exception {
		// Sends getmessages with the last downloaded and uploaded markers (the UCaaS form adds the
		// local number), then saves each "name|size" entry into conversation/<id> and calls
		// newMessage once per base name. Unlike the declared throws clause suggests, errors are
		// printed and not thrown: an invalid name throws IOException, which ends the method before
		// any newMessage call, even for files already saved.
		SSLSocket client = null;
		DataInputStream is = null;
		Socket clientSocket = null;
		try {
			KeyStore localTrustStore = KeyStore.getInstance("BKS");
			InputStream in = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(getID("raw", "bbtelsbc_client"));
			try {
				localTrustStore.load(in, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray() );
			}
			finally {
				in.close();
			}

			//connect to the SBC
			System.out.println("Trying to connect on " + pushAppServerHostname + " on port " + pushAppServerPortSSL);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(localTrustStore, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(localTrustStore);
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
			SSLSocketFactory ssf = sc.getSocketFactory();
			clientSocket = new Socket();
			clientSocket.setSoTimeout(10000);
			clientSocket.connect(new InetSocketAddress(pushAppServerHostname, pushAppServerPortSSL), 10000);
			client = (SSLSocket) ssf.createSocket(clientSocket, pushAppServerHostname, pushAppServerPortSSL, true);
			client.setTcpNoDelay(true);
			client.startHandshake();
			EncryptorTripleDes encryptorTripleDes = new EncryptorTripleDes();
			String vmid = PreferenceHelper.getInstance().getStringPreference("vmid", null);
			String cmd;
			System.out.println("getmessages " + PhoneHelper.getInstance().getDeviceId() + " " + vmid + " " + id + " " + lastDownloaded);
			if (UCaaSHelper.getInstance().isLoggedInUCaaS())
				cmd = "ucaascontext getmessages " + PhoneHelper.getInstance().getDeviceId() + " " + vmid + " " + UCaaSHelper.getInstance().getLocalPhoneNumberContext().getNumber() + " " + id + " " + lastDownloaded + " " + lastUploaded;
			else
				cmd = "getmessages " + PhoneHelper.getInstance().getDeviceId() + " " + vmid + " " + id + " " + lastDownloaded + " " + lastUploaded;
			String cmdEnc = Base64.encodeBytes(encryptorTripleDes.encrypt(cmd), false) + "\r\n";
			client.getOutputStream().write(cmdEnc.getBytes());
			client.getOutputStream().flush();
			// Read timeout is 10 s on both the underlying and the TLS socket.
			client.setSoTimeout(10000);
			is = new DataInputStream(client.getInputStream());
			ByteBuffer returnMessage = ByteBuffer.allocate(10*1024*1024);
			int readBytes;
			byte[] recievedFile = new byte[1024*1024];
			byte lineSeparator = ("\n").getBytes()[0];
			boolean eom = false;
			boolean dataPresent = false;
			boolean igLine = false;
			byte[] pendingBuffer = null;
			// the header ends with an empty line; the bytes after it belong to the first file
			while (!eom && (readBytes = is.read(recievedFile)) != -1) {
				for (int i=0; i<readBytes; i++) {
					if (recievedFile[i] == lineSeparator) {
						if (!igLine) {
							igLine = true;
						} else {
							if (readBytes > i) {
								returnMessage.put(recievedFile, 0, i);
								if (readBytes > i+1) {
									int sz = readBytes - (i+1);
									pendingBuffer = new byte[sz];
									System.arraycopy(recievedFile,i+1,pendingBuffer,0,sz);
								}
								dataPresent = true;
							}
							eom = true;
							break;
						}
					} else {
						igLine = false;
					}
				}
				if (!eom) {
					returnMessage.put(recievedFile, 0, readBytes);
					dataPresent = true;
				}
			}
			String returnMessageStr = "";
			if (dataPresent) {
				returnMessageStr = new String(returnMessage.array(), "UTF-8").trim();
			}
			System.out.println("getMessages ret:\n" + returnMessageStr);
			// this could be a file transfer, dump each entry into a file
			if (eom) {
				String[] fileAttrs = returnMessageStr.split("\n");
				ArrayList<String> files = new ArrayList<>(Arrays.asList(fileAttrs));
				ArrayList<String> ok = new ArrayList<>();
				for (String fileInfo : files) {
					fileInfo = fileInfo.trim();
					if (!fileInfo.equals("")) {
						File crPath = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator + "conversation" + File.separator + id);
						boolean dirExists = crPath.exists();
						if (!dirExists)
							crPath.mkdirs();
						// each header line is "name|size"
						String[] fileAttr = fileInfo.split("\\|");
						String fileName = fileAttr[0];
						int size = Integer.valueOf(fileAttr[1]);
						File crPathFile = new File(crPath + File.separator + fileName + ".tmp" + generateRandomId());
						// Both the final name and the temporary name must resolve inside the
						// conversation folder before anything is created.
						if (!isInsideDirectory(crPath, new File(crPath + File.separator + fileName)) || !isInsideDirectory(crPath, crPathFile)) {
							throw new IOException("Invalid file name: " + fileName);
						}
						FileOutputStream crPathFileOs = new FileOutputStream(crPathFile);
						boolean readMore = true;
						int fileReadTotalBytes = 0;
						boolean faultyFile = false;
						try {
							if (pendingBuffer != null) {
								// Leftover handling: with 100 pending bytes and a 30-byte file, 30
								// are written and 70 stay pending for the next entry.
								if (size <= pendingBuffer.length) {
									crPathFileOs.write(pendingBuffer, 0, size);
									byte[] pendingBufferNew = new byte[pendingBuffer.length-size];
									System.arraycopy(pendingBuffer,size,pendingBufferNew,0,pendingBuffer.length-size);
									fileReadTotalBytes = size;
									readMore = false;
									pendingBuffer = pendingBufferNew;
								} else {
									crPathFileOs.write(pendingBuffer, 0, pendingBuffer.length);
									fileReadTotalBytes = pendingBuffer.length;
									pendingBuffer = null;
								}
							}
							if (readMore) {
								while ((readBytes = is.read(recievedFile)) != -1) {
									if ((fileReadTotalBytes+readBytes) <= size) {
										crPathFileOs.write(recievedFile, 0, readBytes);
										fileReadTotalBytes += readBytes;
									} else {
										// the read goes past this file; keep the rest for the next one
										int copiedSize = size - fileReadTotalBytes;
										if (fileReadTotalBytes < size) {
											crPathFileOs.write(recievedFile, 0, copiedSize);
										}
										int rem = readBytes-copiedSize;
										pendingBuffer = new byte[rem];
										System.arraycopy(recievedFile,copiedSize,pendingBuffer,0, rem);
										fileReadTotalBytes += copiedSize;
										break;
									}
								}
							}
						} finally {
							crPathFileOs.close();
						}
						// A short file is skipped and its temporary file is left in place.
						if (fileReadTotalBytes != size) {
							System.out.println("Problem with " + fileName + " " + fileReadTotalBytes + " should be:" + size);
							faultyFile = true;
						}
						if (!faultyFile) {
							ok.add(fileName);
							File fileReal = new File(crPath + File.separator + fileName);
							if (fileReal.exists()) {
								try {
									File fileTmp = new File(crPath + File.separator + fileName + ".rename" + generateRandomId());
									fileReal.renameTo(fileTmp);
									fileTmp.delete();
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							crPathFile.renameTo(fileReal);
						}
					}
				}
				is.close();
				ArrayList<String> done = new ArrayList<>();
				for (String fileName : ok) {
					int dotIdx = fileName.lastIndexOf('.');
					if (dotIdx > 0) {
						fileName = fileName.substring(0, dotIdx);
					}
					if (!done.contains(fileName)) {
						done.add(fileName);
						try {
							ConversationHelper.getInstance().newMessage(id, fileName, false, false);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try { clientSocket.close(); } catch (Exception e) {}
			try { client.close(); } catch (Exception e) {}
			try { is.close(); } catch (Exception e) {}
		}
	}

	/**
	 * The separator is appended before comparing, so "/x/conv2/a" is not treated as inside
	 * "/x/conv".
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * Fetches older messages of a conversation and returns how many distinct base names were
	 * announced through newMessage. It returns 0 when the reply has no empty line or when any
	 * exception occurs, and throws only if something fails outside the inner catch. Files are
	 * saved into conversation/<conversationID> with the same header, leftover and rename rules as
	 * getMessages.
	 */
	public  int getPrevMessages(String conversationID, String beforeSec, String nbMessages) throws Exception {
		KeyStore keyStore;
		SSLSocketFactory sf;	
		SSLSocket sslSocket;
		Socket socket = null;

		try {
			InputStream inputStream;

			try {
				keyStore = KeyStore.getInstance("BKS");
				inputStream = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(getID("raw", "bbtelsbc_client") );


				// Load keyStore key
				try {
					keyStore.load(inputStream, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
				} 
				finally {
					inputStream.close();
				}

				// The printed port is fixed text; the connection itself uses pushAppServerPortSSL.
				System.out.println("Trying to connect on "+pushAppServerHostname+" on port 5569");

				String algorithm = KeyManagerFactory.getDefaultAlgorithm();
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
				kmf.init(keyStore, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());

				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(keyStore);

				// Create an SSL context used to generate an SSLSocketFactory
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

				// Create the socket factory
				sf = sslContext.getSocketFactory();

				socket = new Socket();

				socket.setSoTimeout(10000);        
				// Create the secure socket from the socket factory
				socket.connect( new InetSocketAddress(pushAppServerHostname, pushAppServerPortSSL), 10000 );
				sslSocket = (SSLSocket) sf.createSocket(socket,pushAppServerHostname, pushAppServerPortSSL, true);
				sslSocket.setTcpNoDelay(true);
				sslSocket.startHandshake();

				EncryptorTripleDes encryptor = new EncryptorTripleDes();
				String vmid = PreferenceHelper.getInstance().getStringPreference("vmid", null);


				String message = "getPrevMessages "+
						com.cytanex.android.helpers.PhoneHelper.getInstance().getDeviceId()+
						" "+vmid+
						" "+conversationID+
						" "+beforeSec+
						" "+nbMessages;
				System.out.println(message);
				String encodedCommand = Base64.encodeBytes(encryptor.encrypt(message), false) + "\r\n";

				byte[] out = encodedCommand.getBytes();

				sslSocket.getOutputStream().write(out);		
				sslSocket.getOutputStream().flush();
				sslSocket.setSoTimeout(10000);

				DataInputStream is = new DataInputStream( sslSocket.getInputStream());
				ByteBuffer byteBuffer = ByteBuffer.allocate(1024 * 1024 * 10); // lire dans un ByteBuffer de 10 mo
				byte[] buf = new byte[1024 * 1024]; //tableau temporaire de 1mo

				int nRead;
				boolean hasData = false;
				boolean module_end=false;
				byte[] rest = null;
				byte boundary[] = "\n".getBytes();
				boolean preBound = false;

				// the message list ends with an empty line, the file data follows it
				while (!module_end){
					nRead = is.read(buf);//  remplissage du tableau depuis le is. 

					if (nRead ==-1) break;
					for (int j = 0; j < nRead; j++){
						if(buf[j]==boundary[0]){
							if(preBound){
								module_end = true;
								if(nRead > j){
									byteBuffer.put(buf, 0, j); //write in byteBuffer
									if (nRead > j + 1) {
										rest = new byte[nRead - j - 1];
										System.arraycopy(buf, j+1, rest, 0, nRead - j - 1);
									}
									hasData = true;
								}
								break;
							}
							preBound = true;
						}
						else{
							preBound = false;
						}
					}
					//ecriture dans byteBuffer
					if(!module_end){
						byteBuffer.put(buf, 0, nRead); //write in byteBuffer
						hasData = true;
					}
				}

				String currentLine = "";
				if (hasData) {
					currentLine = new String(byteBuffer.array(), "UTF-8").trim();
				}

				System.out.println("getMessages ret:\n" + currentLine);

				// Without an empty line there is no file data, and 0 is returned.
				if (!module_end) {
					is.close();
					return 0;
				}

				// traitement
				ArrayList<String> messages = new ArrayList<String>(Arrays.asList(currentLine.split("\n")));
				ArrayList<String> newFiles = new ArrayList<String>();

				for (String msgLine:messages){
					msgLine = msgLine.trim();
					if (msgLine.equals("")) continue;

					File convFolder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir()+File.separator+"conversation" + File.separator + conversationID);
					if (!convFolder.exists()){
						convFolder.mkdirs();
					}
					String[] msgInfos = msgLine.split("\\|");
					String msgName = msgInfos[0];
					int fileLength = Integer.valueOf(msgInfos[1]);
					// tempReadLength starts at 1 and is set to 0 only when the leftover bytes held
					// the whole file, which skips the read loop for that entry.
					int dataReceived = 0; int tempReadLength = 1;

					int randomID = generateRandomId();
					File tmpWriterFile = new File(convFolder + File.separator + msgName + ".tmp" + (randomID));
					File targetFile = new File(convFolder + File.separator + msgName);
					if (!isInsideFolder(convFolder, tmpWriterFile) || !isInsideFolder(convFolder, targetFile)) {
						System.out.println("Invalid message name " + msgName);
						// An unsafe name stops processing of all later entries; files already
						// saved are still counted and announced.
						break;
					}

					FileOutputStream fWriter = new FileOutputStream(tmpWriterFile);

					try {
						if (rest != null){
							if(fileLength <= rest.length){ //whole file already read
								fWriter.write(rest, 0, fileLength); 
								byte[] newRest = new byte[rest.length-fileLength];
								System.arraycopy(rest, fileLength, newRest, 0, rest.length - fileLength);
								rest = newRest;
								tempReadLength = 0;
								dataReceived += fileLength;
							} else {
								fWriter.write(rest, 0, rest.length); //file continues in the stream
								dataReceived += rest.length;
								rest = null;
							}
						}

						if (tempReadLength!=0){
							while((tempReadLength=is.read(buf))!=-1){
								if(dataReceived+tempReadLength>fileLength){

									if (dataReceived < fileLength) {
										fWriter.write(buf, 0, fileLength-dataReceived);
									}

									// Example: fileLength 5000, 1000 received, a 4500-byte read
									// writes 4000 and keeps the last 500 bytes in rest.
									int currentDataLen = fileLength-dataReceived;
									int leftDataLen = tempReadLength-currentDataLen;

									rest = new byte[leftDataLen];
									System.arraycopy(buf, tempReadLength-leftDataLen, rest, 0, leftDataLen);
									dataReceived += currentDataLen;

									break;
								}
								fWriter.write(buf,0, tempReadLength);
								dataReceived += tempReadLength;
							}
						}
					} finally {
						fWriter.close();
					}

					// A short file is skipped; its temporary file is not removed.
					if(dataReceived!=fileLength){
						System.out.println("Problem with "+ msgName + " "+dataReceived+" should be:"+fileLength);
						continue;
					}	

					newFiles.add(msgName);

					File mainFile = new File(convFolder + File.separator + msgName);//display file is without .tmp
					if (mainFile.exists()) {
						try {
							File rename = new File(convFolder + File.separator + msgName + ".rename"+generateRandomId());
							mainFile.renameTo(rename); //move file
							rename.delete();//delete unused file
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
					tmpWriterFile.renameTo(mainFile);
				}

				is.close();

				ArrayList<String> tmpFiles = new ArrayList<String>();
				int count =0;
				for(String file:newFiles){
					int index =file.lastIndexOf('.'); 
					if(index > 0) file = file.substring(0, index);
					if(tmpFiles.contains(file)) continue;

					tmpFiles.add(file);
					try{
						ConversationHelper.getInstance().newMessage(conversationID, file, false, true);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				count = tmpFiles.size();

				// fin traitement

				try {
					// The socket is closed again in finally; closing an already closed socket has
					// no effect.
					socket.close();
				} catch (Exception e2) {
				}

				return count;

			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			try {
				socket.close();
			} catch (Exception e2) {
			}
		}
		return 0;
	}
	
	/**
	 * Gives a number from 0 to 99,999 used to make temporary and rename names distinct.
	 * nextInt(100000) never returns -1, so the loop body runs exactly once.
	 */
	private int generateRandomId() {
		int randomId = -1;
		while(randomId == -1){
			randomId	= new Random().nextInt(100000);
		}
		return randomId;
	}

	/**
	 * Sends msg, which must already be a complete server command, then expects the first reply
	 * line to start with "OK" before streaming the file at filePath with no header. Errors are
	 * printed and not thrown, and no result is returned, so callers cannot tell whether the upload
	 * happened. A server that closes without replying gives a null line, which fails the same way
	 * as a refusal.
	 */
	public void uploadNewFile(String msg, String filePath){
		KeyStore keyStore;
		InputStream inputStream;
		SSLSocketFactory sf;	
		SSLSocket sslSocket = null;
		BufferedReader reader = null;
		Socket socket = null;
		DataInputStream is = null;
		OutputStream os = null;

		try {
			keyStore = KeyStore.getInstance("BKS");
			inputStream = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(getID("raw", "bbtelsbc_client") );

			// Load keyStore key
			try {
				keyStore.load(inputStream, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
			} finally {
				inputStream.close();
			}

			String algorithm = KeyManagerFactory.getDefaultAlgorithm();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
			kmf.init(keyStore, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);

			// Create an SSL context used to generate an SSLSocketFactory
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

			// Create the socket factory
			sf = sslContext.getSocketFactory();

			// Create the socket
			socket = new Socket();

	        socket.setSoTimeout(10000);        
	        // Create the secure socket from the socket factory
	        socket.connect( new InetSocketAddress(pushAppServerHostname, pushAppServerPortSSL), 10000 );
			sslSocket = (SSLSocket) sf.createSocket(socket,
							pushAppServerHostname, pushAppServerPortSSL, true);
			sslSocket.setTcpNoDelay(true);
			sslSocket.startHandshake();

			EncryptorTripleDes encryptor = new EncryptorTripleDes();
			
			String encodedCommand = Base64.encodeBytes(encryptor.encrypt(msg), false) + "\r\n";

			byte[] mByteArray = encodedCommand.getBytes();
			String mString = new String(mByteArray, "UTF-8");

			sslSocket.getOutputStream().write(mByteArray);		
			sslSocket.getOutputStream().flush();

			is = new DataInputStream( sslSocket.getInputStream());
			String ret = "";
			boolean isOK = true;
			reader = new BufferedReader(new InputStreamReader(is));
			String currentLine = reader.readLine();

			// Only the first line is read; text after it is not examined.
			if (!currentLine.startsWith("OK")) {
				isOK = false;
				ret += currentLine + "\n";
			} 

			if (!isOK) {
                if (reader != null) reader.close();
				throw new Exception(ret);
			}

			Log.d("PushAppHelper","send File toServer: "+msg);

			try {
                os = sslSocket.getOutputStream();	
	            ArrayList<File> filesToSend = new ArrayList<File>();
	            File rootFile = new File(filePath);
	            filesToSend.add(rootFile);
	            
	            //send file
	            for(File f:filesToSend){
	                // A missing or unreadable file throws here and is caught just below, so the
	                // connection is closed without the file's contents.
	                sendFile(f, os);
	            }
	            os.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
	            if (is != null) is.close();
	        } catch (Exception e) {}
	        try {
	            if (reader != null) reader.close();
	        } catch (Exception e) {}
			try {
	            if (socket != null) socket.close();
	        } catch (Exception e) {}
			try {
	            if (sslSocket != null) sslSocket.close();
	        } catch (Exception e) {}
			try {
	            if (os != null) os.close();
	        } catch (Exception e) {}
		}
	}

    /**
     * Languages offered for speech-to-text: _langValue is the tag sent as the last token of the
     * v2tStreaming command, and _langDef is the readable name.
     */
    public enum V2TLang {

                fr_CA("fr-CA", "French (Canada)"),
                en_CA("en-CA", "English (Canada)"),
                en_US("en-US", "English (United States)"),
                af_ZA("af-ZA", "Afrikaans (South Africa)"),
                id_ID("id-ID", "Indonesian (Indonesia)"),
                ms_MY("ms-MY", "Malay (Malaysia)"),
                ca_ES("ca-ES", "Catalan (Spain)"),
                cs_CZ("cs-CZ", "Czech (Czech Republic)"),
                da_DK("da-DK", "Danish (Denmark)"),
                de_DE("de-DE", "German (Germany)"),
                en_AU("en-AU", "English (Australia)"),
                en_GB("en-GB", "English (United Kingdom)"),
                en_IN("en-IN", "English (India)"),
                en_IE("en-IE", "English (Ireland)"),
                en_NZ("en-NZ", "English (New Zealand)"),
                en_PH("en-PH", "English (Philippines)"),
                en_ZA("en-ZA", "English (South Africa)"),
                es_AR("es-AR", "Spanish (Argentina)"),
                es_BO("es-BO", "Spanish (Bolivia)"),
                es_CL("es-CL", "Spanish (Chile)"),
                es_CO("es-CO", "Spanish (Colombia)"),
                es_CR("es-CR", "Spanish (Costa Rica)"),
                es_EC("es-EC", "Spanish (Ecuador)"),
                es_SV("es-SV", "Spanish (El Salvador)"),
                es_ES("es-ES", "Spanish (Spain)"),
                es_US("es-US", "Spanish (United States)"),
                es_GT("es-GT", "Spanish (Guatemala)"),
                es_HN("es-HN", "Spanish (Honduras)"),
                es_MX("es-MX", "Spanish (Mexico)"),
                es_NI("es-NI", "Spanish (Nicaragua)"),
                es_PA("es-PA", "Spanish (Panama)"),
                es_PY("es-PY", "Spanish (Paraguay)"),
                es_PE("es-PE", "Spanish (Peru)"),
                es_PR("es-PR", "Spanish (Puerto Rico)"),
                es_DO("es-DO", "Spanish (Dominican Republic)"),
                es_UY("es-UY", "Spanish (Uruguay)"),
                es_VE("es-VE", "Spanish (Venezuela)"),
                eu_ES("eu-ES", "Basque (Spain)"),
                fil_PH("fil-PH", "Filipino (Philippines)"),
                fr_FR("fr-FR", "French (France)"),
                gl_ES("gl-ES", "Galician (Spain)"),
                hr_HR("hr-HR", "Croatian (Croatia)"),
                zu_ZA("zu-ZA", "Zulu (South Africa)"),
                is_IS("is-IS", "Icelandic (Iceland)"),
                it_IT("it-IT", "Italian (Italy)"),
                lt_LT("lt-LT", "Lithuanian (Lithuania)"),
                hu_HU("hu-HU", "Hungarian (Hungary)"),
                nl_NL("nl-NL", "Dutch (Netherlands)"),
                nb_NO("nb-NO", "Norwegian Bokm\u00e5l (Norway)"),
                pl_PL("pl-PL", "Polish (Poland)"),
                pt_BR("pt-BR", "Portuguese (Brazil)"),
                pt_PT("pt-PT", "Portuguese (Portugal)"),
                ro_RO("ro-RO", "Romanian (Romania)"),
                sk_SK("sk-SK", "Slovak (Slovakia)"),
                sl_SI("sl-SI", "Slovenian (Slovenia)"),
                fi_FI("fi-FI", "Finnish (Finland)"),
                sv_SE("sv-SE", "Swedish (Sweden)"),
                vi_VN("vi-VN", "Vietnamese (Vietnam)"),
                tr_TR("tr-TR", "Turkish (Turkey)"),
                el_GR("el-GR", "Greek (Greece)"),
                bg_BG("bg-BG", "Bulgarian (Bulgaria)"),
                ru_RU("ru-RU", "Russian (Russia)"),
                sr_RS("sr-RS", "Serbian (Serbia)"),
                uk_UA("uk-UA", "Ukrainian (Ukraine)"),
                he_IL("he-IL", "Hebrew (Israel)"),
                ar_IL("ar-IL", "Arabic (Israel)"),
                ar_JO("ar-JO", "Arabic (Jordan)"),
                ar_AE("ar-AE", "Arabic (United Arab Emirates)"),
                ar_BH("ar-BH", "Arabic (Bahrain)"),
                ar_DZ("ar-DZ", "Arabic (Algeria)"),
                ar_SA("ar-SA", "Arabic (Saudi Arabia)"),
                ar_IQ("ar-IQ", "Arabic (Iraq)"),
                ar_KW("ar-KW", "Arabic (Kuwait)"),
                ar_MA("ar-MA", "Arabic (Morocco)"),
                ar_TN("ar-TN", "Arabic (Tunisia)"),
                ar_OM("ar-OM", "Arabic (Oman)"),
                ar_PS("ar-PS", "Arabic (State of Palestine)"),
                ar_QA("ar-QA", "Arabic (Qatar)"),
                ar_LB("ar-LB", "Arabic (Lebanon)"),
                ar_EG("ar-EG", "Arabic (Egypt)"),
                fa_IR("fa-IR", "Persian (Iran)"),
                hi_IN("hi-IN", "Hindi (India)"),
                th_TH("th-TH", "Thai (Thailand)"),
                ko_KR("ko-KR", "Korean (South Korea)"),
                cmn_Hant_TW("cmn-Hant-TW", "Chinese, Mandarin (Traditional, Taiwan)"),
                yue_Hant_HK("yue-Hant-HK", "Chinese, Cantonese (Traditional, Hong Kong)"),
                ja_JP("ja-JP", "Japanese (Japan)"),
                cmn_Hans_HK("cmn-Hans-HK", "Chinese, Mandarin (Simplified, Hong Kong)"),
                cmn_Hans_CN("cmn-Hans-CN", "Chinese, Mandarin (Simplified, China)");

        /**
         * Sent as is, for example "cmn-Hant-TW"; the fields are public and not final, so assigning
         * them changes what later streams send.
         */
        public String _langValue="";
        public String _langDef="";

        V2TLang(String langValue, String langDef) {
            this._langValue = langValue;
            this._langDef = langDef;
        }
    };

    /**
     * The port of every push-server connection.
     */
    public int getPushAppPortSSL() {
        return pushAppServerPortSSL;
    }

    /**
     * Sends a caller-built command and saves the returned files into dirDst, using the same header
     * and leftover rules as the message downloads. dirDst is created with mkdir, so its parent
     * must already exist. With filePrefix set, each saved file is renamed to the prefix plus its
     * own extension, for example prefix "avatar" and file "123.jpg" give "avatar.jpg". All errors
     * are printed and swallowed.
     */
    public void downloadFile(String command, File dirDst, String filePrefix) {
        SSLContext sslContext = null;

        SSLSocket clientSocket = null;
        Socket clientSocketBase = null;

        DataInputStream inputStream = null;

        byte[] readBuffer = new byte[1048576];

        ByteBuffer filesBuf = ByteBuffer.allocate(10485760);

        try {
            KeyStore keystore = null;
            keystore = KeyStore.getInstance("BKS");

            InputStream ins = LifeCycleHelper.getInstance().getAppContext().getResources().openRawResource(getID("raw", "bbtelsbc_client"));

            try {
                keystore.load(ins, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
            } finally {
                ins.close();
            }

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keystore, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keystore);

            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
            SSLSocketFactory clientSocketFactory = sslContext.getSocketFactory();

            clientSocketBase = new Socket();
            clientSocketBase.setSoTimeout(10000);
            clientSocketBase.connect(new InetSocketAddress(pushAppServerHostname, pushAppServerPortSSL), 10000);

            clientSocket = (SSLSocket) clientSocketFactory.createSocket(clientSocketBase, pushAppServerHostname, pushAppServerPortSSL, true);
            clientSocket.setTcpNoDelay(true);

            clientSocket.startHandshake();

            String resP = null;

            EncryptorTripleDes encryptor = new EncryptorTripleDes();
            PreferenceHelper ph = PreferenceHelper.getInstance();
            ph.getStringPreference("vmid", null);

            Log.d("PushAppHelper", "downloadFile command:" + command);

            String line = Base64.encodeBytes(encryptor.encrypt(command), false) + "\r\n";

            clientSocket.getOutputStream().write(line.getBytes());
            clientSocket.getOutputStream().flush();

            clientSocket.setSoTimeout(10000);
            inputStream = new DataInputStream(clientSocket.getInputStream());
            byte[] results = null;
            int cnt = -1;
            boolean lastCharJump = false;
            byte nl = "\n".getBytes()[0];
            boolean eof = false;
            boolean resFound = false;

            // the file list ends at an empty line; the file contents follow it
            while (!eof && (cnt = inputStream.read(readBuffer)) != -1)
            {
                //process
                for (int i = 0; i < cnt; i++) {
                    byte cc = readBuffer[i];
                    if (cc == nl) {
                        if (!lastCharJump) {
                            lastCharJump = true;
                            continue;
                        }
                        //insert the unused in a different array to be added to the next read
                        if (cnt > i)
                        {
                            filesBuf.put(readBuffer, 0, i);
                            if (cnt > i+1)
                            {
                                results = new byte[cnt-(i+1)];
                                System.arraycopy(readBuffer, i+1, results, 0, cnt-(i+1));
                            }
                            resFound = true;
                        }
                        eof = true;
                        break;

                    }
                    else
                        lastCharJump = false;
                }
                if (!eof)
                {
                    filesBuf.put(readBuffer, 0, cnt);
                    resFound = true;
                }
            }
            if (resFound)
                resP = new String(filesBuf.array(), "UTF-8").trim();
            else
                resP = "";

            Log.d("PushAppHelper", "downloadFile ret:\n" + resP);

            // eof here means the empty line was seen; without it nothing is written.
            if (eof) {
                if (dirDst.exists() == false)
                    dirDst.mkdir();

                FileOutputStream fos = null;
                try {
                    ArrayList<String> fileNames = new ArrayList<>  (Arrays.asList(resP.split("\n")));
                    ArrayList<String> fileNamesss = new ArrayList<String>();
                    Iterator<String> iterator = fileNames.iterator(); // fileNames is an arrayList
                    while (iterator.hasNext())
                    {
                        String name = iterator.next().trim();
                        if (name.equals(""))
                            continue;
                        // each entry is name|size
                        String[] splitNLength = name.split("\\|");
                        name = splitNLength[0];
                        int size = Integer.parseInt(splitNLength[1]);

                        // An unsafe name stops processing of every later entry, not just this one.
                        if (!isInsideDir(dirDst, name))
                        {
                            Log.d("PushAppHelper", "Invalid file name " + name);
                            break;
                        }

                        File tmpFile= new File(dirDst+File.separator+name+".tmp"+generateRandomId());

                        fos = new FileOutputStream(tmpFile);
                        int done = 0;
                        try {
                            // eof is reused as the per-file completion flag from here on, so it is
                            // reset before each file.
                            eof = false;
                            if (results != null)
                            {
                                // Example: 100 leftover bytes and a 30-byte file write 30 and keep
                                // 70; with a 300-byte file all 100 are written and the rest is
                                // read below.
                                if (size > results.length)
                                {
                                    fos.write(results, 0, results.length);
                                    done = results.length;
                                    results = null;
                                }
                                else
                                {
                                    fos.write(results, 0, size);
                                    done = size;
                                    byte[] results2 = new byte[results.length-size];
                                    System.arraycopy(results, size, results2, 0, results.length-size);
                                    results = results2;
                                    eof = true;
                                }
                            }

                            while(!eof)
                            {
                                cnt = inputStream.read(readBuffer);// at most n byte has been read. n = buffer.length
                                if (cnt == -1)
                                {
                                    eof = true;
                                }
                                else
                                {
                                    // Example: size 5000, done 1000, a 4500-byte read writes 4000
                                    // and keeps the last 500 bytes for the next file.
                                    if (cnt + done > size) {
                                        eof = true;
                                        //file is finished
                                        if (done < size) {
                                            fos.write(readBuffer, 0, size - done);
                                        }
                                        // keep the bytes past this file for the next one
                                        results = new byte[cnt - (size - done)];
                                        System.arraycopy(readBuffer, size - done, results, 0, cnt - (size - done));
                                        done = size;

                                    } else {
                                        fos.write(readBuffer, 0, cnt);
                                        done += cnt;
                                    }
                                }
                            }
                            fos.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // An incomplete file is only logged, and its temporary file is left in the
                        // directory.
                        if (done != size)
                        {
                            Log.d("PushAppHelper","Problem with "+name+" "+done+" should be:"+size);
                        }
                        else
                        {
                            fileNamesss.add(name);
                            File targetFile= new File(dirDst+File.separator+name);
                            if (targetFile.exists()) {
                                try {
                                    File oldFile = new File(dirDst + File.separator + name+".rename"+generateRandomId());
                                    targetFile.renameTo(oldFile);
                                    oldFile.delete();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            tmpFile.renameTo(targetFile);
                            if (filePrefix != null)
                            {
                                // The extension is taken from the last dot; a name without one
                                // makes substring throw, which ends the whole loop through the
                                // outer catch.
                                File prefixedFile = new File(dirDst + File.separator + filePrefix+targetFile.getName().substring(targetFile.getName().lastIndexOf(".")));
                                targetFile.renameTo(prefixedFile);
                            }

                        }

                    }
                    inputStream.close();


                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                if (inputStream != null)
                    inputStream.close();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (clientSocketBase != null)
                    clientSocketBase.close();
            }
            catch (Exception e){}
        }
    }

    /**
     * Resolves the name against the directory and requires the result to be strictly inside it; an
     * IOException from canonicalisation propagates to the caller.
     */
    private static boolean isInsideDir(File dir, String name) throws IOException {
        String base = dir.getCanonicalPath();
        String target = new File(dir, name).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

}
