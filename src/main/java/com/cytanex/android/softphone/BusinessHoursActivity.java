/*
 * Shows and edits the available-hours settings of one phone-number context: an on/off flag, a time
 * zone picked from a fixed list, and per-day opening hours. Every edit follows the same cycle:
 * change a field on the shared PhoneNumberContext details, save it with
 * UCaaSHelper.savePhoneNumberProperties, then call refreshValues to rebuild the labels, switches
 * and row visibility from the stored values. Day hours live in one schedule string of
 * "day=start-end" entries joined by ";". Per-day switches rewrite an entry to closed or to default
 * hours, and tapping a day row opens a range time picker whose result returns through
 * onSelectedTime. The time zone list is a view added straight to the WindowManager and kept in
 * mTimeZonePopupView so that it can be removed later.
 */
package com.cytanex.android.softphone;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.cytanex.R;
import com.cytanex.android.softphone.ucaas.PhoneNumberContext;
import com.cytanex.android.softphone.ucaas.UCaaSHelper;
import com.cytanex.android.util.RBBUtils;
import com.mcsoft.timerangepickerdialog.RangeTimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Implements RangeTimePickerDialog.ISelectedTime so that each day-row picker reports its chosen
 * range back to onSelectedTime on this activity.
 */
public class BusinessHoursActivity extends AppCompatActivity implements RangeTimePickerDialog.ISelectedTime {
	/**
	 * Looked up in onCreate from the intent's context id. It is non-null whenever onCreate gets
	 * past its early returns, and all reads and writes of the flag, time zone and schedule go
	 * through its details object.
	 */
	private PhoneNumberContext mPhoneNumberContext;

	protected CardView mLineCardView;
	protected ImageView mLineIcon;
	protected TextView mPhoneNumber;
	protected TextView mPhoneNumberLabel;
	protected TextView mPhoneNumberLabelCompany;
	/**
	 * Master switch for the available-hours schedule. Its checked state alone decides, in
	 * setSwitchesStatus, whether the time zone row, the description and the seven day rows are
	 * shown.
	 */
	protected Switch mAHSwitch;
	protected TextView mTimeZoneValue;
	protected LinearLayout mLayoutTimeZone;
	protected TextView mTextViewDescSchedule;
	protected TextView mMondayValue;
	protected TextView mTuesdayValue;
	protected TextView mWednesdayValue;
	protected TextView mThursdayValue;
	protected TextView mFridayValue;
	protected TextView mSaturdayValue;
	protected TextView mSundayValue;

	protected Switch mSwitchMonday;
	protected Switch mSwitchTuesday;
	protected Switch mSwitchWednesday;
	protected Switch mSwitchThursday;
	protected Switch mSwitchFriday;
	protected Switch mSwitchSaturday;
	protected Switch mSwitchSunday;

	/**
	 * The only choices the time zone popup offers. The chosen string is stored unchanged as the
	 * time zone, and mTimeZoneValue shows whatever is stored, even a value outside this list.
	 */
	private String[] tabTimeZones = {"US/Alaska","US/Aleutian","US/Arizona","US/Central","US/East-Indiana","US/Eastern","US/Hawaii","US/Indiana-Starke","US/Michigan","US/Mountain","US/Pacific","US/Samoa"};

	protected LinearLayout mLayoutMonday;
	protected LinearLayout mLayoutTuesday;
	protected LinearLayout mLayoutWednesday;
	protected LinearLayout mLayoutThursday;
	protected LinearLayout mLayoutFriday;
	protected LinearLayout mLayoutSaturday;
	protected LinearLayout mLayoutSunday;

	/**
	 * Day prefix of the row whose picker was opened last, for example "wed". Each row click sets
	 * it just before showing the dialog, and onSelectedTime uses it to decide which schedule entry
	 * to replace.
	 */
	private String mCurrDayTimePicking = "";

	// True while refreshValues() updates the day switches, so their listeners don't overwrite the schedule
	private boolean mRefreshingDays = false;

	// Time zone popup while it is attached to the window manager, else null
	private View mTimeZonePopupView;

	/**
	 * Hides the soft keyboard each time the screen comes back, if some view currently holds focus.
	 * The flags argument 0 means no special hide conditions.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * A popup still attached to the WindowManager at this point would outlive the activity's
	 * window, so it is removed at once and the reference is cleared before the platform teardown.
	 */
	@Override
	protected void onDestroy() {
		if (mTimeZonePopupView != null) {
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeViewImmediate(mTimeZonePopupView);
			mTimeZonePopupView = null;
		}
		super.onDestroy();
	}

