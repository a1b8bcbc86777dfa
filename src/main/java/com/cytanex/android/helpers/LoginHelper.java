package com.cytanex.android.helpers;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.cytanex.android.softphone.LoginActivity;
import com.cytanex.android.softphone.json.EAccountType;
import com.cytanex.android.softphone.json.ELoginEnv;
import com.cytanex.android.softphone.json.LoginDatas;
import com.cytanex.android.softphone.json.LoginInput;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.util.RBBUtils;
import com.cytanex.android.util.network.LoginCallback;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * <p>
 * This class manages the login and app log out.
 * 
 */
public class LoginHelper {
	
	// ------------
	// Constantes
	// ------------
	
	public static final String LOGIN_WITH_CACHED_KEY = "LOGIN_WITH_CACHED";
	
	/** For debug */
	private String TAG = "LoginHelper";	

	// ----------
	// Variables
	// ----------
	
	/** Instance of this */
	private static LoginHelper mInstance = null;
	
	/** Input necessary to login request to pushapp */
	private LoginInput mLoginInput;
	
	/** Datas obtained to login request to pushapp */
	private LoginDatas mLoginDatas;
	
	/** Contains the last login pushapp env */
	private ELoginEnv mPushAppLoginEnv;

	/** Name of serialized login input */
	private final String LOGIN_INPUT_SER = "loginInput.ser";
	
	/** Name of serialized login datas */
	private final String LOGIN_DATAS_SER = "loginDatas.ser";
	
	/** Name of serialized pushapp env */
	private final String PUSHAPP_ENV_SER = "pushAppEnv.ser";

	// =================
	// Constructor
	// =================

	/**
	 * Private constructor
	 */
	private LoginHelper() {
		// null means no login has been attempted yet; loginSplash() and loginOnConnected() both
		// depend on that meaning.
		_resultLogin = null;
	}

	/**
	 * Returns the single instance
	 * 
	 * @return
	 */
	public static LoginHelper getInstance() {
		// if there is no instance available... create new one
		if (LoginHelper.mInstance == null) {
			LoginHelper.mInstance = new LoginHelper();
		}
		return LoginHelper.mInstance;
	}
	
	/**
	 * Used when user reach connected after disconnected state.
	 */
	public void loginOnConnected() {
		// Only a null or NOT_LOGGED_IN state triggers a new login; LOGGED_IN and LOGGED_IN_CACHE
		// are left as they are, so a session restored from cache is not re-sent here.
		if(_resultLogin == null || _resultLogin == ELoginState.NOT_LOGGED_IN) { // not loged in or force logedout
			forceLoginFromConnection();
		} 
	}
	
	public void setPushAppLoginEnv(ELoginEnv pushappLoginEnv) {
		// Persisted immediately so the env survives a cold restart.
		mPushAppLoginEnv = pushappLoginEnv;
		serializePushAppEnv();
	}
	
	public void resetLoginValues() {
		mLoginDatas = null;
		mLoginInput = null;
		mPushAppLoginEnv = null;
		serializeLoginInput();
		serializeLoginDatas();
		serializePushAppEnv();
	}
	
	/** @return the login datas (datas obtained to login request to pushapp) */
	public LoginDatas getLoginDatas() {
		// Never returns null. Memory is tried first, then loginDatas.ser; if neither holds datas,
		// an empty LoginDatas is created but not persisted.
		if (mLoginDatas == null) {
			deserializeLoginDatas();
			if(mLoginDatas == null) {
				mLoginDatas = new LoginDatas();
			}
		}
		return mLoginDatas;
	}
	
	/** @return the login input (input necessary to login request to pushapp) */
	public LoginInput getLoginInput() {
		// Same lazy loading as getLoginDatas(); a fresh LoginInput is not persisted until
		// serializeLoginInput() is called.
		if (mLoginInput == null) {
			deserializeLoginInput();
			if(mLoginInput == null) {
				mLoginInput = new LoginInput();
			}
		}
		return mLoginInput;
	}

	/**
	 * Used when user reach connected after disconnected state.
	 */
	public void loginOnConnectedAfter1HourDisconnected() {
		forceLoginFromConnection();
	}
	
