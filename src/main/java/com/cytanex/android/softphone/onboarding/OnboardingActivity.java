/*
 * Hosts a three-page onboarding pager and moves to LoginActivity once the user keeps swiping on
 * the last page. The page listener reports to PushAppHelper the whole seconds spent on the
 * previous page. It measures from the time each page was reached: creation time for page 0, then
 * mTimeStampCreationSC and mTimeStampCreationQC. On the last page it counts settled scroll
 * callbacks. The second consecutive one reports the final duration, sets the first-launch and
 * terms preferences, starts the login screen and finishes this activity.
 */
package com.cytanex.android.softphone.onboarding;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cytanex.R;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.softphone.LoginActivity;
import com.cytanex.android.util.CustomViewPager;

import java.util.ArrayList;

public class OnboardingActivity extends FragmentActivity {
    protected MainTabFragmentPageAdapter mMainTabFragmentPageAdapter;
    protected CustomViewPager mViewPager;
    /**
     * The TTT, SC and QC timestamps mark when pages 0, 1 and 2 were reached.
     */
    private long mTimeStampCreationTTT;
    private long mTimeStampCreationSC;
    private long mTimeStampCreationQC;
    /**
     * Counts consecutive settled scroll callbacks on page 2; any other scroll callback resets it
     * to 0.
     */
    private int counterPageScroll;
    /**
     * Set once the exit has started, so further scroll callbacks do not repeat it.
     */
    private boolean isLastPageSwiped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getID("layout", "onboarding_firststeps"));

        mMainTabFragmentPageAdapter = new MainTabFragmentPageAdapter(getSupportFragmentManager());
        // Set up the ViewPager with the sections adapter.
        mViewPager = (CustomViewPager) super.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mMainTabFragmentPageAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                // Durations are reported only when pages 1 and 2 are entered. Returning to page 0
                // reports nothing, and going back from page 2 to page 1 resets
                // mTimeStampCreationSC.
                if (position == 1) {
                    // The cast applies to the difference before the integer division, so a 4,500
                    // ms stay is reported as 4.
                    PushAppHelper.getInstance().sendDeviceStatsToProd(PhoneHelper.getInstance().getDeviceId(), "onboarding splash talkTextTrans " + (int) (System.currentTimeMillis() - mTimeStampCreationTTT) / 1000);
                    mTimeStampCreationSC = System.currentTimeMillis();
                } else if (position == 2) {
                    PushAppHelper.getInstance().sendDeviceStatsToProd(PhoneHelper.getInstance().getDeviceId(), "onboarding splash stayConnected " + (int) (System.currentTimeMillis() - mTimeStampCreationSC) / 1000);
                    mTimeStampCreationQC = System.currentTimeMillis();
                }

            }


            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The first such callback only raises the counter from 0 to 1; a second
                // consecutive one, with no other scroll callback between them, triggers the exit.
                if (position == 2 && positionOffset == 0.0f && !isLastPageSwiped) {
                    if (counterPageScroll != 0) {
                        PushAppHelper.getInstance().sendDeviceStatsToProd(PhoneHelper.getInstance().getDeviceId(), "onboarding splash quickCall " + (int) (System.currentTimeMillis() - mTimeStampCreationQC) / 1000);
                        isLastPageSwiped = true;
                        // These are the same preference updates the skip links in the page
                        // fragments make.
                        PreferenceHelper.getInstance().setPref("isFirstTimeAppLaunch", false);
                        PreferenceHelper.getInstance().setPref("isTermsAccepted", true);
                        Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                        // The application context is not an activity, so starting an activity from
                        // it needs the new-task flag.
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(loginIntent);
                        finish();
                    }
                    counterPageScroll++;

                } else
                    counterPageScroll = 0;
            }
        });
        // The timer for page 0 starts only after the pager and listener are set up.
        mTimeStampCreationTTT = System.currentTimeMillis();


    }

    /**
     * Returns 0 when no resource of that type and name exists.
     */
    public int getID(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }


    private class MainTabFragmentPageAdapter extends FragmentPagerAdapter {
        /**
         * The Pager Adapter to show fragments in each pages of the view pager.
         */

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        /**
         * Fragments are created up front in a fixed order, so indices 0, 1 and 2 are the positions
         * the page listener checks.
         */
        private final ArrayList<Fragment> mFragmentList = new ArrayList<>();

        public MainTabFragmentPageAdapter(FragmentManager fm) {
            super(fm);
            mFragmentList.add(new OnboardingFirst(OnboardingActivity.this));
            mFragmentList.add(new OnboardingHub(OnboardingActivity.this));
            mFragmentList.add(new OnboardingWorkNetwork(OnboardingActivity.this));

        }

        @Override
        public Fragment getItem(int position) {
            // Returns the same prebuilt instance for each position; a position outside 0 to 2
            // throws from the list.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages carry no titles.
            return "";
        }
    }
}
