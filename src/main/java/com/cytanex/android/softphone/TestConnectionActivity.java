/*
 * Runs an on-demand connection quality test and shows its verdict. onCreate binds the views,
 * registers a ping listener on the shared CtrlPingClient and starts a test at once; the Retry
 * button starts another one. Results arrive through the listener, are posted to the UI thread and
 * shown as a title, a detail block and advice text picked by quality. While the screen is resumed
 * the periodic background connection test timer is stopped; Back and onStop remove the listener
 * and restart that timer. Every layout, view and string is looked up by its resource name through
 * getID.
 */
package com.cytanex.android.softphone;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytanex.android.helpers.CtrlPingClient;
import com.cytanex.android.helpers.CtrlPingClientListener;
import com.cytanex.android.helpers.CtrlPingClientResult;
import com.cytanex.android.helpers.LifeCycleHelper;

public class TestConnectionActivity extends Activity {

	public static final String TAG = "TestConnectionActivity";
	
	private TextView lTitle;
	private TextView lText1;
	private TextView lText2;
	private Button bRetry;
	private ProgressBar progresBar1;
	/**
	 * Lets the anonymous listener reach runOnUiThread on this activity.
	 */
	TestConnectionActivity me = this;
	
	/**
	 * Last result delivered by the ping client. The UI Runnable reads this field when it runs, not
	 * when it was posted, so if two results arrive before the first Runnable executes, both runs
	 * show the newer one.
	 */
	CtrlPingClientResult _result;
	CtrlPingClientListener resultListener;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // Phones are locked to portrait; tablets keep free rotation.
	    if (!LifeCycleHelper.isTablet(this)) {
	      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
		
		// The layout must be set before bindUIComponents, whose findViewById calls search it.
		this.setContentView(getID("layout", "testconnection"));
		
		bindUIComponents();
		setEvents();
		
	}
	
	
	
    @Override
    protected void onResume() {
    	super.onResume();
    	// be sure that the timer is stoped
    	LifeCycleHelper.getInstance().stopTimerTestConnection();
    	CtrlPingClient.getInstance().addPingListener(resultListener);
    }

    
    
    @Override
	public void onBackPressed() {
    	// Only this path also forces the running quality test to stop; onStop just detaches the
    	// listener and restarts the timer.
    	CtrlPingClient.getInstance().removePingListener(resultListener);
		CtrlPingClient.getInstance().forceStopQualityTest();
		
		// start a new timer for testing connection
		LifeCycleHelper.getInstance().startTimerTestConnection();	
		super.onBackPressed();
	}
    
    
    
	@Override
	public void onStop(){
        // Leaving the screen by any route hands connection testing back to the periodic timer that
        // onResume stopped.
        CtrlPingClient.getInstance().removePingListener(this.resultListener);
		LifeCycleHelper.getInstance().startTimerTestConnection();
		Log.v(TAG, "onStop");
		super.onStop();	
	}
	
	
	@Override
	public void onDestroy(){
        CtrlPingClient.getInstance().removePingListener(this.resultListener);
		super.onDestroy();	
	}
	