	private void forceLoginFromConnection() {		
		// Runs on the AsyncTask executor because sendLoginUCaaS() blocks on network I/O.
		// Exceptions other than BadLoginException are only printed and leave the state unchanged.
		AsyncTask.execute(new Runnable() {
		    @Override
		    public void run() {
		    	try {
		    		boolean isLoggedInNow = sendLoginUCaaS();
					if (isLoggedInNow) {
						LoginHelper.getInstance().setResultLoginLOGGED_IN();
						
						// Update AS+: enables the typing event receiving
						RESTFulHelper.getInstance().serializeASPlusData();
				        
						// Reset logout state preference
						PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
						
				        //re-obtain BLFs
				        SIPHelper.getInstance().setSIPPreferences(getInstance().getLoginDatas());
				        
				        // Registerpush app
				        SIPHelper.getInstance().registerPushApp();
						
						// starting SIP timer connect
						LifeCycleHelper.getInstance().startTimerTestConnection();
						
						//relogin through rest
						RESTFulHelper.getInstance().loadCompanyDirectory();
						
						//re-render activity
						if(LifeCycleHelper.getInstance().getMainActivity()!=null) {
							// reloadApp() is called only when a main activity is registered;
							// otherwise the reload step is skipped.
							LifeCycleHelper.getInstance().getMainActivity().reloadApp();
						}
						
						ChatHelper.getInstance().refreshTL();
						
					} else {
						// In case of not loged in, the user must be logout, and we launch loginActivity
						logoutUser();
						// Login failed without an exception (a status other than 200 or 401): the
						// user is logged out and sent to the login screen.
						Intent i = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
			            // NEW_TASK is required because the activity is started from the
			            // application context, not from an activity.
			            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            LifeCycleHelper.getInstance().getAppContext().startActivity(i);
					}
		    	} catch (BadLoginException e) {
					// In case of BadLogin expressed by BadLoginException, the user must be logout, and we launch loginActivity
		    		logoutUser();
		    		Intent i = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
		            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            LifeCycleHelper.getInstance().getAppContext().startActivity(i);
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}
		    }
		});
	}
	
	/**
	 * Returns the pushapp login env, loaded from its serialized file if needed
	 * @return the pushapp login env, PROD by default
	 */
	public ELoginEnv getPushAppLoginEnv() {
		// Falls back to PROD when the file is missing or holds null. The default is kept in memory
		// only.
		if (mPushAppLoginEnv == null) {
			deserializePushappEnv();
		}
		if (mPushAppLoginEnv == null) {
			mPushAppLoginEnv = ELoginEnv.PROD;
		}
		return mPushAppLoginEnv;
	}
	
	/**
	 * Inner enum to manage login state
	 */
	public static enum ELoginState { LOGGED_IN, LOGGED_IN_CACHE, NOT_LOGGED_IN };	

	/** Store the result of login */
	ELoginState _resultLogin = null;
		
	public void setResultLoginLOGGED_IN() {
		_resultLogin = ELoginState.LOGGED_IN;
	}

	/**
	 * Gets result from a login made from splash
	 * @return
	 */
	public ELoginState getResultLogin() {
		return _resultLogin;
	}

