/*
 * Runs the softphone's main screen: a three-page swipeable pager (timeline, favorites, contacts)
 * under custom tab views with unread badges, a toolbar whose options menu changes with the page,
 * and, for UCaaS logins, a left drawer listing direct, shared and text-enabled number contexts.
 * onCreate registers the activity with LifeCycleHelper, builds the views and starts a
 * user-properties load. onResume handles permission prompts, pending in-call and dial intents,
 * one-shot preference tasks, and timeline and favorites sync commands sent through
 * ExecuteCommandsFragment. Replies come back through the callback methods, which update
 * ConversationHelper or ChatModelHelper and then refresh the pages, tab badges, profile picture or
 * drawer. A first-run onboarding overlay and an add-number popup report timings through
 * PushAppHelper.sendDeviceStats.
 */
package com.cytanex.android.softphone;

import android.Manifest.permission;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cytanex.R;
import com.cytanex.android.helpers.ChatModelHelper;
import com.cytanex.android.helpers.ConnectionHelper;
import com.cytanex.android.helpers.ContactsHelper;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.NotificationHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.helpers.UserHelper;
import com.cytanex.android.softphone.chat.ChatDialogActivity;
import com.cytanex.android.softphone.chat.ChatGroupDialogActivity;
import com.cytanex.android.softphone.chat.ChatUCaaSDialogActivity;
import com.cytanex.android.softphone.chat.StartNewChatActivity;
import com.cytanex.android.softphone.chat.model.AUIConversation;
import com.cytanex.android.softphone.chat.model.UIChannel;
import com.cytanex.android.softphone.chat.model.UIChat;
import com.cytanex.android.softphone.chat.model.UIUCaaSChat;
import com.cytanex.android.softphone.chat.model.UIUCaaSSharedChat;
import com.cytanex.android.softphone.chat.model.UIUCaaSTextEnabled;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.softphone.user.PhoneNumberContextAdapter;
import com.cytanex.android.util.CustomViewPager;
import com.cytanex.android.util.RBBConstants;
import com.cytanex.android.util.network.CommandsCallback;
import com.cytanex.android.util.network.DownloadCallback;
import com.cytanex.android.util.network.ExecuteCommandsFragment;
import com.cytanex.android.util.network.LoadContactsCallback;
import com.cytanex.android.util.network.LoadContactsFragment;
import com.cytanex.android.util.network.LoadConvPropertiesCallback;
import com.cytanex.android.util.network.LoadPersonnalContactsCallback;
import com.cytanex.android.util.network.LoadUserPropertiesCallback;
import com.cytanex.android.util.network.LoadUserPropertiesFragment;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The implemented interfaces are the reply channels for the work started here: command replies
 * arrive in updateFromCommands, contact loads in updateFromContacts, user properties in
 * updateFromUserProperties, conversation properties in updateFromConvProperties and downloads in
 * updateFromDownload.
 */