	public void bindUIComponents(){
		
		progresBar1 = (ProgressBar)findViewById(getID("id", "progressBar1"));
		bRetry = (Button)findViewById(getID("id", "retry"));
		
		lTitle = (TextView)findViewById(getID("id", "title"));
		lText1 = (TextView)findViewById(getID("id", "text1"));
		lText2 = (TextView)findViewById(getID("id", "text2"));

        // Views are touched only inside the Runnable posted to the UI thread, never directly in
        // pingResult.
        resultListener = new CtrlPingClientListener() {
			
			@Override
			public void pingResult(CtrlPingClientResult result) {
				
				_result = result;
				me.runOnUiThread (new Runnable () {
					
					public void run () {
						
						CtrlPingClientResult myResult = _result;

				        String details;

				        // An error string takes precedence over the statistics: when it is set,
				        // the details hold only the localized failure label followed by that text.
				        if (myResult.errorSTR != null)
				        {
				        	final String errorMessage = getResources().getString (getID("string", "testconnectionviewconnfailed")) + ": " + myResult.errorSTR ;
				        	details = errorMessage;
				        }
				        else
				        {

				        	// The loss percentage is truncated, not rounded: 3 missing of 20 gives
				        	// 0.15 * 100 = 15%, and 1 of 3 gives 33%.
				        	final String packet_loss = 
				        			getResources().getString (getID("string", "testconnectionviewpacketloss")) 
				        						+ ": " 
				        						+ myResult._missing + "/" + myResult._nbrPacket 
				        						+" (" + new Double (((myResult._missing/(myResult._nbrPacket*1.0))*100.00)).intValue() + "%)";
				        	
				        	// Delays are divided by 1000 for display under the "(sec)" label, so
				        	// 250 becomes 0.25.
				        	final double _min = myResult._minDelai / 1000.0;
				        	final double _max = myResult._maxDelai / 1000.0;
				        	final double _med = myResult._meansDelai / 1000.0;
				        	
				        	final String delai_details =  getResources().getString (getID("string", "testconnectionviewdelai")) + " (sec)\n   Min:       " + _min + "\n   Max:      " + _max + "\n   " + getResources().getString (getID("string", "testconnectionviewmediane")) +":" + _med;
				        	
				        	details =  packet_loss + "\n" + delai_details ; 
				        }

						// FAILED and ERROR share the no-connection texts, BAD and FAIR have their
						// own, and any other quality falls through to the good-connection texts.
						// Each branch sets the resource text first and then appends the details to
						// it.
						if (myResult.getQuality() == CtrlPingClientResult.QUALITYRESULT.FAILED || myResult.getQuality() == CtrlPingClientResult.QUALITYRESULT.ERROR) {
							lTitle.setText(getID("string", "testconnectiontitlenoconn"));
							lText1.setText(getID("string", "testconnectiontitlenoconn1"));
							lText1.setText(lText1.getText() + "\n\n" + details);
							lText2.setText(getID("string", "testconnectiontitlenoconn2"));
						} else {
							if (myResult.getQuality() == CtrlPingClientResult.QUALITYRESULT.BAD) {
								lTitle.setText(getID("string", "testconnectiontitlebadconn"));
								// big warning on screen!
								lText1.setText(getID("string", "testconnectiontitlebadconn1"));
								lText1.setText(lText1.getText() + "\n\n" + details);
								lText2.setText(getID("string", "testconnectiontitlebadconn2"));
							} else {
								if (myResult.getQuality() == CtrlPingClientResult.QUALITYRESULT.FAIR) {
									lTitle.setText(getID("string", "testconnectiontitlefairconn"));
									// warning on screen!
									lText1.setText(getID("string", "testconnectiontitlefairconn1"));
									lText1.setText(lText1.getText() + "\n\n" + details);
									lText2.setText(getID("string", "testconnectiontitlefairconn2"));

								} else {
									lTitle.setText(getID("string", "testconnectiontitlegoodconn"));
	
									lText1.setText(getID("string", "testconnectiontitlegoodconn1"));
									lText1.setText(lText1.getText() + "\n\n" + details);
	
									lText2.setText(getID("string", "testconnectiontitlegoodconn2"));

								}
							}
						}

						// Reverses what startNewTest set up: spinner hidden, title shown, Retry
						// enabled again.
						progresBar1.setVisibility(View.GONE);
						lTitle.setVisibility(View.VISIBLE);
						bRetry.setEnabled(true);
				   }
			   });
				
			}
		};
		CtrlPingClient.getInstance().addPingListener(resultListener);
		
		// a new test each time !
		startNewTest();
	}
	
	/**
	 * Clears the previous verdict and disables Retry, so the button cannot start another test
	 * until a result re-enables it. It then shows the spinner and asks the shared client to run a
	 * quality test with 300 as the argument.
	 */
	public void startNewTest(){
		lTitle.setVisibility(View.GONE);
		lTitle.setText("");
		
		lText1.setText("");
		lText2.setText("");
		
		bRetry.setEnabled(false);
		progresBar1.setVisibility(View.VISIBLE);
		CtrlPingClient.getInstance().startQualityTest(300);
	}
	
	public void setEvents(){
		bRetry.setOnClickListener (new View.OnClickListener () {

       		     public void onClick(View v) {
       	            startNewTest();
       		 }});
	}
	
	  /**
     * Get a string from the resource given its name
     * @see #getResources()
     * @param stringName The resource name
     * @return The string value, if it is found. If it is not found "Not found" value is returned.
     */
    public  String getString (String stringName)
    {
        final Resources res = getResources();
        // getIdentifier returns 0 for an unknown name; that case is logged and the placeholder
        // text is returned instead of throwing.
        final int resourceId = res.getIdentifier (stringName, "string", getPackageName());
        if (resourceId == 0){
            Log.e(TAG, "Cannot find resource String: " + stringName);
            return "Not found";
        }else{
            return  getResources().getString(resourceId);
        }
    }
    
    /**
     * Find a resource given its name
     * @see #getResources()
     * @param type. Such as string
     * @param name. Such as save
     * @return the ID of the resource
     */
    public int  getID(String type, String name)
    {
        final Resources res = getResources();
        // There is no fallback here: an unknown name yields 0, which callers pass straight to
        // setContentView, findViewById or setText.
        final int resourceId = res.getIdentifier (name,type, getPackageName());
        return resourceId;
    }
}