	/**
	 * Used to check if login if the user is in splash screen
	 * 
	 * @return true if the user have to do login, false if not
	 * @throws Exception
	 */
	public synchronized ELoginState loginSplash() throws Exception {
		
		// Returns if a login state is already known
		if (_resultLogin != null) return _resultLogin;
		
			// Perform the login
		try {
			LoginInput pLoginInput = getLoginInput();
			LoginDatas pLoginDatas = getLoginDatas();
			getPushAppLoginEnv();
			
			if(pLoginInput.isReadyToLoggedIn()) {
				
				// getLoginDatas() never returns null, so whether cached datas exist depends on the
				// account type alone. With cached datas, the app is set up from cache, the state
				// becomes LOGGED_IN_CACHE, and the pushapp login runs afterwards in the
				// background.
				if(pLoginDatas != null && pLoginDatas.getAccountType() != null && pLoginInput != null) {
					
					System.out.println("WE HAVE DATAS");
					
					PushAppHelper.getInstance().setDevEnv();
					SIPHelper.getInstance().setDevEnv();
					
					if (pLoginDatas.getAccountType() == EAccountType.UCAAS)
					{
						RESTFulHelper.getInstance().setUcaasEnv(pLoginInput.getLoginEnv());
						RESTFulHelper.getInstance().initUcaas(pLoginInput, pLoginDatas);
												
					} else if (pLoginDatas.getAccountType() == EAccountType.CENTREX) {
						RESTFulHelper.getInstance().setDevEnv(pLoginInput.getLoginEnv());
						
						// Set the correct restful account information from login datas
						String pLoginUserID = pLoginInput.getUserID();
							
						// A user ID containing "@" is handled as a sub account and uses the
						// extension from the login datas; otherwise the main account number alone
						// is used.
						if (pLoginUserID.contains("@")) {
							//SUB
							String[] pSubStringsUserID = pLoginUserID.split("@", 2);
							
							RESTFulHelper.getInstance().init(pLoginDatas.getMainAccountNumber(), pLoginDatas.getExtension(), pLoginInput.getPassword());
						} else {
							//MAIN
							RESTFulHelper.getInstance().init(pLoginDatas.getMainAccountNumber(), pLoginInput.getPassword());
						}
					} else if (pLoginDatas.getAccountType() == EAccountType.RESIDENTIAL) {
						RESTFulHelper.getInstance().setDevEnv(pLoginInput.getLoginEnv());
						RESTFulHelper.getInstance().init(pLoginInput.getUserID(), pLoginInput.getPassword());
					}	
					
					// Load OPN Lists
					if (pLoginDatas.getAccountType() != EAccountType.UCAAS)
					{
						RESTFulHelper.getInstance().deserializeOPNs();
						RESTFulHelper.getInstance().deserializeUnvalidatedOPNs();
					}
					
					// Check account information
					RESTFulHelper.getInstance().assignAccountPK();
					
					// Reset logout state preference
					PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
					
			        //re-obtain BLFs
			        SIPHelper.getInstance().setSIPPreferences(pLoginDatas);
					
					// starting SIP timer connect
					LifeCycleHelper.getInstance().startTimerTestConnection();
					
					//obtain conversations
					RESTFulHelper.getInstance().deserializeTripletContacts();
					// UCaaS accounts skip loading the cached main activity conversations.
					if (pLoginDatas.getAccountType() != EAccountType.UCAAS) {
						ConversationHelper.getInstance().loadCachedMainActivity();
					}
					
					// Set loged in state
					_resultLogin = ELoginState.LOGGED_IN_CACHE;	
				
					RESTFulHelper.getInstance().setLogedIn(true);
					
					AsyncTask.execute(new Runnable() {
					    @Override
					    public void run() {
							try {
								// Send login request to pushapp
								boolean isLoggedInNow = sendLoginUCaaS();
								// In the cached path a false result (any status other than 200 or
								// 401) leaves LOGGED_IN_CACHE in place. Only a BadLoginException
								// logs the user out.
								if (isLoggedInNow) {
									
									// Set result to LOGGED IN				
									LoginHelper.getInstance().setResultLoginLOGGED_IN();
									
									// Update AS+: enables the typing event receiving
									RESTFulHelper.getInstance().serializeASPlusData();
									
									// Load company directory list
							        RESTFulHelper.getInstance().loadCompanyDirectory();
									
									// Set SIP pushapp preferences & Registerpush app
							        SIPHelper.getInstance().setSIPPreferences(getInstance().getLoginDatas());
							        SIPHelper.getInstance().registerPushApp();
								}
							} catch (BadLoginException e) {
								// In case of BadLogin expressed by BadLoginException, the user must be logout, and we launch loginActivity
					    		logoutUser();
					    		Intent i = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
					            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					            LifeCycleHelper.getInstance().getAppContext().startActivity(i);
					    	} catch (Exception e) {
					    		e.printStackTrace();
					    	}
					    }
					});
					
				} else {
					// Without cached datas the login runs on the calling thread while this
					// synchronized method holds its lock, so the caller blocks until pushapp
					// answers. Unlike the cached path, a false result here logs the user out.
					try {
						if(pLoginInput != null && pLoginInput.isReadyToLoggedIn()) {
					
							boolean isLoggedInNow = sendLoginUCaaS();
																		
							if (isLoggedInNow) {
								
								// Returns the datas that sendLoginUCaaS() just parsed and stored
								// in mLoginDatas.
								LoginDatas lds = getLoginDatas();
								
								PushAppHelper.getInstance().setDevEnv();
								SIPHelper.getInstance().setDevEnv();
								
								if (lds.getAccountType() == EAccountType.UCAAS)
								{
									RESTFulHelper.getInstance().setUcaasEnv(pLoginInput.getLoginEnv());
									RESTFulHelper.getInstance().initUcaas(pLoginInput, lds);
															
								} else if (lds.getAccountType() == EAccountType.CENTREX) {
									RESTFulHelper.getInstance().setDevEnv(pLoginInput.getLoginEnv());
									
									// Set the correct restful account information from login datas
									String pLoginUserID = pLoginInput.getUserID();
										
									if (pLoginUserID.contains("@")) {
										String[] pSubStringsUserID = pLoginUserID.split("@", 2);
										
										RESTFulHelper.getInstance().init(lds.getMainAccountNumber(), lds.getExtension(), pLoginInput.getPassword());
									} else {
										RESTFulHelper.getInstance().init(lds.getMainAccountNumber(), pLoginInput.getPassword());
									}
								} else if (lds.getAccountType() == EAccountType.RESIDENTIAL) {
									RESTFulHelper.getInstance().setDevEnv(pLoginInput.getLoginEnv());
									RESTFulHelper.getInstance().init(pLoginInput.getUserID(), pLoginInput.getPassword());
								}	
								
								// Load OPN Lists
								if(lds.getAccountType() != EAccountType.UCAAS)
								{
									RESTFulHelper.getInstance().deserializeOPNs();
									RESTFulHelper.getInstance().deserializeUnvalidatedOPNs();
								}
								
								// Set result to LOGGED IN				
								getInstance().setResultLoginLOGGED_IN();
								
								// Update AS+: enables the typing event receiving
								RESTFulHelper.getInstance().serializeASPlusData();
								
								// Reset logout state preference
								PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
								
						        // Set SIP pushapp preferences
						        SIPHelper.getInstance().setSIPPreferences(getInstance().getLoginDatas());
								
						        SIPHelper.getInstance().registerPushApp();
						        
								LifeCycleHelper.getInstance().startTimerTestConnection();
								
								//relogin through rest
								RESTFulHelper.getInstance().loadCompanyDirectory();
							} else {
								logoutUser();
								Intent i = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
					            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					            LifeCycleHelper.getInstance().getAppContext().startActivity(i);
							}
						}
					} catch (BadLoginException e) {
						// In case of BadLogin expressed by BadLoginException, the user must be logout, and we launch loginActivity
			    		logoutUser();
			    		Intent i = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
			            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            LifeCycleHelper.getInstance().getAppContext().startActivity(i);
			    	} catch (Exception e) {
			    		e.printStackTrace();
			    	}
				}
			} else {
				// Rebuild the login input from the stored credentials, then retry
				String pStoredPassword = PreferenceHelper.getInstance().getStringPreference("password", null);
				String pStoredUsername = PreferenceHelper.getInstance().getStringPreference("username", null);
				
				if (pStoredPassword != null && pStoredUsername != null) {
					getInstance().getLoginInput().setUserID(pStoredUsername);
					getInstance().getLoginInput().setPassword(pStoredPassword);
					getInstance().getLoginInput().setAppVersion("ac" + LifeCycleHelper.getInstance().getAppVersionName());
					getInstance().getLoginInput().setDeviceID(PhoneHelper.getInstance().getDeviceId());
					getInstance().getLoginInput().setLanguageID(Locale.getDefault().getLanguage());
					serializeLoginInput();
					// The nested call re-enters this synchronized method, which Java allows for
					// the same thread. Since _resultLogin is still null, the whole login is
					// attempted again with the rebuilt input.
					return loginSplash();
				}
				
				// Reached only when no stored username or password exists.
				if (_resultLogin == null) {
					_resultLogin = ELoginState.NOT_LOGGED_IN;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Exceptions from the login steps are caught above and only printed, so this method always
		// returns a state instead of throwing.
		if (_resultLogin == null) {
			_resultLogin = ELoginState.NOT_LOGGED_IN;	
		}
		
		return _resultLogin;
	}
	
	/**
	 * Logout/Clear account infos + SIP DISCONNECT
	 */
	public void logoutUser() {
		// The state is set first, so loginOnConnected() will attempt a login again even if a later
		// step fails.
		try {
			// Set result to NOT LOGGED IN				
			_resultLogin = ELoginState.NOT_LOGGED_IN;
			
			if(UCaaSHelper.getInstance().isLoggedInUCaaS()) {
				UCaaSHelper.getInstance().clearUcaasContext();
			}
			
			// First: clean login data
			getInstance().resetLoginValues();
			
			// Unregistering is wrapped on its own so that a failure here does not stop the
			// remaining logout steps.
			try {
				// Second: disconnect/unregister PushApp
				SIPHelper.getInstance().unregisterPushApp();
			} catch (Exception pEx) {
				pEx.printStackTrace();
			}
			
			// Third: disconnect RestFul
			RESTFulHelper.getInstance().logout();
			RESTFulHelper.getInstance().setIsForceLoggedOut(true);

			// Fourth: disconnect from PushApp
			PushAppHelper.getInstance().logout();
			
			// Fifth:  disconnect from notif Helper
			NotificationHelper.getInstance().clearAllNotifs();
			
			// Sixth: disconnect from SIP (disactivate SIP)
			SIPHelper.getInstance().desactivate();
			SIPHelper.getInstance()._isconfigured = false;
			
			// The username is read before the prefs are cleared and written back afterwards, so
			// the login screen can offer it again.
			String savedUsername = PreferenceHelper.getInstance().getStringPreference("username", null);
			
			// Pushapp disconnected	
			PreferenceHelper.getInstance().setPref("isForceLoggedOut", true);
			
			// Seventh: set all necessary preference to null (when user will be disconnect to have null information.
			PreferenceHelper.getInstance().clearPref("vmid");
			PreferenceHelper.getInstance().clearPref("mynumber");
			
			// We've to leave username to reuse it for pottential future login
			if (savedUsername != null) {
				PreferenceHelper.getInstance().setPref("username", savedUsername);
			}
			
			// Password always erased
			PreferenceHelper.getInstance().clearPref("password");
			
			// IpAdress end clean to restart it
			PreferenceHelper.getInstance().clearPref("PUSH_APP_HOSTNAME");
			
			clearLoginDatas();
			
		} catch (Exception pEx) {
			// Any exception after the pushapp unregister step skips every remaining step; the user
			// only sees a toast.
			NotificationHelper.getInstance().toastNotify("ERROR WHILE LOGGING OUT");
			pEx.printStackTrace();
		}
	}
	
	/**
	 * @return URL login to pushapp depending on login input target env
	 */
	public String getPushappLoginURL() {
		// Reads the field without lazy loading. If getPushAppLoginEnv() has not run yet, the env
		// is null and the prod URL is used whatever was persisted.
		if (mPushAppLoginEnv != null) {
			switch (mPushAppLoginEnv) {
			case DEV :
				return "https://pushapp-dev.voip.example:5569/login";
			case STAGE :
				return "https://pushapp-stage.voip.example:5569/login";
			default :
				return "https://pushapp.voip.example:5569/login";
			}
		}
		return "https://pushapp.voip.example:5569/login";
	}
	
	/**
	 * Deserialize pushapp env
	 */
	public boolean deserializePushappEnv() {
		File filesPath = LifeCycleHelper.getInstance().getAppContext().getFilesDir();
		
		try	{
		    // A missing file returns true and leaves mPushAppLoginEnv unchanged. Only other read
		    // errors return false.
		    mPushAppLoginEnv  = (ELoginEnv)RBBUtils.readObject(new File(filesPath + File.separator + PUSHAPP_ENV_SER));
			Log.d(TAG, "Unvalidated PushappEnv deserialized " + mPushAppLoginEnv);
		} catch (FileNotFoundException e) { 
			Log.d(TAG, "Unvalidated PushappEnv deserialized: file not found");
		} catch (Exception e) {
		    e.printStackTrace();
		    return false;
		}
		return true;
	}
	
	/**
	 * Serialize pushapp env
	 */
	public void serializePushAppEnv() {
		File filesPath = LifeCycleHelper.getInstance().getAppContext().getFilesDir();
		 
		try	{
		    FileOutputStream fileOut = new FileOutputStream(new File(filesPath + File.separator + PUSHAPP_ENV_SER));
		    ObjectOutputStream oos = new ObjectOutputStream(fileOut);
		    
		    // A null env is written as a null object, which reads back as null.
		    oos.writeObject(mPushAppLoginEnv);

		    oos.close();
		    fileOut.close();
			Log.d(TAG, "PushappEnv serialized");
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * Deserialize login input for pushapp
	 */
	public boolean deserializeLoginInput() {
		File filesPath = LifeCycleHelper.getInstance().getAppContext().getFilesDir();
		
		try	{
		    // Same contract as deserializePushappEnv(): a missing file returns true with
		    // mLoginInput unchanged.
		    mLoginInput  = (LoginInput)RBBUtils.readObject(new File(filesPath + File.separator + LOGIN_INPUT_SER));
			Log.d(TAG, "LoginInput deserialized");
		} catch (FileNotFoundException e) { 
			Log.d(TAG, "LoginInput OPNs deserialized: file not found");
		} catch (Exception e) {
		    e.printStackTrace();
		    return false;
		}
		return true;
	}
	
	/**
	 * Serialize login input for pushapp
	 */
	public void serializeLoginInput() {
		File filesPath = LifeCycleHelper.getInstance().getAppContext().getFilesDir();
		 
		try	{
		    FileOutputStream fileOut = new FileOutputStream(new File(filesPath + File.separator + LOGIN_INPUT_SER));
		    ObjectOutputStream oos = new ObjectOutputStream(fileOut);
		    
		    oos.writeObject(mLoginInput);

		    oos.close();
		    fileOut.close();
			Log.d(TAG, "LoginInput serialized");
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * Deserialize login datas for pushapp
	 */
	public boolean deserializeLoginDatas() {
		File filesPath = LifeCycleHelper.getInstance().getAppContext().getFilesDir();
		
		try	{
		    // Same contract: a missing file returns true with mLoginDatas unchanged.
		    mLoginDatas  = (LoginDatas)RBBUtils.readObject(new File(filesPath + File.separator + LOGIN_DATAS_SER));
			Log.d(TAG, "LoginDatas deserialized");
		} catch (FileNotFoundException e) { 
			Log.d(TAG, "LoginDatas deserialized: file not found");
		} catch (Exception e) {
		    e.printStackTrace();
		    return false;
		}
		return true;
	}
	
	/**
	 * Serialize login datas for pushapp
	 */
	public void serializeLoginDatas() {
		File filesPath = LifeCycleHelper.getInstance().getAppContext().getFilesDir();
		 
		try	{
		    FileOutputStream fileOut = new FileOutputStream(new File(filesPath + File.separator + LOGIN_DATAS_SER));
		    ObjectOutputStream oos = new ObjectOutputStream(fileOut);
		    
		    oos.writeObject(mLoginDatas);

		    oos.close();
		    fileOut.close();
			Log.d(TAG, "LoginDatas serialized");
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * Clear/delete login ser files + resets login data to default.
	 */
	public void clearLoginDatas() {
		File filesPath = LifeCycleHelper.getInstance().getAppContext().getFilesDir();
		
		File tempFile = new File(filesPath + File.separator + LOGIN_INPUT_SER);
		// Deletes only the input and datas files; pushAppEnv.ser is kept.
		if (tempFile.exists()) tempFile.delete();
		
		tempFile = new File(filesPath + File.separator + LOGIN_DATAS_SER);
		if (tempFile.exists()) tempFile.delete();
		
		mLoginInput = null;
		mLoginDatas = null;
		// PROD is set in memory only; pushAppEnv.ser is neither deleted nor rewritten here.
		mPushAppLoginEnv = ELoginEnv.PROD;
		Log.d(TAG, "clearLoginDatas");
	}
	
	// =========
	// Methodes
	// =========

	/**
	 * Methode used to send login request to pushapp
	 */
	public void sendLoginUCaaS(final LoginCallback<Boolean> pLoginCallback) {
		// Create a new thread, because rest service can't be call from UI thread.
		new Thread(new Runnable() {
			// Runs on its own thread, and the callback is invoked on that worker thread, not the
			// UI thread.
			@Override
			public void run() {
				//User details				
				try {
					URL httpsUrl = new URL(getPushappLoginURL());
					
					HttpsURLConnection vUrlConnection = (HttpsURLConnection) httpsUrl.openConnection();
		
					//add reqeust header
					vUrlConnection.setRequestMethod("POST");
					vUrlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
					vUrlConnection.setRequestProperty("Accept", "application/json");
					vUrlConnection.setDoOutput(true);
					vUrlConnection.setDoInput(true);
		
					Gson pGsonParser = new Gson();
					String requestBody = pGsonParser.toJson(mLoginInput);
		
					// Send post request
					DataOutputStream wr = new DataOutputStream(vUrlConnection.getOutputStream());
					wr.writeBytes(requestBody);
					wr.flush();
					wr.close();
		
					Log.i("STATUS", String.valueOf(vUrlConnection.getResponseCode()));
					Log.i("MSG" , vUrlConnection.getResponseMessage());
		
					if (vUrlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) { // success
						// Get the JSON result message
						BufferedReader vServerPostResponseBuffer;
						String vServerPostResponse = "";
						String vServerPostResponseLine;
						
						DataInputStream responseStream = new DataInputStream(vUrlConnection.getInputStream());
						vServerPostResponseBuffer = new BufferedReader(new InputStreamReader(responseStream,Charset.forName("utf-8")),8);
		
						while ((vServerPostResponseLine = vServerPostResponseBuffer.readLine()) != null) {
							vServerPostResponse += vServerPostResponseLine;
						}
						responseStream.close();
		
						Log.i("JSON CONTENT", "length " + vServerPostResponse.length());
		
						// Parse the result message
						mLoginDatas = pGsonParser.fromJson(vServerPostResponse, LoginDatas.class);
		
						// Save login datas for prochain cold reboot
						serializeLoginDatas();
						
						RESTFulHelper.getInstance().setLogedIn(true);
						RESTFulHelper.getInstance().assignAccountPK();
						
						// Unlike the synchronous variant, a 401 is not told apart; any status
						// other than 200, and any exception, reports false.
						pLoginCallback.updateFromLogin(true);
					} else {
						pLoginCallback.updateFromLogin(false);
					}
					vUrlConnection.disconnect();
				} catch (Exception pEx) {	
					pLoginCallback.updateFromLogin(false);
					pEx.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Methode used to send login request to pushapp
	 */
	public boolean sendLoginUCaaS() throws BadLoginException, Exception {
		//User details		
		URL httpsUrl = new URL(getPushappLoginURL());
		
		HttpsURLConnection vUrlConnection = (HttpsURLConnection) httpsUrl.openConnection();

		//add reqeust header
		vUrlConnection.setRequestMethod("POST");
		vUrlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
		vUrlConnection.setRequestProperty("Accept", "application/json");
		vUrlConnection.setDoOutput(true);
		vUrlConnection.setDoInput(true);

		Log.i("PUSHAPP URL", String.valueOf(getPushappLoginURL()));
		// mLoginInput is read directly, not through getLoginInput(), so it must already be loaded;
		// if it is null this line throws.
		Log.i("LOGIN INPUT URL", String.valueOf(mLoginInput.getUserID()));
		
		Gson pGsonParser = new Gson();
		String requestBody = pGsonParser.toJson(mLoginInput);

		// Send post request
		DataOutputStream wr = new DataOutputStream(vUrlConnection.getOutputStream());
		wr.writeBytes(requestBody);
		wr.flush();
		wr.close();

		Log.i("STATUS", String.valueOf(vUrlConnection.getResponseCode()));
		Log.i("MSG" , vUrlConnection.getResponseMessage());

		// A 200 response parses, persists and returns true. A 401 throws BadLoginException, which
		// callers treat as a forced logout. Any other status returns false. This method does
		// blocking network I/O, so on Android it must not run on the main thread.
		if (vUrlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) { // success
			// Get the JSON result message
			BufferedReader vServerPostResponseBuffer;
			String vServerPostResponse = "";
			String vServerPostResponseLine;
			
			DataInputStream responseStream = new DataInputStream(vUrlConnection.getInputStream());
			vServerPostResponseBuffer = new BufferedReader(new InputStreamReader(responseStream,Charset.forName("utf-8")),8);

			// readLine() drops line breaks, which does not affect JSON parsing of the joined body.
			while ((vServerPostResponseLine = vServerPostResponseBuffer.readLine()) != null) {
				vServerPostResponse += vServerPostResponseLine;
			}
			responseStream.close();

			Log.i("JSON CONTENT", "length " + vServerPostResponse.length());

			// Parse the result message
			mLoginDatas = pGsonParser.fromJson(vServerPostResponse, LoginDatas.class);

			// Save login datas for prochain cold reboot
			serializeLoginDatas();
			RESTFulHelper.getInstance().assignAccountPK();
			RESTFulHelper.getInstance().setLogedIn(true);
			vUrlConnection.disconnect();
			return true;
		} else if (vUrlConnection.getResponseCode() == HttpsURLConnection.HTTP_UNAUTHORIZED) {
			vUrlConnection.disconnect();
			throw new BadLoginException();
		} else {
			vUrlConnection.disconnect();
			return false;
		}
	}
}
