/*
 * Shows and edits the settings of one phone number context: its name, do-not-disturb, call
 * forwarding, available or business hours and voicemail greetings. onCreate reads the number from
 * the intent, looks its context up in the UCaaSHelper singleton, binds the views and attaches
 * listeners. refreshValues copies the context's stored values into the views. Each change, made
 * through a switch or a popup panel added straight to the WindowManager, writes to the context or
 * its details, calls savePhoneNumberProperties and then refreshValues. The mRefreshing flag is
 * shared by refreshValues and the DND and forwarding switch listeners, so that refreshValues
 * setting those switches does not open a popup or save.
 */
package com.cytanex.android.softphone;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.cytanex.R;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.UserHelper;
import com.cytanex.android.softphone.ucaas.ELineType;
import com.cytanex.android.softphone.ucaas.PhoneNumberContext;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.util.RBBUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PhoneNumberSettingsActivity extends AppCompatActivity {

    protected CardView mLineCardView;
    protected ImageView mLineIcon;
    protected TextView mPhoneNumberLabel;
    protected TextView mPhoneNumberLabelCompany;
    protected TextView mPhoneNumber;
    protected File mCurrUserPicture;
    protected File mUserPicture;

    protected LinearLayout mLineDLNameLinearLayout;
    protected LinearLayout mLineSLNameLinearLayout;
    protected TextView mDLNameValue;
    protected TextView mSLNameValue;
    protected LinearLayout mLineDNDLinearLayout;
    protected TextView mDNDLineValue;
    protected Switch mDNDSwitch;
    protected LinearLayout mLineCallFwdLinearLayout;
    protected TextView mTextCallFwdingValue;
    protected Switch mLineCallFwdSwitch;
    protected LinearLayout mLineAvailableHoursLinearLayout;
    protected Switch mAvailableHoursSwitch;
    protected LinearLayout mLineVoicemailGreetings;
    protected TextView mTextAHDesc;

    /**
     * Set once in onCreate. The screen finishes if it is null, so every listener and refreshValues
     * can use it without a null check. All edits made on this screen go into this object, or its
     * details, before it is saved.
     */
    private PhoneNumberContext mPhoneNumberContext;

    // True while refreshValues() sets the switches, so their listeners don't open a popup or save
    private boolean mRefreshing = false;

    // Panel view of the most recently opened popup, removed from the window manager at destroy
    private View mPopupView;

    @Override
    protected void onDestroy() {
        // A popup removes itself when one of its buttons is pressed, so it may already be
        // detached. Calling removeView on a view that is not attached makes WindowManager throw
        // IllegalArgumentException.
        if (mPopupView != null && mPopupView.isAttachedToWindow()) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(mPopupView);
        }
        mPopupView = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes a soft keyboard still open for whichever view has focus, for example when coming
        // back from one of the sub-screens opened below.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Listeners are attached by now, so the hours switch, if its stored value changed while
        // this screen was away, fires its listener here, and that listener saves (the DND and
        // forwarding listeners ignore changes made by refreshValues).
        refreshValues();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is looked up by name at runtime through getID instead of an R constant.
        setContentView(getID("layout", "phone_number_settings"));

        // This extra key is the same one this screen puts on the intents for the hours and
        // voicemail screens, so all of them identify the line by its number.
        String phoneNumber = getIntent().getStringExtra("PHONECONTEXTID_INTENT");
        if(phoneNumber == null){
            finish();
            return;
        }
        // The screen cannot work without a context for this number, so it closes instead of
        // showing empty rows.
        mPhoneNumberContext = UCaaSHelper.getInstance().getPhoneNumberContext(phoneNumber);
        if(mPhoneNumberContext == null){
            finish();
            return;
        }

        // Toolbar setup runs inside a catch-all, so a failure here is only printed and the rest of
        // the screen is still built.
        try{
            Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
            myToolbar.setTitleTextAppearance(this, R.style.RobotoMediumTextAppearance);
            myToolbar.setTitleTextColor(getResources().getColor(R.color.white));
            // Only a direct line gets the personal title; shared, SMS and any other line type get
            // the shared title.
            if(UCaaSHelper.getInstance().getLineType(mPhoneNumberContext) == ELineType.DIRECT_LINE){
                myToolbar.setTitle(getString(R.string.title_personal_line_settings));
            } else {
                myToolbar.setTitle(getString(R.string.title_shared_line_settings));
            }
            setSupportActionBar(myToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Drawable upArrow = getResources().getDrawable(R.drawable.ico_back_arrow_white);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        } catch(Exception e){
            e.printStackTrace();
        }

        // Personal and non-personal contexts use different request commands. Which one is sent
        // follows the same isPersonnalContext test that refreshValues and the forwarding listener
        // use.
        if(UCaaSHelper.getInstance().getUcaaSContext().isPersonnalContext(mPhoneNumberContext)){
            UCaaSHelper.getInstance().sendGETPhoneNumberPersonalContextCommandUcaaS(mPhoneNumberContext);
        } else {
            UCaaSHelper.getInstance().sendGETPhoneNumberContextCommandUcaaS(mPhoneNumberContext);
        }
        mLineCardView = (CardView)findViewById(R.id.line_cardView);
        mLineIcon = (ImageView) findViewById(R.id.line_icon);
        // The medium icon resource is chosen from the icon name stored on the context.
        int drawable = UCaaSHelper.getInstance().getMediumIconID(mPhoneNumberContext.getIconName());
        mLineIcon.setImageDrawable(getDrawable(drawable));
        mPhoneNumberLabel = (TextView)findViewById(R.id.phoneNumberLabelName);
        mPhoneNumberLabelCompany = (TextView)findViewById(R.id.phoneNumberLabelCompany);
        mPhoneNumber = (TextView)findViewById(R.id.phoneNumber);

        mLineDLNameLinearLayout = (LinearLayout)findViewById(R.id.lineDLNameLinearLayout);
        mLineSLNameLinearLayout = (LinearLayout)findViewById(R.id.lineSLNameLinearLayout);
        mDLNameValue = (TextView)findViewById(R.id.DLname_line_value);
        mSLNameValue = (TextView)findViewById(R.id.SLname_line_value);

        mLineDNDLinearLayout = (LinearLayout)findViewById(R.id.lineDNDLinearLayout);
        mDNDLineValue = (TextView)findViewById(R.id.desc_dnd_line_value);
        mDNDSwitch = (Switch)findViewById(R.id.switchDND);

        mLineCallFwdLinearLayout = (LinearLayout)findViewById(R.id.lineCallFwd);
        mTextCallFwdingValue = (TextView)findViewById(R.id.call_fwd_value);
        mLineCallFwdSwitch = (Switch)findViewById(R.id.switchCallFwd);

        mLineAvailableHoursLinearLayout = (LinearLayout)findViewById(R.id.lineAvailabeHours);
        mAvailableHoursSwitch = (Switch) findViewById(R.id.value_available_hours_line);

        mLineVoicemailGreetings = (LinearLayout)findViewById(R.id.lineVoicemailGreetings);

        mTextAHDesc = (TextView) findViewById(R.id.desc_available_hours_line);

        mCurrUserPicture = UserHelper.getInstance().getMyLocalPic(this);

        // This runs before any listener is attached, so setting the switches here fires nothing.
        // That matters most for the hours switch, whose listener does not check mRefreshing and
        // would otherwise save.
        refreshValues();

        // Only the name row that matches the line type becomes clickable. The hours description is
        // also set to match the screen that the hours row opens.
        if(UCaaSHelper.getInstance().getLineType(mPhoneNumberContext) == ELineType.DIRECT_LINE){
            mLineDLNameLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayChangeNamePopup();
                }
            });
            mTextAHDesc.setText("Available Hours");
        } else if(UCaaSHelper.getInstance().getLineType(mPhoneNumberContext) == ELineType.SHARED_LINE){
            mLineSLNameLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayChangeNamePopup();
                }
            });
            mTextAHDesc.setText("Business Hours");
        }

        mDNDSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // refreshValues sets the switch from the stored end time. While the popup is open, no
            // time has been stored yet, so the switch is set back to off; a change made by
            // refreshValues is ignored here.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mRefreshing) {
                    return;
                }
                // The listener reads the switch itself rather than the isChecked argument; the two
                // agree when it is called.
                if(mDNDSwitch.isChecked()) {
                    displayDNDPopup();
                } else {
                    // "-1" is the value that refreshValues and getDNDString treat as not muted.
                    mPhoneNumberContext.getPhoneNumberContextDetails().setDndEndTimeEpochMSecs("-1");
                    UCaaSHelper.getInstance().savePhoneNumberProperties(mPhoneNumberContext);
                }
                refreshValues();
            }
        });

        mLineCallFwdSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Only a non-personal context asks for a target number. A personal context forwards to
            // the drawer mobile shown in refreshValues. As with DND, the refreshValues call below
            // resets the switch from the stored flag while the popup is open, a change this
            // listener ignores.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mRefreshing) {
                    return;
                }
                if(mLineCallFwdSwitch.isChecked()) {
                    // Only a non-personal context needs a target number, and only it opens the
                    // number popup.
                    if(!UCaaSHelper.getInstance().getUcaaSContext().isPersonnalContext(mPhoneNumberContext)){
                        displayCallFwdPopup();
                    } else {
                        mPhoneNumberContext.getPhoneNumberContextDetails().setCallForwardingEnabled(true);
                        UCaaSHelper.getInstance().savePhoneNumberProperties(mPhoneNumberContext);
                    }
                } else {
                    mPhoneNumberContext.getPhoneNumberContextDetails().setCallForwardingEnabled(false);
                    UCaaSHelper.getInstance().savePhoneNumberProperties(mPhoneNumberContext);
                }
                refreshValues();
            }
        });

        // Saves on every change of state, whether it comes from a tap or from refreshValues. When
        // refreshValues is the cause, it writes back the value that was just read from the
        // context.
        mAvailableHoursSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b){
                if(mAvailableHoursSwitch.isChecked()){
                    mPhoneNumberContext.getPhoneNumberContextDetails().setAvailableHoursScheduleEnabled(true);
                } else {
                    mPhoneNumberContext.getPhoneNumberContextDetails().setAvailableHoursScheduleEnabled(false);
                }
                UCaaSHelper.getInstance().savePhoneNumberProperties(mPhoneNumberContext);
                refreshValues();
            }
        });

        mLineAvailableHoursLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A direct line opens the available-hours screen; shared and any other line types
                // open the business-hours screen. Both receive the number under the extra key that
                // onCreate reads.
                if(UCaaSHelper.getInstance().getLineType(mPhoneNumberContext) == ELineType.DIRECT_LINE){
                    Intent myIntent = new Intent(PhoneNumberSettingsActivity.this, AvailableHoursActivity.class);
                    myIntent.putExtra("PHONECONTEXTID_INTENT", mPhoneNumberContext.getNumber());
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myIntent);
                } else{
                    Intent myIntent = new Intent(PhoneNumberSettingsActivity.this, BusinessHoursActivity.class);
                    myIntent.putExtra("PHONECONTEXTID_INTENT", mPhoneNumberContext.getNumber());
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myIntent);
                }
            }
        });

        // The voicemail greetings screen is opened with the same number extra and the same
        // new-task flag as the hours screens.
        mLineVoicemailGreetings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                Intent myIntent = new Intent(PhoneNumberSettingsActivity.this, VoicemailGreetingsActivity.class);
                myIntent.putExtra("PHONECONTEXTID_INTENT", mPhoneNumberContext.getNumber());
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myIntent);
            }
        });

        // An SMS line has no voicemail, forwarding, hours or direct-name rows, so they are hidden.
        // The DND row and the shared-name row stay under the control of refreshValues.
        if(UCaaSHelper.getInstance().getLineType(mPhoneNumberContext) == ELineType.SMS_LINE){
            mLineDLNameLinearLayout.setVisibility(View.VISIBLE);
            mLineVoicemailGreetings.setVisibility(View.GONE);
            mLineCallFwdLinearLayout.setVisibility(View.GONE);
            mLineAvailableHoursLinearLayout.setVisibility(View.GONE);
            mLineDLNameLinearLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow acts the same as the system back button.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resources.getIdentifier returns 0 when no resource of that type and name exists in this
     * package.
     */
    public int getID(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    /**
     * Copies the stored state into every row. It is called after each save, from onResume, and
     * once in onCreate. mRefreshing stays true until the last switch is set, so the DND and
     * forwarding listeners ignore the changes made here.
     */
    public void refreshValues(){
        mRefreshing = true;
        mAvailableHoursSwitch.setChecked(mPhoneNumberContext.getPhoneNumberContextDetails().isAvailableHoursScheduleEnabled());
        mPhoneNumberLabel.setText(mPhoneNumberContext.getName());
        mPhoneNumber.setText(RBBUtils.formatPhoneNumber(mPhoneNumberContext.getNumber()));
        mPhoneNumberLabelCompany.setText(UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getCompanyName());

        // Each row is only ever set to GONE, never back to VISIBLE. The row kept visible is the
        // one that matches the line type.
        if(UCaaSHelper.getInstance().getLineType(mPhoneNumberContext) == ELineType.DIRECT_LINE){
            mLineSLNameLinearLayout.setVisibility(View.GONE);
            mDLNameValue.setText(mPhoneNumberContext.getName());
        } else {
            mLineDLNameLinearLayout.setVisibility(View.GONE);
            mSLNameValue.setText(mPhoneNumberContext.getName());
        }

        String dndEndTime = mPhoneNumberContext.getPhoneNumberContextDetails().getDndEndTimeEpochMSecs();
        // A null or "-1" end time means DND is off. "0" counts as on and means until further
        // notice. Any other value is read as an end time in epoch milliseconds.
        boolean dndEnabled = (dndEndTime != null && !dndEndTime.equals("-1"));
        if(dndEnabled){
            mDNDLineValue.setText(getDNDString(mPhoneNumberContext.getPhoneNumberContextDetails().getDndEndTimeEpochMSecs()));
            mDNDLineValue.setVisibility(View.VISIBLE);
            mDNDSwitch.setChecked(true);
        } else {
            mDNDLineValue.setVisibility(View.GONE);
            mDNDSwitch.setChecked(false);
        }
        // A personal context shows the drawer's mobile number as the forwarding target. Any other
        // context shows its stored forwarding number, and only when that number is non-null and
        // non-empty.
        if(UCaaSHelper.getInstance().getUcaaSContext().isPersonnalContext(mPhoneNumberContext)){
            mTextCallFwdingValue.setText(RBBUtils.formatPhoneNumber(UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getMobile()));
            mTextCallFwdingValue.setVisibility(View.VISIBLE);
        } else {
            mTextCallFwdingValue.setText(RBBUtils.formatPhoneNumber(mPhoneNumberContext.getPhoneNumberContextDetails().getCallForwardingNumber()));
            if(mPhoneNumberContext.getPhoneNumberContextDetails().getCallForwardingNumber() != null &&
                    !mPhoneNumberContext.getPhoneNumberContextDetails().getCallForwardingNumber().isEmpty()){
                mTextCallFwdingValue.setVisibility(View.VISIBLE);
            } else {
                mTextCallFwdingValue.setVisibility(View.GONE);
            }
        }

        // The switch follows the stored enabled flag even when no forwarding number is shown.
        mLineCallFwdSwitch.setChecked(mPhoneNumberContext.getPhoneNumberContextDetails().isCallForwardingEnabled());
        mRefreshing = false;
    }

    // open dialog for choosing how long do-not-disturb lasts
    private void displayDNDPopup() {
        // Each call inflates a new panel and adds it directly to the WindowManager instead of
        // using a Dialog. Only the latest panel is kept in mPopupView.
        final WindowManager mWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.dnd_dialog, null);
        mPopupView = popupView;

        TextView timer30Min = (TextView) popupView.findViewById(R.id.val_30minutes);
        timer30Min.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The duration is computed in int and then added to the long time. The largest
                // case, 1000*60*60*24 = 86,400,000 ms, is well within int range. Here it is
                // 1,800,000 ms, so the end time is 30 minutes from now.
                long result = System.currentTimeMillis() + (1000*60*30);
                mPhoneNumberContext.getPhoneNumberContextDetails().setDndEndTimeEpochMSecs(""+result);
                // Runs with the new end time already set, so refreshValues turns the switch on
                // while mRefreshing keeps the DND listener from reopening this popup.
                refreshValues();
                UCaaSHelper.getInstance().savePhoneNumberProperties(mPhoneNumberContext);
                mWindowManager.removeView(popupView);
            }
        });

        TextView timer1H = (TextView) popupView.findViewById(R.id.val_60minutes);
        timer1H.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1000*60*60 = 3,600,000 ms, which is one hour.
                long result = System.currentTimeMillis() + (1000*60*60);
                mPhoneNumberContext.getPhoneNumberContextDetails().setDndEndTimeEpochMSecs(""+result);
                refreshValues();
                UCaaSHelper.getInstance().savePhoneNumberProperties(mPhoneNumberContext);
                mWindowManager.removeView(popupView);
            }
        });

        TextView timer8H = (TextView) popupView.findViewById(R.id.val_8hours);
        timer8H.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1000*60*60*8 = 28,800,000 ms, which is eight hours.
                long result = System.currentTimeMillis() + (1000*60*60*8);
                mPhoneNumberContext.getPhoneNumberContextDetails().setDndEndTimeEpochMSecs(""+result);
                refreshValues();
                UCaaSHelper.getInstance().savePhoneNumberProperties(mPhoneNumberContext);
                mWindowManager.removeView(popupView);
            }
        });

        TextView timer24H = (TextView) popupView.findViewById(R.id.val_oneday);
        timer24H.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long result = System.currentTimeMillis() + (1000*60*60*24);
                mPhoneNumberContext.getPhoneNumberContextDetails().setDndEndTimeEpochMSecs(""+result);
                refreshValues();
                UCaaSHelper.getInstance().savePhoneNumberProperties(mPhoneNumberContext);
                mWindowManager.removeView(popupView);
            }
        });

        TextView timerInfinity = (TextView) popupView.findViewById(R.id.val_infinity);
        timerInfinity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "0" stores DND with no end. getDNDString shows it as "Until further notice".
                mPhoneNumberContext.getPhoneNumberContextDetails().setDndEndTimeEpochMSecs("0");
                refreshValues();
                UCaaSHelper.getInstance().savePhoneNumberProperties(mPhoneNumberContext);
                mWindowManager.removeView(popupView);
            }
        });

        // Cancel only removes the panel. The DND listener already reset the switch to off when the
        // popup opened, because the stored end time was unchanged.
        Button cancel = (Button) popupView.findViewById(R.id.cancel_dnd);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWindowManager.removeView(popupView);
            }
        });

        // The panel wraps its content, gets no extra flags from the constructor and uses a
        // translucent pixel format. The lines below center it and dim the activity behind it to
        // half.
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_APPLICATION_PANEL,
                0,
                PixelFormat.TRANSLUCENT
        );

        params.gravity = Gravity.CENTER;
        params.setTitle("Load Average");
        params.flags |= LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        mWindowManager.addView(popupView, params);
    }

    /**
     * Builds the rename panel in the same way as the DND panel. It is opened from whichever name
     * row onCreate made clickable.
     */
    private void displayChangeNamePopup(){
        final WindowManager mWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.popup_save_phonenumbername, null);
        mPopupView = popupView;

        final EditText editTextName = (EditText) popupView.findViewById(R.id.enterNameEditext);
        // The field is prefilled from the name stored in the details, while the header and name
        // rows in refreshValues read the context's own name.
        editTextName.setText(mPhoneNumberContext.getPhoneNumberContextDetails().getName());
        Button save = (Button) popupView.findViewById(R.id.save);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any text is stored as the name, including an empty string. No validation is done
                // here.
                mPhoneNumberContext.setName(editTextName.getText().toString());
                UCaaSHelper.getInstance().savePhoneNumberProperties(mPhoneNumberContext);
                refreshValues();
                mWindowManager.removeView(popupView);
            }
        });

        Button cancel = (Button) popupView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWindowManager.removeView(popupView);
            }
        });

        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_APPLICATION_PANEL,
                0,
                PixelFormat.TRANSLUCENT
        );

        params.gravity = Gravity.CENTER;
        params.setTitle("Load Average");
        params.flags |= LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        mWindowManager.addView(popupView, params);
    }

    // "0" means muted indefinitely, "-1" means not muted
    public String getDNDString(String dndMilis){
        // Examples: "0" gives "Until further notice", "-1" gives an empty string, and an epoch
        // value gives "Muted until HH:mm". A null argument would throw on equals; refreshValues
        // only calls this with a non-null value other than "-1".
        if(dndMilis.equals("0")){
            return "Until further notice";
        } else if (dndMilis.equals("-1")){
            return "";
        } else {
            // Long.parseLong throws NumberFormatException for any other non-numeric text.
            Long dnd = Long.parseLong(dndMilis);
            Date d = new Date(dnd);
            // Time uses the 24-hour clock and the device's default time zone, with no date. For
            // example, a one-hour mute started at 14:10 local time prints "Muted until 15:10", and
            // a 24-hour mute prints the same clock time as when it started.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
            String endTime = sdf.format(d);
            return "Muted until "+endTime;
        }
    }

    /**
     * Asks for a forwarding number for a non-personal context. Save stays disabled until the text
     * passes the checks in onTextChanged.
     */
    private void displayCallFwdPopup() {
        final WindowManager mWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.popup_callfwd, null);
        mPopupView = popupView;

        final Button saveButton = (Button) popupView.findViewById(R.id.save);
        final EditText editextCallFwd = (EditText) popupView.findViewById(R.id.enterPhoneNumber);
        // The field is prefilled with the stored forwarding number, so the panel can be used to
        // edit it.
        editextCallFwd.setText(mPhoneNumberContext.getPhoneNumberContextDetails().getCallForwardingNumber());
        editextCallFwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = editextCallFwd.getText().toString();
                // If PhoneHelper accepts the text as phonable, 1 to 5 characters enable Save
                // straight away. Any other length, and any text it does not accept, must pass
                // isValidPhoneNumber. For example, "12345678901234" has 14 characters and always
                // leaves Save disabled, and empty text fails both branches.
                if(PhoneHelper.getInstance().isPhonableNumber(str)){
                    if(str.length() > 0 && str.length() < 6){
                        saveButton.setEnabled(true);
                        saveButton.setActivated(true);
                    } else {
                        saveButton.setEnabled(isValidPhoneNumber(str));
                        saveButton.setActivated(isValidPhoneNumber(str));
                    }
                } else {
                    saveButton.setEnabled(isValidPhoneNumber(str));
                    saveButton.setActivated(isValidPhoneNumber(str));
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The same check is run once on the prefilled text, so Save starts in the right state
        // before any typing.
        String str = editextCallFwd.getText().toString();
        if(PhoneHelper.getInstance().isPhonableNumber(str)){
            if(str.length() > 0 && str.length() < 6){
                saveButton.setEnabled(true);
                saveButton.setActivated(true);
            } else {
                saveButton.setEnabled(isValidPhoneNumber(str));
                saveButton.setActivated(isValidPhoneNumber(str));
            }
        } else {
            saveButton.setEnabled(isValidPhoneNumber(str));
            saveButton.setActivated(isValidPhoneNumber(str));
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The enabled flag and the number are stored together in one save. The switch,
                // which the listener had reset to off, is turned back on by the refreshValues call
                // that follows.
                mPhoneNumberContext.getPhoneNumberContextDetails().setCallForwardingEnabled(true);
                mPhoneNumberContext.getPhoneNumberContextDetails().setCallForwardingNumber(editextCallFwd.getText().toString());
                UCaaSHelper.getInstance().savePhoneNumberProperties(mPhoneNumberContext);
                refreshValues();
                mWindowManager.removeView(popupView);
            }
        });

        Button cancel = (Button) popupView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel stores nothing. Forwarding stays in whatever state the listener's
                // refreshValues left it.
                mWindowManager.removeView(popupView);
            }
        });

        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_APPLICATION_PANEL,
                0,
                PixelFormat.TRANSLUCENT
        );

        params.gravity = Gravity.CENTER;
        params.setTitle("Load Average");
        params.flags |= LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        mWindowManager.addView(popupView, params);
    }

    /**
     * Accepts 6 to 13 characters that match Android's Patterns.PHONE. For example, "5551234" (7
     * characters) goes on to the pattern test, while "12345" and null return false without it.
     */
    public static final boolean isValidPhoneNumber(CharSequence target) {
        if (target == null || target.length() < 6 || target.length() > 13) {
            return false;
        } else {
            return Patterns.PHONE.matcher(target).matches();
        }
    }
}
