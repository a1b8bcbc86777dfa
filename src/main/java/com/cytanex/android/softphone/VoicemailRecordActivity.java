/*
 * Lets the user record, play back, delete and upload a voicemail greeting for one phone-number
 * context. The record button is a toggle. startRecording runs a background thread that writes raw
 * 16 kHz, 16-bit mono PCM from the microphone into a file in the context's folder, and arms a
 * 59-second timer. stopRecording ends that thread's loop by clearing thSendVoice, then converts
 * the PCM into a temporary WAV file. mTempWavFile is the shared state that drives the screen: when
 * it is non-null, the player row, the delete button and the save menu item appear. The player is
 * built on the first play press, and PlaybackListener keeps the seek bar and time text in step
 * with it.
 */
package com.cytanex.android.softphone;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cytanex.R;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.NotificationHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.chat.PlaybackInfoListener;
import com.cytanex.android.softphone.ucaas.EVoicemailGreetingsType;
import com.cytanex.android.softphone.ucaas.PhoneNumberContext;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.softphone.ucaas.UCaaSMediaPlayerHolder;
import com.cytanex.android.softphone.ucaas.UCaaSPlayerAdapter;
import com.cytanex.android.util.RBBUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VoicemailRecordActivity extends AppCompatActivity {

    /**
     * Passed to requestPermissions from the record button; onRequestPermissionsResult ignores
     * results carrying any other code.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Built on the first play press and reused afterwards; adapterInitialized records that this
     * has happened, so the temp WAV is loaded only once.
     */
    private UCaaSPlayerAdapter mCurrentPlayerAdapter = null;
    boolean adapterInitialized = false;
    protected static final String TAG = "VoicemailRecordActivity";


    private PhoneNumberContext mPhoneNumberContext;
    private EVoicemailGreetingsType mEVoicemailGreetingsType;
    /**
     * Base name shared by the PCM capture file and the "_temp.wav" file. onCreate picks it from
     * the greeting type.
     */
    private String mVoicemailFileName;

    private LinearLayout mLayoutPlayer;
    protected CardView mLineCardView;
    protected ImageView mLineIcon;
    protected TextView mPhoneNumberLabel;
    protected TextView mPhoneNumberLabelCompany;
    protected TextView mPhoneNumber;

    protected SeekBar mSeekBarAudio;
    protected ImageView mPauseButton;
    protected ImageView mPlayButton;
    protected TextView mCurrAudioText;
    protected boolean isUserSeeking = false;
    protected ImageView mVoiceMailRecord;
    private TextView mTextViewPressTORecord;
    protected ImageView mDeleteRecord;
    /**
     * Mirrors the record button's icon. The click handler and the permission callback both read it
     * to decide whether to stop or start, then flip it.
     */
    protected boolean mRecording = false;

    protected boolean _isRecording = false;
    protected boolean _isReadyToSend = false;
    protected Timer timerRecordMax = null;
    protected boolean _timeoutAudioSend = false;
    protected AudioRecord record;
    protected int bufferSize = 0;
    protected String recorderBaseFile = null;
    protected long recorderDurationMSec = 0;
    protected boolean isRecording = false;
    protected final static int RECORDER_SAMPLERATE = 16000;
    protected final static int RECORDER_BPP = 16;
    /**
     * Bytes per second of capture: 16000 samples × 16 bits / 8 = 32000. It is written into the WAV
     * header as the byte rate.
     */
    protected final static int BYTE_RATE = RECORDER_SAMPLERATE * RECORDER_BPP / 8;
    protected Timer timerReadyToSend;
    /**
     * Time of the last accepted timeout, in milliseconds. The starting value of -1 lets the first
     * timeoutRecordAudio call through the 1500 ms debounce.
     */
    protected long _lastButtonPressed = -1;
    /**
     * The capture thread's handle, which also serves as its run flag. The thread loops only while
     * this field still points at itself, so setting it to null stops capture. startRecording
     * refuses to start while it is non-null.
     */
    protected Thread thSendVoice = null;
    protected FileOutputStream mAudioWritePCMFile = null;
    protected PushAppHelper.V2TLang _V2TLang = PushAppHelper.V2TLang.en_CA;
    /**
     * The converted WAV greeting. Non-null means a recording is ready to play, delete or save;
     * refreshValues and onCreateOptionsMenu both key off it.
     */
    protected File mTempWavFile = null;
    /**
     * Extension of the raw capture file. _recordExt becomes "wav" after a successful conversion,
     * and startRecording resets it from _recordExtOrig so each new capture is written as PCM
     * again.
     */
    String _recordExtOrig = "pcm";
    String _recordExt = "pcm";

    @Override
    protected void onResume() {
        super.onResume();

        // Hides any soft keyboard still attached to the focused view when the screen comes back.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.record_voicemail, menu);

        MenuItem menuItem = menu.findItem(R.id.save_voicemail_record);
        // The save item appears only after a WAV exists. The record and delete handlers call
        // invalidateOptionsMenu so this check runs again.
        menuItem.setVisible(mTempWavFile != null);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so the white save text is applied again after every
        // invalidateOptionsMenu.
        setMenuTextColor(this, (Toolbar) findViewById(R.id.my_toolbar), R.id.save_voicemail_record, R.color.white);
        return true;
    }

    private static void setMenuTextColor(final Context context, final Toolbar toolbar, final int menuItemId,
                                         final int colorResId) {
        // Set the menu item text color, once the toolbar has laid out its action views
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                // Posting defers this lookup until the toolbar has laid out. When no TextView
                // carries the item id, the span on the title gives the same color instead.
                View view = toolbar.findViewById(menuItemId);
                if (view instanceof TextView) {
                    TextView tv = (TextView) view;
                    tv.setTextColor(ContextCompat.getColor(context, colorResId));
                } else {
                    // Fallback: color the title with a span
                    Menu menu = toolbar.getMenu();
                    MenuItem menuItem = menu.findItem(menuItemId);
                    SpannableString spanString = new SpannableString(menuItem.getTitle());
                    int end = spanString.length();
                    spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorResId)), 0, end, 0);
                    menuItem.setTitle(spanString);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getID("layout", "voicemail_record"));

        // Both intent extras are required: the context id selects the line whose folder and number
        // are used, and the greeting type chooses the file name.
        final String phoneNumberContextId = getIntent().getStringExtra("PHONECONTEXTID_INTENT");
        if (phoneNumberContextId == null) {
            finish();
        }
        mPhoneNumberContext = UCaaSHelper.getInstance().getPhoneNumberContext(phoneNumberContextId);
        if (mPhoneNumberContext == null) {
            finish();
        }

        final String voicemailGreetingString = getIntent().getStringExtra("VOICEMAIL_TYPE_INTENT");
        if (voicemailGreetingString == null) {
            finish();
        }
        // valueOf maps the extra string to an enum constant by its exact name.
        mEVoicemailGreetingsType = EVoicemailGreetingsType.valueOf(voicemailGreetingString);
        if (mEVoicemailGreetingsType == null) {
            finish();
        }
        mTextViewPressTORecord = findViewById(R.id.pressToRecordText);

        // NOT_AVAILABLE and CANT_ANSWER share one file name and prompt, so both greeting types
        // write to "AvailableHours_voicemail".
        switch (mEVoicemailGreetingsType) {
            case AFTER_HOURS:
                mVoicemailFileName = "OutOfAvailableHours_voicemail";
                mTextViewPressTORecord.setText("Press record to add your\nAfter Hours message");
                break;
            case NOT_AVAILABLE:
            case CANT_ANSWER:
                mVoicemailFileName = "AvailableHours_voicemail";
                mTextViewPressTORecord.setText("Press record to add your\nCan’t Answer message");
                break;
        }


        // Toolbar setup is wrapped in a try block, so a failure here only prints a stack trace and
        // the rest of onCreate still runs.
        try {
            Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
            myToolbar.setTitleTextAppearance(this, R.style.RobotoMediumTextAppearance);
            myToolbar.setTitleTextColor(getResources().getColor(R.color.white));
            myToolbar.setTitle(getString(R.string.title_voicemail_greeting));
            setSupportActionBar(myToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Drawable d = getResources().getDrawable(R.drawable.ico_back_arrow_white);
            getSupportActionBar().setHomeAsUpIndicator(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mLayoutPlayer = (LinearLayout) findViewById(R.id.layoutPlayer);

        mLineCardView = findViewById(R.id.line_cardView);
        mLineIcon = findViewById(R.id.line_icon);
        mLineIcon.setImageDrawable(getDrawable(UCaaSHelper.getInstance().getMediumIconID(mPhoneNumberContext.getIconName())));
        mPhoneNumberLabel = findViewById(R.id.phoneNumberLabelName);
        mPhoneNumberLabelCompany = findViewById(R.id.phoneNumberLabelCompany);
        mPhoneNumberLabelCompany.setText(UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getCompanyName());
        mPhoneNumber = findViewById(R.id.phoneNumber);

        // Looks up the same two views again by resource name through getID; the result replaces
        // the references set just above.
        this.mLineIcon = (ImageView) findViewById(this.getID("id", "line_icon"));
        this.mLineCardView = (CardView) findViewById(this.getID("id", "line_cardView"));

        mPlayButton = (ImageView) findViewById(R.id.playButton);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pauses any running playback before play is called again. On the first press the
                // player holder is created, the seek bar listener is wired, and the temp WAV is
                // loaded by its file name within the phone-number context.
                if (mCurrentPlayerAdapter != null && mCurrentPlayerAdapter.isPlaying()) {
                    mCurrentPlayerAdapter.pause();
                }


                // Custom Media Player, for voicemail recording
                if (!adapterInitialized) {
                    initializePlaybackController(mPlayButton.getContext());
                    initializeSeekbar();
                    mCurrentPlayerAdapter.loadMedia(mPhoneNumberContext, mTempWavFile.getName());
                    adapterInitialized = true;
                }

                mCurrentPlayerAdapter.play();
                mPlayButton.setVisibility(View.INVISIBLE);
                mPauseButton.setVisibility(View.VISIBLE);


            }
        });

        mPauseButton = (ImageView) findViewById(R.id.pauseButton);
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the buttons back before pausing, so the play icon is visible again.
                mPlayButton.setVisibility(View.VISIBLE);
                mPauseButton.setVisibility(View.INVISIBLE);
                mCurrentPlayerAdapter.pause();
            }
        });
        mCurrAudioText = findViewById(R.id.currAudioText);
        mSeekBarAudio = findViewById(R.id.seekbarAudio);

        mVoiceMailRecord = findViewById(R.id.voicemail_record);
        mVoiceMailRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without RECORD_AUDIO, the permission is requested and nothing is toggled here;
                // onRequestPermissionsResult performs the same toggle once the permission is
                // granted.
                if (checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {


                    // Check Permissions
                    ActivityCompat.requestPermissions(VoicemailRecordActivity.this,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            PERMISSION_REQUEST_CODE);
                } else {
                    // Stop branch: restores the record icon, ends capture and converts the audio
                    // to WAV. invalidateOptionsMenu then lets the save item appear if conversion
                    // produced mTempWavFile.
                    if (mRecording) {
                        final Drawable drawable = getDrawable(R.drawable.ic_record_voicemail_button);
                        mVoiceMailRecord.setImageDrawable(drawable);
                        mRecording = false;

                        // Stop recording
                        stopRecording();
                        invalidateOptionsMenu();

                    } else {
                        // Start branch: shows the stop icon and launches the capture thread and
                        // the 59-second timer.
                        final Drawable drawable = getDrawable(R.drawable.ic_voicemail_stop_recording);
                        mVoiceMailRecord.setImageDrawable(drawable);
                        mRecording = true;

                        // Start recording
                        startRecording();
                        invalidateOptionsMenu();
                    }
                    // Called after either branch, so the player row and delete button follow
                    // whether mTempWavFile exists.
                    refreshValues();
                }

            }
        });
        mDeleteRecord = findViewById(R.id.delete_record);
        mDeleteRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the temp WAV from disk and clears the reference. That hides the player
                // and the delete button, and hides the save item after the menu is rebuilt.
                if (mTempWavFile != null && mTempWavFile.exists()) {
                    mTempWavFile.delete();
                }
                mTempWavFile = null;
                refreshValues();
                invalidateOptionsMenu();
            }
        });

        // Sets the initial layout with no recording; refreshValues below applies the same rule
        // from mTempWavFile.
        mTextViewPressTORecord.setVisibility(View.VISIBLE);
        mLayoutPlayer.setVisibility(View.INVISIBLE);
        mDeleteRecord.setVisibility(View.GONE);

        this.refreshValues();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // Maps the greeting type to the same upload name that onCreate chose for
            // mVoicemailFileName, then hands the temp WAV to UCaaSHelper and closes the screen.
            case R.id.save_voicemail_record:
                // Save recording


                String filename = null;

                switch (mEVoicemailGreetingsType) {
                    case AFTER_HOURS:
                        filename = "OutOfAvailableHours_voicemail";
                        break;
                    case NOT_AVAILABLE:
                    case CANT_ANSWER:
                        filename = "AvailableHours_voicemail";
                        break;
                }

                UCaaSHelper.getInstance().postVoiceMailGreeting(mTempWavFile, mPhoneNumberContext, filename);
                finish();
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resolves a resource id by type and name at runtime. getIdentifier returns 0 when no such
     * resource exists.
     */
    public int getID(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }


    /**
     * Fills in the line's name and formatted number, then shows either the player with its delete
     * button or the "press to record" prompt, depending only on whether mTempWavFile is set.
     */
    public void refreshValues() {

        mPhoneNumberLabel.setText(mPhoneNumberContext.getName());

        mPhoneNumber.setText(RBBUtils.formatPhoneNumber(mPhoneNumberContext.getNumber()));

        if (mTempWavFile != null) {
            mLayoutPlayer.setVisibility(View.VISIBLE);
            mDeleteRecord.setVisibility(View.VISIBLE);
            mTextViewPressTORecord.setVisibility(View.GONE);
        } else {
            mLayoutPlayer.setVisibility(View.GONE);
            mDeleteRecord.setVisibility(View.GONE);
            mTextViewPressTORecord.setVisibility(View.VISIBLE);
        }
    }


    public void startRecording() {
        // Does nothing while a capture thread is still registered, so repeated start calls cannot
        // open a second microphone reader.
        if (thSendVoice == null) {
            try {
                // When no "mynumber" preference is stored, getMyPhoneNumber is called on the REST
                // helper; the capture itself does not use the value.
                String destinationNumber = PreferenceHelper.getInstance().getStringPreference("mynumber", null);
                if (destinationNumber == null) {
                    RESTFulHelper.getInstance().getMyPhoneNumber();
                }

                _recordExt = _recordExtOrig;
                // The capture path is <context folder>/<base name>.pcm. Any earlier capture at
                // that path is deleted, and the parent folders are created, before writing starts.
                File finalGreetingsFile = new File(mPhoneNumberContext.getPhoneNumberContextFolder() + File.separator + mVoicemailFileName + "." + _recordExt);
                finalGreetingsFile.getParentFile().mkdirs();
                if (finalGreetingsFile.exists()) {
                    finalGreetingsFile.delete();
                }
                System.out.println("writeToFileChat " + finalGreetingsFile.getAbsoluteFile());

                thSendVoice = new Thread(new Runnable() {
                    public void run() {
                        // Gives the capture thread audio priority so reads keep up with the 16 kHz
                        // stream.
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                        boolean firstTime = true;
                        try {
                            Log.v(TAG, "Micro on");

                            int audioSource = MediaRecorder.AudioSource.MIC;

                            final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
                            final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                            // 100 ms of 16 kHz / 16 bit mono audio
                            final int bufferLenBytes = RECORDER_SAMPLERATE / 10 * RECORDER_BPP / 8;
                            // 16000 / 10 × 16 / 8 = 3200 bytes, which is 1600 samples per read.
                            final byte[] buffer = new byte[bufferLenBytes];

                            mAudioWritePCMFile = new FileOutputStream(finalGreetingsFile);
                            Log.i(getClass().getSimpleName(), "trying to capture " + String.format("%d", bufferLenBytes) + " bytes");

                            // The 20000-byte internal buffer holds about 625 ms of audio at 32000
                            // bytes per second, which leaves slack between the 100 ms reads.
                            record = new AudioRecord(audioSource, RECORDER_SAMPLERATE, channelConfig, audioFormat, 20000);

                            record.startRecording();

                            int readBytesNbr;
                            // Keeps reading until stopRecording or timeoutRecordAudio sets
                            // thSendVoice to null, or another thread replaces it. The check runs
                            // once per 100 ms read.
                            while (thSendVoice == Thread.currentThread()) {
                                readBytesNbr = record.read(buffer, 0, bufferLenBytes);
                                // A read that returns fewer than 3200 bytes, or an error code, is
                                // logged and not written, so only whole 100 ms blocks reach the
                                // file.
                                if (readBytesNbr != bufferLenBytes) {
                                    Log.e(TAG, "Read AudioRecord, not the right nbr of data: " + readBytesNbr);
                                } else {
                                    if (firstTime) {
                                        firstTime = false;
                                        Log.e(TAG, "Read first AudioRecord " + readBytesNbr);
                                    }
                                    // if capturing is desired, to write the captured audio data to the PCM file
                                    if (null != mAudioWritePCMFile) {
                                        try {
                                            // A failed write is printed and the loop carries on,
                                            // so capture continues past a single bad write.
                                            mAudioWritePCMFile.write(buffer);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            }

                            // Closes the PCM file when the loop ends normally. The stream may
                            // already have been closed and nulled by stopRecording or the timeout.
                            if (null != mAudioWritePCMFile) {
                                try {
                                    mAudioWritePCMFile.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                mAudioWritePCMFile = null;
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Log.e(this.getClass().getSimpleName(), "Failed to capture audio");
                        } finally {
                            // Runs on every exit path, including exceptions: it stops and releases
                            // the microphone, closes any open stream and clears thSendVoice so a
                            // later startRecording is allowed.
                            Log.v(TAG, "Micro off");
                            if (null != record) {
                                try {
                                    record.stop();
                                    record.release();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                record = null;
                            }
                            if (null != mAudioWritePCMFile) {
                                try {
                                    mAudioWritePCMFile.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                mAudioWritePCMFile = null;
                            }
                            thSendVoice = null;
                        }
                    }
                });
                // The thread starts before the timer is armed, so the 59-second limit counts from
                // roughly when capture begins.
                thSendVoice.setName("RecordVoiceMail");
                thSendVoice.start();

                // Cancels a timer left from an earlier recording, so only one limit timer can
                // fire.
                if (timerRecordMax != null) {
                    timerRecordMax.cancel();
                }
                timerRecordMax = new Timer();


                // Timer tasks run on the Timer's own thread, so the timeout handler is posted to
                // the UI thread. With 59000 ms, a recording is cut off after about 59 s, or 59 ×
                // 32000 = 1,888,000 bytes of PCM.
                timerRecordMax.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timerRecordMax = null;
                        VoicemailRecordActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                VoicemailRecordActivity.this.timeoutRecordAudio();
                            }
                        });
                    }

                }, 59000);

            } catch (Exception e) {
                // If setup fails before the thread starts, the recording flags and the thread
                // handle are cleared so the button can try again.
                e.printStackTrace();
                _isRecording = false;
                thSendVoice = null;
            }
        }
    }

    /**
     * Called by the limit timer. It ends capture by clearing thSendVoice and closing the PCM
     * stream, but it does not convert to WAV or change mRecording or the button icon; that work
     * happens on the next stopRecording.
     */
    public void timeoutRecordAudio() {
        // Debounce: a second call within 1500 ms of the last accepted one returns with no effect.
        if (System.currentTimeMillis() - _lastButtonPressed < 1500) {
            return;
        } else {
            _lastButtonPressed = System.currentTimeMillis();
        }
        _isRecording = false;
        _isReadyToSend = false;
        if (timerRecordMax != null) {
            timerRecordMax.cancel();
            timerRecordMax = null;
        }
        _timeoutAudioSend = true;
        thSendVoice = null;

        // Also asks PushAppHelper to stop its voice-to-text streaming.
        PushAppHelper.getInstance().v2tStreamingStop();

        if (null != mAudioWritePCMFile) {
            try {
                mAudioWritePCMFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mAudioWritePCMFile = null;
        }

    }

    /**
     * Builds the temp WAV from the capture at <context folder>/<base name>.<_recordExt>, not from
     * the pcmFile argument. It writes a 44-byte header and then copies the raw bytes unchanged. It
     * throws when the capture file is missing.
     */
    public void convertPCMtoWav(File pcmFile) throws Exception {
        Log.e(TAG, "Write to wav");
        File captureFile = new File(mPhoneNumberContext.getPhoneNumberContextFolder() + File.separator + mVoicemailFileName + "." + _recordExt);
        if (!captureFile.exists()) {
            throw new Exception("From file does not exist: " + recorderBaseFile + "." + _recordExt);
        }
        // The output goes to <base name>_temp.wav in the same folder, replacing any earlier one.
        // mTempWavFile is assigned before the copy starts, so it is set even if the copy later
        // fails.
        mTempWavFile = new File(mPhoneNumberContext.getPhoneNumberContextFolder() + File.separator + mVoicemailFileName + "_temp" + ".wav");
        if (mTempWavFile.exists()) {
            mTempWavFile.delete();
        }
        FileInputStream is = new FileInputStream(captureFile);
        FileOutputStream os = new FileOutputStream(mTempWavFile);
        //PCM:RECORDER_SAMPLERATE=16000Hz/16bit/Mono
        long fromSize = is.getChannel().size();
        WriteWaveFileHeader(os, fromSize, fromSize + 36, RECORDER_SAMPLERATE, 1, BYTE_RATE);

        // Copies in 3200-byte chunks, the same size as one 100 ms capture block.
        byte[] b = new byte[3200];
        int idx = 0;
        while (is.read(b) != -1) {
            idx += 1;
            // Stops after 10000 chunks, which is 32,000,000 bytes or 1000 s of audio, far beyond
            // the 59 s limit.
            if (idx > 10000) {
                Log.e(TAG, "Write to wav: File too big");
                break;
            }
            os.write(b);
        }

        is.close();
        os.close();

    }

    /**
     * Ends capture by clearing thSendVoice so the capture loop exits, closes the PCM stream, then
     * converts it. The UI handler calls refreshValues and invalidateOptionsMenu afterwards to show
     * the result.
     */
    public void stopRecording() {
        _isReadyToSend = false;
        thSendVoice = null;
        if (null != mAudioWritePCMFile) {
            try {
                mAudioWritePCMFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mAudioWritePCMFile = null;
        }

        try {
            convertPCMtoWav(new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator + recorderBaseFile + "." + _recordExt));
            // A file of exactly 44 bytes holds only the header. The PCM source is deleted and
            // _recordExt switched to "wav" only when real audio follows the header.
            if (mTempWavFile.exists() && mTempWavFile.length() > 44) {
                try {
                    if (!_recordExtOrig.equals("wav")) {
                        new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator + recorderBaseFile + "." + _recordExtOrig).delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this._recordExt = "wav";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a standard 44-byte RIFF/WAVE header for 16-bit PCM. Every multi-byte field is
     * little-endian, lowest byte first, which is why each value is split with shifts and masks.
     */
    protected void WriteWaveFileHeader(
            FileOutputStream out, long totalDataSize, long totalFileSize, long sRate, int channels, long bRate) throws IOException {

        byte[] header = new byte[44];

        header[0] = 'R';  // RIFF/WAVE header
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        // RIFF chunk size: the file length minus the 8 bytes of the "RIFF" tag and this field.
        header[4] = (byte) (totalFileSize & 0xff);
        header[5] = (byte) ((totalFileSize >> 8) & 0xff);
        header[6] = (byte) ((totalFileSize >> 16) & 0xff);
        header[7] = (byte) ((totalFileSize >> 24) & 0xff);
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f';  // 'fmt ' chunk
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16;  // 4 bytes: size of 'fmt ' chunk
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1;  // format = 1 for PCM
        header[21] = 0;
        header[22] = (byte) (channels & 0xff);
        header[23] = 0;
        // Example: 16000 is 0x3E80, so bytes 24–27 are 0x80, 0x3E, 0, 0. The byte rate 32000
        // (0x7D00) is stored as 0x00, 0x7D, 0, 0.
        header[24] = (byte) (sRate & 0xff);
        header[25] = (byte) ((sRate >> 8) & 0xff);
        header[26] = (byte) ((sRate >> 16) & 0xff);
        header[27] = (byte) ((sRate >> 24) & 0xff);
        header[28] = (byte) (bRate & 0xff);
        header[29] = (byte) ((bRate >> 8) & 0xff);
        header[30] = (byte) ((bRate >> 16) & 0xff);
        header[31] = (byte) ((bRate >> 24) & 0xff);
        // One channel × 16 bits / 8 = 2 bytes per sample frame.
        header[32] = (byte) (channels * 16 / 8);  // block align: channels * bits per sample / 8
        header[33] = 0;
        header[34] = (byte) (16 & 0xff);  // bits per sample
        header[35] = (byte) (16 >> 8);
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        // Data chunk size: the number of PCM bytes that follow the header.
        header[40] = (byte) (totalDataSize & 0xff);
        header[41] = (byte) ((totalDataSize >> 8) & 0xff);
        header[42] = (byte) ((totalDataSize >> 16) & 0xff);
        header[43] = (byte) ((totalDataSize >> 24) & 0xff);

        out.write(header, 0, 44);
    }


    /**
     * Shows play, hides pause and pauses playback. mCurrentPlayerAdapter must already exist, which
     * happens only after the first play press.
     */
    public void pauseCurrentAdapter() {
        mPlayButton.setVisibility(View.VISIBLE);
        mPauseButton.setVisibility(View.INVISIBLE);
        mCurrentPlayerAdapter.pause();
    }

    /**
     * Remembers the last user-dragged position and seeks to it only when the drag ends, so the
     * player is not sought on every small move.
     */
    private void initializeSeekbar() {
        mSeekBarAudio.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    int userSelectedPosition = 0;

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        isUserSeeking = true;
                    }


                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        System.out.println("seekbar onProgressChanged");

                        // Progress changes made by the update loop in PlaybackListener are
                        // ignored, because only user drags should set the seek target.
                        if (fromUser) {
                            userSelectedPosition = progress;
                        }
                    }


                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        isUserSeeking = false;
                        mCurrentPlayerAdapter.seekTo(userSelectedPosition);
                    }
                });
    }

    /**
     * Creates the player holder with this screen's listener and keeps it as the current adapter
     * used by the play, pause and seek handlers.
     */
    private void initializePlaybackController(Context context) {
        UCaaSMediaPlayerHolder mMediaPlayerHolder = new UCaaSMediaPlayerHolder(context);
        mMediaPlayerHolder.setPlaybackInfoListener(new VoicemailRecordActivity.PlaybackListener());
        mCurrentPlayerAdapter = mMediaPlayerHolder;
    }

    /**
     * Receives player callbacks. While playback runs, a self-reposting task copies the player
     * position into the seek bar and the time text once per second.
     */
    public class PlaybackListener extends PlaybackInfoListener {

        @Override
        public void onDurationChanged(int duration) {
            // Duration and positions are in milliseconds, so the seek bar's range matches the
            // values passed to seekTo.
            mSeekBarAudio.setMax(duration);
            mCurrAudioText.setText(computePosition(duration));
        }

        @Override
        public void onPositionChanged(int progress) {
        }


        private boolean mIsPlaying = false;
        /**
         * Created when the first play press builds the listener on the UI thread, so its posts run
         * on the main thread where views can be updated.
         */
        private Handler mSeekbarUpdateHandler = new Handler();
        private Runnable mUpdateSeekbar = new Runnable() {
            @Override
            public void run() {
                int currentPosition = mCurrentPlayerAdapter.getCurrentPosition();
                mSeekBarAudio.setProgress(currentPosition);
                mCurrAudioText.setText(computePosition(currentPosition));
                if (currentPosition == 0) {
                    mCurrAudioText.setText("00:00");
                }
                // Reposts itself every 1000 ms until playback pauses or completes. It is first
                // posted when the player reports state 0.
                if (mIsPlaying) {
                    mSeekbarUpdateHandler.postDelayed(this, 1000);
                }
            }
        };

        @Override
        public void onStateChanged(int state) {
            // Any state other than PLAYING clears mIsPlaying, which lets the pending update run
            // once more and then stop reposting.
            mIsPlaying = state == State.PLAYING;
            if (mIsPlaying) {
                // Removing the callback before posting prevents two update loops when PLAYING is
                // reported again.
                mSeekbarUpdateHandler.removeCallbacks(mUpdateSeekbar);
                mSeekbarUpdateHandler.postDelayed(mUpdateSeekbar, 0);
            }
        }

        @Override
        public void onPlaybackCompleted() {
            // Resets the player at the end of playback and shows play again; the seek-bar loop
            // stops on its next run.
            mIsPlaying = false;
            mCurrentPlayerAdapter.reset();
            mPlayButton.setVisibility(View.VISIBLE);
            mPauseButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onLogUpdated(String message) {
        }
    }

    /**
     * Example: 83500 ms becomes 83 s, which is 1 min 23 s, shown as "01:23". Fractions of a second
     * are dropped.
     */
    private String computePosition(int durationMillis) {
        int durationSecs = durationMillis / 1000;
        int minutes = durationSecs / 60;
        int seconds = durationSecs % 60;
        return String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results from the record button's request are handled here.
        if (requestCode != PERMISSION_REQUEST_CODE) return;

        // Walks the results in parallel with the permission names and reacts only to RECORD_AUDIO.
        for (int index = 0; index < permissions.length; index++) {
            String permission = permissions[index];
            int gResult = grantResults[index];
            if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                if (gResult == PackageManager.PERMISSION_GRANTED) {

                    // Repeats the record button's toggle, so granting the permission immediately
                    // starts, or stops, recording without a second tap.
                    if (mRecording) {
                        final Drawable drawable = getDrawable(R.drawable.ic_record_voicemail_button);
                        mVoiceMailRecord.setImageDrawable(drawable);
                        mRecording = false;

                        // Stop recording
                        stopRecording();
                        invalidateOptionsMenu();

                    } else {
                        final Drawable drawable = getDrawable(R.drawable.ic_voicemail_stop_recording);
                        mVoiceMailRecord.setImageDrawable(drawable);
                        mRecording = true;

                        // Start recording
                        startRecording();
                        invalidateOptionsMenu();
                    }
                    refreshValues();
                } else {
                    // If the microphone permission is refused, the user sees a toast and the
                    // screen closes.
                    NotificationHelper.getInstance().toastNotify("Permission RECORD_AUDIO denied.");
                    VoicemailRecordActivity.this.finish();
                }
            }
        }
    }

}
