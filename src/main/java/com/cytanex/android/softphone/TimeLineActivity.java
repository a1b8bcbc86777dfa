/*
 * Shows the timeline as a list fragment. It merges conversation entries from ConversationHelper
 * with up to three synthetic cards (rating, onboarding, add-your-number), keeps only unread ones
 * when the filter is on, and sorts newest first. The fragment observes both ConversationHelper and
 * ConnectionHelper. A null notification rebuilds the list on the UI thread, and a non-null one
 * toggles a disconnected banner. Registration happens in onCreate and onResume and removal in
 * onPause and onStop. Building starts in onCreateView, which creates the lists and the adapter and
 * then runs the first refresh.
 */
package com.cytanex.android.softphone;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.cytanex.R;
import com.cytanex.android.helpers.ConnectionHelper;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.softphone.user.OPNUtils;
import com.cytanex.android.util.RBBConstants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TimeLineActivity extends ListFragment implements Observer {
    public static final String TAG = "TimeLineActivity";

    protected TextView mFilterName;
    protected ImageView mFilterReadUnread;
    /**
     * When true, only entries with unread messages pass into the displayed list; the filter icon
     * toggles it.
     */
    protected boolean mUnreadFilterActivated = false;
    protected TextView mEmptyText1;
    protected TextView mEmptyText2;
    protected ImageButton mGoDialPadButton;
    private LinearLayout mListLayout;
    protected RelativeLayout mTimeLineLinearLayout;
    protected RelativeLayout mLayoutEvent;
    protected TimeLineAdapter mTimeLineAdapter;
    /**
     * Holds the full set for the current refresh: synthetic cards plus conversation entries. It
     * stays null until onCreateView, so refreshActivity does nothing before the view exists.
     */
    protected List<TimeLineEntity> mTimeLinesEntities;
    /**
     * The adapter is built on this exact list instance, so every update clears and refills it in
     * place. Assigning a new list would leave the adapter showing the old one.
     */
    protected List<TimeLineEntity> mFilteredTimeLinesEntities = new ArrayList<TimeLineEntity>();

    private View thisView;

    public TimeLineActivity(){};

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Do the refresh of the GUI components.
     */
    public void refreshActivity(){

        try{
            if (mTimeLinesEntities != null) {
                // The list is rebuilt from scratch each time, so whether each synthetic card
                // appears is decided again on every refresh.
                mTimeLinesEntities.clear();

                // Rating card, once there are at least four timeline entries and rating was not clicked
                if (ConversationHelper.getInstance().getTimeLineEntities().size() >= 4 && !PreferenceHelper.getInstance().getBooleanPreference("CLICK_ON_RATE", false)) {
                    // LAST_SHOW_RATE holds a millisecond time as a string, and "0" means the card
                    // was never shown. A value that fails to parse throws, and the catch at the
                    // end abandons the refresh.
                    Long lastRateShowed = Long.parseLong(PreferenceHelper.getInstance().getStringPreference("LAST_SHOW_RATE", "0"));
                    // On the first eligible refresh the current time is recorded and the card is
                    // stamped with it.
                    if (lastRateShowed == 0) {
                        PreferenceHelper.getInstance().setPref("LAST_SHOW_RATE", System.currentTimeMillis() + "");
                        TimeLineEntity empty = new TimeLineEntity();
                        empty.setLastEventTimeStamp(System.currentTimeMillis());
                        empty.setEEntityType(TimeLineEntity.EEntityType.RATING);
                        mTimeLinesEntities.add(empty);
                    } else {
                        // Show the rating card again from the last Wednesday at midnight
                        Calendar myCal = Calendar.getInstance();
                        myCal.setTimeInMillis(System.currentTimeMillis());
                        // Walks back one day at a time to the latest Wednesday, today included: on
                        // a Friday the loop runs twice, on a Wednesday not at all. Adding to
                        // DAY_OF_WEEK moves the date like adding days.
                        while (myCal.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY)
                            myCal.add(Calendar.DAY_OF_WEEK, -1);
                        myCal.set(Calendar.HOUR_OF_DAY, 0);
                        myCal.set(Calendar.MINUTE, 0);
                        myCal.set(Calendar.SECOND, 0);
                        myCal.set(Calendar.MILLISECOND, 0);
                        // A new week has begun since the card was last stamped. The card is
                        // re-stamped at that Wednesday midnight and CLICK_ON_LATER is cleared, so
                        // a postponed card comes back.
                        if (lastRateShowed < myCal.getTimeInMillis()) {
                            PreferenceHelper.getInstance().setPref("LAST_SHOW_RATE", myCal.getTimeInMillis() + "");
                            PreferenceHelper.getInstance().setPref("CLICK_ON_LATER", false);
                            TimeLineEntity empty = new TimeLineEntity();
                            empty.setLastEventTimeStamp(myCal.getTimeInMillis());
                            empty.setEEntityType(TimeLineEntity.EEntityType.RATING);
                            mTimeLinesEntities.add(empty);
                        } else
                        // Need to remove rating card if the user clic on REMIND ME LATER
                        if (!PreferenceHelper.getInstance().getBooleanPreference("CLICK_ON_LATER", false)) {
                            // Within the same week the card keeps its stored timestamp, so it
                            // holds its place in the order.
                            TimeLineEntity empty = new TimeLineEntity();
                            empty.setLastEventTimeStamp(lastRateShowed);
                            empty.setEEntityType(TimeLineEntity.EEntityType.RATING);
                            mTimeLinesEntities.add(empty);
                        }
                    }
                }

                // If onboarding is clicked, then compute first card insertion
                if (PreferenceHelper.getInstance().getBooleanPreference("ADD_ONBOARDING_CARD", false)) {

                    // "0" means the onboarding card has not been placed yet. The first refresh
                    // stamps it with the current time and stores that time; later refreshes reuse
                    // it, so newer entries sort above the card.
                    Long lastOnboard = Long.parseLong(PreferenceHelper.getInstance().getStringPreference("LAST_SHOW_ONBOARDING", "0"));

                    // Need to force onboarding card if it has not yet been clic
                    if (lastOnboard == 0){
                        TimeLineEntity empty = new TimeLineEntity();
                        empty.setLastEventTimeStamp(System.currentTimeMillis());
                        empty.setEEntityType(TimeLineEntity.EEntityType.ONBOARDING);
                        mTimeLinesEntities.add(empty);

                        PreferenceHelper.getInstance().setPref("LAST_SHOW_ONBOARDING", System.currentTimeMillis() + "");
                    } else {
                        TimeLineEntity empty = new TimeLineEntity();
                        empty.setLastEventTimeStamp(lastOnboard);
                        empty.setEEntityType(TimeLineEntity.EEntityType.ONBOARDING);
                        mTimeLinesEntities.add(empty);
                    }
                }

                // Add-your-cell-number card, for whom the onboarding asks for one (no UCaaS login, no
                // own number), until one of its buttons or the OPN onboarding screen sets CLICK_ON_LATER_OPN
                if (!PreferenceHelper.getInstance().getBooleanPreference("CLICK_ON_LATER_OPN", false)
                        && OPNUtils.isCellNumberAsked()) {
                    TimeLineEntity empty = new TimeLineEntity();
                    // This card is stamped with the current time on every refresh, so it sorts to
                    // the top unless another entry carries a later stamp.
                    empty.setLastEventTimeStamp(System.currentTimeMillis());
                    empty.setEEntityType(TimeLineEntity.EEntityType.OPN);
                    mTimeLinesEntities.add(empty);
                }

                // Add computed new cards
                mTimeLinesEntities.addAll(ConversationHelper.getInstance().getTimeLineEntities());

                mFilteredTimeLinesEntities.clear();
                // All conversations
                for (TimeLineEntity aTimeLineEntity : mTimeLinesEntities) {
                    // With the filter on, only entries whose unread count is positive are kept;
                    // with it off, every entry is kept.
                    if (mUnreadFilterActivated) {
                        if (aTimeLineEntity.getUnreadCount() > 0) {
                            mFilteredTimeLinesEntities.add(aTimeLineEntity);
                        }
                    } else {
                        mFilteredTimeLinesEntities.add(aTimeLineEntity);
                    }
                }

                if (mFilteredTimeLinesEntities.size() == 0) {
                    mListLayout.setVisibility(View.GONE);
                } else {
                    // Now sort with the last event
                    Collections.sort(mFilteredTimeLinesEntities, new Comparator<TimeLineEntity>() {
                        @Override
                        public int compare(TimeLineEntity lhs, TimeLineEntity rhs) {
                            // The reversed comparison puts the newest first: stamps 200 and 100
                            // come out as 200, 100. Long.compareTo also avoids the overflow a
                            // subtraction of two longs could cause.
                            return Long.valueOf(rhs.getLastEventTimeStamp()).compareTo(Long.valueOf(lhs.getLastEventTimeStamp()));
                        }
                    });

                    mListLayout.setVisibility(View.VISIBLE);
                    mTimeLineAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo){}


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "Timeline onCreateView");

        // Without a parent container no view is created, and every view field stays null.
        if (container == null) {
            return null;
        }

        // The layout is looked up by name through getID, which needs the fragment to be attached
        // to an activity.
        thisView = inflater.inflate(getID("layout", "timeline"), container, false);
        mTimeLineLinearLayout = (RelativeLayout)thisView.findViewById(R.id.timeLineLayout);
        mLayoutEvent = (RelativeLayout)thisView.findViewById(R.id.layoutEvent);
        mListLayout = (LinearLayout)thisView.findViewById(R.id.listLayout);

        mGoDialPadButton = (ImageButton)thisView.findViewById(R.id.goDialPadButton);

        mEmptyText1 = (TextView)thisView.findViewById(R.id.textView_noresults1);
        mEmptyText1.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
        mEmptyText1.setText(getString("notimeline_1"));
        mEmptyText2 = (TextView)thisView.findViewById(R.id.textView_noresults2);
        mEmptyText2.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
        mEmptyText2.setText(getString("notimeline_2"));
        mFilterReadUnread = (ImageView)thisView.findViewById(R.id.imageView_filters);
        mFilterReadUnread.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flips the flag and the icon, then refilters the last built mTimeLinesEntities
                // without rebuilding the synthetic cards or rereading ConversationHelper. This
                // test uses != 0 where refreshActivity uses > 0, so the two differ only for a
                // negative unread count.
                if (!mUnreadFilterActivated) {
                    mUnreadFilterActivated = true;
                    mFilterReadUnread.setImageDrawable(getResources().getDrawable(R.drawable.ic_timeline_filter));
                } else {
                    mUnreadFilterActivated = false;
                    mFilterReadUnread.setImageDrawable(getResources().getDrawable(R.drawable.ic_timeline_filter_grey));
                }

                mFilteredTimeLinesEntities.clear();
                // All conversations
                for (TimeLineEntity aTimeLineEntity : mTimeLinesEntities) {
                    if (mUnreadFilterActivated) {
                        if (aTimeLineEntity.getUnreadCount() != 0) {
                            mFilteredTimeLinesEntities.add(aTimeLineEntity);
                        }
                    } else {
                        mFilteredTimeLinesEntities.add(aTimeLineEntity);
                    }
                }
                if (mFilteredTimeLinesEntities.size() == 0) {
                    mListLayout.setVisibility(View.GONE);
                } else {
                    // Now sort with the last event
                    Collections.sort(mFilteredTimeLinesEntities, new Comparator<TimeLineEntity>() {
                        @Override
                        public int compare(TimeLineEntity lhs, TimeLineEntity rhs) {
                            return Long.valueOf(rhs.getLastEventTimeStamp()).compareTo(Long.valueOf(lhs.getLastEventTimeStamp()));
                        }
                    });

                    mListLayout.setVisibility(View.VISIBLE);
                    mTimeLineAdapter.notifyDataSetChanged();
                }

                mTimeLineAdapter.notifyDataSetChanged();
            }
        });

        mGoDialPadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The main activity's onboarding is ended before the dial pad opens, and
                // PhoneActivity is then started as a new task.
                LifeCycleHelper.getInstance().getMainActivity().finishOnBoarding(true, false);

                Intent i = new Intent(getActivity(), PhoneActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(i);
            }
        });

        // Created before the adapter and the first refresh, so the null guard in refreshActivity
        // lets that refresh run.
        mTimeLinesEntities = new ArrayList<TimeLineEntity>();

        // Initialize the adapter
        this.mTimeLineAdapter = new TimeLineAdapter(LifeCycleHelper.getInstance().getMainActivity(), mFilteredTimeLinesEntities);
        setListAdapter(this.mTimeLineAdapter);

        // Update activity GUI
        refreshActivity();

        // Update the connection
        ConnectionHelper.getInstance().updateConnection();

        // Return the root view
        return thisView;
    }


    @Override
    public void update(Observable observable, Object data) {
        // A new message has arrived or a connection status has changed
        if (data != null) {
            // Manage connection status
            manageConnectionStatus();
        } else {
            if (LifeCycleHelper.getInstance().getMainActivity() != null) {
                LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    public void run() {

                        // Update the context
                        refreshActivity();
                    }
                });
            }
        }
    }

    /**
     * Manage the connection status and display a specific message
     */
    public void manageConnectionStatus() {
        // The banner is hidden while connected and shown otherwise. The null check covers
        // notifications that arrive before onCreateView has built the banner.
        if (ConnectionHelper.getInstance().isConnected()) {
            if (LifeCycleHelper.getInstance().getMainActivity() != null) {
                LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    public void run() {

                        if(mLayoutEvent != null) {
                            mLayoutEvent.setVisibility(View.GONE);
                        }
                    }
                });
            }
        } else {
            if (LifeCycleHelper.getInstance().getMainActivity() != null) {
                LifeCycleHelper.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    public void run() {

                        if(mLayoutEvent != null){
                            mLayoutEvent.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "Timeline onCreate");

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // To get a notification when the data are completed computed
        ConversationHelper.getInstance().addObserver(this);

        // Register the timeline at the connection helper
        ConnectionHelper.getInstance().addObserver(this);
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
    }


    /**
     * Removal here and in onPause pairs with the registration in onCreate and onResume.
     * java.util.Observable ignores duplicate adds and deletes of absent observers, so repeated
     * calls have no further effect.
     */
    @Override
    public void onStop(){
        super.onStop();
        // Stop listening to conversation updates
        ConversationHelper.getInstance().deleteObserver(this);
        // Unregister the timeline
        ConnectionHelper.getInstance().deleteObserver(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stop listening to conversation updates
        ConversationHelper.getInstance().deleteObserver(this);
        // Unregister the timeline
        ConnectionHelper.getInstance().deleteObserver(this);
    }

    @Override
    public void onResume(){

        Log.d(TAG, "Timeline onResume");

        super.onResume();

        // Update activity elements
        refreshActivity();

        // To get a notification when the data are completed computed
        ConversationHelper.getInstance().addObserver(this);
        // Register the timeline
        ConnectionHelper.getInstance().addObserver(this);

        // Update the connection
        ConnectionHelper.getInstance().updateConnection();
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
        // The package name comes from getActivity(), so this needs the fragment to be attached.
        // Unknown names are logged and return "Not found".
        final int resourceId = res.getIdentifier (stringName, "string", getActivity().getPackageName());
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
        // Returns 0 for an unknown name, and callers such as onCreateView pass that value on
        // unchecked.
        final int resourceId = res.getIdentifier (name,type, getActivity().getPackageName());
        return resourceId;
    }
}
