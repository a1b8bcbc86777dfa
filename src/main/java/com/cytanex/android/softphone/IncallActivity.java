package com.cytanex.android.softphone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.SIPHelper;
import com.cytanex.android.services.stats.ACallEvent;
import com.cytanex.android.services.stats.IncallStatsEvent;
import com.cytanex.android.services.stats.TransferCallEvent;

import java.util.ArrayList;

/**
 * The call screen: who the call is with, its state and duration, and its controls (answer or
 * decline a ringing call; mute, hold, audio output, dial pad for DTMF, add a call, transfer, hang
 * up). It reads everything from SIPHelper, which refreshes it through showState on each call
 * event. One instance at a time, kept in LifeCycleHelper.
 */
public class IncallActivity extends AppCompatActivity implements IncallInterface {
    public static final String TAG = "IncallActivity";

    /**
     * An error stays on screen this long before the screen closes.
     */
    private static final long ERROR_DISPLAY_MS = 2000;

    private boolean mActivityRunning = false;
    private boolean mMuted = false;
    private String mErrorMsg = null;
    private BluetoothPtt mBluetoothPtt = null;
    private final Handler mHandler = new Handler();

    private TextView mNameText;
    private TextView mNumberText;
    private TextView mContextText;
    private TextView mStateText;
    private Chronometer mDuration;
    private LinearLayout mIncomingLayout;
    private LinearLayout mControlsLayout;
    private LinearLayout mDialpadLayout;
    private TextView mDtmfText;
    private ImageButton mMuteButton;
    private ImageButton mHoldButton;
    private ImageButton mSpeakerButton;
    private ImageButton mDialpadButton;
    private ImageButton mTransferButton;
    private ImageButton mAddCallButton;
    private ImageButton mHangupButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A ringing call must show over the lock screen and light it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(getID("layout", "incall"));
        LifeCycleHelper.getInstance().setInCallActivity(this);

        mNameText = findViewById(getID("id", "incall_name"));
        mNumberText = findViewById(getID("id", "incall_number"));
        mContextText = findViewById(getID("id", "incall_context"));
        mStateText = findViewById(getID("id", "incall_state"));
        mDuration = findViewById(getID("id", "incall_duration"));
        mIncomingLayout = findViewById(getID("id", "incall_incoming_layout"));
        mControlsLayout = findViewById(getID("id", "incall_controls_layout"));
        mDialpadLayout = findViewById(getID("id", "incall_dialpad_layout"));
        mDtmfText = findViewById(getID("id", "incall_dtmf_text"));
        mMuteButton = findViewById(getID("id", "incall_mute"));
        mHoldButton = findViewById(getID("id", "incall_hold"));
        mSpeakerButton = findViewById(getID("id", "incall_speaker"));
        mDialpadButton = findViewById(getID("id", "incall_dialpad"));
        mTransferButton = findViewById(getID("id", "incall_transfer"));
        mAddCallButton = findViewById(getID("id", "incall_addcall"));
        mHangupButton = findViewById(getID("id", "incall_hangup"));

        setEvents();

        // A Bluetooth push-to-talk accessory can end the call while this screen is up.
        if (PhoneHelper.getInstance().isBluetoothEnabled()) {
            mBluetoothPtt = new BluetoothPtt();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifeCycleHelper.getInstance().setInCallActivity(this);
        mActivityRunning = true;
        // Back on the call screen (also from a call notice): an "add call" in progress is over.
        PhoneHelper.getInstance().setAddPhoneCall(false);
        showState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityRunning = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mActivityRunning = false;
        mHandler.removeCallbacksAndMessages(null);
        if (mBluetoothPtt != null) {
            mBluetoothPtt.release();
            mBluetoothPtt = null;
        }
        if (LifeCycleHelper.getInstance().getInCallActivity() == this) {
            LifeCycleHelper.getInstance().setInCallActivity(null);
        }
    }