	/**
	 * Setup order matters: the context is resolved first, views and listeners are wired next, and
	 * refreshValues runs last to fill everything from the stored data. The layout is looked up by
	 * resource name through getID rather than by its R constant.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getID("layout", "business_hours"));
		// Without this extra, or with an id that UCaaSHelper cannot resolve, the activity finishes
		// before touching any view, because every later step dereferences mPhoneNumberContext.
		String phoneContextId = this.getIntent().getStringExtra("PHONECONTEXTID_INTENT");
		if (phoneContextId == null) {
			this.finish();
			return;
		}
		mPhoneNumberContext = UCaaSHelper.getInstance().getPhoneNumberContext(phoneContextId);
		if (mPhoneNumberContext == null) {
			this.finish();
			return;
		}
		// Set action bar main title, icon and action
		try {
			// Toolbar styling is wrapped in a catch-all, so any failure here is only printed and
			// the screen still opens without the custom title or back arrow.
			Toolbar mToolbar = findViewById(R.id.my_toolbar);
			mToolbar.setTitleTextAppearance(this,R.style.RobotoMediumTextAppearance);
			mToolbar.setTitleTextColor(this.getResources().getColor(R.color.white));
			mToolbar.setTitle(this.getString(R.string.title_business_hours));
			setSupportActionBar(mToolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			Drawable arrow = getResources().getDrawable(R.drawable.ico_back_arrow_white);
			getSupportActionBar().setHomeAsUpIndicator(arrow);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Get UI widget references and assign listeners
		{
			// The views below are looked up once and stored in fields. refreshValues and
			// setSwitchesStatus rely on these fields being non-null.
			mLineCardView = (CardView) findViewById(R.id.line_cardView);
			mLineIcon = (ImageView) findViewById(R.id.line_icon);
			// The icon resource id comes from UCaaSHelper based on the icon name stored on this
			// context.
			mLineIcon.setImageDrawable(getDrawable(UCaaSHelper.getInstance().getMediumIconID(mPhoneNumberContext.getIconName())));
			mPhoneNumberLabel = (TextView) findViewById(R.id.phoneNumberLabelName);
			mPhoneNumberLabelCompany = (TextView) findViewById(R.id.phoneNumberLabelCompany);
			// The company label is filled once here from the shared UCaaS context and is not
			// touched again by refreshValues.
			mPhoneNumberLabelCompany.setText(UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getCompanyName());
			mPhoneNumber = (TextView) findViewById(R.id.phoneNumber);
			// Timezone popoup
			{
				// mAHSwitch is fetched here, but its listener is attached only after all day rows
				// are wired, at the end of this block.
				mAHSwitch = findViewById(R.id.switchAH);
				mLayoutTimeZone = findViewById(R.id.layoutTimeZone);
				// Tapping anywhere on the time zone row opens the list popup. Each tap adds a new
				// popup view.
				mLayoutTimeZone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						displayTimeZonePopup();
                    }
                });
			}
			mTimeZoneValue = (TextView) findViewById(R.id.valueTimeZone);
			// Set here and again in refreshValues, so the value is current even before the first
			// refresh.
			mTimeZoneValue.setText(mPhoneNumberContext.getPhoneNumberContextDetails().getTimezone());
			mTextViewDescSchedule = (TextView) findViewById(R.id.descSchedule);
			// Days
			mMondayValue = (TextView) findViewById(R.id.monday_value);
			mTuesdayValue = (TextView) findViewById(R.id.tuesday_value);
			mWednesdayValue = (TextView) findViewById(R.id.wednesday_value);
			mThursdayValue = (TextView) findViewById(R.id.thursday_value);
			mFridayValue = (TextView) findViewById(R.id.friday_value);
			mSaturdayValue = (TextView) findViewById(R.id.saturday_value);
			mSundayValue = (TextView) findViewById(R.id.sunday_value);
			// Monday
			{
				// Monday row: the switch toggles the day between closed and default hours, and a
				// tap on the row opens a range picker for its times. The other six days repeat
				// this pattern with their own prefix.
				mLayoutMonday = (LinearLayout) findViewById(R.id.mondayLL);
				mSwitchMonday = (Switch) findViewById(R.id.mondaySwitch);
				mSwitchMonday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
						// Reads the switch itself instead of the isChecked argument; both carry
						// the same state. While refreshValues sets the switch, activateDay and
						// deactivateDay return at once because mRefreshingDays is true.
						if(mSwitchMonday.isChecked()) {
							activateDay("mon");
						} else {
							deactivateDay("mon");
						}
					}
				});
				mLayoutMonday.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Must be set before the dialog is shown, because onSelectedTime only
							// learns which day to replace from this field.
							mCurrDayTimePicking = "mon";
							RangeTimePickerDialog timePickerDialog = new RangeTimePickerDialog();
							timePickerDialog.newInstance();
							// The picker opens on the stored hours. A closed day, or a day with no
							// usable entry, opens at 8:00 to 17:00 through the helper defaults.
							// For example, "mon=9:30-17:45" opens at 9:30 to 17:45.
							timePickerDialog.setInitialStartClock(getStartHours("mon"), getStartMinutes("mon"));
							timePickerDialog.setInitialEndClock(getEndHours("mon"), getEndMinutes("mon"));
							timePickerDialog.setRadiusDialog(20); // Set radius of dialog
							timePickerDialog.setIs24HourView(false); // Indicates if the format should be 24 hours
							// The colour arguments are resource ids, not resolved colour values.
							timePickerDialog.setColorBackgroundHeader(R.color.cytanex_main_darkblue); // Set color of Background header dialog
							timePickerDialog.setColorTextButton(R.color.cytanex_blue_change); // Set Text color of button
							timePickerDialog.enableMinutes(true); // Optional enable minutes or not on Time Picker View
							timePickerDialog.setColorTabSelected(R.color.cytanex_main_light_blue); // Set color of text selected
							timePickerDialog.setColorBackgroundTimePickerHeader(R.color.cytanex_main_darkblue); // Set color of Background header of clocks
							// Shown through the platform fragment manager with an empty tag. The
							// result arrives later in onSelectedTime.
							timePickerDialog.show(getFragmentManager(), "");
						}
					});
			}
			// Tuesday
			{
				// Tuesday row, wired like Monday with prefix "tue".
				mLayoutTuesday = (LinearLayout) findViewById(R.id.tuesdayLL);
				mSwitchTuesday = (Switch) findViewById(R.id.tuesdaySwitch);
				mSwitchTuesday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
						if(mSwitchTuesday.isChecked()) {
							activateDay("tue");
						} else {
							deactivateDay("tue");
						}
					}
				});
				// Same picker setup as Monday, seeded from and writing back to the "tue" entry.
				mLayoutTuesday.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCurrDayTimePicking = "tue";
						RangeTimePickerDialog timePickerDialog = new RangeTimePickerDialog();
						timePickerDialog.newInstance();
						timePickerDialog.setInitialStartClock(getStartHours("tue"), getStartMinutes("tue"));
						timePickerDialog.setInitialEndClock(getEndHours("tue"), getEndMinutes("tue"));
						timePickerDialog.setRadiusDialog(20); // Set radius of dialog
						timePickerDialog.setIs24HourView(false); // Indicates if the format should be 24 hours
						timePickerDialog.setColorBackgroundHeader(R.color.cytanex_main_darkblue); // Set color of Background header dialog
						timePickerDialog.setColorTextButton(R.color.cytanex_blue_change); // Set Text color of button
						timePickerDialog.enableMinutes(true); // Optional enable minutes or not on Time Picker View
						timePickerDialog.setColorTabSelected(R.color.cytanex_main_light_blue); // Set color of text selected
						timePickerDialog.setColorBackgroundTimePickerHeader(R.color.cytanex_main_darkblue); // Set color of Background header of clocks
						timePickerDialog.show(getFragmentManager(), "");
					}
				});
			}
			// Wednesday
			{
				// Wednesday row, wired like Monday with prefix "wed". The switch id is
				// wednesdayDSwitch, unlike the other days.
				mLayoutWednesday = (LinearLayout) findViewById(R.id.wednesdayLL);
				mSwitchWednesday = (Switch) findViewById(R.id.wednesdayDSwitch);
				mSwitchWednesday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
						if(mSwitchWednesday.isChecked()) {
							activateDay("wed");
						} else {
							deactivateDay("wed");
						}
					}
				});
				// Same picker setup as Monday, seeded from and writing back to the "wed" entry.
				mLayoutWednesday.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCurrDayTimePicking = "wed";
						RangeTimePickerDialog timePickerDialog = new RangeTimePickerDialog();
						timePickerDialog.newInstance();
						timePickerDialog.setInitialStartClock(getStartHours("wed"), getStartMinutes("wed"));
						timePickerDialog.setInitialEndClock(getEndHours("wed"), getEndMinutes("wed"));
						timePickerDialog.setRadiusDialog(20); // Set radius of dialog
						timePickerDialog.setIs24HourView(false); // Indicates if the format should be 24 hours
						timePickerDialog.setColorBackgroundHeader(R.color.cytanex_main_darkblue); // Set color of Background header dialog
						timePickerDialog.setColorTextButton(R.color.cytanex_blue_change); // Set Text color of button
						timePickerDialog.enableMinutes(true); // Optional enable minutes or not on Time Picker View
						timePickerDialog.setColorTabSelected(R.color.cytanex_main_light_blue); // Set color of text selected
						timePickerDialog.setColorBackgroundTimePickerHeader(R.color.cytanex_main_darkblue); // Set color of Background header of clocks
						timePickerDialog.show(getFragmentManager(), "");
					}
				});
			}
			// Thursday
			{
				// Thursday row, wired like Monday with prefix "thu".
				mLayoutThursday = (LinearLayout) findViewById(R.id.thursdayLL);
				mSwitchThursday = (Switch) findViewById(R.id.thursdaySwitch);
				mSwitchThursday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
						if(mSwitchThursday.isChecked()) {
							activateDay("thu");
						} else {
							deactivateDay("thu");
						}
					}
				});
				// Same picker setup as Monday, seeded from and writing back to the "thu" entry.
				mLayoutThursday.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCurrDayTimePicking = "thu";
						RangeTimePickerDialog timePickerDialog = new RangeTimePickerDialog();
						timePickerDialog.newInstance();
						timePickerDialog.setInitialStartClock(getStartHours("thu"), getStartMinutes("thu"));
						timePickerDialog.setInitialEndClock(getEndHours("thu"), getEndMinutes("thu"));
						timePickerDialog.setRadiusDialog(20); // Set radius of dialog
						timePickerDialog.setIs24HourView(false); // Indicates if the format should be 24 hours
						timePickerDialog.setColorBackgroundHeader(R.color.cytanex_main_darkblue); // Set color of Background header dialog
						timePickerDialog.setColorTextButton(R.color.cytanex_blue_change); // Set Text color of button
						timePickerDialog.enableMinutes(true); // Optional enable minutes or not on Time Picker View
						timePickerDialog.setColorTabSelected(R.color.cytanex_main_light_blue); // Set color of text selected
						timePickerDialog.setColorBackgroundTimePickerHeader(R.color.cytanex_main_darkblue); // Set color of Background header of clocks
						timePickerDialog.show(getFragmentManager(), "");
					}
				});
			}
			// Friday
			{
				// Friday row, wired like Monday with prefix "fri".
				mLayoutFriday = (LinearLayout) findViewById(R.id.fridayLL);
				mSwitchFriday = (Switch) findViewById(R.id.fridaySwitch);
				mSwitchFriday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
						if(mSwitchFriday.isChecked()) {
							activateDay("fri");
						} else {
							deactivateDay("fri");
						}
					}
				});
				// Same picker setup as Monday, seeded from and writing back to the "fri" entry.
				mLayoutFriday.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCurrDayTimePicking = "fri";
						RangeTimePickerDialog timePickerDialog = new RangeTimePickerDialog();
						timePickerDialog.newInstance();
						timePickerDialog.setInitialStartClock(getStartHours("fri"), getStartMinutes("fri"));
						timePickerDialog.setInitialEndClock(getEndHours("fri"), getEndMinutes("fri"));
						timePickerDialog.setRadiusDialog(20); // Set radius of dialog
						timePickerDialog.setIs24HourView(false); // Indicates if the format should be 24 hours
						timePickerDialog.setColorBackgroundHeader(R.color.cytanex_main_darkblue); // Set color of Background header dialog
						timePickerDialog.setColorTextButton(R.color.cytanex_blue_change); // Set Text color of button
						timePickerDialog.enableMinutes(true); // Optional enable minutes or not on Time Picker View
						timePickerDialog.setColorTabSelected(R.color.cytanex_main_light_blue); // Set color of text selected
						timePickerDialog.setColorBackgroundTimePickerHeader(R.color.cytanex_main_darkblue); // Set color of Background header of clocks
						timePickerDialog.show(getFragmentManager(), "");
					}
				});
			}
			// Saturday
			{
				// Saturday row, wired like Monday with prefix "sat".
				mLayoutSaturday = (LinearLayout) findViewById(R.id.saturdayLL);
				mSwitchSaturday = (Switch) findViewById(R.id.saturdaySwitch);
				mSwitchSaturday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
						if(mSwitchSaturday.isChecked()) {
							activateDay("sat");
						} else {
							deactivateDay("sat");
						}
					}
				});
				// Same picker setup as Monday, seeded from and writing back to the "sat" entry.
				mLayoutSaturday.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCurrDayTimePicking = "sat";
						RangeTimePickerDialog timePickerDialog = new RangeTimePickerDialog();
						timePickerDialog.newInstance();
						timePickerDialog.setInitialStartClock(getStartHours("sat"), getStartMinutes("sat"));
						timePickerDialog.setInitialEndClock(getEndHours("sat"), getEndMinutes("sat"));
						timePickerDialog.setRadiusDialog(20); // Set radius of dialog
						timePickerDialog.setIs24HourView(false); // Indicates if the format should be 24 hours
						timePickerDialog.setColorBackgroundHeader(R.color.cytanex_main_darkblue); // Set color of Background header dialog
						timePickerDialog.setColorTextButton(R.color.cytanex_blue_change); // Set Text color of button
						timePickerDialog.enableMinutes(true); // Optional enable minutes or not on Time Picker View
						timePickerDialog.setColorTabSelected(R.color.cytanex_main_light_blue); // Set color of text selected
						timePickerDialog.setColorBackgroundTimePickerHeader(R.color.cytanex_main_darkblue); // Set color of Background header of clocks
						timePickerDialog.show(getFragmentManager(), "");
					}
				});
			}
			// Sunday
			{
				// Sunday row, wired like Monday with prefix "sun".
				mLayoutSunday = (LinearLayout) findViewById(R.id.sundayLL);
				mSwitchSunday = (Switch) findViewById(R.id.sundaySwitch);
				mSwitchSunday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
						if(mSwitchSunday.isChecked()) {
							activateDay("sun");
						} else {
							deactivateDay("sun");
						}
					}
				});
				// Same picker setup as Monday, seeded from and writing back to the "sun" entry.
				mLayoutSunday.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCurrDayTimePicking = "sun";
						RangeTimePickerDialog timePickerDialog = new RangeTimePickerDialog();
						timePickerDialog.newInstance();
						timePickerDialog.setInitialStartClock(getStartHours("sun"), getStartMinutes("sun"));
						timePickerDialog.setInitialEndClock(getEndHours("sun"), getEndMinutes("sun"));
						timePickerDialog.setRadiusDialog(20); // Set radius of dialog
						timePickerDialog.setIs24HourView(false); // Indicates if the format should be 24 hours
						timePickerDialog.setColorBackgroundHeader(R.color.cytanex_main_darkblue); // Set color of Background header dialog
						timePickerDialog.setColorTextButton(R.color.cytanex_blue_change); // Set Text color of button
						timePickerDialog.enableMinutes(true); // Optional enable minutes or not on Time Picker View
						timePickerDialog.setColorTabSelected(R.color.cytanex_main_light_blue); // Set color of text selected
						timePickerDialog.setColorBackgroundTimePickerHeader(R.color.cytanex_main_darkblue); // Set color of Background header of clocks
						timePickerDialog.show(getFragmentManager(), "");
					}
				});
			}
			// Available hours schedule switch listener
			mAHSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					// Not guarded by mRefreshingDays. When refreshValues calls setChecked with a
					// value that differs from the switch's current state, as on the first load of
					// an enabled schedule, this listener runs and saves the value that was just
					// read.
					mPhoneNumberContext.getPhoneNumberContextDetails().setAvailableHoursScheduleEnabled(mAHSwitch.isChecked());
					UCaaSHelper.getInstance().savePhoneNumberProperties(mPhoneNumberContext);
					// Only visibility is updated here. Day labels and switches keep their values
					// while hidden.
					setSwitchesStatus();
				}
			});
        }
        // Fills every view from stored data. It runs after all listeners exist, and its day
        // updates are protected by mRefreshingDays.
        refreshValues();
    }

	/**
	 * Returns the opening hour for dayPrefix from the first matching entry with a "-" range. A
	 * closed marker returns 8 at once. A matching entry without "-" is skipped and the search goes
	 * on, and 8 is returned when nothing matches. Example: "tue=9:30-17:45" gives 9.
	 */
	private int getStartHours(String dayPrefix) {
		// Schedule format: entries "day=start-end" joined by ";". Each time is "H", "HH", "H:M" or
		// "HH:MM", and "-1" or "-" marks a closed day. Entries are matched by three-letter prefix
		// with startsWith. The stored string must be non-null here, since only refreshValues
		// substitutes a default for null. A matching entry with no "=" puts dayFields[1] out of
		// range.
		String[] daysList = mPhoneNumberContext.getPhoneNumberContextDetails().getAvailableHoursSchedule().split(";");
		for (String entry : daysList) {
			if (entry.startsWith(dayPrefix)) {
				String[] dayFields = entry.split("=");
				// Exact matches are checked first, because "-1" and "-" both contain "-" and would
				// otherwise be parsed as ranges.
				if (dayFields[1].equals("-1") || dayFields[1].equals("-")) {
					return 8;
				} else {
					if (dayFields[1].contains("-")) {
						// The part before the first "-" is the start time, so "9:30-17:45" yields
						// "9:30" and "9-17" yields "9".
						String dayIn = dayFields[1].split("-")[0];
						if (dayIn.contains(":")) {
							// parseInt accepts both padded and unpadded hours, so "08" and "8"
							// both give 8.
							return Integer.parseInt(dayIn.split(":")[0]);
						} else {
							return Integer.parseInt(dayIn);
						}
					}
				}
			}
		}
		return 8;
	}

