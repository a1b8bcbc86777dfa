/*
 * Shows an onboarding list fragment whose data is one timeline entry of the onboarding type,
 * stamped with the current time. onCreateView inflates the layout by resource name and wires the
 * dial-pad button to the parent's arrow animation. It then builds the entity list and the adapter
 * over that same list, and calls refreshActivity. refreshActivity refills the list in place and
 * notifies the adapter. The parent activity comes from the constructor or, failing that, from the
 * host activity.
 */
package com.cytanex.android.softphone.onboarding;

import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.cytanex.R;
import com.cytanex.android.softphone.TimeLineEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OnBoardingTLActivity extends ListFragment {
    public static final String TAG = "TimeLineActivity";

    protected RelativeLayout mTimeLineLinearLayout;
    protected RelativeLayout mLayoutEvent;


    protected ImageButton mGoDialPadButton;

    protected TextView mFilterName;

    protected TextView mEmptyText1;
    protected TextView mEmptyText2;

    private LinearLayout mEmptyLayout;
    private LinearLayout mListLayout;

    /**
     * Shared with the adapter by reference. refreshActivity changes it in place rather than
     * replacing it, so the adapter sees each change after notifyDataSetChanged.
     */
    protected List<TimeLineEntity> mTimeLinesEntities;

    protected OnboardingTimeLineAdapter mTimeLineAdapter;

    private View thisView;

    /**
     * Null when the no-argument constructor is used; onCreateView then falls back to getActivity.
     */
    private AppCompatActivity mParentActivity;

    public OnBoardingTLActivity() {
    }

    public OnBoardingTLActivity(AppCompatActivity parentActivity) {
        mParentActivity = parentActivity;
    }


    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Does nothing before onCreateView has created the list, because of the null check below. Any
     * exception is caught and printed, which leaves the list in whatever state it reached.
     */
    public void refreshActivity() {
        try {
            if (null != mTimeLinesEntities) {
                // Clearing first keeps exactly one entry, however many times this runs.
                mTimeLinesEntities.clear();


                TimeLineEntity entity = new TimeLineEntity();
                entity.setLastEventTimeStamp(System.currentTimeMillis());
                entity.setEEntityType(TimeLineEntity.EEntityType.ONBOARDING);

                mTimeLinesEntities.add(entity);

                // Sorts newest first by comparing o2 against o1, so timestamps 100 and 200 end up
                // ordered 200, 100. With the single entry added above, the order does not change.
                Collections.sort(mTimeLinesEntities, new Comparator<TimeLineEntity>() {
                    @Override
                    public int compare(TimeLineEntity o1, TimeLineEntity o2) {
                        return Long.valueOf(o2.getLastEventTimeStamp()).compareTo(
                                o1.getLastEventTimeStamp());
                    }
                });


                // mListLayout is assigned in onCreateView before that method first calls this one.
                mListLayout.setVisibility(View.VISIBLE);
                mTimeLineAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG,"Timeline onCreateView");
        // Returns no view when there is no container to attach to.
        if (container == null) {
            return null;
        }
        // Inflates the layout looked up by name, keeps its root as thisView and stores the
        // timeLineLayout child. The root must be a RelativeLayout or the cast throws.
        mTimeLineLinearLayout  = (RelativeLayout) (thisView = (RelativeLayout) inflater.inflate(getID("layout", "onboarding_timeline"), container, false)).findViewById(R.id.timeLineLayout);


        mLayoutEvent = (RelativeLayout) thisView.findViewById(R.id.layoutEvent);
        mEmptyLayout = (LinearLayout) thisView.findViewById(R.id.emptyLayout);
        mListLayout =  (LinearLayout) thisView.findViewById(R.id.listLayout);
        mGoDialPadButton = (ImageButton) thisView.findViewById(R.id.goDialPadButton);
        mGoDialPadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an OnboardingMain parent runs the arrow animation; with any other parent,
                // or null, the click does nothing.
                if(mParentActivity instanceof OnboardingMain){
                    ((OnboardingMain)mParentActivity).launchArrowAnimation();
                }
            }
        });

        // Must exist before the adapter is built and before refreshActivity runs, since
        // refreshActivity skips all work while this is null.
        mTimeLinesEntities = new ArrayList<>();

        if (mParentActivity == null && getActivity() instanceof AppCompatActivity) {
            mParentActivity = (AppCompatActivity) getActivity();
        }
        mTimeLineAdapter = new OnboardingTimeLineAdapter(mParentActivity, mTimeLinesEntities);
        setListAdapter(mTimeLineAdapter);

        refreshActivity();
        return thisView;
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
    }


    /**
     * Resolves a string resource by name in the host's package. An id of 0 means no match; that
     * case is logged and answered with the text "Not found". Needs the fragment attached, because
     * getActivity is dereferenced.
     */
    public String getString(final String name) {
        int id = getResources().getIdentifier(name, "string", getActivity().getPackageName());
        if (id == 0) {
            Log.e(TAG, "Cannot find resource String: " + name);
            return "Not found";
        } else {
            return getResources().getString(id);
        }
    }

    /**
     * Returns 0 when no resource of that type and name exists.
     */
    public int getID(String type, String name) {
        return getResources().getIdentifier(name, type, getActivity().getPackageName());
    }


}