    /**
     * During a call, back leaves the call on and goes to the home screen (the main screen would
     * bring the call screen straight back).
     */
    @Override
    public void onBackPressed() {
        if (SIPHelper.getInstance().isStateInCall() || PhoneHelper.getInstance().isTestingBeforeOutboundCall()) {
            LifeCycleHelper.getInstance().goToHomeActivity(this);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * True while the screen is in front (between onResume and onPause).
     */
    public boolean isActivityRunning() {
        return mActivityRunning;
    }

    private void setEvents() {
        findViewById(getID("id", "incall_answer")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int line = SIPHelper.getInstance().getIncomingLineNo();
                if (line == -1) {
                    return;
                }
                tagIncomingCall(line);
                // Another call on the line is held while the new one is answered.
                if (SIPHelper.getInstance().isStateInConnectedCall() && !SIPHelper.getInstance().isActivatedLineOnHold()) {
                    SIPHelper.getInstance().setOnHold(true);
                }
                SIPHelper.getInstance().takeCall(line);
                setCallMode(CALLMODE.INCALL);
            }
        });
        findViewById(getID("id", "incall_decline")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int line = SIPHelper.getInstance().getIncomingLineNo();
                if (line == -1) {
                    return;
                }
                tagIncomingCall(line);
                SIPHelper.getInstance().hangupCall(line);
            }
        });
        mHangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangupPhoneCall();
            }
        });
        mMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMuted = !mMuted;
                PhoneHelper.getInstance().setMicrophoneMute(mMuted);
                mMuteButton.setSelected(mMuted);
            }
        });
        mHoldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a call on hold besides the active one, that call becomes the active one
                // (the other is held); else the active call is held or resumed.
                int held = SIPHelper.getInstance().getAnotherLineOnHold(SIPHelper.getInstance().getLineActivated());
                if (held != -1) {
                    SIPHelper.getInstance().setLineActivated(held);
                } else {
                    SIPHelper.getInstance().setOnHold(!SIPHelper.getInstance().isActivatedLineOnHold());
                }
                showState();
            }
        });
        mSpeakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseAudioOutput();
            }
        });
        mDialpadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean show = mDialpadLayout.getVisibility() != View.VISIBLE;
                mDialpadLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                mDialpadButton.setSelected(show);
            }
        });
        mAddCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call on the line is held; the main screens leave this screen alone until
                // the new number is dialled from the dial pad.
                if (!SIPHelper.getInstance().isActivatedLineOnHold()) {
                    SIPHelper.getInstance().setOnHold(true);
                }
                PhoneHelper.getInstance().setAddPhoneCall(true);
                startActivity(new Intent(IncallActivity.this, PhoneActivity.class));
            }
        });
        mTransferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Attended transfer: the held call is joined to the active one, then this phone
                // leaves both.
                int to = SIPHelper.getInstance().getLineActivated();
                int from = SIPHelper.getInstance().getAnotherLineOnHold(to);
                if (to == -1 || to == 99 || from == -1) {
                    return;
                }
                SIPHelper.getInstance().setTransferCallEvent(new TransferCallEvent());
                SIPHelper.getInstance().callTransfer(from, to);
            }
        });

        // Dial pad keys send their digit as DTMF on the active call.
        String keys = "0123456789*#";
        for (int i = 0; i < keys.length(); i++) {
            final char c = keys.charAt(i);
            String name = c == '*' ? "star" : (c == '#' ? "pound" : String.valueOf(c));
            findViewById(getID("id", "incall_dtmf_" + name)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SIPHelper.getInstance().sendDTMF(c);
                    mDtmfText.append(String.valueOf(c));
                }
            });
        }
    }

    /**
     * The ringing call's stats tell it was answered or declined from this screen.
     */
    private void tagIncomingCall(int line) {
        ACallEvent event = SIPHelper.getInstance().getCallEventByLine(line);
        if (event instanceof IncallStatsEvent) {
            ((IncallStatsEvent) event).setActionFrom(IncallStatsEvent.EActionFrom.CALLVIEW);
        }
    }

    /**
     * Shows the call as SIPHelper has it now: a ringing call first, then a call being placed
     * (also while the connection test before it runs), then the active call. With no call left
     * the screen closes. Runs on the UI thread (SIPHelper also calls it from its own thread).
     */
    public void showState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCurrentState();
            }
        });
    }

    private void showCurrentState() {
        SIPHelper sip = SIPHelper.getInstance();
        int line;
        CALLMODE mode;
        String state;
        if (sip.isStateIncoming()) {
            line = sip.getIncomingLineNo();
            mode = CALLMODE.INCOMING;
            state = getString("incall_state_incoming");
        } else if (sip.isStateOutboundInProgress() || PhoneHelper.getInstance().isTestingBeforeOutboundCall()) {
            line = sip.getInProgressLineNo();
            mode = CALLMODE.OUTGOING;
            state = getString("incall_state_calling");
        } else if (sip.isStateInCall()) {
            line = sip.getLineActivated();
            if (line == -1) {
                line = sip.getLineOnHold();
            } else {
                LifeCycleHelper.getInstance().setLatestInCallLineActivated(line);
            }
            mode = CALLMODE.INCALL;
            state = (sip.isActivatedLineOnHold() || line == sip.getLineOnHold())
                    ? getString("incall_state_onhold") : getString("incall_state_incall");
        } else {
            hangupButSip();
            return;
        }
        if (mErrorMsg != null) {
            state = mErrorMsg;
        }

        String name = sip.getPeerName(line);
        if ("anonymous".equals(name)) {
            name = getString("anonymous_chat");
        }
        String number = sip.getPeerNumber(line);
        mNameText.setText(name);
        // The number is shown under the name only when the name is not the number itself.
        mNumberText.setText(number);
        mNumberText.setVisibility(number != null && !number.equals(name) && !number.equals("?") ? View.VISIBLE : View.GONE);
        String context = sip.getCallContextName(line);
        if (context != null && !context.isEmpty()) {
            mContextText.setText(String.format(getString("incall_on_context"), context));
            mContextText.setVisibility(View.VISIBLE);
        } else {
            mContextText.setVisibility(View.GONE);
        }
        mStateText.setText(state);

        if (mode == CALLMODE.INCALL && line != -1 && sip.getTimeCallConnectedElapsed(line) != -1) {
            mDuration.setBase(sip.getTimeCallConnectedElapsed(line));
            mDuration.start();
            mDuration.setVisibility(View.VISIBLE);
        } else {
            mDuration.stop();
            mDuration.setVisibility(View.GONE);
        }

        mHoldButton.setSelected(sip.isActivatedLineOnHold());
        // A transfer needs a held call and an active one that is connected.
        ArrayList<Integer> lines = getLinesInCall();
        int active = sip.getLineActivated();
        mTransferButton.setEnabled(lines != null && lines.size() > 1 && active != -1 && active != 99
                && sip.getAnotherLineOnHold(active) != -1 && sip.isInConnectedCall(active));
        setCallMode(mode);
        refreshUIAudioButton();
    }

    /**
     * Shows the controls of this mode: answer and decline while ringing, hang up otherwise, and
     * the call controls once the call is on.
     */
    public void setCallMode(CALLMODE callMode) {
        mIncomingLayout.setVisibility(callMode == CALLMODE.INCOMING ? View.VISIBLE : View.GONE);
        mHangupButton.setVisibility(callMode == CALLMODE.INCOMING ? View.GONE : View.VISIBLE);
        findViewById(getID("id", "incall_hangup_label")).setVisibility(mHangupButton.getVisibility());
        mControlsLayout.setVisibility(callMode == CALLMODE.INCALL ? View.VISIBLE : View.GONE);
        if (callMode != CALLMODE.INCALL) {
            mDialpadLayout.setVisibility(View.GONE);
            mDialpadButton.setSelected(false);
        }
    }

    /**
     * Keeps the error of the call that ended on this line, for showErrorMsg.
     */
    public void setErrorMsg(int line, String msg) {
        Log.v(TAG, "error on line " + line + ": " + msg);
        mErrorMsg = msg;
    }

    /**
     * Shows the kept error in place of the call state; with no call left the screen closes a
     * moment later.
     */
    public void showErrorMsg() {
        if (mErrorMsg == null) {
            return;
        }
        mStateText.setText(mErrorMsg);
        mDuration.stop();
        final String shown = mErrorMsg;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shown.equals(mErrorMsg)) {
                    mErrorMsg = null;
                }
                if (!SIPHelper.getInstance().isStateInCall()) {
                    finish();
                } else {
                    showState();
                }
            }
        }, ERROR_DISPLAY_MS);
    }

    /**
     * Ends the active call (or the call waiting for its connection test), then updates the screen.
     */
    public void hangupPhoneCall() {
        // Counted before the hang-up: its worker thread may end the line before hangupButSip looks.
        ArrayList<Integer> lines = getLinesInCall();
        if (SIPHelper.getInstance().isStateInCall()) {
            SIPHelper.getInstance().hangupActivePhoneCall();
        } else if (PhoneHelper.getInstance().isTestingBeforeOutboundCall()) {
            PhoneHelper.getInstance().resetCallAfterPingResult();
            SIPHelper.getInstance().updateNotificationStatusMessage();
        }
        if (lines != null && lines.size() > 1) {
            return; // SIPHelper shows the call left once this one ends
        }
        hangupButSip();
    }

    /**
     * The screen side of a hang-up (the SIP side is done already): the screen closes unless
     * another call is still on, also one on hold when the hung-up call has ended already.
     */
    public void hangupButSip() {
        ArrayList<Integer> lines = getLinesInCall();
        if (lines != null && (lines.size() > 1 || SIPHelper.getInstance().getLineOnHold() != -1)) {
            return;
        }
        mDuration.stop();
        if (mErrorMsg == null) {
            finish();
        }
    }

    private ArrayList<Integer> getLinesInCall() {
        return SIPHelper.getInstance().isInitialized() ? SIPHelper.getInstance().getLinesInCall() : null;
    }

    /**
     * Mute state after SIPHelper changed the microphone (callers run on other threads).
     */
    public void refreshAudioButtons(final boolean muted) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMuted = muted;
                mMuteButton.setSelected(muted);
                refreshUIAudioButton();
            }
        });
    }

    /**
     * The audio output button shows where the call's sound goes: Bluetooth, speaker or phone.
     */
    public void refreshUIAudioButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PhoneHelper.EAudioOuput output = getAudioOutput();
                if (output == PhoneHelper.EAudioOuput.BLUETOOTH) {
                    mSpeakerButton.setImageResource(getID("drawable", "bluetooth_no_arrow"));
                } else if (output == PhoneHelper.EAudioOuput.SPEAKER) {
                    mSpeakerButton.setImageResource(getID("drawable", "speaker_no_arrow"));
                } else {
                    mSpeakerButton.setImageResource(getID("drawable", "phone_no_arrow"));
                }
                mSpeakerButton.setSelected(output != PhoneHelper.EAudioOuput.PHONE);
            }
        });
    }

    private PhoneHelper.EAudioOuput getAudioOutput() {
        AudioManager audioManager = PhoneHelper.getInstance().getAudioManager();
        if (audioManager.isBluetoothScoOn()) {
            return PhoneHelper.EAudioOuput.BLUETOOTH;
        } else if (audioManager.isSpeakerphoneOn()) {
            return PhoneHelper.EAudioOuput.SPEAKER;
        }
        return PhoneHelper.EAudioOuput.PHONE;
    }

    /**
     * With a Bluetooth headset the user picks the output from a list; without one the button
     * turns the speaker on and off.
     */
    private void chooseAudioOutput() {
        if (!PhoneHelper.getInstance().isBluetoothEnabled()) {
            setAudioOutput(getAudioOutput() == PhoneHelper.EAudioOuput.SPEAKER ? PhoneHelper.EAudioOuput.PHONE : PhoneHelper.EAudioOuput.SPEAKER);
            return;
        }
        final ArrayList<AudioOutputEntity> outputs = new ArrayList<AudioOutputEntity>();
        outputs.add(new AudioOutputEntity(PhoneHelper.EAudioOuput.BLUETOOTH, getString("audio_output_bluetooth")));
        outputs.add(new AudioOutputEntity(PhoneHelper.EAudioOuput.SPEAKER, getString("audio_output_speaker")));
        outputs.add(new AudioOutputEntity(PhoneHelper.EAudioOuput.PHONE, getString("audio_output_phone")));
        new AlertDialog.Builder(this)
                .setTitle(getString("audio_output_title"))
                .setAdapter(new AudioOutputAdapter(this, outputs), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setAudioOutput(outputs.get(which).getOutputType());
                    }
                })
                .show();
    }

    private void setAudioOutput(PhoneHelper.EAudioOuput output) {
        AudioManager audioManager = PhoneHelper.getInstance().getAudioManager();
        if (output == PhoneHelper.EAudioOuput.BLUETOOTH) {
            PhoneHelper.getInstance().setActivateBluetooth();
        } else {
            if (audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
            audioManager.setSpeakerphoneOn(output == PhoneHelper.EAudioOuput.SPEAKER);
        }
        refreshUIAudioButton();
    }

    public String getString(String name) {
        int resId = getResources().getIdentifier(name, "string", getPackageName());
        if (resId == 0) {
            Log.e(TAG, "Cannot find resource String: " + name);
            return "Not found";
        }
        return getResources().getString(resId);
    }

    public int getID(String type, String resName) {
        return getResources().getIdentifier(resName, type, getPackageName());
    }
}
