/*
 * Keeps a media session active so that headset and Bluetooth buttons reach the app, and turns a
 * button release into call control: it answers a ringing call, or hangs up a call that is active
 * or being dialled. Button events arrive through the session callback, either directly or via
 * onStartCommand, and are filtered by timestamps in PhoneHelper, one of which the Bluetooth
 * profile listeners here set. createBTReceiver registers a Bluetooth broadcast receiver and
 * requests A2DP and headset profile proxies, which onDestroy closes together with the session.
 */
package com.cytanex.android.softphone;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.SIPHelper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MediaButtonService extends MediaBrowserServiceCompat {
  private static final String MY_MEDIA_ROOT_ID = "media_root_id";

  /**
   * Created once and reused, registered in createBTReceiver and unregistered in onDestroy.
   */
  protected BluetoothReceiver mBluetoothReceiver;
  private MediaSessionCompat mediaSessionCompat;
  /**
   * Filled asynchronously by the profile proxy listeners; null until a proxy connects and again
   * after onDestroy.
   */
  private BluetoothProfile mA2dpProxy;
  private BluetoothProfile mHeadsetProxy;
  
  /**
   * Acts on key release only, so each press is handled once rather than on both down and up. A
   * handled event returns true, and anything it does not act on goes to the default
   * MediaSessionCompat.Callback handling.
   */
  final private MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {
    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

    	System.out.println("onMediaButtonEvent");
    	
       if (LifeCycleHelper.getInstance().getAppContext() != null)  
       {
    	   System.out.println("MediaButtonService LifeCycleHelper.getInstance().getAppContext() != null");

    	   if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
    		   KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    		   if (keyEvent != null) {
    			   int keycode = keyEvent.getKeyCode();
    			   int action = keyEvent.getAction();
    			   System.out.println("MediaButtonService keycode:" + String.valueOf(keycode));
    			   System.out.println("MediaButtonService action: " + String.valueOf(action));
    			   if (action == KeyEvent.ACTION_UP) {
    	           		// Releases within 4000 ms of the Bluetooth start time stored in
    	           		// PhoneHelper, or within 1000 ms of the last profile connection, are
    	           		// swallowed: returning true consumes them without any call action.
    	           		if ( System.currentTimeMillis()  - PhoneHelper.getInstance().getTimeStampStartBT() < 4000) {
    	           			System.out.println("MediaButtonService Ignoring last event because of SCO just started");
    	           			return true;
    	           		}
    	           		if ( System.currentTimeMillis()  - PhoneHelper.getInstance().getTimeStampLastBTConnection() < 1000) {
    	           			System.out.println("MediaButtonService Ignoring last event because of new connection just started");
    	           			return true;
    	           		}
    	           		// Acts at most once per 5000 ms. Example: after a handled press at 7000
    	           		// ms, a release at 10000 ms gives 3000, not above 5000, so it falls
    	           		// through to the default handling, while one at 12500 ms gives 5500 and is
    	           		// handled. The timestamp is stored before the call state is checked, so a
    	           		// press with no call also restarts the window.
    	           		if (PhoneHelper.getInstance().getLastMediaButtonEvent() == -1 || System.currentTimeMillis() - PhoneHelper.getInstance().getLastMediaButtonEvent() > 5000) {
    	           			PhoneHelper.getInstance().setLastMediaButtonEvent(System.currentTimeMillis());
            		   
	    	           		if (SIPHelper.getInstance().isStateIncoming()) {
	    	           			// While ringing, only the hook, play, pause and play-pause keys
	    	           			// answer; any other key falls through to the default handling.
	    	           			if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE ||  keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {

	    	            			NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
	    	            			StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
	    	            			for (final StatusBarNotification notification: activeNotifications) {
	    	            				// Prefer the "take call" action of the call notification when it is shown
	    	            				if (notification.getId() == 7) {
	    	            					// Sending the matching action's PendingIntent fires
	    	            					// the same intent as tapping that notification button
	    	            					// and ends the handling. An exception here is logged
	    	            					// and the scan goes on, ending at the direct answer
	    	            					// below.
	    	            					try {
	    	            						Notification.Action[] actions = notification.getNotification().actions;
	    	            						for (Notification.Action a: actions) {
	    	            							// The title is compared with the take_call string,
	    	            							// which getString below resolves by name.
	    	            							if (a.title.equals(MediaButtonService.this.getString("take_call"))) {
	    	            								a.actionIntent.send();
										    	        return true;
	    	            							}
	    	            						}
											} catch (Exception e) {
												e.printStackTrace();
											}
	    	            				}
	    	            			}
	    	            			
	    	        	            	// Reached when no notification action was sent, so the
	    	        	            	// call is answered through SIPHelper directly.
	    	        	            	SIPHelper.getInstance().takeCall();
	    	        	            	if (LifeCycleHelper.getInstance().getInCallActivity() != null) {
	    	        	            		// The activity is checked again inside the runnable
	    	        	            		// because it may be gone by the time the UI thread
	    	        	            		// runs it.
	    	        	            		LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(new Runnable() {
										    	@Override
										    	public void run() {
										                if (LifeCycleHelper.getInstance().getInCallActivity() != null) {
										               		 LifeCycleHelper.getInstance().getInCallActivity().setCallMode(IncallInterface.CALLMODE.INCALL);
										                }
										    	}
										    });
	    	        	            	} else {
	    	        	            		try {
	    	        	            			// With no in-call screen, Bluetooth is activated 100
	    	        	            			// ms later on a timer thread. The task cancels its
	    	        	            			// own Timer, so the thread ends after this single
	    	        	            			// run.
	    	        	            			final Timer timerActivated = new Timer();
	    	        	            			timerActivated.schedule(new TimerTask() {
												    @Override
												    public void run() {
												   	 
													  	timerActivated.cancel();
													  	if (PhoneHelper.getInstance().isBluetoothEnabled()) {
														    PhoneHelper.getInstance().setActivateBluetooth();
	
													  	}													   	 
												    }		    			  
	    	        	            			}, 100);
	    	        	            		} catch (Exception e) {
												e.printStackTrace();
											}
	    	        	            	}
	    	        	            	return true;
	    	           			}
	    	           		} else if (SIPHelper.getInstance().isStateInCall() || SIPHelper.getInstance().isStateOutboundInProgress()) {
	    	           			if (LifeCycleHelper.getInstance().getInCallActivity() != null) {
	    	           				SIPHelper.getInstance().hangupActivePhoneCall();
	    	           				// The in-call screen is updated on the UI thread after the SIP
	    	           				// hangup; without a screen, only the SIP hangup is done.
	    	           				LifeCycleHelper.getInstance().getInCallActivity().runOnUiThread(new Runnable() {
	    	           					@Override
	    	           					public void run() {
	    	           						System.out.println("MediaButtonService HANGUP Remote 66");
	    	           						if (LifeCycleHelper.getInstance().getInCallActivity() != null) {
	    	           							LifeCycleHelper.getInstance().getInCallActivity().hangupButSip();
	    	           						}
			
	    	           					}
	    	           				});
	    	           				return true;
	    	           			} else {
	    	           				SIPHelper.getInstance().hangupActivePhoneCall();
	    	           				return true;
	    	           			}
	    	           		}
    	           		}
	           		}
    			}
    	   }
       } else
    	   System.out.println("MediaButtonService LifeCycleHelper.getInstance().getAppContext() == null");

      // Reached for every event not consumed above, including all events while the app context is
      // null.
      return super.onMediaButtonEvent(mediaButtonEvent);
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();

    // The null check keeps a repeated onCreate from building a second session and receiver.
    // setActive below runs every time, because an inactive session receives no media button
    // events.
    if(mediaSessionCompat==null){
    	System.out.println("MediaButtonService LET'S CREATE A NEW MEDIASESSION");
      mediaSessionCompat = new MediaSessionCompat(getApplicationContext(),"MediaButtonService");

      mediaSessionCompat.setFlags( MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
              MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

      // The callback overrides only onMediaButtonEvent, so transport controls get the library
      // defaults.
      mediaSessionCompat.setCallback(callback);
      mediaSessionCompat.addOnActiveChangeListener(new MediaSessionCompat.OnActiveChangeListener() {
		
		@Override
		public void onActiveChanged() {
	    	System.out.println("MediaButtonService mediaSessionCompat onActiveChanged");	
		}
	});
    
      createBTReceiver();
    }
    
    mediaSessionCompat.setActive(true);

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
	  
	 // One try covers every step, so an exception in one step skips all the steps after it and is
	 // only printed.
	 try {
		 mediaSessionCompat.setActive(false);
		 mediaSessionCompat.release();
		 BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		 if (btAdapter != null && mA2dpProxy != null) {
			 btAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dpProxy);
		 }
		 if (btAdapter != null && mHeadsetProxy != null) {
			 btAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadsetProxy);
		 }
		 mA2dpProxy = null;
		 mHeadsetProxy = null;
		 unregisterReceiver(mBluetoothReceiver);

	} catch (Exception e) {
		e.printStackTrace();
	}
  }

  @Override
  public BrowserRoot onGetRoot(String s, int i, Bundle bundle) {
    // Any caller gets the same fixed root with no extras; the service publishes no browsable
    // content, and onLoadChildren answers with null.
    return new BrowserRoot(MY_MEDIA_ROOT_ID, null);
  }

  @Override
  public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
    result.sendResult(null);
  }

  

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    System.out.println("MediaButtonService onStartCommand");


    // handleIntent passes a media button intent to the session, whose callback then handles it.
    // Each start also reactivates the session and runs createBTReceiver again.
    MediaButtonReceiver.handleIntent(mediaSessionCompat, intent);
    mediaSessionCompat.setActive(true);
    createBTReceiver();
    return super.onStartCommand(intent, flags, startId);
  }

  private void createBTReceiver() {
	  // Does nothing when the device has no Bluetooth adapter. Registration and the proxy requests
	  // each have their own try, so a failed registration still leads to the proxy requests.
	  final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      if (adapter != null) {
	       final IntentFilter theFilter = new IntentFilter();
	       theFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
	        theFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	        theFilter.addAction(android.media.AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
	        theFilter.addAction(android.bluetooth.BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
	
	       if (mBluetoothReceiver == null)
	    	   mBluetoothReceiver = new BluetoothReceiver();
	    	   
	       try {
		       this.registerReceiver(mBluetoothReceiver, theFilter);
	       	} catch (Exception e) {
				e.printStackTrace();
			}
	       
	       try {
	    	   // getProfileProxy reports the proxy later through onServiceConnected. Each listener
	    	   // closes a stored proxy only when a different one arrives, so repeated calls keep
	    	   // one proxy per profile. Each also records the connection time that the 1000 ms
	    	   // guard in the callback compares against.
	    	   adapter.getProfileProxy(LifeCycleHelper.getInstance().getAppContext(), new BluetoothProfile.ServiceListener() {
	            	
	    		   public void onServiceConnected(int profile, BluetoothProfile proxy) {
	                	System.out.println("MediaButtonService onServiceConnected AD2P");
	                	if (mA2dpProxy != null && mA2dpProxy != proxy) {
	                		adapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dpProxy);
	                	}
	                	mA2dpProxy = proxy;
	                	PhoneHelper.getInstance().setTimeStampLastBTConnection(System.currentTimeMillis());
	                	if (LifeCycleHelper.getInstance().getInCallActivity() != null) {
	                    	LifeCycleHelper.getInstance().getInCallActivity().refreshUIAudioButton();
	                    }
	                      
	                }
	                
	                public void onServiceDisconnected(int profile) {
	                }
	            }, BluetoothProfile.A2DP);
	    	   
	    	   adapter.getProfileProxy(LifeCycleHelper.getInstance().getAppContext(), new BluetoothProfile.ServiceListener() {
	            	
	    		   public void onServiceConnected(int profile, BluetoothProfile proxy) {
	                	System.out.println("MediaButtonService onServiceConnected HEADSET");
	                	if (mHeadsetProxy != null && mHeadsetProxy != proxy) {
	                		adapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadsetProxy);
	                	}
	                	mHeadsetProxy = proxy;
	                	PhoneHelper.getInstance().setTimeStampLastBTConnection(System.currentTimeMillis());
	                	if (LifeCycleHelper.getInstance().getInCallActivity() != null) {
	                    	LifeCycleHelper.getInstance().getInCallActivity().refreshUIAudioButton();
	                    }
	                }
	                
	                public void onServiceDisconnected(int profile) {
	                }
	            }, BluetoothProfile.HEADSET);
	   
	       } catch (Exception e) {
				e.printStackTrace();
			}

      }
	}
  
  /**
   * Resolves strings through the app context held by LifeCycleHelper, not through the service's
   * own context. An unknown name is logged and gives the literal "Not found".
   */
  public String getString(String resName) { 
	  	int id = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(resName, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
	  	if (id == 0) {
	  		Log.e("","Cannot find resource String: " + resName);
	  		return "Not found"; 
	  	}
		return LifeCycleHelper.getInstance().getAppContext().getResources().getString(id);
  } 
}
