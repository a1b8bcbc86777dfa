/*
 * Shows the voicemail greetings of one phone number context, chosen by the id in the launching
 * intent, and lets the user play each greeting or open VoicemailRecordActivity to replace it.
 * onCreate picks a direct-line or shared-line layout, binds the views and installs the click
 * listeners. On every resume the greetings are requested again, and refreshValues fills in the
 * name, the formatted number and each greeting's length, read from the local .wav files. Playback
 * goes through two lazily created player holders: one for the after-hours greeting and one shared
 * by the not-available or can't-answer greeting. Starting one holder resets the other, and each
 * holder reports to an inner listener that swaps the play and stop icons. onStop resets any
 * playing holder and clears the initialized flags, so the next play click builds a new holder.
 */
package com.cytanex.android.softphone;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.cytanex.R;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.UserHelper;
import com.cytanex.android.softphone.chat.PlaybackInfoListener;
import com.cytanex.android.softphone.ucaas.ELineType;
import com.cytanex.android.softphone.ucaas.EVoicemailGreetingsType;
import com.cytanex.android.softphone.ucaas.PhoneNumberContext;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.softphone.ucaas.UCaaSMediaPlayerHolder;
import com.cytanex.android.softphone.ucaas.UCaaSPlayerAdapter;
import com.cytanex.android.util.RBBUtils;

import java.io.File;

public class VoicemailGreetingsActivity extends AppCompatActivity {