	/**
	 * Same lookup as getStartHours, but for the closing hour, with 17 as the default for closed or
	 * unmatched days. Example: "tue=9:30-17:45" gives 17.
	 */
	private int getEndHours(String dayPrefix) {
		String[] daysList = mPhoneNumberContext.getPhoneNumberContextDetails().getAvailableHoursSchedule().split(";");
		for (String entry : daysList) {
			if (entry.startsWith(dayPrefix)) {
				String[] dayFields = entry.split("=");
				if (dayFields[1].equals("-1") || dayFields[1].equals("-")) {
					return 17;
				} else {
					if (dayFields[1].contains("-")) {
						// Index 1 of the "-" split is the end time, for example "17:45" from
						// "9:30-17:45".
						String dayIn = dayFields[1].split("-")[1];
						if (dayIn.contains(":")) {
							return Integer.parseInt(dayIn.split(":")[0]);
						} else {
							return Integer.parseInt(dayIn);
						}
					}
				}
			}
		}
		return 17;
	}

	/**
	 * Returns the opening minute from the first matching range. Closed days, hour-only times and
	 * unmatched days give 0. Example: "wed=9:30-17:00" gives 30, and "wed=9-17" gives 0.
	 */
	private int getStartMinutes(String dayPrefix) {
		String[] daysList = mPhoneNumberContext.getPhoneNumberContextDetails().getAvailableHoursSchedule().split(";");
		for (String entry : daysList) {
			if (entry.startsWith(dayPrefix)) {
				String[] dayFields = entry.split("=");
				if (dayFields[1].equals("-1") || dayFields[1].equals("-")) {
					return 0;
				} else {
					if (dayFields[1].contains("-")) {
						String dayIn = dayFields[1].split("-")[0];
						if (dayIn.contains(":")) {
							return Integer.parseInt(dayIn.split(":")[1]);
						} else {
							return 0;
						}
					} else {
						// Skips a matching entry with no "-" range and keeps scanning, just as the
						// hour helpers do by falling through.
						continue;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Returns the closing minute of the first matching range, with the same defaults as
	 * getStartMinutes. Example: "thu=8:00-17:45" gives 45.
	 */
	private int getEndMinutes(String dayPrefix) {
		String[] daysList = mPhoneNumberContext.getPhoneNumberContextDetails().getAvailableHoursSchedule().split(";");
		for (String entry : daysList) {
			if (entry.startsWith(dayPrefix)) {
				String[] dayFields = entry.split("=");
				if (dayFields[1].equals("-1") || dayFields[1].equals("-")) {
					return 0;
				} else {
					if (dayFields[1].contains("-")) {
						String dayIn = dayFields[1].split("-")[1];
						if (dayIn.contains(":")) {
							return Integer.parseInt(dayIn.split(":")[1]);
						} else {
							return 0;
						}
					} else {
						continue;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Called after the master switch is set or toggled. The time zone row, the schedule
	 * description and all seven day rows switch together between VISIBLE and GONE, so hidden rows
	 * take no layout space.
	 */
	public void setSwitchesStatus() {
		if (mAHSwitch.isChecked()) {
			mLayoutTimeZone.setVisibility(View.VISIBLE);
			mTextViewDescSchedule.setVisibility(View.VISIBLE);
			mLayoutMonday.setVisibility(View.VISIBLE);
			mLayoutTuesday.setVisibility(View.VISIBLE);
			mLayoutWednesday.setVisibility(View.VISIBLE);
			mLayoutThursday.setVisibility(View.VISIBLE);
			mLayoutFriday.setVisibility(View.VISIBLE);
			mLayoutSaturday.setVisibility(View.VISIBLE);
			mLayoutSunday.setVisibility(View.VISIBLE);
		} else {
			mLayoutTimeZone.setVisibility(View.GONE);
			mTextViewDescSchedule.setVisibility(View.GONE);
			mLayoutMonday.setVisibility(View.GONE);
			mLayoutTuesday.setVisibility(View.GONE);
			mLayoutWednesday.setVisibility(View.GONE);
			mLayoutThursday.setVisibility(View.GONE);
			mLayoutFriday.setVisibility(View.GONE);
			mLayoutSaturday.setVisibility(View.GONE);
			mLayoutSunday.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow acts as the back key, so leaving this screen needs no separate
		// save: every change is saved as it is made.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only forwards to the superclass; this screen starts no activity for a result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Resolves a resource id by type and name inside this app's package at runtime.
	 * Resources.getIdentifier returns 0 when no such resource exists.
	 */
	public int getID(String defType, String resName) {
		return getResources().getIdentifier(resName, defType, getPackageName());
	}

	/**
	 * Marks one day closed. Each entry that starts with the day prefix is replaced with "day=-1",
	 * and every other entry is copied unchanged. A day with no entry is not added. Example:
	 * "mon=8:00-17:00;tue=9:00-18:00" with "tue" becomes "mon=8:00-17:00;tue=-1".
	 */
	private void deactivateDay(String day) {
		// Ignores switch changes made by refreshValues, so redrawing the saved state never
		// rewrites it.
		if (mRefreshingDays) {
			return;
		}
		String newEntry = day +"=-1";
		String[] daysList = mPhoneNumberContext.getPhoneNumberContextDetails().getAvailableHoursSchedule().split(";");
		String availableHoursSy = "";
		for (String entry : daysList) {
			if (entry.startsWith(day)) {
				availableHoursSy = availableHoursSy + newEntry + ";" ;
			} else {
				availableHoursSy = availableHoursSy + entry + ";" ;
			}
		}
		// Drops the last ";" added by the loop. The loop runs at least once, since split returns
		// at least one element, so the string is never empty here.
		String availableHoursSyStr = availableHoursSy.substring(0, availableHoursSy.length() - 1);
		mPhoneNumberContext.getPhoneNumberContextDetails().setAvailableHoursSchedule(availableHoursSyStr);
		// Saved before refreshing, so the redrawn labels and switches match what was stored.
		UCaaSHelper.getInstance().savePhoneNumberProperties(mPhoneNumberContext);
		refreshValues();
	}

	/**
	 * Opens one day at "08:00-17:00", the same 8 and 17 the hour helpers fall back to for closed
	 * days. Matching, copying and joining work as in deactivateDay.
	 */
	private void activateDay(String day) {
		if (mRefreshingDays) {
			return;
		}
		String newEntry = day +"=08:00-17:00";
		String[] daysList = mPhoneNumberContext.getPhoneNumberContextDetails().getAvailableHoursSchedule().split(";");
		String availableHoursSy = "";
		for (String entry : daysList) {
			if (entry.startsWith(day)) {
				availableHoursSy = availableHoursSy + newEntry + ";" ;
			} else {
				availableHoursSy = availableHoursSy + entry + ";" ;
			}
		}
		String availableHoursSyStr = availableHoursSy.substring(0, availableHoursSy.length() - 1);
		mPhoneNumberContext.getPhoneNumberContextDetails().setAvailableHoursSchedule(availableHoursSyStr);
		UCaaSHelper.getInstance().savePhoneNumberProperties(mPhoneNumberContext);
		refreshValues();
	}

	/**
	 * Rebuilds the screen from stored values in a fixed order: name and number, time zone, master
	 * switch and row visibility, then each day's label and switch. Entries whose prefix matches no
	 * day are ignored. A day whose value is neither closed nor a "-" range keeps its previous
	 * label and switch.
	 */
	public void refreshValues() {
        mPhoneNumberLabel.setText(mPhoneNumberContext.getName());
        mPhoneNumber.setText(RBBUtils.formatPhoneNumber(mPhoneNumberContext.getNumber()));
		mTimeZoneValue.setText(mPhoneNumberContext.getPhoneNumberContextDetails().getTimezone());
		mAHSwitch.setChecked(mPhoneNumberContext.getPhoneNumberContextDetails().isAvailableHoursScheduleEnabled());
		setSwitchesStatus();
		// Refresh schedule
        String ahs = mPhoneNumberContext.getPhoneNumberContextDetails().getAvailableHoursSchedule();
		// This fallback is used only for display here and is not written back. It shows "fri"
		// closed and the other six days from 08:00 to 17:30.
		if (ahs == null) ahs = "mon=08:00-17:30;tue=08:00-17:30;wed=08:00-17:30;thu=08:00-17:30;fri=-1;sat=08:00-17:30;sun=08:00-17:30";
		// Always true after the fallback line above.
		if (ahs != null) {
			// Set before any day switch changes, so the listeners that setChecked triggers return
			// early instead of saving. It is cleared at the end of the loop.
			mRefreshingDays = true;
			String[] daysList = ahs.split(";");
			for (String entry : daysList) {
				// Entries are matched by prefix in a fixed else-if order, and each entry updates
				// at most one day.
				if (entry.startsWith("mon")) {
					String[] dayFields = entry.split("=");
					// Both closed markers show a fixed text and turn the switch off.
					if (dayFields[1].equals("-1") || dayFields[1].equals("-")) {
						mMondayValue.setText("Closed all day");
						mSwitchMonday.setChecked(false);
					} else {
						if (dayFields[1].contains("-")) {
							// Worked example: "9:30-17:45" gives start "9:30" (hours "9", minutes
							// "30") and end "17:45". An hour-only "9-17" leaves both minute fields
							// at "00".
							String dayIn = dayFields[1].split("-")[0];
							String dayInHours = "00";
							String dayInMinutes = "00";
							if (dayIn.contains(":")) {
								dayInHours = dayIn.split(":")[0];
								dayInMinutes = dayIn.split(":")[1];
							} else {
								dayInHours = dayIn;
							}
							String dayOut = dayFields[1].split("-")[1];
							String dayOutHours = "00";
							String dayOutMinutes = "00";
							if (dayOut.contains(":")) {
								dayOutHours = dayOut.split(":")[0];
								dayOutMinutes = dayOut.split(":")[1];
							} else {
								dayOutHours = dayOut;
							}
							// Each calendar starts at the current date and time, and only the hour
							// and minute are replaced. The date part has no effect on the output.
							Calendar mCalendarDayIn = new GregorianCalendar();
							mCalendarDayIn.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dayInHours));
							mCalendarDayIn.set(Calendar.MINUTE, Integer.parseInt(dayInMinutes));
							Calendar mCalendarDayOut = new GregorianCalendar();
							mCalendarDayOut.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dayOutHours));
							mCalendarDayOut.set(Calendar.MINUTE, Integer.parseInt(dayOutMinutes));
							// 12-hour format with an AM/PM marker, using the device's default
							// locale. "9:30-17:45" is shown as "09:30 AM-05:45 PM".
							SimpleDateFormat my12Clock = new SimpleDateFormat("hh:mm a");
							mMondayValue.setText(my12Clock.format(mCalendarDayIn.getTime())+"-" + my12Clock.format(mCalendarDayOut.getTime()));
							// With mRefreshingDays set, this setChecked does not reach
							// activateDay, so the stored times are kept.
							mSwitchMonday.setChecked(true);
						}
					}
				} else if (entry.startsWith("tue")) {
					// Same parsing and formatting as the Monday branch, applied to the "tue"
					// entry.
					String[] dayFields = entry.split("=");
					if (dayFields[1].equals("-1") || dayFields[1].equals("-")) {
						mTuesdayValue.setText("Closed all day");
						mSwitchTuesday.setChecked(false);
					} else {
						if (dayFields[1].contains("-")) {
							String dayIn = dayFields[1].split("-")[0];
							String dayInHours = "00";
							String dayInMinutes = "00";
							if (dayIn.contains(":")) {
								dayInHours = dayIn.split(":")[0];
								dayInMinutes = dayIn.split(":")[1];
							} else {
								dayInHours = dayIn;
							}
							String dayOut = dayFields[1].split("-")[1];
							String dayOutHours = "00";
							String dayOutMinutes = "00";
							if (dayOut.contains(":")) {
								dayOutHours = dayOut.split(":")[0];
								dayOutMinutes = dayOut.split(":")[1];
							} else {
								dayOutHours = dayOut;
							}
							Calendar mCalendarDayIn = new GregorianCalendar();
							mCalendarDayIn.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dayInHours));
							mCalendarDayIn.set(Calendar.MINUTE, Integer.parseInt(dayInMinutes));
							Calendar mCalendarDayOut = new GregorianCalendar();
							mCalendarDayOut.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dayOutHours));
							mCalendarDayOut.set(Calendar.MINUTE, Integer.parseInt(dayOutMinutes));
							SimpleDateFormat my12Clock = new SimpleDateFormat("hh:mm a");
							mTuesdayValue.setText(my12Clock.format(mCalendarDayIn.getTime())+"-" + my12Clock.format(mCalendarDayOut.getTime()));
							mSwitchTuesday.setChecked(true);
						}
					}
				} else if (entry.startsWith("wed")) {
					// Same parsing and formatting as the Monday branch, applied to the "wed"
					// entry.
					String[] dayFields = entry.split("=");
					if (dayFields[1].equals("-1") || dayFields[1].equals("-")) {
						mWednesdayValue.setText("Closed all day");
						mSwitchWednesday.setChecked(false);
					} else {
						if (dayFields[1].contains("-")) {
							String dayIn = dayFields[1].split("-")[0];
							String dayInHours = "00";
							String dayInMinutes = "00";
							if (dayIn.contains(":")) {
								dayInHours = dayIn.split(":")[0];
								dayInMinutes = dayIn.split(":")[1];
							} else {
								dayInHours = dayIn;
							}
							String dayOut = dayFields[1].split("-")[1];
							String dayOutHours = "00";
							String dayOutMinutes = "00";
							if (dayOut.contains(":")) {
								dayOutHours = dayOut.split(":")[0];
								dayOutMinutes = dayOut.split(":")[1];
							} else {
								dayOutHours = dayOut;
							}
							Calendar mCalendarDayIn = new GregorianCalendar();
							mCalendarDayIn.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dayInHours));
							mCalendarDayIn.set(Calendar.MINUTE, Integer.parseInt(dayInMinutes));
							Calendar mCalendarDayOut = new GregorianCalendar();
							mCalendarDayOut.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dayOutHours));
							mCalendarDayOut.set(Calendar.MINUTE, Integer.parseInt(dayOutMinutes));
							SimpleDateFormat my12Clock = new SimpleDateFormat("hh:mm a");
							mWednesdayValue.setText(my12Clock.format(mCalendarDayIn.getTime())+"-" + my12Clock.format(mCalendarDayOut.getTime()));
							mSwitchWednesday.setChecked(true);
						}
					}
				}  else if (entry.startsWith("thu")) {
					// Same parsing and formatting as the Monday branch, applied to the "thu"
					// entry.
					String[] dayFields = entry.split("=");
					if (dayFields[1].equals("-1") || dayFields[1].equals("-")) {
						mThursdayValue.setText("Closed all day");
						mSwitchThursday.setChecked(false);
					} else {
						if (dayFields[1].contains("-")) {
							String dayIn = dayFields[1].split("-")[0];
							String dayInHours = "00";
							String dayInMinutes = "00";
							if (dayIn.contains(":")) {
								dayInHours = dayIn.split(":")[0];
								dayInMinutes = dayIn.split(":")[1];
							} else {
								dayInHours = dayIn;
							}
							String dayOut = dayFields[1].split("-")[1];
							String dayOutHours = "00";
							String dayOutMinutes = "00";
							if (dayOut.contains(":")) {
								dayOutHours = dayOut.split(":")[0];
								dayOutMinutes = dayOut.split(":")[1];
							} else {
								dayOutHours = dayOut;
							}
							Calendar mCalendarDayIn = new GregorianCalendar();
							mCalendarDayIn.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dayInHours));
							mCalendarDayIn.set(Calendar.MINUTE, Integer.parseInt(dayInMinutes));
							Calendar mCalendarDayOut = new GregorianCalendar();
							mCalendarDayOut.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dayOutHours));
							mCalendarDayOut.set(Calendar.MINUTE, Integer.parseInt(dayOutMinutes));
							SimpleDateFormat my12Clock = new SimpleDateFormat("hh:mm a");
							mThursdayValue.setText(my12Clock.format(mCalendarDayIn.getTime())+"-" + my12Clock.format(mCalendarDayOut.getTime()));
							mSwitchThursday.setChecked(true);
						}
					}
				}  else if (entry.startsWith("fri")) {
					// Same parsing and formatting as the Monday branch, applied to the "fri"
					// entry.
					String[] dayFields = entry.split("=");
					if (dayFields[1].equals("-1") || dayFields[1].equals("-")) {
						mFridayValue.setText("Closed all day");
						mSwitchFriday.setChecked(false);
					} else {
						if (dayFields[1].contains("-")) {
							String dayIn = dayFields[1].split("-")[0];
							String dayInHours = "00";
							String dayInMinutes = "00";
							if (dayIn.contains(":")) {
								dayInHours = dayIn.split(":")[0];
								dayInMinutes = dayIn.split(":")[1];
							} else {
								dayInHours = dayIn;
							}
							String dayOut = dayFields[1].split("-")[1];
							String dayOutHours = "00";
							String dayOutMinutes = "00";
							if (dayOut.contains(":")) {
								dayOutHours = dayOut.split(":")[0];
								dayOutMinutes = dayOut.split(":")[1];
							} else {
								dayOutHours = dayOut;
							}
							Calendar mCalendarDayIn = new GregorianCalendar();
							mCalendarDayIn.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dayInHours));
							mCalendarDayIn.set(Calendar.MINUTE, Integer.parseInt(dayInMinutes));
							Calendar mCalendarDayOut = new GregorianCalendar();
							mCalendarDayOut.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dayOutHours));
							mCalendarDayOut.set(Calendar.MINUTE, Integer.parseInt(dayOutMinutes));
							SimpleDateFormat my12Clock = new SimpleDateFormat("hh:mm a");
							mFridayValue.setText(my12Clock.format(mCalendarDayIn.getTime())+"-" + my12Clock.format(mCalendarDayOut.getTime()));
							mSwitchFriday.setChecked(true);
						}
					}
				}  else if (entry.startsWith("sat")) {
					// Same parsing and formatting as the Monday branch, applied to the "sat"
					// entry.
					String[] dayFields = entry.split("=");
					if (dayFields[1].equals("-1") || dayFields[1].equals("-")) {
						mSaturdayValue.setText("Closed all day");
						mSwitchSaturday.setChecked(false);
					} else {
						if (dayFields[1].contains("-")) {
							String dayIn = dayFields[1].split("-")[0];
							String dayInHours = "00";
							String dayInMinutes = "00";
							if (dayIn.contains(":")) {
								dayInHours = dayIn.split(":")[0];
								dayInMinutes = dayIn.split(":")[1];
							} else {
								dayInHours = dayIn;
							}
							String dayOut = dayFields[1].split("-")[1];
							String dayOutHours = "00";
							String dayOutMinutes = "00";
							if (dayOut.contains(":")) {
								dayOutHours = dayOut.split(":")[0];
								dayOutMinutes = dayOut.split(":")[1];
							} else {
								dayOutHours = dayOut;
							}
							Calendar mCalendarDayIn = new GregorianCalendar();
							mCalendarDayIn.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dayInHours));
							mCalendarDayIn.set(Calendar.MINUTE, Integer.parseInt(dayInMinutes));
							Calendar mCalendarDayOut = new GregorianCalendar();
							mCalendarDayOut.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dayOutHours));
							mCalendarDayOut.set(Calendar.MINUTE, Integer.parseInt(dayOutMinutes));
							SimpleDateFormat my12Clock = new SimpleDateFormat("hh:mm a");
							mSaturdayValue.setText(my12Clock.format(mCalendarDayIn.getTime())+"-" + my12Clock.format(mCalendarDayOut.getTime()));
							mSwitchSaturday.setChecked(true);
						}
					}
				}  else if (entry.startsWith("sun")) {
					// Same parsing and formatting as the Monday branch, applied to the "sun"
					// entry.
					String[] dayFields = entry.split("=");
					if (dayFields[1].equals("-1") || dayFields[1].equals("-")) {
						mSundayValue.setText("Closed all day");
						mSwitchSunday.setChecked(false);
					} else {
						if (dayFields[1].contains("-")) {
							String dayIn = dayFields[1].split("-")[0];
							String dayInHours = "00";
							String dayInMinutes = "00";
							if (dayIn.contains(":")) {
								dayInHours = dayIn.split(":")[0];
								dayInMinutes = dayIn.split(":")[1];
							} else {
								dayInHours = dayIn;
							}
							String dayOut = dayFields[1].split("-")[1];
							String dayOutHours = "00";
							String dayOutMinutes = "00";
							if (dayOut.contains(":")) {
								dayOutHours = dayOut.split(":")[0];
								dayOutMinutes = dayOut.split(":")[1];
							} else {
								dayOutHours = dayOut;
							}
							Calendar mCalendarDayIn = new GregorianCalendar();
							mCalendarDayIn.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dayInHours));
							mCalendarDayIn.set(Calendar.MINUTE, Integer.parseInt(dayInMinutes));
							Calendar mCalendarDayOut = new GregorianCalendar();
							mCalendarDayOut.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dayOutHours));
							mCalendarDayOut.set(Calendar.MINUTE, Integer.parseInt(dayOutMinutes));
							SimpleDateFormat my12Clock = new SimpleDateFormat("hh:mm a");
							mSundayValue.setText(my12Clock.format(mCalendarDayIn.getTime())+"-" + my12Clock.format(mCalendarDayOut.getTime()));
							mSwitchSunday.setChecked(true);
						}
					}
				}
			}
			// From here on, switch changes again come from the user and are saved by activateDay
			// and deactivateDay.
			mRefreshingDays = false;
		}
	}

	/**
	 * Receives the picker's range for the day held in mCurrDayTimePicking and replaces every entry
	 * that starts with that prefix, copying the others. It then saves and refreshes, like
	 * activateDay.
	 */
	@Override
	public void onSelectedTime(int hourStart, int minuteStart, int hourEnd, int minuteEnd) {
		// Numbers are written without zero padding. For "fri" with 9, 5, 17, 0 the entry is
		// "fri=9:5-17:0". The parsers read it as 9:05 to 17:00, and refreshValues shows "09:05
		// AM-05:00 PM".
		String newEntry = mCurrDayTimePicking +"="+hourStart+":"+minuteStart+"-"+hourEnd+":"+minuteEnd;
		String[] daysList = mPhoneNumberContext.getPhoneNumberContextDetails().getAvailableHoursSchedule().split(";");
		String availableHoursSy = "";
		for (String entry : daysList) {
			if (entry.startsWith(mCurrDayTimePicking)) {
				availableHoursSy = availableHoursSy + newEntry + ";" ;
			} else {
				availableHoursSy = availableHoursSy + entry + ";" ;
			}
		}
		// Drops the last ";" left by the loop, as in activateDay.
		String availableHoursSyStr = availableHoursSy.substring(0, availableHoursSy.length() - 1);
		mPhoneNumberContext.getPhoneNumberContextDetails().setAvailableHoursSchedule(availableHoursSyStr);
		UCaaSHelper.getInstance().savePhoneNumberProperties(mPhoneNumberContext);
		refreshValues();
	}

	/**
	 * Builds a list over tabTimeZones inside a floating panel. Picking an item saves it as the
	 * time zone, closes the panel and refreshes. Cancel only closes it. Each call creates a new
	 * panel, and mTimeZonePopupView holds only the latest one.
	 */
	private void displayTimeZonePopup() {
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The list is inflated with no parent and added straight to the WindowManager. It stays on
		// screen until removeView is called on one of the two paths below or in onDestroy.
		final View popupView = inflater.inflate(R.layout.timezones_list, null);

		// Elements
		final ListView listViewTimeZones = (ListView) popupView.findViewById(R.id.listViewTimezones);
		// A raw ArrayAdapter with the platform's one-line row layout shows each time zone string
		// as its own row.
		ArrayAdapter adapter = new ArrayAdapter(this,
				android.R.layout.simple_list_item_1, tabTimeZones);
		listViewTimeZones.setAdapter(adapter);
		listViewTimeZones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // The adapter item is the tabTimeZones string at that position, so the stored
                // value is that exact string.
                String timeZoneValue = listViewTimeZones.getAdapter().getItem(position).toString();
                mPhoneNumberContext.getPhoneNumberContextDetails().setTimezone(timeZoneValue);
                UCaaSHelper.getInstance().savePhoneNumberProperties(mPhoneNumberContext);
                // The same window manager service as the enclosing wm, fetched again inside the
                // listener.
                final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(popupView);
                // Cleared so that onDestroy does not try to remove a view that is no longer
                // attached to the window manager.
                mTimeZonePopupView = null;
                refreshValues();
            }
		});
		Button cancelButton = (Button) popupView.findViewById(R.id.cancel_timezone);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wm.removeView(popupView);
				// Same clearing as on selection. Cancelling leaves the time zone unchanged and
				// skips the refresh.
				mTimeZonePopupView = null;
			}
		});

		// Show view
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
				0,PixelFormat.TRANSLUCENT);
		// The panel is sized to its content and centred. TYPE_APPLICATION_PANEL attaches it to
		// this activity's window.
		params.gravity = Gravity.CENTER;
		params.setTitle("Load Average");
		// Adds dimming behind the panel at half strength on top of the flags value 0 given above.
		params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = (float) 0.5;
		// Recorded only after addView succeeds, so the field points only at a view that has been
		// attached.
		wm.addView(popupView, params);
		mTimeZonePopupView = popupView;
	}
}
