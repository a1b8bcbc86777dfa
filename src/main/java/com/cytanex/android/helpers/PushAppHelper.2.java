package com.cytanex.android.helpers;

import android.app.Activity;
import android.database.Cursor;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.contacts.PhoneEntry;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushAppHelper {
	
	private volatile Map<String, ArrayList<PhoneEntry>> mMapPhoneEntriesByContactID;
	
	String _iTTDids;
	String _iTTDidsSent;
	private Timer _iTTContactsInProgressTimer;
	private int _iTTContactsInProgressCurrent;
	private ArrayList<ContactEntry> _iTTContactsInProgress;
	CopyOnWriteArrayList<String> _iTTContactIds;
	ArrayList<ContactEntry> _iTTContacts;
	long timeOfLastSync;
	boolean alreadySync;

	
	public boolean isiTTDid(String did) {
		// With no discovery list loaded, every number counts as not found.
		if(_iTTDids != null) {
			synchronized (_iTTDids) { 
				did = ChatHelper.getInstance().getCleanNumber(did);
				if(RESTFulHelper.getInstance().isCentrexLogin()) {
					if(did.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber()+",")) {
						did = did.substring((RESTFulHelper.getInstance().getCentrexCompanyNumber()+",").length());
					}
				}
				// Ten-digit numbers get a leading "1", so "5145551234" is looked up as
				// "15145551234".
				if(did.length() == 10) {  //Add country 1 just in case
					did = "1"+did;
				}
				try {
					// The list is pipe-delimited and matched with pipes on both sides, so a number
					// must equal a whole entry, not just part of one.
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
	 * The first call for an ID queries PhoneHelper and caches the result; later calls return the
	 * cached list.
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

	
	protected ArrayList<ContactEntry> mCachedContacts;
	protected boolean mCachedLoaded;
	public boolean isCachedLoaded() {return mCachedLoaded;}
	
	/**
	 * Runs its body only until mCachedLoaded is set, seeding the discovery list from the reply
	 * saved by finilizeGetiTTContacts.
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
					_iTTDids = pCachedInONNumbersList;
				} catch (Exception ex) { ex.printStackTrace(); }
				for (ContactEntry contactEntry:mCachedContacts){
					if(contactEntry.getId() == null) {
						continue;
					}
					boolean foundContact = false;
					// One matching number is enough to mark the contact.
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
				mCachedLoaded = true;
				// refreshApp is posted to the UI thread because this method may run off it.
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
							// Only directory entries not already in the cached list are added.
							if(!mCachedContacts.contains(contactEntry)) {
								mCachedContacts.add(contactEntry);
							}
						}
					}
				}
				// This is the same list object as mCachedContacts, not a copy.
				_iTTContactsInProgress = mCachedContacts;
				System.out.println("iTTContacts Nbr Contact to Check="+mCachedContacts.size());

				_iTTContactsInProgressTimer = new Timer();
				// Polls immediately and then every 6000 ms, waiting out active calls; after one
				// discovery it cancels itself.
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
							else if(alreadySync) {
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
	public void updateITTNumber(String number){	
		String cleanNumber=ChatHelper.getInstance().getCleanNumber(number);
		// The check uses the cleaned number, while the raw number is what gets appended to the
		// sent list.
		if(_iTTDidsSent==null || !_iTTDidsSent.contains(cleanNumber)){
			try{
				String vmid=PreferenceHelper.getInstance().getStringPreference("vmid",null );
				String command = " "+PhoneHelper.getInstance().getDeviceId()+" "+vmid+" "+cleanNumber;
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
	 * Returns true only when the server reply differs from the stored LAST_DISCOVERY value, and
	 * false at once for an empty list or when no vmid preference is set.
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
						// Centrex entries written as "<company number>,<extension>" are queried by
						// the extension after the comma; other Centrex numbers are queried only
						// when they have 3 to 5 digits, so "123" is sent and "15145551234" is
						// skipped.
						if(didToCheck.startsWith(RESTFulHelper.getInstance().getCentrexCompanyNumber()) && didToCheck.contains(",")) {
							didToCheck = didToCheck.split(",")[1];
							// The sent list is matched by substring, so a number contained in one
							// already sent is also skipped.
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
				// The command ends as "discovery <deviceId> <vmid> n1|n2|", each number followed
				// by a pipe.
				command+=toCheckNumbers;
				String result = PushAppHelper.getInstance().sendToServer(command);
				// Both lists are reset before being refilled, so after a send they hold only this
				// round's numbers and reply; if the send throws, the previous lists stay as they
				// were.
				_iTTDids = null;
				_iTTDidsSent=null;
				String currentInOnNumbers = PreferenceHelper.getInstance().getStringPreference("LAST_DISCOVERY", "");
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
			
			if(_iTTContactIds != null)
			{
				_iTTContactIds.clear();
			}
			if(_iTTContacts != null)
			{
				_iTTContacts.clear();
			}
			// Every contact with an ID is first cleared and then marked again, so flags from an
			// earlier discovery do not carry over.
			for (ContactEntry contactEntry:contacts){
				if(contactEntry.getId() == null) {
					continue;
				}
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
	 * searchColumn must be a column of the cursor, which must be positioned on a row.
	 */
	public String getColumVal(Cursor cursor,String searchColumn){
		int columId = cursor.getColumnIndex(searchColumn);
		return cursor.getString(columId);		
	}
}