    protected File mUserPicture;
    protected File mCurrUserPicture;
    protected TextView mNAGreetingsDurationTextView;
    protected TextView mCAGreetingsDurationTextView;
    protected TextView mAHGreetingsDurationTextView;
    protected TextView mNAGreetingsChangeTextView;
    protected ImageView mCAGreetingsPlayImageView;
    protected TextView mCAGreetingsChangeTextView;
    protected ImageView mNAGreetingsPlayImageView;
    protected ImageView mAHGreetingsPlayImageView;
    protected TextView mAHGreetingsChangeTextView;
    protected TextView mPhoneNumberLabel;
    protected TextView mPhoneNumber;
    protected TextView mPhoneNumberLabelCompany;
    /**
     * Set in onCreate, and every later method dereferences it without a null check. This relies on
     * onCreate finishing the activity whenever the lookup fails.
     */
    private PhoneNumberContext mPhoneNumberContext;
    protected CardView mLineCardView;
    protected ImageView mLineIcon;
    /**
     * One field serves the not-available row on both layouts, because only one of the CA or NA
     * play buttons is bound for a given line type.
     */
    private UCaaSPlayerAdapter mNACurrentPlayerAdapter = null;
    private UCaaSPlayerAdapter mAHPlayerAdapter = null;
    protected static final int RECORDER_BPP = 16;
    protected static final int RECORDER_SAMPLERATE = 16000;
    protected static final int BYTE_RATE = 32000;
    /**
     * These are true once the matching holder has been created and loaded. onStop sets them back
     * to false, so the next click loads the media again.
     */
    boolean naAdapterInitialized = false;
    boolean ahAdapterInitialized = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the soft keyboard if some view still holds focus, for example when returning from
        // another screen.
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        // Requests the greetings again on each resume, so a greeting recorded in
        // VoicemailRecordActivity can show up. refreshValues then reads the durations from
        // whatever files are in the folder at that moment.
        loadUCaaSDatas();
        refreshValues();

    }

    @Override
    protected void onStop() {
        super.onStop();

        ahAdapterInitialized = false;
        naAdapterInitialized = false;

        // Only a holder that is playing is reset. Together with the cleared flags, this means the
        // next play click starts from a newly created holder.
        if (mAHPlayerAdapter != null && mAHPlayerAdapter.isPlaying())
            mAHPlayerAdapter.reset();
        if (mNACurrentPlayerAdapter != null && mNACurrentPlayerAdapter.isPlaying())
            mNACurrentPlayerAdapter.reset();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String phoneContextId = getIntent().getStringExtra("PHONECONTEXTID_INTENT");
        if (phoneContextId == null)
        {
            // finish() does not stop onCreate by itself. The return is needed, or the code below
            // would run with a null id.
            finish();
            return;
        }

        mPhoneNumberContext = UCaaSHelper.getInstance().getPhoneNumberContext(phoneContextId);
        if ( mPhoneNumberContext == null)
        {
            finish();
            return;
        }

        // A direct line gets the "_dl" layout and every other type gets the "_sl" layout.
        // Whichever layout is loaded must contain the ids looked up below, since their results are
        // used without null checks.
        if (UCaaSHelper.getInstance().getLineType(mPhoneNumberContext) == ELineType.DIRECT_LINE)
            setContentView(getID("layout","voicemail_greetings_dl"));
        else
            setContentView(getID("layout","voicemail_greetings_sl"));



        // If the toolbar setup fails, for example because a layout has no toolbar, the stack trace
        // is printed and the screen stays usable without an action bar.
        try
        {

            Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
            toolbar.setTitleTextAppearance(this, R.style.RobotoMediumTextAppearance);
            toolbar.setTitleTextColor(getResources().getColor(R.color.white));
            toolbar.setTitle(getString(R.string.title_voicemail_greeting));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Drawable drawable = getResources().getDrawable(R.drawable.ico_back_arrow_white);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        mLineCardView = (CardView) findViewById(R.id.line_cardView);
        mLineIcon = (ImageView) findViewById(R.id.line_icon);
        mLineIcon.setImageDrawable(getDrawable(UCaaSHelper.getInstance().getMediumIconID(mPhoneNumberContext.getIconName())));
        mPhoneNumberLabel = (TextView) findViewById(R.id.phoneNumberLabelName);
        mPhoneNumberLabelCompany = (TextView) findViewById(R.id.phoneNumberLabelCompany);
        mPhoneNumberLabelCompany.setText(UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getCompanyName());
        mPhoneNumber = (TextView) findViewById(R.id.phoneNumber);
        mCurrUserPicture = UserHelper.getInstance().getMyLocalPic(VoicemailGreetingsActivity.this);

        mAHGreetingsPlayImageView = (ImageView) findViewById(R.id.after_hours_greetings_play);
        mAHGreetingsPlayImageView.setOnClickListener(new View.OnClickListener() {
            boolean isPlaying = false;
            @Override
            public void onClick(View v) {

                // The holder is created on the first click only, with its listener attached before
                // the media is loaded.
                if (!ahAdapterInitialized)
                {
                    // Only this file's name reaches loadMedia, together with the phone number
                    // context.
                    File audioFile = new File(mPhoneNumberContext.getPhoneNumberContextFolder() + File.separator + "OutOfAvailableHours_voicemail.wav");

                    mAHPlayerAdapter = new UCaaSMediaPlayerHolder(VoicemailGreetingsActivity.this);
                    ((UCaaSMediaPlayerHolder) mAHPlayerAdapter).setPlaybackInfoListener(new PlaybackAHListener());
                    mAHPlayerAdapter.loadMedia(mPhoneNumberContext, audioFile.getName());
                    ahAdapterInitialized = true;
                }

                // Resets the other greeting if it is playing, so at most one greeting plays at a
                // time.
                if (mNACurrentPlayerAdapter != null && mNACurrentPlayerAdapter.isPlaying())
                    mNACurrentPlayerAdapter.reset();

                // The player's own state decides, so a finished or reset playback starts again.
                if (!mAHPlayerAdapter.isPlaying())
                {
                    isPlaying = true;
                    VoicemailGreetingsActivity.this.mAHPlayerAdapter.play();
                }
                else
                {
                    isPlaying = false;
                    VoicemailGreetingsActivity.this.mAHPlayerAdapter.reset();
                }
            }
        });

        mAHGreetingsChangeTextView = (TextView) findViewById(R.id.after_hours_greetings_change);
        mAHGreetingsDurationTextView = (TextView) findViewById(R.id.after_hours_greetings_duration);

        // The not-available row is bound to different fields, listeners and greeting types
        // depending on the line type. A direct line uses the CA fields and CANT_ANSWER, and a
        // shared line uses the NA fields and NOT_AVAILABLE. A line of any other type gets no
        // listener on that row.
        if (UCaaSHelper.getInstance().getLineType(mPhoneNumberContext) == ELineType.DIRECT_LINE)
        {
            mCAGreetingsPlayImageView = (ImageView) findViewById(R.id.not_available_greetings_play);
            mCAGreetingsPlayImageView.setOnClickListener(new View.OnClickListener() {
                boolean isPlaying = false;
                @Override
                public void onClick(View v) {

                    if (!naAdapterInitialized)
                    {
                        File audioFile = new File(mPhoneNumberContext.getPhoneNumberContextFolder() + File.separator + "AvailableHours_voicemail.wav");

                        mNACurrentPlayerAdapter = new UCaaSMediaPlayerHolder(VoicemailGreetingsActivity.this);
                        ((UCaaSMediaPlayerHolder) mNACurrentPlayerAdapter).setPlaybackInfoListener(new PlaybackCAListener());
                        mNACurrentPlayerAdapter.loadMedia(mPhoneNumberContext, audioFile.getName());
                        naAdapterInitialized = true;
                    }

                    if (mAHPlayerAdapter != null && mAHPlayerAdapter.isPlaying())
                        mAHPlayerAdapter.reset();

                    if (!mNACurrentPlayerAdapter.isPlaying())
                    {
                        isPlaying = true;
                        mNACurrentPlayerAdapter.play();
                    }
                    else
                    {
                        isPlaying = false;
                        mNACurrentPlayerAdapter.reset();
                    }
                }
            });

            mCAGreetingsChangeTextView = (TextView) findViewById(R.id.not_avail_greetings_change);
            mCAGreetingsDurationTextView = (TextView) findViewById(R.id.not_avail_greetings_duration);
            mCAGreetingsChangeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(VoicemailGreetingsActivity.this, VoicemailRecordActivity.class);
                    // The number is sent under the same extra key that onCreate reads here, so the
                    // record screen looks up the same context.
                    i.putExtra("PHONECONTEXTID_INTENT", mPhoneNumberContext.getNumber());
                    i.putExtra("VOICEMAIL_TYPE_INTENT", EVoicemailGreetingsType.CANT_ANSWER.toString());
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            });
        }
        else if (UCaaSHelper.getInstance().getLineType(mPhoneNumberContext) == ELineType.SHARED_LINE)
        {
            mNAGreetingsPlayImageView = (ImageView) findViewById(R.id.not_available_greetings_play);
            mNAGreetingsPlayImageView.setOnClickListener(new View.OnClickListener() {
                MediaPlayer mp;
                boolean isPlaying = false;
                @Override
                public void onClick(View v) {
                    if (!naAdapterInitialized)
                    {
                        File audioFile = new File(mPhoneNumberContext.getPhoneNumberContextFolder() + File.separator + "AvailableHours_voicemail.wav");

                        mNACurrentPlayerAdapter = new UCaaSMediaPlayerHolder(VoicemailGreetingsActivity.this);
                        ((UCaaSMediaPlayerHolder) mNACurrentPlayerAdapter).setPlaybackInfoListener(new PlaybackNAListener());
                        mNACurrentPlayerAdapter.loadMedia(mPhoneNumberContext, audioFile.getName());
                        naAdapterInitialized = true;
                    }


                    if (mAHPlayerAdapter != null && mAHPlayerAdapter.isPlaying())
                        mAHPlayerAdapter.reset();

                    if (!mNACurrentPlayerAdapter.isPlaying()) {
                        isPlaying= true;
                        mNACurrentPlayerAdapter.play();

                    }
                    else
                    {
                        isPlaying= false;
                        mNACurrentPlayerAdapter.reset();
                    }
                }
            });

            mNAGreetingsChangeTextView = (TextView) findViewById(R.id.not_avail_greetings_change);
            mNAGreetingsDurationTextView = (TextView) findViewById(R.id.not_avail_greetings_duration);
            mNAGreetingsChangeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(VoicemailGreetingsActivity.this, VoicemailRecordActivity.class);
                    i.putExtra("PHONECONTEXTID_INTENT", mPhoneNumberContext.getNumber());
                    i.putExtra("VOICEMAIL_TYPE_INTENT", EVoicemailGreetingsType.NOT_AVAILABLE.toString());
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            });
        }

        // The after-hours row exists on both layouts, so its change button is bound whatever the
        // line type.
        mAHGreetingsChangeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(VoicemailGreetingsActivity.this, VoicemailRecordActivity.class);
                i.putExtra("PHONECONTEXTID_INTENT", mPhoneNumberContext.getNumber());
                i.putExtra("VOICEMAIL_TYPE_INTENT", EVoicemailGreetingsType.AFTER_HOURS.toString());
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });


        refreshValues();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home indicator set up on the toolbar acts as the back key.
        if(item.getItemId()== android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks up a resource id by type and name, e.g. getID("layout",
     * "voicemail_greetings_dl"). Returns 0 when no such resource exists.
     */
    public int getID(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    /***
     * Requests both voicemail greetings of the current phone number.
     */
    private void loadUCaaSDatas()
    {
        // These base names must stay in step with the .wav names used by the play handlers and
        // refreshValues. The not-available greeting is stored as AvailableHours and the
        // after-hours greeting as OutOfAvailableHours.
        UCaaSHelper.getInstance().getVoiceMailGreeting(mPhoneNumberContext.getPhoneNumberContextFolder(), mPhoneNumberContext,  "AvailableHours_voicemail"); // Not available
        UCaaSHelper.getInstance().getVoiceMailGreeting(mPhoneNumberContext.getPhoneNumberContextFolder(), mPhoneNumberContext, "OutOfAvailableHours_voicemail"); // After hours
    }

    /**
     * Fills the name, the formatted number and the greeting durations. It is called from onCreate
     * and again from every onResume.
     */
    public void refreshValues()
    {
        mPhoneNumberLabel.setText(mPhoneNumberContext.getName());
        mPhoneNumber.setText(RBBUtils.formatPhoneNumber(mPhoneNumberContext.getNumber()));



        // Each duration is read in its own try: a greeting file that is missing or gives no
        // duration (parseInt throws on null) leaves only its own duration with its previous text.
        File mNAGreetingsChangeFile = new File(mPhoneNumberContext.getPhoneNumberContextFolder() + File.separator + "AvailableHours_voicemail.wav");
        File mAHGreetingsChangeFile = new File(mPhoneNumberContext.getPhoneNumberContextFolder() + File.separator + "OutOfAvailableHours_voicemail.wav");
        // The after-hours duration is read first, with its own retriever. That retriever is
        // released in the finally block before the second retriever is created.
        Uri audioUri = Uri.parse(mAHGreetingsChangeFile.getPath());
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        String durationStr;
        int millSecond;
        try {
            mmr.setDataSource(LifeCycleHelper.getInstance().getAppContext(), audioUri);
            durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // METADATA_KEY_DURATION is in milliseconds. The integer division below truncates to
            // whole seconds, so 65400 ms gives 65 and then "01:05".
            millSecond = Integer.parseInt(durationStr);

            mAHGreetingsDurationTextView.setText(computePosition(millSecond / 1000));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseRetriever(mmr);
        }

        try {
            // The direct-line and other branches read the same not-available file. They differ
            // only in which duration view receives the text.
            if (UCaaSHelper.getInstance().getLineType(mPhoneNumberContext) == ELineType.DIRECT_LINE)
            {
                audioUri = Uri.parse(mNAGreetingsChangeFile.getPath());
                // A new retriever is needed because the first one was released in the finally
                // block above. If an exception is thrown before this line, that released retriever
                // is the one released again below.
                mmr = new MediaMetadataRetriever();
                mmr.setDataSource(LifeCycleHelper.getInstance().getAppContext(), audioUri);
                durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                millSecond = Integer.parseInt(durationStr);
                mCAGreetingsDurationTextView.setText(computePosition(millSecond / 1000));
            }
            else
            {
                audioUri = Uri.parse(mNAGreetingsChangeFile.getPath());
                mmr = new MediaMetadataRetriever();
                mmr.setDataSource(LifeCycleHelper.getInstance().getAppContext(), audioUri);
                durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                millSecond = Integer.parseInt(durationStr);
                mNAGreetingsDurationTextView.setText(computePosition(millSecond / 1000));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseRetriever(mmr);
        }
    }

    /**
     * Since Android 10, release() is declared to throw, so it is caught here. This keeps the
     * finally blocks in refreshValues from throwing.
     */
    private void releaseRetriever(MediaMetadataRetriever retriever)
    {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats whole seconds as two-digit minutes and seconds. For example, 125 gives "02:05".
     * Minutes are not capped, so 3725 gives "62:05".
     */
    private String computePosition(int position)
    {
        int minutes = position / 60;
        int seconds =  position % 60;
        String sMinutes = String.format("%02d", minutes);
        String sSeconds = String.format("%02d", seconds);
        String sPosition = sMinutes + ":" + sSeconds;
        return sPosition;
    }

    /**
     * Attached only by the shared-line play button. It drives mNAGreetingsPlayImageView, which is
     * bound only on that layout.
     */
    public class PlaybackNAListener extends PlaybackInfoListener
    {
        @Override
        public void onDurationChanged(int duration)
        {

        }

        @Override
        public void onPositionChanged(int position)
        {
        }

        @Override
        public void onStateChanged(@State int state)
        {

            // State 0 shows the stop icon, every other state the play icon
            if (state == State.PLAYING)
            {
                mNAGreetingsPlayImageView.setImageDrawable(getDrawable(R.drawable.ic_voicemail_greetings_stop));
            }
            else
                mNAGreetingsPlayImageView.setImageDrawable(getDrawable(R.drawable.ic_voicemail_greetings_play));
        }

        @Override
        public void onPlaybackCompleted()
        {
            // Resetting the holder after completion makes isPlaying() false, so the next click on
            // the button starts the greeting again.
            mNACurrentPlayerAdapter.reset();
            mNAGreetingsPlayImageView.setImageDrawable(getDrawable(R.drawable.ic_voicemail_greetings_play));
        }

        @Override
        public void onLogUpdated(String message)
        {
        }
    }

    /**
     * Attached only by the direct-line play button. It shares mNACurrentPlayerAdapter with the
     * shared-line path but updates the CA play button.
     */
    public class PlaybackCAListener extends PlaybackInfoListener
    {
        @Override
        public void onDurationChanged(int duration)
        {

        }

        @Override
        public void onPositionChanged(int position)
        {
        }

        @Override
        public void onStateChanged(@State int state)
        {

            // State 0 shows the stop icon, every other state the play icon
            if (state == State.PLAYING)
            {
                mCAGreetingsPlayImageView.setImageDrawable(getDrawable(R.drawable.ic_voicemail_greetings_stop));
            }
            else
                mCAGreetingsPlayImageView.setImageDrawable(getDrawable(R.drawable.ic_voicemail_greetings_play));
        }

        @Override
        public void onPlaybackCompleted()
        {
            // This is the same shared holder as on the shared-line path. Resetting it lets the
            // next click replay the can't-answer greeting.
            mNACurrentPlayerAdapter.reset();
            mCAGreetingsPlayImageView.setImageDrawable(getDrawable(R.drawable.ic_voicemail_greetings_play));
        }

        @Override
        public void onLogUpdated(String message)
        {
        }
    }

    /**
     * Attached to the after-hours holder on both layouts. It updates the after-hours play button.
     */
    public class PlaybackAHListener extends PlaybackInfoListener
    {
        @Override
        public void onDurationChanged(int duration)
        {

        }

        @Override
        public void onPositionChanged(int position)
        {
        }

        @Override
        public void onStateChanged(@State int state)
        {
            // State 0 shows the stop icon, every other state the play icon
            if (state == State.PLAYING)
            {
                mAHGreetingsPlayImageView.setImageDrawable(getDrawable(R.drawable.ic_voicemail_greetings_stop));
            }
            else
                mAHGreetingsPlayImageView.setImageDrawable(getDrawable(R.drawable.ic_voicemail_greetings_play));
        }

        @Override
        public void onPlaybackCompleted()
        {
            // Reset on completion so the after-hours button starts playback again on its next
            // click, and the play icon is restored.
            mAHPlayerAdapter.reset();
            mAHGreetingsPlayImageView.setImageDrawable(getDrawable(R.drawable.ic_voicemail_greetings_play));
        }

        @Override
        public void onLogUpdated(String message)
        {
        }
    }

}
