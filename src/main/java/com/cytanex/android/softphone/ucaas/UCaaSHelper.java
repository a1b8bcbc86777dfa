/*
 * Holds the app's single UCaaS account state and keeps it in sync with the UCaaS REST server over
 * HTTPS. That state is a UcaaSContext, plus an optional local phone-number selection, and it is
 * stored on disk with Java serialization. getInstance builds the singleton and immediately runs
 * refreshUCaasContext, which loads the saved context if memory is empty and then fetches the
 * drawer context from the server. The request methods all follow one pattern: build a Basic
 * Authorization header from getUCaaSAuthField, send the request, and branch on the status code. In
 * most of them a 401 either re-runs the same call after silentSigninGoogle refreshes a stored
 * Google token, or logs the user out and opens LoginActivity. A few pure lookups map line icon
 * names to drawable resource IDs.
 */
package com.cytanex.android.softphone.ucaas;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Base64;
import android.util.Log;

import com.cytanex.R;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.LoginHelper;
import com.cytanex.android.helpers.NotificationHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.helpers.UserHelper;
import com.cytanex.android.softphone.LoginActivity;
import com.cytanex.android.softphone.contacts.UCaaSContactEntry;
import com.cytanex.android.softphone.json.EAccountType;
import com.cytanex.android.util.RBBUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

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
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class UCaaSHelper {
	private String TAG = "UCaaSHelper";
	/**
	 * Lazily created by getInstance and reset to null by clearUcaasContext, so the next
	 * getInstance after a clear builds a fresh helper that reloads from disk and the server.
	 */
	private static UCaaSHelper mInstance = null;

	/**
	 * File name under the app's files directory. serializeUcaasContext, deserializeUcaasContext
	 * and clearUcaasContext all use it, so it must stay identical in all three.
	 */
	private final String UCAAS_CONTEXT_SER = "ucaascontext.ser";

	/**
	 * Null until deserialized or refreshed, and nulled again by clearUcaasContext. getUcaaSContext
	 * refills it on demand, so callers should go through that getter rather than assume it is set.
	 */
	private UcaaSContext mUcaaSContext;
	
	/*
	 * We need to keep a local context account to hold the current phone number's context.
	 * */
	private PhoneNumberContext mLocalPhoneNumberContext;
	
	/**
	 * Start time in epoch milliseconds of the last drawer request that went to the network; 0
	 * means no request yet. It drives the one-second reuse window in
	 * sendGETDrawerContextCommandUcaaS.
	 */
	private long lastTimeAskedDrawer = 0L;

	private UCaaSHelper() {

	}

	/**
	 * Linear search over every phone context for an exact string match on the number. The first
	 * match wins, and the result is null when nothing matches or no context is loaded yet.
	 */
	public PhoneNumberContext getPhoneNumberContext(String phoneNumber) {
		if(mUcaaSContext != null) {
			for(PhoneNumberContext tmp : mUcaaSContext.getAllPhoneContext()) {
				if(tmp.getNumber().equals(phoneNumber)) {
					return tmp;
				}
			}
		}
		return null;
	}
	
	/**
	 * The lists are checked in a fixed order: own numbers, then shared, then text-enabled, so a
	 * number found in several lists gets the first matching type. With no drawer context, or when
	 * no list contains the number, the result falls back to DIRECT_LINE.
	 */
	public ELineType getLineType(PhoneNumberContext phoneNumberContext) {
		ELineType type = ELineType.DIRECT_LINE;

		if (mUcaaSContext.getDrawerContext() != null) {
			if (mUcaaSContext.getDrawerContext().getMyPhoneNumbers() != null && mUcaaSContext.getDrawerContext().getMyPhoneNumbers().contains(phoneNumberContext)) {
				return ELineType.DIRECT_LINE;
			} else if (mUcaaSContext.getDrawerContext().getSharedNumbers() != null && mUcaaSContext.getDrawerContext().getSharedNumbers().contains(phoneNumberContext)) {
				return ELineType.SHARED_LINE;
			} else if (mUcaaSContext.getDrawerContext().getTextEnabledNumbers() != null && mUcaaSContext.getDrawerContext().getTextEnabledNumbers().contains(phoneNumberContext)) {
				return ELineType.SMS_LINE;
			}
		}
		return type;
	}

	/**
	 * Uses the local selection, or the current number when no local one is set, and counts both
	 * shared lines and SMS lines as shared.
	 */
	public boolean isInASharedContext() {
		return getLineType(getLocalPhoneNumberContext()) == ELineType.SHARED_LINE || getLineType(getLocalPhoneNumberContext()) == ELineType.SMS_LINE;
	}

	public boolean isInExtContext() {
		// An extension is a direct line whose number has at most 5 characters: "1234" gives true,
		// "15551234" gives false. This matches the "< 6" test in getExtensionPhoneNumberContext.
		return getLineType(getLocalPhoneNumberContext()) == ELineType.DIRECT_LINE && getLocalPhoneNumberContext().getNumber().length() <= 5;
	}

// SINGLETON
	public static UCaaSHelper getInstance() {
		// The first call does file and network I/O on the calling thread through
		// refreshUCaasContext.
		if (mInstance == null) {
			mInstance = new UCaaSHelper();

			// The field is assigned before the refresh because the refresh path calls
			// getInstance() again; that inner call must see an existing instance and not build a
			// second one.
			mInstance.refreshUCaasContext();
		}

		return mInstance;
	}

	public UcaaSContext getUcaaSContext() {
		// Covers the case after clearUcaasContext, when the helper object is reused: the context
		// is reloaded from file and server instead of returning null.
		if (mUcaaSContext == null) {
			refreshUCaasContext();
		}
		return mUcaaSContext;
	}

	/**
	 * Writes the whole in-memory context to the files directory and overwrites any earlier copy.
	 * Any exception is printed and swallowed, so callers get no signal that the write failed.
	 */
	public void serializeUcaasContext() {

		Context context = LifeCycleHelper.getInstance().getAppContext();
		String path = context.getFilesDir().toString();

		try {
			FileOutputStream fileOut =
					new FileOutputStream(new File(path + File.separator + UCAAS_CONTEXT_SER));
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(mUcaaSContext);
			out.close();
			fileOut.close();
			Log.d(TAG, "UCaasContext serialized");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forgets all account state in three steps: in-memory fields, the saved file, then the
	 * singleton itself. It returns false only when an exception occurs before the singleton is
	 * dropped.
	 */
	public boolean clearUcaasContext() {
		mUcaaSContext = null;
		mLocalPhoneNumberContext = null;

		Context context = LifeCycleHelper.getInstance().getAppContext();
		String path = context.getFilesDir().toString();

		try {
			File file = new File(path + File.separator + UCAAS_CONTEXT_SER);
			if (file.exists()) {
				file.delete();
			}
			Log.d(TAG, "UCaasContext cleared");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Code still holding the old instance keeps using it; only later getInstance calls see a
		// fresh helper.
		mInstance = null;
		return true;
	}

	/**
	 * Reads the saved context back into memory. A missing file leaves mUcaaSContext unchanged and
	 * still returns true; any other read or cast error returns false.
	 */
	public boolean deserializeUcaasContext() {
		Context context = LifeCycleHelper.getInstance().getAppContext();
		String path = context.getFilesDir().toString();

		try {
			mUcaaSContext = (UcaaSContext) RBBUtils.readObject(new File(path + File.separator + UCAAS_CONTEXT_SER));
			Log.d(TAG, "UCaasContext deserialized");
		} catch (FileNotFoundException e) {
			// A missing file is the normal case on first run or after clearUcaasContext, so it
			// counts as success.
			Log.d(TAG, "UCaasContext OPNs deserialized: file not found");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

//GETTER AND SETTER
	public void setUcaaSContext(UcaaSContext ucaasContext) {
		this.mUcaaSContext = ucaasContext;
	}

	/**
	 * Disk is read only when memory is empty. An empty context is created when nothing was saved.
	 * The drawer is then always re-fetched, so the context is never null after this returns.
	 */
	public void refreshUCaasContext() {
		if(mUcaaSContext == null) {
			deserializeUcaasContext();
		}

		// TODO Make it null if the server answer is negative for sendGETDrawerContextCommandUcaaS
		// TODO This doesn't handle the case that a param fails.

		if (mUcaaSContext == null) {
			mUcaaSContext = new UcaaSContext();
		}

		// An existing drawer is handed the fresh result through updateDrawerContext; otherwise the
		// result is set directly. A failed fetch passes null into either call.
		if(mUcaaSContext.getDrawerContext() != null) {
			mUcaaSContext.updateDrawerContext(sendGETDrawerContextCommandUcaaS());
		}else {
			mUcaaSContext.setDrawerContext(sendGETDrawerContextCommandUcaaS());
		}
		
	}

	/**
	 * Swaps in an empty context without touching the disk or the network.
	 */
	private void loadDummyUCaasContext() {
		mUcaaSContext = new UcaaSContext();
	}

	/**
	 * True only when the stored login data has account type UCAAS. Any exception while reading it,
	 * such as missing login data, yields false.
	 */
	public boolean isLoggedInUCaaS() {
		boolean isLogged = false;

		try {
			isLogged = LoginHelper.getInstance().getLoginDatas().getAccountType() == EAccountType.UCAAS;
		}catch(Exception e){

		}
		return isLogged;
	}

	/**
	 * Personal numbers are posted to the /personalnumber endpoint and all others to
	 * /sharedconumber. The return value is true whatever the server answers.
	 */
	public boolean savePhoneNumberProperties(PhoneNumberContext phoneNumberContext) {
		if(getUcaaSContext().isPersonnalContext(phoneNumberContext)) {
			sendPostPersonalPhonePropertiesUcaaS(phoneNumberContext);
		}else {
			sendPostPhonePropertiesUcaaS(phoneNumberContext);
		}

		return true;
	}

	public PhoneNumberContext getCurrentPhoneNumberContext() {
		return getUcaaSContext().getCurrentPhoneNumberContext();
	}

	/**
	 * Returns null for an empty list, otherwise the first entry in the list's order.
	 */
	public PhoneNumberContext getFirstPhoneNumberContext() {
		if(!(getUcaaSContext().getAllPhoneContext().size() > 0)) {
			return null;
		}else {
			return getUcaaSContext().getAllPhoneContext().get(0);
		}

	}

	/**
	 * Returns the first direct line whose number is shorter than 6 characters, which is the same
	 * rule as isInExtContext, or null when there is none.
	 */
	public PhoneNumberContext getExtensionPhoneNumberContext() {
		PhoneNumberContext ext = null;

		for(PhoneNumberContext tmp : getUcaaSContext().getAllPhoneContext()) {
			if (getInstance().getLineType(tmp) == ELineType.DIRECT_LINE && tmp.getNumber().length() < 6) {
				ext = tmp;
				return ext;
			}
		}

		return ext;
	}

	/**
	 * The selection changes only when the number is known. The main activity is told to refresh,
	 * and the context is saved, even when the number was not found.
	 */
	public void setCurrentPhoneNumberContext(String phoneNumber) {
		PhoneNumberContext tmp = getPhoneNumberContext(phoneNumber);

		if(tmp != null) {
			getUcaaSContext().setCurrentPhoneNumberContext(tmp);
		}

		if (LifeCycleHelper.getInstance().getMainActivity() != null) {
			LifeCycleHelper.getInstance().getMainActivity().updateCurrentPhoneNumerContext();
		}

		serializeUcaasContext();
	}

	/**
	 * Builds the Base64 part of a Basic auth header. With a Google ID token the user part is
	 * empty: ":" + token. Otherwise it is "userID:password"; for example "user:pw" encodes to
	 * "dXNlcjpwdw==". The result is null when the account is not UCaaS or encoding fails.
	 */
	public String getUCaaSAuthField() {
		try {
			if(isLoggedInUCaaS()) {
				String token = LoginHelper.getInstance().getLoginInput().getSignin2_id_token();
				// Prints only whether a token exists, never the token itself.
				System.out.println("My current token is set : " + (token != null));
				if(token != null ) {

					// NO_WRAP keeps the encoded value on one line, as an HTTP header value must
					// be.
					return Base64.encodeToString((":" + token).getBytes("UTF-8"), Base64.NO_WRAP);
				}else {
					return Base64.encodeToString(
							(
									LoginHelper.getInstance().getLoginInput().getUserID()
											+ ":" +
											LoginHelper.getInstance().getLoginInput().getPassword()
							).getBytes("UTF-8"),
							Base64.NO_WRAP
					);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Uploads a WAV file as the raw request body to the /audio endpoint. The target number and the
	 * greeting item go in the query string. A 2xx answer needs no further work; 400 shows a toast
	 * and 401 either re-signs in and retries or logs out.
	 */
	public void postVoiceMailGreeting(File file , PhoneNumberContext phoneNumberContext, String keyParameter) {

		try {
			URL url = new URL(RESTFulHelper.getInstance().getUcaasURL() + "/audio" +"?number="+phoneNumberContext.getNumber()+"&item="+keyParameter+"&audioFormat=wav");

			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

			connection.setRequestMethod("POST");


			connection.setRequestProperty("Authorization", "Basic " + getUCaaSAuthField());
			connection.setRequestProperty("Content-Type", "audio/wav");

			connection.setDoOutput(true);

			// The file is copied to the request body in 1 KB chunks, so large greetings are not
			// loaded whole into memory.
			InputStream is = new FileInputStream(file);
			byte[] buf = new byte[1024];
			int read;
			while((read = is.read(buf)) != -1) {
				connection.getOutputStream().write(buf, 0, read);
			}
			is.close();
			connection.getOutputStream().flush();
			connection.getOutputStream().close();


			// getResponseCode sends the request if needed and blocks until the server's status
			// line arrives; later calls reuse that status.
			System.out.println(" SEND POSTVOICEMAIL GREETING" + connection.getResponseCode());
			System.out.println(" SEND POSTVOICEMAIL GREETING " + connection.getResponseMessage());

			//Get Response


			Log.i("STATUS", String.valueOf(connection.getResponseCode()));
			Log.i("MSG" , connection.getResponseMessage());

			if(connection.getResponseCode()<200 || connection.getResponseCode()>299 ) {
				if(connection.getResponseCode() == 400) {
					NotificationHelper.getInstance().toastNotify("Error while communicating with the server, please logout and login - 400");
				}else if(connection.getResponseCode() == 401) {
					if(LoginHelper.getInstance().getLoginInput().getSignin2_id_token() != null) {
						// The retry runs from the sign-in callback, which may fire later when the
						// sign-in task completes, so this call can return before the retried
						// upload finishes.
						silentSigninGoogle(new CallbackSilentSignin() {
							@Override
							public void onSignedIN() {
								postVoiceMailGreeting(file, phoneNumberContext, keyParameter);
							}
						});
					}else {
						// The sign-in flow is restarted here: logged out, marked as forced, and
						// LoginActivity is launched from the application context.
						LoginHelper.getInstance().logoutUser();
						RESTFulHelper.getInstance().setIsForceLoggedOut(true);
						Intent mStartActivity = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
						mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						LifeCycleHelper.getInstance().getAppContext().startActivity(mStartActivity);
					}
					//TODO HANDLE Failed Signin
				}
			}
			connection.disconnect();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads a greeting into path as "<keyParameter>.wav". For keyParameter
	 * "AvailableHours_voicemail" it writes "AvailableHours_voicemail_temp.wav" first, then renames
	 * it to "AvailableHours_voicemail.wav". A half-written download therefore never takes the
	 * final name.
	 */
	public void getVoiceMailGreeting(File path , PhoneNumberContext phoneNumberContext, String keyParameter) {

		try {
			URL url = new URL(RESTFulHelper.getInstance().getUcaasURL() + "/audio" +"?number="+phoneNumberContext.getNumber()+"&item="+keyParameter+"&audioFormat=wav");

			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

			connection.setRequestMethod("GET");

			connection.setRequestProperty("Authorization", "Basic " + getUCaaSAuthField());
			connection.setRequestProperty("Accept", "audio/wav");

			connection.setDoInput(true);



			//Get Response

			Log.i("STATUS", String.valueOf(connection.getResponseCode()));
			Log.i("MSG" , connection.getResponseMessage());

			if(connection.getResponseCode()>=200 && connection.getResponseCode()<=299 ) {
				File directory = new File(path.getPath());
				if (!directory.exists()) {
					// mkdir creates only the last directory level, so the parent of path must
					// already exist.
					directory.mkdir();
				}

				File temp = new File(path.getPath()+File.separator +keyParameter+"_temp" + ".wav");
				File target = new File(path.getPath()+File.separator +keyParameter + ".wav");
				// Both names are checked after canonical resolution, so a key such as "../x" that
				// would land outside the folder stops the download before any file is touched.
				if (!isInsideFolder(path, temp) || !isInsideFolder(path, target)) {
					Log.w(TAG, "Voicemail greeting name resolves outside of its folder");
					connection.disconnect();
					return;
				}
				// A leftover temp file from an earlier interrupted download is removed so the new
				// data starts from an empty file.
				if(temp.exists()) {
					temp.delete();
				}
				temp.createNewFile();

				FileOutputStream fileOutputStream = new FileOutputStream(temp);
				DataInputStream in = new DataInputStream(connection.getInputStream());

				int c;
				byte[] buffer = new byte[1024];
				while ((c = in.read(buffer, 0, 1024)) != -1) {
					fileOutputStream.write(buffer, 0, c);
				}
				fileOutputStream.flush();
				fileOutputStream.close();
				in.close();

				temp.renameTo(target);
			}else{
				if(connection.getResponseCode() == 400) {
					NotificationHelper.getInstance().toastNotify("Error while communicating with the server, please logout and login - 400");
				}else if(connection.getResponseCode() == 401) {
					// Unlike most calls here, a 401 without a Google token only falls through to
					// disconnect; the user is not logged out.
					if(LoginHelper.getInstance().getLoginInput().getSignin2_id_token() != null) {
						silentSigninGoogle(new CallbackSilentSignin() {
							@Override
							public void onSignedIN() {
								getVoiceMailGreeting(path, phoneNumberContext, keyParameter);
							}
						});
					}
					//TODO HANDLE Failed Signin
				}
			}


			connection.disconnect();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Compares canonical paths, so "..", "." and symlinks are resolved first. A separator is
	 * appended to the base so a sibling that shares its prefix is rejected: with folder
	 * "/data/users", the file "/data/users2/a.jpg" fails, while "/data/users/a.jpg" passes. An
	 * IOException from resolution reaches the callers' catch blocks.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	/**
	 * Run only after a new Google ID token has been stored, so the retried request builds its
	 * header from the fresh token.
	 */
	interface CallbackSilentSignin {
		void onSignedIN();
	}

	/**
	 * Does anything only when a Google account is already signed in on the device; otherwise it
	 * returns and the callback never runs. The silent sign-in task may already be complete, and
	 * then it is handled at once; if not, a completion listener handles it. Success stores and
	 * saves the new ID token and then runs the callback. Failure shows a toast, forces logout and
	 * opens LoginActivity.
	 */
	public void silentSigninGoogle(CallbackSilentSignin callbackSilentSignin) {

		if(GoogleSignIn.getLastSignedInAccount(LifeCycleHelper.getInstance().getAppContext()) != null) {
			// Configure sign-in to request the user's ID, email address, and basic
			// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
					.requestEmail()
					.build();

			Task<GoogleSignInAccount> googleSignInAccountTask = GoogleSignIn.getClient(LifeCycleHelper.getInstance().getAppContext(), gso).silentSignIn();
			if(googleSignInAccountTask != null) {
				System.out.println("googleSignInAccountTask isn't null");
				// isSuccessful is false both for a pending task and for one that already failed.
				// In both cases the listener path handles it, and a failed task reaches the catch
				// through getResult.
				if(googleSignInAccountTask.isSuccessful()) {
					//USE When Successfull
					try {
						GoogleSignInAccount result = googleSignInAccountTask.getResult(ApiException.class);

						System.out.println("Token is still valid");
						LoginHelper.getInstance().getLoginInput().setSignin2_id_token(result.getIdToken());
						System.out.println("silentSignin Sucessfull");
						LoginHelper.getInstance().serializeLoginInput();


						callbackSilentSignin.onSignedIN();

					} catch (ApiException e) {
						NotificationHelper.getInstance().toastNotify("Error while Google signin");
						e.printStackTrace();
						RESTFulHelper.getInstance().setIsForceLoggedOut(true);
						LoginHelper.getInstance().logoutUser();
						// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from
						// the application context, not from an activity.
						Intent mStartActivity = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
						mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						LifeCycleHelper.getInstance().getAppContext().startActivity(mStartActivity);
						// The ApiException status code indicates the detailed failure reason.
						// Please refer to the GoogleSignInStatusCodes class reference for more information.
					}
				}
				else {
					googleSignInAccountTask.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
						@Override
						public void onComplete(Task<GoogleSignInAccount> task) {
							try {
								// Reads the outer task, which is the same task the listener
								// receives.
								GoogleSignInAccount result = googleSignInAccountTask.getResult(ApiException.class);

								LoginHelper.getInstance().getLoginInput().setSignin2_id_token(result.getIdToken());
								System.out.println("silentSignin Sucessfull delayed");
								LoginHelper.getInstance().serializeLoginInput();


								callbackSilentSignin.onSignedIN();
							} catch (ApiException e) {
								NotificationHelper.getInstance().toastNotify("Error while Google signin");
								e.printStackTrace();
								// TODO Handle not connected anymore
								LoginHelper.getInstance().logoutUser();
								RESTFulHelper.getInstance().setIsForceLoggedOut(true);
								Intent mStartActivity = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
								mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								LifeCycleHelper.getInstance().getAppContext().startActivity(mStartActivity);
							}catch(Exception e) {
								LoginHelper.getInstance().logoutUser();
								NotificationHelper.getInstance().toastNotify("Error while Google signin");
								RESTFulHelper.getInstance().setIsForceLoggedOut(true);
								Intent mStartActivity = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
								mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								LifeCycleHelper.getInstance().getAppContext().startActivity(mStartActivity);
							}
						}
					});
				}
			}
		}

	}

	/**
	 * Downloads a contact's profile picture into path as "<UCaaSID>.jpg" through a temp file. For
	 * ID "42" it writes "42_temp.jpg", then renames it to "42.jpg". mkdirs creates every missing
	 * directory level of path before the request.
	 */
	public void getUserPicture(UCaaSContactEntry contact , File path) {
		if(!path.exists()) {
			path.mkdirs();
		}
		try {
			// The server picks the picture by the contact's UCaaS ID.
			URL url = new URL(RESTFulHelper.getInstance().getUcaasURL() + "/userProfilePic" + "?userID="+contact.getUCaaSID() );
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

			connection.setRequestMethod("GET");


			connection.setRequestProperty("Authorization", "Basic " + getUCaaSAuthField());
			connection.setRequestProperty("Accept", "image/*");


			connection.setDoInput(true);


			System.out.println(" SEND getUserPicture " + connection.getContentType());
			System.out.println(" SEND getUserPicture " + connection.getResponseCode());
			System.out.println(" SEND getUserPicture " + connection.getResponseMessage());


			//Get Response
			Log.i("STATUS", String.valueOf(connection.getResponseCode()));
			Log.i("MSG" , connection.getResponseMessage());



			if(connection.getResponseCode()>=200 && connection.getResponseCode()<=299 ) {
				File temp = new File(path + File.separator+ contact.getUCaaSID() + "_temp.jpg");
				File target = new File(path + File.separator +  contact.getUCaaSID() + ".jpg");
				// The same canonical-path check as for greetings keeps an ID that contains path
				// segments from writing outside path.
				if (!isInsideFolder(path, temp) || !isInsideFolder(path, target)) {
					Log.w(TAG, "User picture name resolves outside of its folder");
					connection.disconnect();
					return;
				}
				if(temp.exists()) {
					temp.delete();
				}
				temp.createNewFile();

				FileOutputStream fileOutputStream = new FileOutputStream(temp);
				DataInputStream in = new DataInputStream(connection.getInputStream());


				int c;
				byte[] buffer = new byte[1024];
				while ((c = in.read(buffer, 0, 1024)) != -1) {
					fileOutputStream.write(buffer, 0, c);
				}
				fileOutputStream.flush();
				fileOutputStream.close();
				in.close();
				temp.renameTo(target);
			}else{
				if(connection.getResponseCode() == 400) {
					NotificationHelper.getInstance().toastNotify("Error while communicating with the server, please logout and login - 400");
				}else if(connection.getResponseCode() == 401) {
					if(LoginHelper.getInstance().getLoginInput().getSignin2_id_token() != null) {
						silentSigninGoogle(new CallbackSilentSignin() {
							@Override
							public void onSignedIN() {
								getUserPicture(contact, path);
							}
						});
					}else {
						LoginHelper.getInstance().logoutUser();
						RESTFulHelper.getInstance().setIsForceLoggedOut(true);
						Intent mStartActivity = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
						mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						LifeCycleHelper.getInstance().getAppContext().startActivity(mStartActivity);
					}
					//TODO HANDLE Failed Signin
				}
			}

			connection.disconnect();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uploads the file at path as an octet-stream body to the /userProfilePic endpoint. On success
	 * it clears the cached own picture and downloads the own picture again, using the user ID from
	 * the drawer context, into the files directory under "users".
	 */
	public void postUserPicture(String path) {

		try {
			File photo = new File(path);
			// URLEncoder uses form encoding, so "my photo.jpg" is sent as "my+photo.jpg".
			URL url = new URL(RESTFulHelper.getInstance().getUcaasURL() + "/userProfilePic"+ "?filename=" + URLEncoder.encode(photo.getName(), StandardCharsets.UTF_8.toString()));

			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

			connection.setRequestMethod("POST");


			connection.setRequestProperty("Authorization", "Basic " + getUCaaSAuthField());
			connection.setRequestProperty("Content-Type", "application/octet-stream");

			connection.setDoOutput(true);

			InputStream is = new FileInputStream(path);
			byte[] buf = new byte[1024];
			int read;
			while((read = is.read(buf)) != -1) {
				connection.getOutputStream().write(buf, 0, read);
			}
			is.close();
			connection.getOutputStream().flush();
			connection.getOutputStream().close();

			//Get Response
			Log.i("STATUS", String.valueOf(connection.getResponseCode()));
			Log.i("MSG" , connection.getResponseMessage());

			if(connection.getResponseCode()>=200 && connection.getResponseCode()<=299 ) {
				UserHelper.getInstance();
				UserHelper.clearMyCachedPicture();

				// A contact with only its UCaaS ID set is enough, because getUserPicture reads
				// nothing else from it.
				UCaaSContactEntry me = new UCaaSContactEntry(null,null,null);
				me.setUCaaSID(getUcaaSContext().getDrawerContext().getUserID());
				getUserPicture(me, new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir().getPath() + File.separator + "users"));
			}else{
				if(connection.getResponseCode() == 400) {
					NotificationHelper.getInstance().toastNotify("Error while communicating with the server, please logout and login - 400");
				}else if(connection.getResponseCode() == 401) {
					if(LoginHelper.getInstance().getLoginInput().getSignin2_id_token() != null) {
						silentSigninGoogle(new CallbackSilentSignin() {
							@Override
							public void onSignedIN() {
								postUserPicture(path);
							}
						});
					}else {
						LoginHelper.getInstance().logoutUser();
						RESTFulHelper.getInstance().setIsForceLoggedOut(true);
						Intent mStartActivity = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
						mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						LifeCycleHelper.getInstance().getAppContext().startActivity(mStartActivity);
					}
					//TODO HANDLE Failed Signin
				}
			}
			connection.disconnect();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Weekly hours as "day=start-end" entries joined by ";". Splitting "mon=08:00-17:30" on "="
	 * gives "mon" and "08:00-17:30". Splitting that on "-" gives "08:00" and "17:30", and ":"
	 * separates hours from minutes. A value of "-1", as for "fri" here, marks the day closed.
	 */
	public static final String DEFAULT_VALUE_DAY_HOURS ="mon=08:00-17:30;tue=08:00-17:30;wed=08:00-17:30;thu=08:00-17:30;fri=-1;sat=08:00-17:30;sun=08:00-17:30";
	public static final String SEPARATOR_DAY = ";";
	public static final String SEPARATOR_DAY_VALUE = "=";

	/**
	 * Either marker means closed all day. The second one equals SEPARATOR_HOURS, so a closed check
	 * has to come before any hour split.
	 */
	public static final String CLOSED_ALL_DAY_VALUE = "-1";
	public static final String CLOSED_ALL_DAY_VALUE2 = "-";
	public static final String DEFAULT_START_HOURS = "08:00";
	public static final String DEFAULT_END_HOURS = "17:00";

	public static final String SEPARATOR_HOURS = "-";
	public static final String SEPARATOR_MINUTES = ":";

	/**
	 * Day keys as they appear left of "=" in a schedule string.
	 */
	public static final String MONDAY_KEYWORD = "mon";
	public static final String TUESDAY_KEYWORD = "tue";
	public static final String WEDNESDAY_KEYWORD = "wed";
	public static final String THURSDAY_KEYWORD = "thu";
	public static final String FRIDAY_KEYWORD = "fri";
	public static final String SATURDAY_KEYWORD = "sat";
	public static final String SUNDAY_KEYWORD = "sun";

	/**
	 * Fetches the user's drawer context as JSON and returns it, or null when the request fails.
	 * When a drawer is already cached and the last network request started at most 1000 ms ago,
	 * the cached drawer is returned without a request. For example, a request at 10000 followed by
	 * a call at 10800 reuses the cache, while a call at 11001 goes to the network.
	 */
	public DrawerContext sendGETDrawerContextCommandUcaaS() {
		// Reuse the cached drawer context if it was requested less than a second ago
		if(getInstance().getUcaaSContext().getDrawerContext() != null && lastTimeAskedDrawer != 0 && System.currentTimeMillis() <= lastTimeAskedDrawer + 1000) {
			return getInstance().getUcaaSContext().getDrawerContext();
		}

		// The stamp is taken before the request, so a failed request also opens the one-second
		// window.
		lastTimeAskedDrawer = System.currentTimeMillis();

		DrawerContext drawerContext = null;
		try {
			URL url = new URL(RESTFulHelper.getInstance().getUcaasURL() + "/AppUserInfoAndContexts");

			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

			connection.setRequestMethod("GET");

			String autKey = getUCaaSAuthField();
			connection.setRequestProperty("Authorization", "Basic " + autKey);
			connection.setRequestProperty("Accept", "application/json");

			connection.setDoInput(true);

			System.out.println(" SEND sendGETDrawerContextCommandUcaaS " + connection.getResponseCode());
			System.out.println(" SEND sendGETDrawerContextCommandUcaaS MESSAGE " + connection.getResponseMessage());


			//Get Response

			Log.i("STATUS", String.valueOf(connection.getResponseCode()));
			Log.i("MSG" , connection.getResponseMessage());

			if(connection.getResponseCode()>=200 && connection.getResponseCode()<=299 ) {
				DataInputStream input;
				input = new DataInputStream( connection.getInputStream() );
				// Lines are joined without newlines, which is harmless for JSON; an empty body
				// leaves an empty string, which Gson turns into null.
				BufferedReader streamReader = new BufferedReader(new InputStreamReader(input, Charset.forName("utf-8")), 8);
				String myContent = "";
				String inputStr;
				while ((inputStr = streamReader.readLine()) != null)
					myContent = myContent + inputStr;
				input.close();
				Log.i("JSON CONTENT", myContent);
				Gson gson = new Gson();

				drawerContext =  gson.fromJson(myContent, DrawerContext.class);

			}else{
				if(connection.getResponseCode() == 400) {
					NotificationHelper.getInstance().toastNotify("Error while communicating with the server, please logout and login - 400");
				}else if(connection.getResponseCode() == 401) {
					if(LoginHelper.getInstance().getLoginInput().getSignin2_id_token() != null) {
						silentSigninGoogle(new CallbackSilentSignin() {
							@Override
							public void onSignedIN() {
								// The retried call's return value is not kept, so this invocation
								// still returns null; the new drawer only reaches the context
								// through a later call.
								sendGETDrawerContextCommandUcaaS();
							}
						});
					}else {
						LoginHelper.getInstance().logoutUser();
						RESTFulHelper.getInstance().setIsForceLoggedOut(true);
						Intent mStartActivity = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
						mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						LifeCycleHelper.getInstance().getAppContext().startActivity(mStartActivity);
					}
					//TODO HANDLE Failed Signin
				}
			}
			connection.disconnect();
		}catch(Exception e) {
			e.printStackTrace();
		}




		// Runs after every non-cached request, success or failure, and saves the context as it is
		// now. The drawer returned here is stored by the caller only afterwards.
		serializeUcaasContext();

		return drawerContext;
	}

	/**
	 * Fetches the company contact list and stores it in the context as a new UCaaSDirectory, which
	 * is also returned. The result is null on any non-2xx answer or error, and nothing is saved to
	 * disk here.
	 */
	public UCaaSDirectory loadUCaaSContactsDirectory() {
		try {
			URL url = new URL(RESTFulHelper.getInstance().getUcaasURL() + "/AppCompanyContactList");

			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

			connection.setRequestMethod("GET");

			String autKey = getUCaaSAuthField();
			connection.setRequestProperty("Authorization", "Basic " + autKey);
			connection.setRequestProperty("Accept", "application/json");

			connection.setDoInput(true);

			System.out.println("  URL IS " + RESTFulHelper.getInstance().getUcaasURL() + String.valueOf(connection.getResponseCode()));

			//Get Response

			Log.i("STATUS", String.valueOf(connection.getResponseCode()));
			Log.i("MSG" , connection.getResponseMessage());

			if(connection.getResponseCode()>=200 && connection.getResponseCode()<=299 ) {
				DataInputStream input;
				input = new DataInputStream( connection.getInputStream() );
				BufferedReader streamReader = new BufferedReader(new InputStreamReader(input, Charset.forName("utf-8")), 8);
				String myContent = "";
				String inputStr;
				while ((inputStr = streamReader.readLine()) != null)
					myContent = myContent + inputStr;
				input.close();
				Log.i("JSON CONTENT", myContent);

				Gson gson = new Gson();
				// A TypeToken carries the generic element type that plain ArrayList.class would
				// lose to erasure, so Gson builds UCaaSContact objects and not maps.
				Type contactListType = new TypeToken<ArrayList<UCaaSContact>>(){}.getType();
				ArrayList<UCaaSContact> contacts = gson.fromJson(myContent, contactListType);

				UCaaSDirectory uCaaSDirectory = new UCaaSDirectory();
				uCaaSDirectory.setUsers(contacts);

				getInstance().getUcaaSContext().setUCaaSDirectory(uCaaSDirectory);

				return  uCaaSDirectory;
			}else{
				if(connection.getResponseCode() == 400) {
					NotificationHelper.getInstance().toastNotify("Error while communicating with the server, please logout and login - 400");
				}else if(connection.getResponseCode() == 401) {
					if(LoginHelper.getInstance().getLoginInput().getSignin2_id_token() != null) {
						silentSigninGoogle(new CallbackSilentSignin() {
							@Override
							public void onSignedIN() {
								loadUCaaSContactsDirectory();
							}
						});
					}else {
						LoginHelper.getInstance().logoutUser();
						RESTFulHelper.getInstance().setIsForceLoggedOut(true);
						Intent mStartActivity = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
						mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						LifeCycleHelper.getInstance().getAppContext().startActivity(mStartActivity);
					}
					//TODO HANDLE Failed Signin
				}
			}
			connection.disconnect();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Loads the details of a personal number and puts them on the given object in place. The
	 * context is saved afterwards whatever the outcome. sendGETPhoneNumberContextCommandUcaaS
	 * below does the same for shared numbers against /sharedconumber.
	 */
	public void sendGETPhoneNumberPersonalContextCommandUcaaS(PhoneNumberContext phoneNumberContext) {
		try {
			URL url = new URL(RESTFulHelper.getInstance().getUcaasURL() + "/personalnumber" +"?number="+phoneNumberContext.getNumber());
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

			connection.setRequestMethod("GET");


			connection.setRequestProperty("Authorization", "Basic " + getUCaaSAuthField());
			connection.setRequestProperty("Accept", "application/json");





			connection.setDoInput(true);


			System.out.println(" SEND GETNUMBERCONTEXT " + connection.getResponseCode());
			System.out.println(" SEND GETNUMBERCONTEXT MESSAGE " + connection.getResponseMessage());


			//Get Response


			Log.i("STATUS", String.valueOf(connection.getResponseCode()));
			Log.i("MSG" , connection.getResponseMessage());


			if(connection.getResponseCode()>=200 && connection.getResponseCode()<=299 ) {
				DataInputStream input;
				input = new DataInputStream( connection.getInputStream() );
				BufferedReader streamReader = new BufferedReader(new InputStreamReader(input, Charset.forName("utf-8")), 8);
				String myContent = "";
				String inputStr;
				while ((inputStr = streamReader.readLine()) != null)
					myContent = myContent + inputStr;
				input.close();
				Log.i("JSON CONTENT", myContent);

				Gson gson = new Gson();

				PhoneNumberContextDetails details = gson.fromJson(myContent, PhoneNumberContextDetails.class);

				// Replaces any details held before; a JSON body of "null" would set them to null.
				phoneNumberContext.setPhoneNumberContextDetails(details);
			}else{
				if(connection.getResponseCode() == 400) {
					NotificationHelper.getInstance().toastNotify("Error while communicating with the server, please logout and login - 400");
				}else if(connection.getResponseCode() == 401) {
					if(LoginHelper.getInstance().getLoginInput().getSignin2_id_token() != null) {
						silentSigninGoogle(new CallbackSilentSignin() {
							@Override
							public void onSignedIN() {
								sendGETPhoneNumberPersonalContextCommandUcaaS(phoneNumberContext);
							}
						});
					}else {
						LoginHelper.getInstance().logoutUser();
						RESTFulHelper.getInstance().setIsForceLoggedOut(true);
						Intent mStartActivity = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
						mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						LifeCycleHelper.getInstance().getAppContext().startActivity(mStartActivity);
					}
					//TODO HANDLE Failed Signin
				}
			}
			connection.disconnect();
		}catch(Exception e) {
			e.printStackTrace();
		}




		serializeUcaasContext();
	}

	/**
	 * The shared-number counterpart of the personal lookup above; it writes the parsed details
	 * onto the passed object.
	 */
	public void sendGETPhoneNumberContextCommandUcaaS(PhoneNumberContext phoneNumberContext) {
		try {
			URL url = new URL(RESTFulHelper.getInstance().getUcaasURL() + "/sharedconumber" +"?number="+phoneNumberContext.getNumber());
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

			connection.setRequestMethod("GET");


			connection.setRequestProperty("Authorization", "Basic " + getUCaaSAuthField());
			connection.setRequestProperty("Accept", "application/json");





			connection.setDoInput(true);


			System.out.println(" SEND GETNUMBERCONTEXT " + connection.getResponseCode());
			System.out.println(" SEND GETNUMBERCONTEXT MESSAGE " + connection.getResponseMessage());


			//Get Response


			Log.i("STATUS", String.valueOf(connection.getResponseCode()));
			Log.i("MSG" , connection.getResponseMessage());


			if(connection.getResponseCode()>=200 && connection.getResponseCode()<=299 ) {
				DataInputStream input;
				input = new DataInputStream( connection.getInputStream() );
				BufferedReader streamReader = new BufferedReader(new InputStreamReader(input, Charset.forName("utf-8")), 8);
				String myContent = "";
				String inputStr;
				while ((inputStr = streamReader.readLine()) != null)
					myContent = myContent + inputStr;
				input.close();
				Log.i("JSON CONTENT", myContent);

				Gson gson = new Gson();

				PhoneNumberContextDetails details = gson.fromJson(myContent, PhoneNumberContextDetails.class);

				phoneNumberContext.setPhoneNumberContextDetails(details);
			}else{
				if(connection.getResponseCode() == 400) {
					NotificationHelper.getInstance().toastNotify("Error while communicating with the server, please logout and login - 400");
				}else if(connection.getResponseCode() == 401) {
					if(LoginHelper.getInstance().getLoginInput().getSignin2_id_token() != null) {
						silentSigninGoogle(new CallbackSilentSignin() {
							@Override
							public void onSignedIN() {
								sendGETPhoneNumberContextCommandUcaaS(phoneNumberContext);
							}
						});
					}else {
						LoginHelper.getInstance().logoutUser();
						RESTFulHelper.getInstance().setIsForceLoggedOut(true);
						Intent mStartActivity = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
						mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						LifeCycleHelper.getInstance().getAppContext().startActivity(mStartActivity);
					}
					//TODO HANDLE Failed Signin
				}
			}
			connection.disconnect();
		}catch(Exception e) {
			e.printStackTrace();
		}




		serializeUcaasContext();
	}



	/**
	 * Posts the number's full details as JSON to /sharedconumber, the shared-number counterpart of
	 * sendPostPersonalPhonePropertiesUcaaS. On a 401 without a Google token it does not log the
	 * user out.
	 */
	public void sendPostPhonePropertiesUcaaS(PhoneNumberContext phoneNumberContext) {

		try {
			URL url = new URL(RESTFulHelper.getInstance().getUcaasURL() + "/sharedconumber"+ "?number=" + phoneNumberContext.getNumber());

			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

			connection.setRequestMethod("POST");


			connection.setRequestProperty("Authorization", "Basic " + getUCaaSAuthField());
			connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			connection.setRequestProperty("Accept", "application/json");

			connection.setDoOutput(true);
			connection.setDoInput(true);

			Gson gson = new GsonBuilder().create();


			DataOutputStream output = new DataOutputStream( connection.getOutputStream() );
			// With default Gson settings, null fields of the details object are left out of the
			// JSON.
			output.write(gson.toJson(phoneNumberContext.getPhoneNumberContextDetails()).getBytes(StandardCharsets.UTF_8));
			output.flush();
			output.close();


			System.out.println(" SEND POSTLOGIN " + connection.getResponseCode());
			System.out.println(" SEND POSTLOGIN MESSAGE " + connection.getResponseMessage());

			//Get Response
			Log.i("STATUS", String.valueOf(connection.getResponseCode()));
			Log.i("MSG" , connection.getResponseMessage());

			if(connection.getResponseCode()<200 || connection.getResponseCode()>299 ) {
				if(connection.getResponseCode() == 400) {
					NotificationHelper.getInstance().toastNotify("Error while communicating with the server, please logout and login - 400");
				}else if(connection.getResponseCode() == 401) {
					if(LoginHelper.getInstance().getLoginInput().getSignin2_id_token() != null) {
						silentSigninGoogle(new CallbackSilentSignin() {
							@Override
							public void onSignedIN() {
								sendPostPhonePropertiesUcaaS(phoneNumberContext);
							}
						});
					}
					//TODO HANDLE Failed Signin
				}
			}
			connection.disconnect();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the full details to /personalnumber. savePhoneNumberProperties chooses between this
	 * and the shared variant.
	 */
	public void sendPostPersonalPhonePropertiesUcaaS(PhoneNumberContext phoneNumberContext) {

		try {
			URL url = new URL(RESTFulHelper.getInstance().getUcaasURL() + "/personalnumber"+ "?number=" + phoneNumberContext.getNumber());

			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

			connection.setRequestMethod("POST");


			connection.setRequestProperty("Authorization", "Basic " + getUCaaSAuthField());
			connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			connection.setRequestProperty("Accept", "application/json");

			connection.setDoOutput(true);
			connection.setDoInput(true);

			Gson gson = new GsonBuilder().create();


			DataOutputStream output = new DataOutputStream( connection.getOutputStream() );
			output.write(gson.toJson(phoneNumberContext.getPhoneNumberContextDetails()).getBytes(StandardCharsets.UTF_8));
			output.flush();
			output.close();


			System.out.println(" SEND POSTLOGIN " + connection.getResponseCode());
			System.out.println(" SEND POSTLOGIN MESSAGE " + connection.getResponseMessage());

			//Get Response
			Log.i("STATUS", String.valueOf(connection.getResponseCode()));
			Log.i("MSG" , connection.getResponseMessage());

			if(connection.getResponseCode()<200 || connection.getResponseCode()>299 ) {
				if(connection.getResponseCode() == 400) {
					NotificationHelper.getInstance().toastNotify("Error while communicating with the server, please logout and login - 400");
				}else if(connection.getResponseCode() == 401) {
					if(LoginHelper.getInstance().getLoginInput().getSignin2_id_token() != null) {
						silentSigninGoogle(new CallbackSilentSignin() {
							@Override
							public void onSignedIN() {
								sendPostPersonalPhonePropertiesUcaaS(phoneNumberContext);
							}
						});
					}else {
						LoginHelper.getInstance().logoutUser();
						RESTFulHelper.getInstance().setIsForceLoggedOut(true);
						Intent mStartActivity = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
						mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						LifeCycleHelper.getInstance().getAppContext().startActivity(mStartActivity);
					}
					//TODO HANDLE Failed Signin
				}
			}
			connection.disconnect();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends one setting as a single-key JSON object, for example variable "Theme" and value "dark"
	 * become {"Theme":"dark"}. String.valueOf turns a null value into the text "null", which is
	 * sent as the quoted string "null" and not as a JSON null.
	 */
	public void sendPostUserSettingsUcaaS(String variable , String value) {

		try {
			URL url = new URL(RESTFulHelper.getInstance().getUcaasURL() + "/userProfile");

			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

			connection.setRequestMethod("POST");


			connection.setRequestProperty("Authorization", "Basic " + getUCaaSAuthField());
			connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			connection.setRequestProperty("Accept", "application/json");

			connection.setDoOutput(true);
			connection.setDoInput(true);

			// Quote and escape both parts as JSON strings
			Gson gson = new GsonBuilder().disableHtmlEscaping().create();
			String data = "{" + gson.toJson(String.valueOf(variable)) +":" + gson.toJson(String.valueOf(value)) +"}";

			DataOutputStream output = new DataOutputStream( connection.getOutputStream() );
			output.write(data.getBytes(StandardCharsets.UTF_8));
			output.flush();
			output.close();


			System.out.println(" SEND POSTLOGIN " + connection.getResponseCode());
			System.out.println(" SEND POSTLOGIN MESSAGE " + connection.getResponseMessage());

			//Get Response
			Log.i("STATUS", String.valueOf(connection.getResponseCode()));
			Log.i("MSG" , connection.getResponseMessage());

			if(connection.getResponseCode()<200 || connection.getResponseCode()>299 ) {
				if(connection.getResponseCode() == 400) {
					NotificationHelper.getInstance().toastNotify("Error while communicating with the server, please logout and login - 400");
				}else if(connection.getResponseCode() == 401) {
					if(LoginHelper.getInstance().getLoginInput().getSignin2_id_token() != null) {
						silentSigninGoogle(new CallbackSilentSignin() {
							@Override
							public void onSignedIN() {
								sendPostUserSettingsUcaaS(variable, value);
							}
						});
					}else {
						LoginHelper.getInstance().logoutUser();
						RESTFulHelper.getInstance().setIsForceLoggedOut(true);
						Intent mStartActivity = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
						mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						LifeCycleHelper.getInstance().getAppContext().startActivity(mStartActivity);
					}
					//TODO HANDLE Failed Signin
				}
			}
			connection.disconnect();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Posts {"Name":"<name>"}, for example "A & B" becomes {"Name":"A & B"}, because HTML escaping
	 * is disabled.
	 */
	public void sendPostCompanyNameUcaaS(String name) {

		try {
			URL url = new URL(RESTFulHelper.getInstance().getUcaasURL() + "/companyProfile");

			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

			connection.setRequestMethod("POST");


			connection.setRequestProperty("Authorization", "Basic " + getUCaaSAuthField());
			connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			connection.setRequestProperty("Accept", "application/json");

			connection.setDoOutput(true);
			connection.setDoInput(true);

			GsonBuilder builder = new GsonBuilder();
			builder.disableHtmlEscaping();
			Gson gson = builder.create();

			// The name is quoted and escaped as a JSON string
			String data = "{" + "\"" + "Name" + "\"" +":" + gson.toJson(String.valueOf(name)) +"}";


			DataOutputStream output = new DataOutputStream( connection.getOutputStream() );
			output.write(data.getBytes(StandardCharsets.UTF_8));
			output.flush();
			output.close();


			System.out.println(" SEND POSTLOGIN " + connection.getResponseCode());
			System.out.println(" SEND POSTLOGIN MESSAGE " + connection.getResponseMessage());

			//Get Response
			Log.i("STATUS", String.valueOf(connection.getResponseCode()));
			Log.i("MSG" , connection.getResponseMessage());

			if(connection.getResponseCode()<200 || connection.getResponseCode()>299 ) {
				if(connection.getResponseCode() == 400) {
					NotificationHelper.getInstance().toastNotify("Error while communicating with the server, please logout and login - 400");
				}else if(connection.getResponseCode() == 401) {
					if(LoginHelper.getInstance().getLoginInput().getSignin2_id_token() != null) {
						silentSigninGoogle(new CallbackSilentSignin() {
							@Override
							public void onSignedIN() {
								sendPostCompanyNameUcaaS(name);
							}
						});
					}else {
						LoginHelper.getInstance().logoutUser();
						RESTFulHelper.getInstance().setIsForceLoggedOut(true);
						Intent mStartActivity = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
						mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						LifeCycleHelper.getInstance().getAppContext().startActivity(mStartActivity);
					}
					//TODO HANDLE Failed Signin
				}
			}
			connection.disconnect();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void sendPostPhonePropertyUcaaS(PhoneNumberContext phoneNumberContext, String keyParam, String value) {

		try {
			URL url = new URL(RESTFulHelper.getInstance().getUcaasURL() + "/sharedconumber"+ "?number=" + phoneNumberContext.getNumber());

			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

			connection.setRequestMethod("POST");


			connection.setRequestProperty("Authorization", "Basic " + getUCaaSAuthField());
			connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			connection.setRequestProperty("Accept", "application/json");

			connection.setDoOutput(true);
			connection.setDoInput(true);

			Gson gson = new Gson();

			String data = "[{" + gson.toJson(String.valueOf(keyParam)) + ":" + gson.toJson(String.valueOf(value))  +"}]";

			DataOutputStream output = new DataOutputStream( connection.getOutputStream() );
			output.write(data.getBytes(StandardCharsets.UTF_8));
			output.flush();
			output.close();


			System.out.println(" SEND POSTLOGIN " + connection.getResponseCode());
			System.out.println(" SEND POSTLOGIN MESSAGE " + connection.getResponseMessage());

			//Get Response
			Log.i("STATUS", String.valueOf(connection.getResponseCode()));
			Log.i("MSG" , connection.getResponseMessage());

			if(connection.getResponseCode()<200 || connection.getResponseCode()>299 ) {
				if(connection.getResponseCode() == 400) {
					NotificationHelper.getInstance().toastNotify("Error while communicating with the server, please logout and login - 400");
				}else if(connection.getResponseCode() == 401) {
					if(LoginHelper.getInstance().getLoginInput().getSignin2_id_token() != null) {
						silentSigninGoogle(new CallbackSilentSignin() {
							@Override
							public void onSignedIN() {
								sendPostPhonePropertyUcaaS(phoneNumberContext, keyParam, value);
							}
						});
					}else {
						LoginHelper.getInstance().logoutUser();
						RESTFulHelper.getInstance().setIsForceLoggedOut(true);
						Intent mStartActivity = new Intent(LifeCycleHelper.getInstance().getAppContext(), LoginActivity.class);
						mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						LifeCycleHelper.getInstance().getAppContext().startActivity(mStartActivity);
					}
					//TODO HANDLE Failed Signin
				}
			}
			connection.disconnect();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keys shared with other screens: intent extra names, the two greeting item names sent as
	 * keyParameter, and folder paths relative to an app base directory, such as
	 * "ucaas/voicemails".
	 */
	public static final String VOICEMAIL_TYPE_INTENT = "VOICEMAIL_TYPE_INTENT";
	public static final String AVAILABLE_HOURS_VOICEMAIL = "AvailableHours_voicemail";
	public static final String NON_AVAILABLE_HOURS_VOICEMAIL = "OutOfAvailableHours_voicemail";

	public static final String PHONECONTEXTID_INTENT = "PHONECONTEXTID_INTENT";
	public static final String UCAAS_MAIN_FOLDER = "ucaas";
	public static final String UCAAS_VOICEMAIL_FOLDER = UCAAS_MAIN_FOLDER + File.separator +"voicemails";
	public static final String UCAAS_USERS_FOLDER = UCAAS_MAIN_FOLDER + File.separator +"users";

	/**
	 * Maps an icon name from the server to a small drawable. Unknown names fall back to the cloud
	 * icon, and a null name throws NullPointerException, as a switch on a null String does. The
	 * medium and big variants below use the same names and must be kept in step.
	 */
	public int getSmallIconID(String iconName) {
		switch(iconName) {
			case "cloud" :
				return R.drawable.ic_line_cloud_small;
			case "deskphone" :
				return R.drawable.ic_line_old_phone_small;
			case "mobile" :
				return R.drawable.ic_line_phone_small;
			case "chat" :
				return R.drawable.ic_line_message_small;
			case "building" :
				return R.drawable.ic_line_building_small;
			case "people" :
				return R.drawable.ic_line_people_small;
			case "network" :
				return R.drawable.ic_line_network_small;
			case "headset" :
				return R.drawable.ic_line_headset_small;
			case "world" :
				return R.drawable.ic_line_world_small;
			default:
				return R.drawable.ic_line_cloud_small;
		}
	}

	/**
	 * Same name table as getSmallIconID, returning the medium drawables.
	 */
	public int getMediumIconID(String iconName) {
		switch(iconName) {
			case "cloud" :
				return R.drawable.ic_line_cloud_medium;
			case "deskphone" :
				return R.drawable.ic_line_old_phone_medium;
			case "mobile" :
				return R.drawable.ic_line_phone_medium;
			case "chat" :
				return R.drawable.ic_line_message_medium;
			case "building" :
				return R.drawable.ic_line_building_medium;
			case "people" :
				return R.drawable.ic_line_people_medium;
			case "network" :
				return R.drawable.ic_line_network_medium;
			case "headset" :
				return R.drawable.ic_line_headset_medium;
			case "world" :
				return R.drawable.ic_line_world_medium;
			default:
				return R.drawable.ic_line_cloud_medium;
		}
	}

	/**
	 * Same name table as getSmallIconID, returning the big drawables.
	 */
	public int getBigIconID(String iconName) {
		switch(iconName) {
			case "cloud" :
				return R.drawable.ic_line_cloud_big;
			case "deskphone" :
				return R.drawable.ic_line_old_phone_big;
			case "mobile" :
				return R.drawable.ic_line_phone_big;
			case "chat" :
				return R.drawable.ic_line_message_big;
			case "building" :
				return R.drawable.ic_line_building_big;
			case "people" :
				return R.drawable.ic_line_people_big;
			case "network" :
				return R.drawable.ic_line_network_big;
			case "headset" :
				return R.drawable.ic_line_headset_big;
			case "world" :
				return R.drawable.ic_line_world_big;
			default:
				return R.drawable.ic_line_cloud_big;
		}
	}

	/**
	 * The local selection overrides the current number. When it is unset, the current number from
	 * the context is used, so line-type checks always have something to test.
	 */
	public PhoneNumberContext getLocalPhoneNumberContext() {
		if(mLocalPhoneNumberContext == null) {
			return getCurrentPhoneNumberContext();
		}
		return mLocalPhoneNumberContext;
	}

	/**
	 * Passing null clears the override, and getLocalPhoneNumberContext then falls back to the
	 * current number.
	 */
	public void setLocalPhoneNumberContext(PhoneNumberContext phoneNumberContext) {
		if(phoneNumberContext != null) {
			System.out.println("SET LOCAL PHONENUMBERCONTEXT " + phoneNumberContext.getNumber());
		}


		this.mLocalPhoneNumberContext = phoneNumberContext;
	}

}