public class NGMainTabActivity extends AppCompatActivity implements
        CommandsCallback<ArrayList<String>>, IRefreshableActivity, LoadUserPropertiesCallback,
        LoadConvPropertiesCallback, LoadContactsCallback, LoadPersonnalContactsCallback, DownloadCallback {

    /**
     * Log tag for every Log call in this activity.
     */
    private static final String TAG = "NgMainActivity";
    /**
     * Adapters for the drawer's three lists (own numbers, shared numbers, text-enabled numbers).
     * buildNavigationDrawer creates them and updateCurrentPhoneNumerContext refills them in place,
     * so they stay null unless the UCaaS drawer was built.
     */
    protected PhoneNumberContextAdapter mDirectPhoneNumberContextAdapter;
    protected PhoneNumberContextAdapter mSharedPhoneNumberContextAdapter;
    protected PhoneNumberContextAdapter mSharedSMSLinesContextAdapter;
    protected RecyclerView mListDirectLines;
    protected RecyclerView mListSharedLines;
    protected RecyclerView mListSMSLines;
    /**
     * The layout managers are kept in fields because updateCurrentPhoneNumerContext detaches each
     * list's manager and then reattaches the same instance.
     */
    protected LinearLayoutManager mListDirectLinesLLMgr;
    protected LinearLayoutManager mListSharedLinesLLMgr;
    protected LinearLayoutManager mListSMSLinesLLMgr;
    protected CardView mContactCardView;
    protected TextView mFinishOnboarding;
    protected RelativeLayout mNewConvLayout;
    /**
     * Wall-clock time at the end of onCreate; finishOnBoarding reports the whole seconds elapsed
     * since this moment.
     */
    protected long mTimeStampCreation;
    protected CircleImageView mContactPhoto;
    protected TextView mContactExtension;
    protected TextView mEmptyStateDL;
    protected TextView mEmptyStateSL;
    protected TextView mEmptyStateSMSL;
    protected TextView mNavTextViewName;
    protected CardView mContactCardViewNav;
    protected CircleImageView mContactPhotoNav;
    protected TextView mContactExtensionNav;
    protected CardView mIconContextCardView;
    protected ImageView mIconContextImageView;
    /**
     * The pager's custom type provides setPagingEnabled, which manageTabState uses to block
     * swiping.
     */
    protected CustomViewPager mViewPager;
    protected ImageView mContextMoreImageView;
    protected MainTabFragmentPageAdapter mMainTabFragmentPageAdapter;
    protected DrawerLayout mDrawerLayout;
    protected NavigationView mNavigationView;
    protected View mBadgeNewEventsTL;
    /**
     * Options menu captured in onCreateOptionsMenu. It is null until the menu is first created,
     * which is why onPageSelected checks it before touching any item.
     */
    private Menu _menu;
    /**
     * Kept in a field so onCreateOptionsMenu can call onPageSelected directly and apply the
     * current page's item visibility to a newly created menu.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener;
    /**
     * Set from outside through setShouldDisplayDrawer; the next onResume then opens the drawer and
     * displayDrawer clears the flag, so one request opens the drawer once.
     */
    private boolean mShouldDisplayDrawer = false;
    protected TabLayout mTabLayout;
    /**
     * Guards the contact-loading step in onResume so that it runs once per activity instance, not
     * on every resume.
     */
    private boolean mLoadedITT = false;
    /**
     * Non-null only if READ_CONTACTS was granted at creation; onDestroy unregisters it only in
     * that case.
     */
    private ContactsContentObserver mContactsContentObserver;

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        try {
            // Window features have to be requested before any content is added, so this comes
            // ahead of super.onCreate and setContentView. A failure is only printed, and the
            // activity then runs without the overlay action mode.
            this.getWindow().requestFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Start time for the "Perfs" timing lines printed after deserializing stats and at the end
        // of onCreate.
        long timeStartMilli = System.currentTimeMillis();

        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The permit-all thread policy turns off StrictMode checks on this thread, so disk or
        // network work done synchronously by the helpers below is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {
            // UCaaS logins publish the shortcut only when a context is loaded and contains an
            // external context; other logins always publish it. Any exception is printed and
            // creation continues.
            if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                if (UCaaSHelper.getInstance().getUcaaSContext() != null) {
                    boolean extContext = UCaaSHelper.getInstance().getUcaaSContext().containsExtContext();
                    if (extContext) {
                        ContactsHelper.getInstance().publishCentrexShortcut();
                    }
                }
            } else {
                ContactsHelper.getInstance().publishCentrexShortcut();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Registers this instance as the main activity and clears any in-call activity. Other code
        // reads it back through getMainActivity, including the drawer adapters and the in-call
        // intents below.
        LifeCycleHelper.getInstance().setInCallActivity(null);
        LifeCycleHelper.getInstance().setMainActivity(this);

        // Portrait is locked here, and every layout in this activity assumes it.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // This preference is applied once here and then again on every onResume, where the flag is
        // either added or cleared.
        if (PreferenceHelper.getInstance().getBooleanPreference("APMainStayOpen", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Non-UCaaS logins synchronize their numbers on a background AsyncTask so that creation
        // does not wait for the REST call. Errors are printed inside the task.
        if (!UCaaSHelper.getInstance().isLoggedInUCaaS()) {
            try {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            RESTFulHelper.getInstance().synchronizeOPNNumbers();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Reloads stored statistics before the layout is inflated; the elapsed time is printed
        // just after.
        PushAppHelper.getInstance().deserializeStatsToSend();

        long timeDeserializeStatMilli = System.currentTimeMillis();
        System.out.println("Perfs deserializeStatsToSend " + (timeDeserializeStatMilli - timeStartMilli) + "ms");

        // The layout is found by name through getID, which returns 0 when no resource has that
        // name.
        setContentView(getID("layout", "main"));

        // Opening the main screen clears the missed-call notification.
        NotificationHelper.getInstance().clearMissedCall();

        Toolbar bbtToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(bbtToolbar);
        // The built-in title is hidden because the toolbar_title TextView shows the title, and in
        // UCaaS mode the context name.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        try {
            // Calling getInstance creates the user singleton early; a failure is printed and
            // ignored.
            UserHelper.getInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        mTabLayout = findViewById(R.id.tabLayout);
        mNewConvLayout = findViewById(R.id.layout_new_conv);
        mFinishOnboarding = findViewById(R.id.new_conv_finish);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mNavigationView = findViewById(R.id.nav_view);
        mListDirectLines = findViewById(R.id.listDirectLines);
        mListSharedLines = findViewById(R.id.listSharedLines);
        mListSMSLines = findViewById(R.id.listSMSLines);
        mEmptyStateDL = findViewById(R.id.emptyStateDL);
        mEmptyStateSL = findViewById(R.id.emptyStateSL);
        mEmptyStateSMSL = findViewById(R.id.emptyStateSMSL);


        // The default is true, so the onboarding overlay appears only when ONBOARDING_SHOWN was
        // explicitly stored as false.
        if (!PreferenceHelper.getInstance().getBooleanPreference("ONBOARDING_SHOWN", true)) {
            mNewConvLayout.setVisibility(View.VISIBLE);
        } else {
            mNewConvLayout.setVisibility(View.GONE);
        }

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);

        // The adapter builds all three page fragments when it is constructed. Later code reaches
        // them by index: 0 is the timeline, 1 is favorites, 2 is contacts.
        mMainTabFragmentPageAdapter = new MainTabFragmentPageAdapter(getSupportFragmentManager());

        mViewPager = (CustomViewPager) super.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mMainTabFragmentPageAdapter);
        // With three pages, a limit of 2 keeps every page alive whichever page is current, so the
        // fragments that the refresh methods cast and call keep their views.
        mViewPager.setOffscreenPageLimit(2);
        // The listener is saved in a field so onCreateOptionsMenu can replay it for the current
        // page.
        mViewPager.addOnPageChangeListener(mPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {

                // Menu Inflater.
                if (_menu != null) {
                    // Page 0 (timeline) shows mark-all-read and settings; page 1 (favorites) hides
                    // all four items; page 2 (contacts) shows the all-contacts item, and shows the
                    // company item only for a Centrex login.
                    if (position == 0) {
                        _menu.findItem(R.id.menu_all_contact).setVisible(false);
                        _menu.findItem(R.id.menu_company_contact).setVisible(false);
                        _menu.findItem(R.id.setAllRead).setVisible(true);
                        _menu.findItem(R.id.action_settings).setVisible(true);
                    } else if (position == 1) {
                        _menu.findItem(R.id.menu_all_contact).setVisible(false);
                        _menu.findItem(R.id.menu_company_contact).setVisible(false);
                        _menu.findItem(R.id.setAllRead).setVisible(false);
                        _menu.findItem(R.id.action_settings).setVisible(false);
                    } else if (position == 2) {
                        _menu.findItem(R.id.menu_all_contact).setVisible(true);
                        // For non-Centrex logins the company item is never made visible here, so
                        // it keeps the hidden state that onCreateOptionsMenu gave it.
                        if (RESTFulHelper.getInstance().isCentrexLogin()) {
                            _menu.findItem(R.id.menu_company_contact).setVisible(true);
                        }
                        _menu.findItem(R.id.setAllRead).setVisible(false);
                        _menu.findItem(R.id.action_settings).setVisible(false);
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // setupWithViewPager creates one tab per adapter page, so getTabAt(0) to getTabAt(2) exist
        // only after this call, and createTabIcons depends on that.
        mTabLayout.setupWithViewPager(mViewPager);

        // Starts with the custom views for page 0. The inflated layouts must contain icon_timeLine
        // and new_notifications, which rebuildTabIcons looks up later.
        createTabIcons(0);

        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // While onboarding is pending, any tab selection ends it and is reported as a
                // "wrongclick".
                finishOnBoarding(true, false);
                mViewPager.setCurrentItem(tab.getPosition());
                rebuildTabIcons(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // UCaaS logins get the full drawer, which also fills the header picture. Other logins get
        // only the header picture and initials from applyUserPic.
        if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
            buildNavigationDrawer();
        } else {
            applyUserPic();
        }

        // Starts the user-properties load; its result arrives in updateFromUserProperties.
        LoadUserPropertiesFragment.getInstance(getSupportFragmentManager(), null);

        // The observer is registered on the application context's resolver, and onDestroy
        // unregisters it from the same resolver. With notifyForDescendants set to true, changes
        // under any contacts sub-URI are also reported.
        if (LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // The Handler is created on the main thread here, so the observer's callbacks run on
            // the main thread.
            mContactsContentObserver = new ContactsContentObserver(new android.os.Handler());
            ContentResolver contentResolver = getApplicationContext().getContentResolver();
            contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactsContentObserver);
        }

        // The finish button ends onboarding with the "finish" statistic and may then show the
        // add-number popup.
        mFinishOnboarding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               finishOnBoarding(false, true);
                // Counts unvalidated and validated numbers together. Example: 0 unvalidated and 1
                // validated gives 1, which is not greater than 1, so opnPopup is false and the
                // popup stays possible.
                int nbOfNonVeilfiedOpns = RESTFulHelper.getInstance().getUnvalidatedOPNS().size() + RESTFulHelper.getInstance().getMyOPNS().size();
                boolean opnPopup = nbOfNonVeilfiedOpns > 1;
                // The stored value has to parse as a long; the default "0" means the popup has
                // never been shown.
                long mTSLastOPNPopup = Long.valueOf(PreferenceHelper.getInstance().getStringPreference("LAST_SHOW_OPN", "0"));
                // The popup is shown only when it has never been shown and at most one number
                // exists. It is posted to the tab layout so it appears after the current click has
                // been handled.
                if (mTSLastOPNPopup == 0 && !opnPopup) {
                    mTabLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            displayOPNPopup();
                        }
                    });
                }
            }
        });

        // With a UCaaS context, the title shows the context name, and tapping the title or the
        // more icon opens the drawer.
        if (UCaaSHelper.getInstance().isLoggedInUCaaS() && UCaaSHelper.getInstance().getCurrentPhoneNumberContext() != null) {
            toolbarTitle.setText(UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getName());
            toolbarTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            });
            // mContextMoreImageView is assigned in buildNavigationDrawer, which the UCaaS branch
            // above has already run before this point.
            mContextMoreImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            });
        }

        // Timestamp used by finishOnBoarding to measure how long onboarding took.
        mTimeStampCreation = System.currentTimeMillis();

        long timeOnCreateMilli = System.currentTimeMillis();

        System.out.println("Perfs onCreateMain end " + (timeOnCreateMilli - timeStartMilli) + "ms");
    }

    /**
     * Ends onboarding at most once: the first call writes ONBOARDING_SHOWN as true, so later calls
     * skip the block. wrongClick takes precedence over finish; if both are false, the "nextStep"
     * statistic is sent.
     */
    public void finishOnBoarding(boolean wrongClick, boolean finish) {

        // Before the flag is stored, the push notification mode is updated through SIPHelper.
        if (!PreferenceHelper.getInstance().getBooleanPreference("ONBOARDING_SHOWN", true)) {
            SIPHelper.getInstance().updateNotificationModePushApp();
            PreferenceHelper.getInstance().setPref("ONBOARDING_SHOWN", true);

            if (wrongClick) {
                // The int cast binds before the division, so this is integer division of the
                // millisecond count. Example: 12,345 ms becomes 12.
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "tutorial newConversation wrongclick " + (int) (System.currentTimeMillis() - mTimeStampCreation) / 1000);
            } else if (finish) {
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "tutorial newConversation finish " + (int) (System.currentTimeMillis() - mTimeStampCreation) / 1000);
            } else {
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "tutorial newConversation nextStep " + (int) (System.currentTimeMillis() - mTimeStampCreation) / 1000);
            }
            // Total tutorial time is measured from the first-onboarding timestamp held by
            // LifeCycleHelper, not from this activity's creation.
            PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "tutorial tutorialFinished " + (int) (System.currentTimeMillis() - LifeCycleHelper.getInstance().getTSFirstOnboarding()) / 1000);
            mNewConvLayout.setVisibility(View.GONE);
        }
    }

    // Panel view of the most recently opened popup, removed from the window manager at destroy
    private View mPopupView;

    @Override
    protected void onDestroy() {
        // Only a popup that is still attached is removed; calling removeView on a view its own
        // buttons already removed would throw.
        if (mPopupView != null && mPopupView.isAttachedToWindow()) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mPopupView);
        }
        mPopupView = null;
        super.onDestroy();
        // The observer is unregistered only when the permission is still granted and the observer
        // exists, which mirrors the condition used to register it.
        if (LifeCycleHelper.getInstance().getAppContext().checkCallingOrSelfPermission(permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            if (mContactsContentObserver != null) {
                ContentResolver contentResolver = getApplicationContext().getContentResolver();
                contentResolver.unregisterContentObserver(mContactsContentObserver);
            }
        }
    }

    /**
     * Starts the user-properties load again; updateFromUserProperties then refreshes the picture,
     * the drawer and the pages.
     */
    public void reloadApp() {
        LoadUserPropertiesFragment.getInstance(getSupportFragmentManager(), null);
    }

    /**
     * Turns tab clicks and pager swiping on or off together, so navigation cannot happen through
     * either one alone.
     */
    public void manageTabState(boolean enabled) {
        setClickTabEnabled(enabled);
        mViewPager.setPagingEnabled(enabled);
    }

    private void setClickTabEnabled(boolean enabled) {
        // The first child of the TabLayout holds the tab views
        LinearLayout tabStrip = (LinearLayout) mTabLayout.getChildAt(0);
        tabStrip.setEnabled(enabled);
        // The strip itself is enabled or disabled, and each tab view's clickability is set to
        // match.
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setClickable(enabled);
        }
    }

    /**
     * Handles the request made in onResume with code 1. The result indexes follow that request's
     * order: 0 battery optimizations, 1 contacts, 2 microphone. The last two permissions are not
     * reported.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1: {

                // The length checks treat a short or empty result array as not granted, so an
                // interrupted request reports false instead of throwing.
                boolean shouldIgnoreBattery = (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "permissionignorebatteryoptimizations " + shouldIgnoreBattery);

                boolean permissionContact = (grantResults.length > 1
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED);
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "permissioncontact " + permissionContact);

                boolean permissionMicrophone = (grantResults.length > 2
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED);
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "permissionmicrophone " + permissionMicrophone);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        long timeStartMilli = System.currentTimeMillis();
        Log.d(TAG, "onResume");
        // During a call or an incoming call the activity may show over the lock screen; otherwise
        // that flag is cleared and the permission prompt may run.
        if (SIPHelper.getInstance().isInitialized() && (SIPHelper.getInstance().isStateInCall() || SIPHelper.getInstance().isStateIncoming())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            // The prompt runs once per app version name. The version is stored before asking, so a
            // new version name asks again and the same version never asks twice.
            if (!LifeCycleHelper.getInstance().getAppVersionName().equals(PreferenceHelper.getInstance().getStringPreference("PERMISSION_APPVERSION_LAST_ASKED", ""))) {
                PreferenceHelper.getInstance().setPref("PERMISSION_APPVERSION_LAST_ASKED", LifeCycleHelper.getInstance().getAppVersionName());
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            }
        }
        // Handles a pending in-call request only when SIP is initialized.
        if (SIPHelper.getInstance().isInitialized()) {
            boolean showState = false;
            if (getIntent().getData() != null) {
                // A launch URI whose scheme-specific part is exactly "showIncall" forces the
                // in-call screen. The data is cleared so that a later resume with the same intent
                // does not do it again.
                showState = getIntent().getData().getSchemeSpecificPart() != null && getIntent().getData().getSchemeSpecificPart().equals("showIncall");
                getIntent().setData(null);
            }

            // The in-call screen is skipped while an add-call flow is in progress, unless
            // showIncall was requested. In both entering cases the add-call flag is reset.
            if (!PhoneHelper.getInstance().isAddPhoneCall() || showState) {
                System.out.println("PhoneHelper.getInstance().isAddPhoneCall() " + PhoneHelper.getInstance().isAddPhoneCall());
                System.out.println("showState " + showState);
                PhoneHelper.getInstance().setAddPhoneCall(false);
                System.out.println("PhoneHelper.getInstance().isTestingBeforeOutboundCall() " + PhoneHelper.getInstance().isTestingBeforeOutboundCall());
                // If a call is up, or an outbound call is being tested, a running in-call activity
                // is brought up to date with showState; otherwise a new one is started.
                if (SIPHelper.getInstance().isStateInCall() || PhoneHelper.getInstance().isTestingBeforeOutboundCall()) {
                    if (LifeCycleHelper.getInstance().getInCallActivity() != null && (LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning())) {
                        LifeCycleHelper.getInstance().getInCallActivity().showState();
                    } else {
                        System.out.println(" Intent callIntent = new Intent(LifeCycleHelper.getInstance().getMainActivity(), IncallActivity.class)");
                        Intent callIntent = new Intent(LifeCycleHelper.getInstance().getMainActivity(), IncallActivity.class);
                        // NEW_TASK is set on this and on the other starts in this activity,
                        // whatever context they come from.
                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(callIntent);
                    }
                }
            }
        }

        // A number delivered by an external call intent is handled once: separators are stripped,
        // the call is prepared, and the number is cleared.
        if (LifeCycleHelper.getInstance().getIntentCallNumber() != null) {
            System.out.println("MainAc  PhoneHelper.getInstance().preCallIntent(number, this);");
            String number = PhoneNumberUtils.stripSeparators(LifeCycleHelper.getInstance().getIntentCallNumber());
            PhoneHelper.getInstance().preCallIntent(number, this);
            LifeCycleHelper.getInstance().setIntentCallNumber(null);
        }

        // Re-applied on every resume so that a change to the preference elsewhere takes effect
        // when the user returns.
        if (PreferenceHelper.getInstance().getBooleanPreference("APMainStayOpen", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Platform details are sent once per install, one second after the resume, on a Timer
        // thread.
        if (!PreferenceHelper.getInstance().getBooleanPreference("HAS_SEND_PLATFORM_INFOS", false)) {
            Timer timerPlatformInfosSent = new Timer();
            timerPlatformInfosSent.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The flag is checked again inside the task, so a timer scheduled by an
                    // earlier resume does nothing once another task has already sent the details.
                    if (!PreferenceHelper.getInstance().getBooleanPreference("HAS_SEND_PLATFORM_INFOS", false)) {
                        PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "device " + getPlatformInfos());
                        PreferenceHelper.getInstance().setPref("HAS_SEND_PLATFORM_INFOS", true);
                    }
                }
            }, 1000);
        }

        // When online, the timeline and favorites are requested from the server and the replies
        // arrive in updateFromCommands. When offline, the cached timeline feed is loaded instead.
        if (ConnectionHelper.getInstance().isConnected()) {
            resynchronizeTimeLines();
            synchronizeFavorites();
        } else {
            ConversationHelper.getInstance().loadCachedTimeLineFeed();
        }

        // Runs once per activity instance. A first login loads contacts at once; otherwise the
        // cached data is loaded first and the contact load is retried by a timer.
        if (!mLoadedITT) {
            boolean isFirst = getIntent().getBooleanExtra("FIRST_LOGIN", false);
            mLoadedITT = true;
            if (!isFirst) {
                PushAppHelper.getInstance().loadCachedITT(this);
                startTimerGetiTTContacts();
            } else {
                LoadContactsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_CONTACTS");
            }
        }

        // Brings the tab icons and badges up to date for the page the pager is on.
        rebuildTabIcons(mViewPager.getCurrentItem());

        // A one-shot clean-up: the flag is stored before the work, so it never runs again even if
        // a deletion fails.
        if (!PreferenceHelper.getInstance().getBooleanPreference("CLEAN_NOTIFS_CHANNELS2", false)) {
            PreferenceHelper.getInstance().setPref("CLEAN_NOTIFS_CHANNELS2", true);
            // Notification channels exist only from Android O onward, so the deletions are limited
            // to those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotifyMgr = (NotificationManager) LifeCycleHelper.getInstance().getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyMgr.deleteNotificationChannel("Call States");
                mNotifyMgr.deleteNotificationChannel("Call States Background");
                mNotifyMgr.deleteNotificationChannel("Call States Background2");
                mNotifyMgr.deleteNotificationChannel("Call States");
            }
        }

        long timeOnResumeMilli = System.currentTimeMillis();

        System.out.println("Perfs onResumeMain end " + (timeOnResumeMilli - timeStartMilli) + "ms");

        // A drawer request made while the activity was away is honored here, after everything else
        // in onResume.
        if (mShouldDisplayDrawer) {
            displayDrawer();
        }
    }

    /**
     * Builds "sdk model brand manufacturer" with each run of whitespace replaced by an underscore,
     * so the four fields stay separated by single spaces. Example: model "Model X 2" becomes
     * "Model_X_2". If building fails, or the result is empty, the string "unknown" is returned.
     */
    private String getPlatformInfos() {
        String platformInfos;
        try {
            platformInfos = Build.VERSION.SDK_INT
                    + " " + Build.MODEL.replaceAll("\\s+", "_")
                    + " " + Build.BRAND.replaceAll("\\s+", "_")
                    + " " + Build.MANUFACTURER.replaceAll("\\s+", "_");
        } catch (Exception ex) {
            ex.printStackTrace();
            platformInfos = "";
        }
        if (platformInfos.equals("")) {
            platformInfos = "unknown";
        }
        return platformInfos;
    }

    /**
     * Pending contact-load timer. It stays non-null after a successful start, so later calls in
     * this activity instance schedule nothing.
     */
    Timer timeriTTDids = null;

    /**
     * Polls every 5 seconds on a Timer thread until the cached data has loaded and no call is in
     * progress, then starts the contacts load. Each retry clears the field and schedules a fresh
     * Timer.
     */
    public void startTimerGetiTTContacts() {
        if (timeriTTDids == null) {
            timeriTTDids = new Timer();
            timeriTTDids.schedule(new TimerTask() {
                @Override
                public void run() {
                    // While the cache is not loaded or a call is active, the field is cleared so
                    // the recursive call passes the null check and reschedules.
                    if ((!PushAppHelper.getInstance().isCachedLoaded() || SIPHelper.getInstance().isStateInCall())) {
                        timeriTTDids = null;
                        startTimerGetiTTContacts();
                    } else {
                        LoadContactsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_CONTACTS");
                    }
                }
            }, 5000);
        }
    }

    /**
     * The default back handling runs first. Outside a call, the app then goes to its home
     * activity; during a call or an outbound test, the in-call screen is shown or started instead.
     */
    public void onBackPressed () {
        super.onBackPressed();
        if (!SIPHelper.getInstance().isStateInCall() && !PhoneHelper.getInstance().isTestingBeforeOutboundCall()) {
            LifeCycleHelper.getInstance().goToHomeActivity(this);
        } else {
            if (LifeCycleHelper.getInstance().getInCallActivity() != null && (LifeCycleHelper.getInstance().getInCallActivity().isActivityRunning())) {
                LifeCycleHelper.getInstance().getInCallActivity().showState();
            } else {
                Intent callIntent = new Intent(LifeCycleHelper.getInstance().getMainActivity(), IncallActivity.class);
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LifeCycleHelper.getInstance().getMainActivity().startActivity(callIntent);
            }
        }
    }

    /**
     * Returns true without changing anything; visibility is handled by onCreateOptionsMenu and
     * onPageSelected.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        Log.d(TAG, "onCreateOptions menu");

        super.onCreateOptionsMenu(menu);

        // The menu is stored before it is inflated, so the onPageSelected call at the end sees a
        // non-null menu.
        _menu = menu;

        getMenuInflater().inflate(R.menu.bbt_menu, menu);

        // The chat item starts visible and is hidden for non-Centrex logins whose IS_SMS_ENABLED
        // preference is an empty string.
        _menu.findItem(R.id.chat).setVisible(true);

        //If no Centrex access try to guess smsenabled
        if (!RESTFulHelper.getInstance().isCentrexLogin() && PreferenceHelper.getInstance().getStringPreference("IS_SMS_ENABLED", "").isEmpty()) {
            _menu.findItem(R.id.chat).setVisible(false);
        }

        // Both contact items start hidden; onPageSelected sets the current page's items, as the
        // menu is rebuilt on every page change.
        _menu.findItem(R.id.menu_all_contact).setVisible(false);
        _menu.findItem(R.id.menu_company_contact).setVisible(false);

        // Replays page selection for the current page so the new menu shows the right items, since
        // the listener fires only on page changes.
        mPageChangeListener.onPageSelected(mViewPager.getCurrentItem());

        return true;

    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected menu");
        // Each menu action first ends a pending onboarding. Search, mark-all-read and settings
        // count as a "wrongclick"; new chat counts as "nextStep".
        if (item.getItemId() == R.id.search) {
            finishOnBoarding(true, false);
            Intent intent = new Intent(this, SearchActivityTriplet.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);

        } else if (item.getItemId() == R.id.chat) {
            finishOnBoarding(false, false);
            // A new chat needs a connection; when offline, a toast is shown instead.
            if (ConnectionHelper.getInstance().isConnected()) {
                Intent intent = new Intent(this, StartNewChatActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            } else {
                NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
            }
        } else if (item.getItemId() == R.id.setAllRead) {
            finishOnBoarding(true, false);
            finishOnBoarding(true, false);
            if (ConnectionHelper.getInstance().isConnected()) {
                if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                    try {
                        // The UCaaS form adds the current context's number. The reply arrives
                        // under COMMAND_KEY_ALL_READ and triggers a timeline resync. If the vmid
                        // preference is absent, string concatenation inserts the text "null".
                        executeCommandsFragment = ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_ALL_READ", new String[]{"ucaascontext setallread " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber()});
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    try {
                        executeCommandsFragment = ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_ALL_READ", new String[]{"conversation setallread " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null)});
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                NotificationHelper.getInstance().toastNotify(getID("string", "no_internet_connection"));
            }
        }  else if (item.getItemId() == R.id.action_settings) {
            finishOnBoarding(true, false);
            if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                Intent intent = new Intent(this, SettingsUCaaSActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            } else {
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            }
        }

        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }
    /**
     * Looks up a string resource by name, not by id. When no resource has that name, it logs the
     * key and returns the literal "Not found".
     */
    public String getString (String key) {
        int id = getResources().getIdentifier(key, "string", getPackageName());
        if (id == 0) {
            Log.e(TAG, "Cannot find resource String: " + key);
            return "Not found";
        }
        return getResources().getString(id);
    }

    /**
     * Resolves a resource id by type and name in this package; returns 0 when no such resource
     * exists.
     */
    public int getID (String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    public ViewPager getViewPager () {
        return this.mViewPager;
    }

    public Menu getMenu () {
        return this._menu;
    }

    @Override
    public void finishCommands() {

    }

    /**
     * Holds the three page fragments for the whole life of the adapter. getItem returns these same
     * instances, so the casts elsewhere depend on this order: 0 TimeLineActivity, 1
     * FavoriteContactsActivity, 2 ContactsActivity.
     */
    private class MainTabFragmentPageAdapter extends FragmentPagerAdapter {

        private final ArrayList<Fragment> mFragmentList = new ArrayList<>();

        public MainTabFragmentPageAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            mFragmentList.add(new TimeLineActivity());
            mFragmentList.add(new FavoriteContactsActivity());
            mFragmentList.add(new ContactsActivity());
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions 0 and 1 return the DIALPAD constant's name and every other position
            // returns an empty string. The visible tab content comes from the custom views set in
            // createTabIcons.
            switch (position) {
                case 0:
                case 1:
                    return HostTagTab.DIALPAD.toString();
            }
            return "";
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 2 throw IndexOutOfBoundsException from the list.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }
    }

    /**
     * Of these constants, only DIALPAD is referenced in this activity, through getPageTitle.
     */
    private enum HostTagTab {
        DIALPAD,
        RECENT,
        CONTACTS,
        CONTACTS_CIE,
        CONTACTS_FAVORITES,
        CONTACTS_iTT,
        CHATLOG,
        DIALPADNG
    }


    /*
     * Personal photo
     */
    private void applyUserPic () {
        // Non-UCaaS header picture: shows the user's picture if there is one, otherwise the
        // initials of the display name on a light-blue card. Tapping the card ends onboarding and
        // opens ProfileActivity.
        mContactPhoto = findViewById(getID("id", "contactPhoto"));
        mContactExtension = findViewById(getID("id", "contactExtension"));
        mContactCardView = findViewById(getID("id", "contact_cardView"));

        // The drawable is fetched before the UI-thread block; when this already runs on the main
        // thread, runOnUiThread executes the block at once.
        final Drawable myDrawable =  UserHelper.getInstance().getMyPictureDrawable(this);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!(myDrawable == null)) {
                    mContactPhoto.setImageDrawable(myDrawable);
                    mContactPhoto.setBorderColor(getColor(R.color.cytanex_main_light_blue));
                    mContactExtension.setVisibility(View.GONE);
                } else {
                    mContactCardView.setCardBackgroundColor(getColor(R.color.cytanex_main_light_blue));
                    mContactPhoto.setBorderColor(getColor(R.color.cytanex_main_light_blue));
                    String initials = "";
                    try {
                        String fullName = RESTFulHelper.getInstance().getDisplayName();
                        // Initials are the first characters of the first two whitespace-separated
                        // words, in upper case. Example: "jane doe smith" gives "JD", and "jane"
                        // gives "J".
                        String[] fullNames = fullName.split("\\s+");
                        if (fullNames.length > 1) {
                            // A name that is empty or starts with whitespace yields an empty first
                            // word, so charAt throws. The exception is caught and the initials
                            // stay empty; a null name ends the same way.
                            initials = String.valueOf(fullNames[0].charAt(0)) + String.valueOf(fullNames[1].charAt(0));
                        } else if (fullNames.length == 1) {
                            initials = String.valueOf(fullNames[0].charAt(0));
                        }
                        initials = initials.toUpperCase();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    mContactExtension.setText("" + initials);
                    mContactExtension.setVisibility(View.VISIBLE);
                }
                // The click listener is set in both branches, so the header card always opens the
                // profile.
                mContactCardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finishOnBoarding(true, false);
                        Intent intent = new Intent(NGMainTabActivity.this, ProfileActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        NGMainTabActivity.this.startActivity(intent);
                    }
                });
            }
        });

    }

    /**
     * Builds the UCaaS drawer and header. It refreshes the UCaaS context, shows the new-events
     * badge, replaces the header picture with the context icon, fills the header and nav pictures
     * or initials, and binds the three number lists. It expects mDrawerLayout and the list views
     * to be assigned already, as onCreate does first.
     */
    public void buildNavigationDrawer () {
        // The context is refreshed first so the badge, the icon and the three lists all read the
        // same state.
        UCaaSHelper.getInstance().refreshUCaasContext();

        mBadgeNewEventsTL = findViewById(getID("id", "badgeNewEventsTL"));

        // INVISIBLE rather than GONE keeps the badge's space in the layout when there are no new
        // events.
        if (UCaaSHelper.getInstance().getUcaaSContext().containsNewEvent()) {
            mBadgeNewEventsTL.setVisibility(View.VISIBLE);
        } else {
            mBadgeNewEventsTL.setVisibility(View.INVISIBLE);
        }

        mContactPhoto = findViewById(getID("id", "contactPhoto"));
        mContactExtension = findViewById(getID("id", "contactExtension"));
        mContactCardView = findViewById(getID("id", "contact_cardView"));
        // In UCaaS mode the header card is hidden, and the context icon card below takes its place
        // in the toolbar.
        mContactCardView.setVisibility(View.GONE);


        mIconContextCardView = findViewById(getID("id", "cardViewContextIcone"));
        mIconContextImageView = findViewById(getID("id", "iconContext"));
        mContextMoreImageView = findViewById(getID("id", "more_context"));
        mContextMoreImageView.setVisibility(View.VISIBLE);

        mIconContextCardView.setVisibility(View.VISIBLE);
        // The icon comes from the local phone number context's icon name, mapped to a drawable id
        // by getMediumIconID.
        int idRessource = UCaaSHelper.getInstance().getMediumIconID(UCaaSHelper.getInstance().getLocalPhoneNumberContext().getIconName());
        mIconContextImageView.setImageDrawable(getDrawable(idRessource));

        mContactPhotoNav = findViewById(getID("id", "contactPhoto_nav"));
        mContactExtensionNav = findViewById(getID("id", "contactExtension_nav"));
        mContactCardViewNav = findViewById(getID("id", "contact_cardView_nav"));

        mNavTextViewName = findViewById(R.id.navTextViewName);

        final Drawable myDrawable =  UserHelper.getInstance().getMyPictureDrawable(this);

        // Fills both the header and the nav header; the initials logic matches applyUserPic.
        // Exceptions anywhere in the block are printed, and the remaining listeners are then
        // skipped.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    mNavTextViewName.setText(RESTFulHelper.getInstance().getDisplayName());
                    if (!(myDrawable == null)) {
                        mContactPhoto.setImageDrawable(myDrawable);
                        mContactPhoto.setBorderColor(getColor(R.color.cytanex_main_light_blue));
                        mContactExtension.setVisibility(View.GONE);
                        mContactPhotoNav.setImageDrawable(myDrawable);
                        mContactPhotoNav.setBorderColor(getColor(R.color.cytanex_main_light_blue));
                        mContactExtensionNav.setVisibility(View.GONE);
                    } else {
                        mContactCardView.setCardBackgroundColor(getColor(R.color.cytanex_main_light_blue));
                        mContactPhoto.setBorderColor(getColor(R.color.cytanex_main_light_blue));
                        String initials = "";
                        try {
                            String fullName = RESTFulHelper.getInstance().getDisplayName();
                            String[] fullNames = fullName.split("\\s+");
                            if (fullNames.length > 1) {
                                initials = String.valueOf(fullNames[0].charAt(0)) + String.valueOf(fullNames[1].charAt(0));
                            } else if (fullNames.length == 1) {
                                initials = String.valueOf(fullNames[0].charAt(0));
                            }
                            initials = initials.toUpperCase();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        mContactExtension.setText("" + initials);
                        mContactExtension.setVisibility(View.VISIBLE);

                        mContactCardViewNav.setCardBackgroundColor(getColor(R.color.cytanex_main_light_blue));
                        mContactPhotoNav.setBorderColor(getColor(R.color.cytanex_main_light_blue));
                        mContactExtensionNav.setText("" + initials);
                        mContactExtensionNav.setVisibility(View.VISIBLE);

                    }
                    mContactCardViewNav.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finishOnBoarding(true, false);
                            Intent intent = new Intent(NGMainTabActivity.this, ProfileUCaaSActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            NGMainTabActivity.this.startActivity(intent);
                        }
                    });

                    mIconContextCardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mDrawerLayout.openDrawer(Gravity.LEFT);
                        }
                    });
                    mContextMoreImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mDrawerLayout.openDrawer(Gravity.LEFT);
                        }
                    });
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Each list gets its own adapter and layout manager. The adapter receives the activity
        // registered in LifeCycleHelper, which is this instance since onCreate.
        mDirectPhoneNumberContextAdapter = new PhoneNumberContextAdapter(LifeCycleHelper.getInstance().getMainActivity(), UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getMyPhoneNumbers());
        mListDirectLines.setHasFixedSize(true);

        mListDirectLinesLLMgr = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mListDirectLines.setLayoutManager(mListDirectLinesLLMgr);
        mListDirectLines.setAdapter(mDirectPhoneNumberContextAdapter);

        // The empty-state text is shown only when a list has no entries; the same rule applies to
        // the shared and text-enabled lists below.
        if (UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getMyPhoneNumbers().size() > 0) {
            mEmptyStateDL.setVisibility(View.GONE);
        } else {
            mEmptyStateDL.setVisibility(View.VISIBLE);
        }

        mSharedPhoneNumberContextAdapter = new PhoneNumberContextAdapter(LifeCycleHelper.getInstance().getMainActivity(), UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getSharedNumbers());
        mListSharedLines.setHasFixedSize(true);

        mListSharedLinesLLMgr = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mListSharedLines.setLayoutManager(mListSharedLinesLLMgr);
        mListSharedLines.setAdapter(mSharedPhoneNumberContextAdapter);

        if (UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getSharedNumbers().size() > 0) {
            mEmptyStateSL.setVisibility(View.GONE);
        } else {
            mEmptyStateSL.setVisibility(View.VISIBLE);
        }

        mSharedSMSLinesContextAdapter = new PhoneNumberContextAdapter(LifeCycleHelper.getInstance().getMainActivity(), UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getTextEnabledNumbers());
        mListSMSLines.setHasFixedSize(true);

        mListSMSLinesLLMgr = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mListSMSLines.setLayoutManager(mListSMSLinesLLMgr);
        mListSMSLines.setAdapter(mSharedSMSLinesContextAdapter);

        if (UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getTextEnabledNumbers().size() > 0) {
            mEmptyStateSMSL.setVisibility(View.GONE);
        } else {
            mEmptyStateSMSL.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the UCaaS context and then, on the UI thread, updates the current context (which
     * closes the drawer, requests the timeline and rebinds the lists), the badge and both
     * pictures. It requires buildNavigationDrawer to have run, since it uses the drawer's views
     * and adapters.
     */
    public void refreshNavigationDrawer () {

        UCaaSHelper.getInstance().refreshUCaasContext();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // updateCurrentPhoneNumerContext sends a timeline command of its own. When this
                // method is called from resynchronizeTimeLines, the timeline is therefore
                // requested twice.
                updateCurrentPhoneNumerContext();

                if (UCaaSHelper.getInstance().getUcaaSContext().containsNewEvent()) {
                    mBadgeNewEventsTL.setVisibility(View.VISIBLE);
                } else {
                    mBadgeNewEventsTL.setVisibility(View.INVISIBLE);
                }

                // The picture is read on the UI thread; the inner runOnUiThread is already on that
                // thread, so it executes at once.
                final Drawable myDrawable =  UserHelper.getInstance().getMyPictureDrawable(NGMainTabActivity.this);


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        mNavTextViewName.setText(RESTFulHelper.getInstance().getDisplayName());
                        if (!(myDrawable == null)) {
                            mContactPhoto.setImageDrawable(myDrawable);
                            mContactPhoto.setBorderColor(getColor(R.color.cytanex_main_light_blue));
                            mContactExtension.setVisibility(View.GONE);

                            mContactPhotoNav.setImageDrawable(myDrawable);
                            mContactPhotoNav.setBorderColor(getColor(R.color.cytanex_main_light_blue));
                            mContactExtensionNav.setVisibility(View.GONE);

                        } else {
                            mContactCardView.setCardBackgroundColor(getColor(R.color.cytanex_main_light_blue));
                            mContactPhoto.setBorderColor(getColor(R.color.cytanex_main_light_blue));
                            String initials = "";
                            try {
                                String fullName = RESTFulHelper.getInstance().getDisplayName();
                                String[] fullNames = fullName.split("\\s+");
                                if (fullNames.length > 1) {
                                    initials = String.valueOf(fullNames[0].charAt(0)) + String.valueOf(fullNames[1].charAt(0));
                                } else if (fullNames.length == 1) {
                                    initials = String.valueOf(fullNames[0].charAt(0));
                                }
                                initials = initials.toUpperCase();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            mContactExtension.setText("" + initials);
                            mContactExtension.setVisibility(View.VISIBLE);

                            mContactCardViewNav.setCardBackgroundColor(getColor(R.color.cytanex_main_light_blue));
                            mContactPhotoNav.setBorderColor(getColor(R.color.cytanex_main_light_blue));
                            mContactExtensionNav.setText("" + initials);
                            mContactExtensionNav.setVisibility(View.VISIBLE);
                        }
                        mContactCardViewNav.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finishOnBoarding(true, false);
                                Intent intent = new Intent(NGMainTabActivity.this, ProfileUCaaSActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                NGMainTabActivity.this.startActivity(intent);
                            }
                        });

                        mIconContextCardView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mDrawerLayout.openDrawer(Gravity.LEFT);
                            }
                        });
                        mContextMoreImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mDrawerLayout.openDrawer(Gravity.LEFT);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Updates only the header picture or initials, not the nav header. Downloads and user-property
     * updates use it.
     */
    public void refreshContactPicture() {

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    final Drawable myDrawable = UserHelper.getInstance().getMyPictureDrawable(NGMainTabActivity.this);

                    if (!(myDrawable == null)) {
                        mContactPhoto.setImageDrawable(myDrawable);
                        mContactPhoto.setBorderColor(getColor(R.color.cytanex_main_light_blue));
                        mContactExtension.setVisibility(View.GONE);
                    } else {
                        mContactCardView.setCardBackgroundColor(getColor(R.color.cytanex_main_light_blue));
                        mContactPhoto.setBorderColor(getColor(R.color.cytanex_main_light_blue));
                        String initials = "";
                        try {
                            String fullName = RESTFulHelper.getInstance().getDisplayName();
                            String[] fullNames = fullName.split("\\s+");
                            if (fullNames.length > 1) {
                                initials = String.valueOf(fullNames[0].charAt(0)) + String.valueOf(fullNames[1].charAt(0));
                            } else if (fullNames.length == 1) {
                                initials = String.valueOf(fullNames[0].charAt(0));
                            }
                            initials = initials.toUpperCase();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        mContactExtension.setText("" + initials);
                        mContactExtension.setVisibility(View.VISIBLE);

                    }
                }
            });
        }catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Switches the pager to the timeline page when another page is showing.
     */
    public void displayChatDialogFragement (String cid) {

        if (mViewPager.getCurrentItem() != 0) {
            mViewPager.setCurrentItem(0);
        }
    }

    /**
     * Last command fragment started from this activity; each sync or mark-all-read call overwrites
     * it.
     */
    ExecuteCommandsFragment executeCommandsFragment;

    /**
     * Sends the timeline request, whose reply is handled under COMMAND_KEY_TIMELINE. The UCaaS
     * form adds the current context's number, so that context must not be null.
     */
    public void synchronizeTimeLines () {
        if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
            executeCommandsFragment = ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_TIMELINE", new String[]{"ucaascontext gettimelinefeeds " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber()});
        } else {
            executeCommandsFragment = ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_TIMELINE", new String[]{"conversation gettimelinefeeds " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null)});
        }
    }


    /**
     * The favorites request has the same form for UCaaS and non-UCaaS logins; its reply refreshes
     * all three pages.
     */
    public void synchronizeFavorites () {
        executeCommandsFragment = ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_FAVORITES", new String[]{"contacts getfavorites " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null)});
    }


    /**
     * In UCaaS mode the drawer is refreshed as well, because the timeline depends on the current
     * number context.
     */
    public void resynchronizeTimeLines () {
        synchronizeTimeLines();
        if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
            refreshNavigationDrawer();
        }
    }

    /**
     * Refreshes the timeline and favorites fragments and the contact list on the UI thread, so
     * command replies can call it from any thread.
     */
    public void refreshApp () {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TimeLineActivity) mMainTabFragmentPageAdapter.getItem(0)).refreshActivity();
                ((FavoriteContactsActivity) mMainTabFragmentPageAdapter.getItem(1)).refreshActivity();
                refreshContacts();
            }
        });
    }

    /**
     * Reaches the contacts fragment through the adapter's fixed index 2.
     */
    public void refreshContacts () {
        Log.v(TAG, "refreshContacts");
        ((ContactsActivity) mMainTabFragmentPageAdapter.getItem(2)).populateContactList();
        Log.v(TAG, "refreshContacts end");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The null check covers focus changes that arrive before the adapter exists.
        if (mMainTabFragmentPageAdapter != null) {
            ((ContactsActivity) mMainTabFragmentPageAdapter.getItem(2)).checkSize();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }

    /**
     * Whatever the download returns, the header picture is reloaded from UserHelper.
     */
    @Override
    public void updateFromDownload(Object object) {
        refreshContactPicture();
    }

    @Override
    public void finishDownloading() {

    }

    @Override
    public void onProgressUpdate(int progressCode, int percentComplete) {

    }

    /**
     * Dispatches command replies by key. Most keys expect exactly one element; COMMAND_KEY_OPEN
     * and COMMAND_KEY_LEAVE accept any non-empty list. A reply that does not match shows a toast,
     * except under the two timeline keys, which ignore it.
     */
    @Override
    public void updateFromCommands(String commandKey, ArrayList<String> data) {

        Log.d(TAG, "updateFromCommands " + commandKey);
        Intent intent;

        // Seven keys are handled. Any other key, such as the one passed to LoadContactsFragment,
        // is ignored here.
        if (commandKey.equals("COMMAND_KEY_TIMELINE")) {
            if (data != null && data.size() == 1) {
                ConversationHelper.getInstance().synchronizeTimeLineFeed(data.get(0));
                rebuildTabIcons(mViewPager.getCurrentItem());
                // After a timeline sync, a pending "go to chat" target from a notification or
                // intent is opened.
                if (LifeCycleHelper.getInstance().getIntentGotoChatNumber() != null) {
                    String chatName = LifeCycleHelper.getInstance().getIntentGotoChatNumber();

                    // A UCaaS target written as "A:B" is treated as conversation A in context B.
                    // Example: "A:B" stores "A" as the pending target; if A is not yet known, the
                    // timeline for context B is requested and the method returns, so the next
                    // reply finds "A" with no colon and opens it.
                    if (UCaaSHelper.getInstance().isLoggedInUCaaS() && chatName.contains(":")) {
                        String number = chatName.split(":")[1];
                        String vmid = chatName.split(":")[0];
                        LifeCycleHelper.getInstance().setIntentGotoChatNumber(vmid);
                        AUIConversation auiConversation = ChatModelHelper.getInstance().getAUIConversation(vmid);
                        if (auiConversation == null) {
                            executeCommandsFragment = ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_TIMELINE", new String[]{"ucaascontext gettimelinefeeds " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + number});
                            return;
                        }
                    }

                    // The target is read again because the colon branch may have replaced it with
                    // its first part.
                    chatName = LifeCycleHelper.getInstance().getIntentGotoChatNumber();
                    NotificationHelper.getInstance().clearNotifications(chatName);
                    NotificationManager notificationManager = (NotificationManager) LifeCycleHelper.getInstance().getAppSystemService(Context.NOTIFICATION_SERVICE);
                    // Cancels the notification whose id is the conversation name's hash code, then
                    // clears the pending target so it is handled once.
                    notificationManager.cancel(chatName.hashCode());
                    LifeCycleHelper.getInstance().setIntentGotoChatNumber(null);

                    try {
                        AUIConversation auiConversation = ChatModelHelper.getInstance().getAUIConversation(chatName);
                        if (auiConversation != null) {
                            // The conversation model class decides which screen opens: channels
                            // open the group dialog, plain chats the direct dialog, and the three
                            // UCaaS kinds the UCaaS dialog. Any other kind stops here without
                            // opening anything.
                            if (auiConversation instanceof UIChannel) {
                                intent = new Intent(this, ChatGroupDialogActivity.class);
                            } else if (auiConversation instanceof UIChat) {
                                intent = new Intent(this, ChatDialogActivity.class);
                            } else if (auiConversation instanceof UIUCaaSChat) {
                                intent = new Intent(this, ChatUCaaSDialogActivity.class);
                            } else if (auiConversation instanceof UIUCaaSTextEnabled) {
                                intent = new Intent(this, ChatUCaaSDialogActivity.class);
                            } else if (auiConversation instanceof UIUCaaSSharedChat) {
                                intent = new Intent(this, ChatUCaaSDialogActivity.class);
                            } else {
                                return;
                            }
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("ConversationID", chatName);
                            this.startActivity(intent);
                            ConversationHelper.getInstance().openConversation(chatName);
                        } else {
                            // For an unknown conversation, a create or open command is sent, and
                            // its reply is handled under COMMAND_KEY_OPEN.
                            if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                                // A UCaaS name written as "X@Y" creates a conversation in context
                                // Y for name X; the command ends with "Y X".
                                if (chatName.contains("@")){
                                    System.out.println("OK THERE'S A @");
                                    String name = chatName.split("@")[0];
                                    String extName = chatName.split("@")[1];
                                    ArrayList<String> commands = new ArrayList<>();
                                    commands.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + extName + " " + name);
                                    ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_OPEN", commands.toArray(new String[commands.size()]));
                                } else {
                                    // In an external context, or when the cleaned number has fewer
                                    // than 5 characters (for example "1234"), the cleaned number
                                    // is used. Otherwise the raw name is sent, together with the
                                    // current context's number.
                                    if (UCaaSHelper.getInstance().isInExtContext() || PhoneHelper.getInstance().getCleanNumber(chatName).length() < 5) {
                                        try {
                                            ArrayList<String> commands = new ArrayList<>();
                                            commands.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " + PhoneHelper.getInstance().getCleanNumber(chatName));
                                            ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_OPEN", commands.toArray(new String[commands.size()]));
                                        }  catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                    } else {
                                        ArrayList<String> commands = new ArrayList<>();
                                        commands.add("ucaascontext create " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getNumber() + " " + chatName);
                                        ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_OPEN", commands.toArray(new String[commands.size()]));
                                    }
                                }
                            } else {
                                // Non-UCaaS logins open a direct message with the name as given.
                                ArrayList<String> commands = new ArrayList<>();
                                commands.add("conversation opendirectmessage " + PhoneHelper.getInstance().getDeviceId() + " " + PreferenceHelper.getInstance().getStringPreference("vmid", null) + " " + chatName);
                                ExecuteCommandsFragment.getInstance(getSupportFragmentManager(), "COMMAND_KEY_OPEN", commands.toArray(new String[commands.size()]));
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }  else if (commandKey.equals("COMMAND_KEY_UCAAS_TIMELINES")) {
            // Parses the full UCaaS timeline reply and rebuilds the chat model from it. A reply
            // with any other size is ignored.
            if (data != null && data.size() == 1) {
               List<TimeLineEntity>  allFeeds = ConversationHelper.getInstance().parseTimeLineFeed(data.get(0));
               ChatModelHelper.getInstance().initWithTimeLine(allFeeds);
            }
        }else if (commandKey.equals("COMMAND_KEY_LEAVE")) {
            // One reply per conversation left (the timeline can leave several at once).
            if (data != null && data.size() >= 1) {
                resynchronizeTimeLines();
            } else {
                NotificationHelper.getInstance().toastNotify(getID("string", "cannotexecutechatcommand"));
            }
        } else if (commandKey.equals("COMMAND_KEY_ALL_READ")) {
            // Marking all as read is followed by a resync, and the tab badges are rebuilt from the
            // current counts.
            if (data != null && data.size() == 1) {
                resynchronizeTimeLines();
                rebuildTabIcons(mViewPager.getCurrentItem());
            } else {
                NotificationHelper.getInstance().toastNotify(getID("string", "cannotexecutechatcommand"));
            }
        } else if (commandKey.equals("COMMAND_KEY_FAVORITES")) {
            // Favorites replies and add-favorite replies are handled the same way: the favorites
            // are stored and all three pages refresh.
            if (data != null && data.size() == 1) {
                ConversationHelper.getInstance().synchronizeFavorites(data.get(0));
                refreshApp();
            } else {
                NotificationHelper.getInstance().toastNotify(getID("string", "cannotexecutechatcommand"));
            }
        }
        else if (commandKey.equals("COMMAND_KEY_ADD_FAVORITES")) {
            if (data != null && data.size() == 1) {
                ConversationHelper.getInstance().synchronizeFavorites(data.get(0));
                refreshApp();
            } else {
                NotificationHelper.getInstance().toastNotify(getID("string", "cannotexecutechatcommand"));
            }
        } else if (commandKey.equals("COMMAND_KEY_OPEN")) {
            // Only the first element is used, trimmed. A reply starting with "error" is dropped
            // silently, without the toast shown for an empty reply.
            if (data != null && data.size() != 0) {
                String cid = data.get(0).trim();
                if (!cid.startsWith("error")) {
                    try {

                        AUIConversation auiConversation = ChatModelHelper.getInstance().getAUIConversation(cid);
                        if (auiConversation != null) {
                            if (auiConversation instanceof UIChannel) {
                                intent = new Intent(this, ChatGroupDialogActivity.class);
                            } else if (auiConversation instanceof UIChat) {
                                intent = new Intent(this, ChatDialogActivity.class);
                            } else if (auiConversation instanceof UIUCaaSChat) {
                                intent = new Intent(this, ChatUCaaSDialogActivity.class);
                            } else if (auiConversation instanceof UIUCaaSTextEnabled) {
                                intent = new Intent(this, ChatUCaaSDialogActivity.class);
                            } else if (auiConversation instanceof UIUCaaSSharedChat) {
                                intent = new Intent(this, ChatUCaaSDialogActivity.class);
                            } else {
                                return;
                            }
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("ConversationID", cid);
                            this.startActivity(intent);
                            ConversationHelper.getInstance().openConversation(cid);
                        } else {
                            // A UCaaS id containing "@" opens the UCaaS dialog even when the chat
                            // model has no conversation for it yet.
                            if (UCaaSHelper.getInstance().isLoggedInUCaaS() && cid.contains("@")){
                                intent = new Intent(this, ChatUCaaSDialogActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("ConversationID", cid);
                                this.startActivity(intent);
                                ConversationHelper.getInstance().openConversation(cid);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                NotificationHelper.getInstance().toastNotify(getID("string", "cannotexecutechatcommand"));
            }
        }
    }

    @Override
    public void finishPersonnalContacts() {

    }

    @Override
    public void updateFromPersonnalContacts(Object object) {
    }

    /**
     * Sets the three tab icons for the selected tab, using "on" artwork for the selected tab and
     * "off" for the others, and refreshes the timeline and favorites badges. Values outside 0 to 2
     * change nothing. It runs on the UI thread, so command replies can call it.
     */
    private void rebuildTabIcons(final int tabToRebuild) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (tabToRebuild == 0) {

                    ImageView icon = mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.icon_timeLine);
                    icon.setImageDrawable(getDrawable(R.drawable.ic_cytanex_hub_icon));
                    TextView tv = mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.new_notifications);
                    // A badge shows the unread count when it is above zero and is hidden
                    // otherwise. Example: 3 unread timeline items show "3".
                    if (ConversationHelper.getInstance().getUnreadTimeLineCount() > 0) {
                        tv.setVisibility(View.VISIBLE);
                        tv.setText("" + ConversationHelper.getInstance().getUnreadTimeLineCount());
                    } else {
                        tv.setVisibility(View.INVISIBLE);
                    }

                    icon = mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.icon_timeLine);
                    icon.setImageDrawable(getDrawable(R.drawable.ic_cytanex_star_icon_off));
                    tv = mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.new_notifications);
                    if (ConversationHelper.getInstance().getUnreadFavoriteCount() > 0) {
                        tv.setVisibility(View.VISIBLE);
                        tv.setText("" + ConversationHelper.getInstance().getUnreadFavoriteCount());
                    } else {
                        tv.setVisibility(View.INVISIBLE);
                    }

                    icon = mTabLayout.getTabAt(2).getCustomView().findViewById(R.id.icon_timeLine);
                    icon.setImageDrawable(getDrawable(R.drawable.ic_cytanex_contacts_icon_off));

                } else if (tabToRebuild == 1) {

                    ImageView icon = mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.icon_timeLine);
                    icon.setImageDrawable(getDrawable(R.drawable.ic_cytanex_hub_icon_off));
                    TextView tv = mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.new_notifications);
                    if (ConversationHelper.getInstance().getUnreadTimeLineCount() > 0) {
                        tv.setVisibility(View.VISIBLE);
                        tv.setText("" + ConversationHelper.getInstance().getUnreadTimeLineCount());
                    } else {
                        tv.setVisibility(View.INVISIBLE);
                    }

                    icon = mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.icon_timeLine);
                    icon.setImageDrawable(getDrawable(R.drawable.ic_cytanex_star_icon));
                    tv = mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.new_notifications);
                    if (ConversationHelper.getInstance().getUnreadFavoriteCount() > 0) {
                        tv.setVisibility(View.VISIBLE);
                        tv.setText("" + ConversationHelper.getInstance().getUnreadFavoriteCount());
                    } else {
                        tv.setVisibility(View.INVISIBLE);
                    }

                    icon = mTabLayout.getTabAt(2).getCustomView().findViewById(R.id.icon_timeLine);
                    icon.setImageDrawable(getDrawable(R.drawable.ic_cytanex_contacts_icon_off));

                } else if (tabToRebuild == 2) {

                    ImageView icon = mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.icon_timeLine);
                    icon.setImageDrawable(getDrawable(R.drawable.ic_cytanex_hub_icon_off));
                    TextView tv = mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.new_notifications);
                    if (ConversationHelper.getInstance().getUnreadTimeLineCount() > 0) {
                        tv.setVisibility(View.VISIBLE);
                        tv.setText("" + ConversationHelper.getInstance().getUnreadTimeLineCount());
                    } else {
                        tv.setVisibility(View.INVISIBLE);
                    }

                    icon = mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.icon_timeLine);
                    icon.setImageDrawable(getDrawable(R.drawable.ic_cytanex_star_icon_off));
                    tv = mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.new_notifications);
                    if (ConversationHelper.getInstance().getUnreadFavoriteCount() > 0) {
                        tv.setVisibility(View.VISIBLE);
                        tv.setText("" + ConversationHelper.getInstance().getUnreadFavoriteCount());
                    } else {
                        tv.setVisibility(View.INVISIBLE);
                    }

                    icon = mTabLayout.getTabAt(2).getCustomView().findViewById(R.id.icon_timeLine);
                    icon.setImageDrawable(getDrawable(R.drawable.ic_cytanex_contacts_icon));

                }
            }
        });
    }

    /**
     * Inflates the custom view of each tab and fills the two badges. onCreate calls it only with
     * 0. Later highlighting is handled by rebuildTabIcons, which swaps drawables inside these
     * views.
     */
    private void createTabIcons(int tabToHilight) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (tabToHilight == 0) {
            // Inflating with a null parent is allowed here because the result is attached through
            // setCustomView.
            View viewTimeline = inflater.inflate(R.layout.timeline_on, null);
            mTabLayout.getTabAt(0).setCustomView(viewTimeline);
            TextView tv = (TextView) mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.new_notifications);
            if (ConversationHelper.getInstance().getUnreadTimeLineCount() > 0) {
                tv.setVisibility(View.VISIBLE);
                tv.setText("" + ConversationHelper.getInstance().getUnreadTimeLineCount());
            } else {
                tv.setVisibility(View.INVISIBLE);
            }

            View viewFav = inflater.inflate(R.layout.favorite_off, null);
            mTabLayout.getTabAt(1).setCustomView(viewFav);
            tv = (TextView) mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.new_notifications);
            if (ConversationHelper.getInstance().getUnreadFavoriteCount() > 0) {
                tv.setVisibility(View.VISIBLE);
                tv.setText("" + ConversationHelper.getInstance().getUnreadFavoriteCount());
            } else {
                tv.setVisibility(View.INVISIBLE);
            }

            View viewCL = inflater.inflate(R.layout.contacts_on, null);
            mTabLayout.getTabAt(2).setCustomView(viewCL);
        } else if (tabToHilight == 1) {
            View viewTimeline = inflater.inflate(R.layout.timeline_off, null);
            mTabLayout.getTabAt(0).setCustomView(viewTimeline);
            TextView tv = (TextView) mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.new_notifications);
            if (ConversationHelper.getInstance().getUnreadTimeLineCount() > 0) {
                tv.setVisibility(View.VISIBLE);
                tv.setText("" + ConversationHelper.getInstance().getUnreadTimeLineCount());
            } else {
                tv.setVisibility(View.INVISIBLE);
            }

            View viewFav = inflater.inflate(R.layout.favorite_on, null);
            mTabLayout.getTabAt(1).setCustomView(viewFav);
            tv = (TextView) mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.new_notifications);
            if (ConversationHelper.getInstance().getUnreadFavoriteCount() > 0) {
                tv.setVisibility(View.VISIBLE);
                tv.setText("" + ConversationHelper.getInstance().getUnreadFavoriteCount());
            } else {
                tv.setVisibility(View.INVISIBLE);
            }

            View viewCL = inflater.inflate(R.layout.contacts_on, null);
            mTabLayout.getTabAt(2).setCustomView(viewCL);
        } else if (tabToHilight == 2) {
            View viewTimeline = inflater.inflate(R.layout.timeline_off, null);
            mTabLayout.getTabAt(0).setCustomView(viewTimeline);
            TextView tv = (TextView) mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.new_notifications);
            if (ConversationHelper.getInstance().getUnreadTimeLineCount() > 0) {
                tv.setVisibility(View.VISIBLE);
                tv.setText("" + ConversationHelper.getInstance().getUnreadTimeLineCount());
            } else {
                tv.setVisibility(View.INVISIBLE);
            }
            View viewFav = inflater.inflate(R.layout.favorite_off, null);
            mTabLayout.getTabAt(1).setCustomView(viewFav);
            tv = (TextView) mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.new_notifications);
            if (ConversationHelper.getInstance().getUnreadFavoriteCount() > 0) {
                tv.setVisibility(View.VISIBLE);
                tv.setText("" + ConversationHelper.getInstance().getUnreadFavoriteCount());
            } else {
                tv.setVisibility(View.INVISIBLE);
            }

            View viewCL = inflater.inflate(R.layout.contacts_on, null);
            mTabLayout.getTabAt(2).setCustomView(viewCL);
        }
    }

    /**
     * Returns the active network from the connectivity service, which is null when no network is
     * active.
     */
    @Override
    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Any refresh request, whatever its task value, resyncs the timeline and the favorites.
     */
    @Override
    public void refreshMe(String task) {
        resynchronizeTimeLines();
        synchronizeFavorites();
    }

    @Override
    public void finishContacts() {
    }

    /**
     * The null checks cover contact results that arrive before the adapter is ready; afterwards
     * all three pages are refreshed.
     */
    @Override
    public void updateFromContacts(String commandKey, Object object) {
        if (mMainTabFragmentPageAdapter != null && mMainTabFragmentPageAdapter.getItem(0) != null) {
            ((TimeLineActivity) mMainTabFragmentPageAdapter.getItem(0)).refreshActivity();
            ((FavoriteContactsActivity) mMainTabFragmentPageAdapter.getItem(1)).refreshActivity();
            refreshContacts();
        }
    }

    /**
     * Runs after a user-properties load. On success it refreshes the header picture when the
     * reported number equals the stored "mynumber". In UCaaS mode it always refreshes both the
     * picture and the drawer. It then refreshes all pages. A null or false result changes nothing.
     */
    @Override
    public void updateFromUserProperties(Boolean success, String myNumber) {

        String sipNumber = PreferenceHelper.getInstance().getStringPreference("mynumber", null);
        if ((success != null && success)) {
            if (sipNumber != null && sipNumber.equals(myNumber)) {
                refreshContactPicture();
            }

            if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
                refreshContactPicture();
                refreshNavigationDrawer();
            }

            ((TimeLineActivity) mMainTabFragmentPageAdapter.getItem(0)).refreshActivity();
            ((FavoriteContactsActivity) mMainTabFragmentPageAdapter.getItem(1)).refreshActivity();
            refreshContacts();
        }
    }

    /**
     * The timeline is resynced whatever the success value or conversation id.
     */
    @Override
    public void updateFromConvProperties(Boolean success, String convId) {
        synchronizeTimeLines();
    }

    /**
     * Applies a newly chosen number context. It closes the drawer and, for UCaaS logins, requests
     * that context's timeline, updates the title and icon, and reloads the three drawer lists. It
     * expects buildNavigationDrawer to have created the adapters.
     */
    public void updateCurrentPhoneNumerContext() {
        mDrawerLayout.closeDrawer(Gravity.LEFT);
        if (UCaaSHelper.getInstance().isLoggedInUCaaS()) {
            synchronizeTimeLines();
            ((TextView) findViewById(R.id.toolbar_title)).setText(UCaaSHelper.getInstance().getCurrentPhoneNumberContext().getName());
            int idRessource = UCaaSHelper.getInstance().getMediumIconID(UCaaSHelper.getInstance().getLocalPhoneNumberContext().getIconName());
            mIconContextImageView.setImageDrawable(getDrawable(idRessource));
            // Each list is detached (adapter and layout manager set to null) before its adapter
            // takes the new values, then reattached with the same manager, so the list rebinds
            // from scratch.
            mListDirectLines.setAdapter(null);
            mListDirectLines.setLayoutManager(null);
            mDirectPhoneNumberContextAdapter.updateValues(UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getMyPhoneNumbers());
            mListDirectLines.setLayoutManager(mListDirectLinesLLMgr);
            mListDirectLines.setAdapter(mDirectPhoneNumberContextAdapter);
            mDirectPhoneNumberContextAdapter.notifyDataSetChanged();

            mListSharedLines.setAdapter(null);
            mListSharedLines.setLayoutManager(null);
            mSharedPhoneNumberContextAdapter.updateValues(UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getSharedNumbers());
            mListSharedLines.setAdapter(mSharedPhoneNumberContextAdapter);
            mListSharedLines.setLayoutManager(mListSharedLinesLLMgr);
            mSharedPhoneNumberContextAdapter.notifyDataSetChanged();

            mListSMSLines.setAdapter(null);
            mListSMSLines.setLayoutManager(null);
            mSharedSMSLinesContextAdapter.updateValues(UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getTextEnabledNumbers());
            mListSMSLines.setAdapter(mSharedSMSLinesContextAdapter);
            mListSMSLines.setLayoutManager(mListSMSLinesLLMgr);
            mSharedSMSLinesContextAdapter.notifyDataSetChanged();

        }
    }





    /**
     * Watches the contacts provider and clears the contacts cache held by ContactsHelper whenever
     * contacts change. It is registered in onCreate and unregistered in onDestroy.
     */
    class ContactsContentObserver extends ContentObserver {

        public ContactsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

        }

        /**
         * The cache is reset in the two-argument form; the one-argument form only calls its
         * superclass.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            ContactsHelper.getInstance().resetCache(NGMainTabActivity.this);

        }

        /**
         * Returning true means self-change notifications are delivered as well.
         */
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    }

    /**
     * Shows a centered, dimmed panel with one clickable text view. The passed listener is
     * responsible for removing the panel. The view is stored in mPopupView so onDestroy can remove
     * it if it is still shown.
     */
    private void displayPopupSingleChoice(int layout, int txtViewID, View.OnClickListener onClic) {
        final WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater minflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = minflater.inflate(layout, null);
        final long showPopupTS = System.currentTimeMillis();

        TextView txtPopUpOneChoice = popupView.findViewById(txtViewID);
        txtPopUpOneChoice.setOnClickListener(onClic);

        // An application panel sized to its content; the translucent pixel format lets rounded or
        // transparent layouts show correctly.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                0,
                PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.CENTER;

        // The dim flag darkens whatever is behind the popup, and an amount of 0.5 halves its
        // brightness.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.5f;
        mWindowManager.addView(popupView, layoutParams);
        mPopupView = popupView;
    }

    /**
     * The same panel as above, with two clickable text views, each with its own listener.
     */
    private void displayPopupSingleChoice(int layout, int txtViewID1, View.OnClickListener onClic1, int txtViewID2, View.OnClickListener onClic2) {

        final WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater minflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = minflater.inflate(layout, null);
        final long showPopupTS = System.currentTimeMillis();

        TextView txtPopUpOneChoice = popupView.findViewById(txtViewID1);
        txtPopUpOneChoice.setOnClickListener(onClic1);

        TextView txtPopUpTwoChoicesLater = popupView.findViewById(txtViewID2);
        txtPopUpTwoChoicesLater.setOnClickListener(onClic2);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                0,
                PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.CENTER;

        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.5f;
        mWindowManager.addView(popupView, layoutParams);
        mPopupView = popupView;
    }

    /**
     * Only records the request; the drawer actually opens at the end of the next onResume.
     */
    public void setShouldDisplayDrawer(boolean state) {
        mShouldDisplayDrawer = state;
    }

    /**
     * Opens the drawer only when the layout exists, makes the navigation view visible first, and
     * clears the pending request.
     */
    public void displayDrawer() {
        if (mDrawerLayout != null) {
            mNavigationView.setVisibility(View.VISIBLE);
            mDrawerLayout.openDrawer(Gravity.LEFT);
            mShouldDisplayDrawer = false;
        }
    }

    /**
     * Shows the add-number popup. Both buttons report how many seconds the popup was shown and
     * remove it; "now" also opens ProfileActivity. The view is stored so onDestroy removes it if
     * no button was pressed.
     */
    private void displayOPNPopup() {
        final WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater minflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = minflater.inflate(R.layout.popup_addopn, null);
        final long showPopupTS = System.currentTimeMillis();

        TextView txtPopUpOneChoice = popupView.findViewById(R.id.add_opn_later);
        txtPopUpOneChoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whole seconds since the popup appeared, computed with the same integer division
                // as in finishOnBoarding.
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "popup addCellPhoneNumber later " + (int) (System.currentTimeMillis() - showPopupTS) / 1000);
                final WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                mWindowManager.removeView(popupView);
            }
        });

        TextView txtPopUpTwoChoicesLater = popupView.findViewById(R.id.add_opn_now);
        txtPopUpTwoChoicesLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // NEW_TASK is set because this listener starts the activity through the outer
                // instance.
                PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "popup addCellPhoneNumber addNow " + (int) (System.currentTimeMillis() - showPopupTS) / 1000);
                Intent intent = new Intent(NGMainTabActivity.this, ProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                NGMainTabActivity.this.startActivity(intent);
                final WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                mWindowManager.removeView(popupView);
            }
        });

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                0,
                PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.CENTER;

        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.5f;
        mWindowManager.addView(popupView, layoutParams);
        mPopupView = popupView;
    }
}
