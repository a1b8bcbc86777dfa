/*
 * Shows and edits the weekly available-hours schedule of one phone number context, which is looked
 * up from the id passed in the launching intent. The schedule is a single string of
 * semicolon-separated "day=start-end" entries, such as "mon=08:00-17:30;fri=-1", where "-1" or "-"
 * marks a day off. Each edit path writes into the context's details, saves them through
 * UCaaSHelper, and then calls refreshValues() to redraw from that string. The edit paths are the
 * day switches, the range time picker through onSelectedTime, the master switch and the time zone
 * popup. Because refreshValues() sets the day switches itself, mRefreshingDays suppresses their
 * listeners while it runs.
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
 * Implements RangeTimePickerDialog.ISelectedTime so that the range picked for a day row comes back
 * through onSelectedTime().
 */
public class AvailableHoursActivity extends AppCompatActivity implements RangeTimePickerDialog.ISelectedTime {

	/**
	 * Clickable row that opens the time zone popup. It and the seven day rows are visible only
	 * while the master switch is checked (see setSwitchesStatus()).
	 */
	protected LinearLayout mLayoutTimeZone;
	protected LinearLayout mLayoutMonday;
	protected LinearLayout mLayoutTuesday;
	protected LinearLayout mLayoutWednesday;
	protected LinearLayout mLayoutThursday;
	protected LinearLayout mLayoutFriday;
	protected LinearLayout mLayoutSaturday;
	protected LinearLayout mLayoutSunday;

	/**
	 * Per-day labels filled by refreshValues(), either as a 12-hour range such as "08:00 AM-05:30
	 * PM" or as "Unavailable".
	 */
	protected TextView mMondayValue;
	protected TextView mTuesdayValue;
	protected TextView mWednesdayValue;
	protected TextView mThursdayValue;
	protected TextView mFridayValue;
	protected TextView mSaturdayValue;
	protected TextView mSundayValue;


	/**
	 * Per-day on/off switches. A user toggle writes "day=08:00-17:00" or "day=-1" into the
	 * schedule, while toggles made by refreshValues() are ignored.
	 */
	protected Switch mSwitchMonday;
	protected Switch mSwitchTuesday;
	protected Switch mSwitchWednesday;
	protected Switch mSwitchThursday;
	protected Switch mSwitchFriday;
	protected Switch mSwitchSaturday;
	protected Switch mSwitchSunday;


	/**
	 * Time zone ids offered in the popup. The chosen string is stored as given as the context's
	 * time zone and shown in mTimeZoneValue.
	 */
	private String[] tabTimeZones = new String[]{
			"US/Alaska",
			"US/Aleutian",
			"US/Arizona",
			"US/Central",
			"US/East-Indiana",
			"US/Eastern",
			"US/Hawaii",
			"US/Indiana-Starke",
			"US/Michigan",
			"US/Mountain",
			"US/Pacific",
			"US/Samoa"
	};

	/**
	 * Resolved once in onCreate() from the intent id. Every read and write of the schedule, the
	 * time zone and the enabled flag goes through its details object.
	 */
	private PhoneNumberContext mPhoneNumberContext;

	protected CardView mLineCardView;
	protected ImageView mLineIcon;
	protected TextView mPhoneNumberLabel;
	/**
	 * Company name label, set only in onCreate() from the drawer context; refreshValues() does not
	 * touch it.
	 */
	protected TextView mPhoneNumberLabelCompany;
	protected TextView mPhoneNumber;

	/**
	 * Master switch mirroring isAvailableHoursScheduleEnabled(). Toggling it saves the flag and
	 * shows or hides the time zone and day rows.
	 */
	protected Switch mAHSwitch;
	protected TextView mTextViewDescSchedule;
	/**
	 * Shows the stored time zone id as plain text, for example "US/Eastern".
	 */
	protected TextView mTimeZoneValue;

	/**
	 * Three-letter day key ("mon" to "sun") of the row whose picker is open. onSelectedTime() uses
	 * it to choose which entry to replace, so it is set before each dialog is shown. While it is
	 * empty, startsWith("") would match every entry.
	 */
	private String mCurrDayTimePicking = "";

	// True while refreshValues() updates the day switches, so their listeners don't overwrite the schedule
	private boolean mRefreshingDays = false;

	// Time zone popup currently added to the WindowManager, or null when none is shown
	private View mTimeZonePopupView;

	@Override
	protected void onDestroy() {
		// Detaches a time zone popup that is still showing at teardown. removeViewImmediate
		// removes it synchronously, so no window is left attached after the activity is gone.
		if (mTimeZonePopupView != null) {
			((WindowManager) getSystemService(WINDOW_SERVICE)).removeViewImmediate(mTimeZonePopupView);
			mTimeZonePopupView = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hides the keyboard
		View view = this.getCurrentFocus();
		// getCurrentFocus() is null when no view holds focus; in that case there is no window
		// token to hide the keyboard from.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is looked up by name through getID(). Resources.getIdentifier returns 0 when
		// no resource with that name exists.
		setContentView(getID("layout", "available_hours"));

		// The context id is required. If it is absent, or UCaaSHelper knows no context for it, the
		// activity finishes before any view is set up.
		String phoneID = getIntent().getStringExtra("PHONECONTEXTID_INTENT");
		if (phoneID == null) {
			finish();
			return;
		}

		mPhoneNumberContext = UCaaSHelper.getInstance().getPhoneNumberContext(phoneID);
		if(mPhoneNumberContext==null){
			finish();
			return;
		}

		// Set titlebar
		try {
			// Set title bar
			Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
			toolbar.setTitleTextAppearance(this, R.style.RobotoMediumTextAppearance);
			toolbar.setTitleTextColor(getResources().getColor(R.color.white));
			toolbar.setTitle(getString(R.string.title_available_hours));
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			Drawable upArrow = getResources().getDrawable(R.drawable.ico_back_arrow_white);
			getSupportActionBar().setHomeAsUpIndicator(upArrow);

		} catch (Exception e) {
			// A failure while styling the toolbar is only printed, and the rest of onCreate still
			// runs.
			e.printStackTrace();
		}
		// Phone number list item
		mLineCardView = (CardView) findViewById(R.id.line_cardView);
		mLineIcon = (ImageView) findViewById(R.id.line_icon);
		// The icon resource id is resolved by UCaaSHelper from the context's icon name.
		mLineIcon.setImageDrawable(getDrawable(UCaaSHelper.getInstance().getMediumIconID(mPhoneNumberContext.getIconName())));
		mPhoneNumberLabel = (TextView) findViewById(R.id.phoneNumberLabelName);
		mPhoneNumberLabelCompany = (TextView) findViewById(R.id.phoneNumberLabelCompany);
		mPhoneNumberLabelCompany.setText(UCaaSHelper.getInstance().getUcaaSContext().getDrawerContext().getCompanyName());
		mPhoneNumber = (TextView) findViewById(R.id.phoneNumber);


		// AH switch
		mAHSwitch = (Switch) findViewById(R.id.switchAH);
		// Layout timezones dashboard
		mLayoutTimeZone = (LinearLayout) findViewById(R.id.layoutTimeZone);
		// Opens the time zone list. The selection is applied inside the list's click listener in
		// displayTimeZonePopup().
		mLayoutTimeZone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				displayTimeZonePopup();
			}
		});

		// Textviews info
		mTimeZoneValue  = (TextView) findViewById(R.id.valueTimeZone);
		// Also set again by refreshValues(), which runs at the end of onCreate().
		mTimeZoneValue.setText(mPhoneNumberContext.getPhoneNumberContextDetails().getTimezone());
		mTextViewDescSchedule = (TextView) findViewById(R.id.descSchedule);

		mMondayValue = (TextView) findViewById(R.id.monday_value);
		mTuesdayValue = (TextView) findViewById(R.id.tuesday_value);
		mWednesdayValue = (TextView) findViewById(R.id.wednesday_value);
		mThursdayValue = (TextView) findViewById(R.id.thursday_value);
		mFridayValue = (TextView) findViewById(R.id.friday_value);
		mSaturdayValue = (TextView) findViewById(R.id.saturday_value);
		mSundayValue = (TextView) findViewById(R.id.sunday_value);



		// Day switches
		mLayoutMonday = (LinearLayout) findViewById(R.id.mondayLL);
		mSwitchMonday = (Switch) findViewById(R.id.mondaySwitch);
		// Reads the checked state from the switch itself. activateDay() and deactivateDay() return
		// at once while refreshValues() is setting switches, so only user toggles change the
		// schedule.
		mSwitchMonday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

				if(mSwitchMonday.isChecked()){
					activateDay("mon");
				}else{
					deactivateDay("mon");
				}
			}
		});

		// Tapping the row opens the range picker preset to the day's current times. The chosen
		// range comes back in onSelectedTime() for the day recorded in mCurrDayTimePicking.
		mLayoutMonday.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {

				// Must be assigned before show(), because the callback has no other way to know
				// which day was edited.
				mCurrDayTimePicking = "mon";

				RangeTimePickerDialog dialog = new RangeTimePickerDialog();
				dialog.newInstance();

				// For "mon=09:30-17:00" these four calls give 9, 30, 17 and 0. An off day, or a
				// day missing from the schedule, starts the picker at 8:00 and ends it at 17:00.
				int startHours = getStartHours("mon");
				int startMinutes = getStartMinutes("mon");

				int endHours = getEndHours("mon");
				int endMinutes = getEndMinutes("mon");

				dialog.setInitialStartClock(startHours,startMinutes);
				dialog.setInitialEndClock(endHours,endMinutes);
				dialog.setRadiusDialog(20); // Set radius dialog
				dialog.setIs24HourView(false); // Indicates if the format should be 24 hours
				dialog.setColorBackgroundHeader(R.color.cytanex_main_darkblue); // Set the background color of the header
				dialog.setColorTextButton(R.color.cytanex_blue_change); // Change the color of the positive and negative button
				dialog.enableMinutes(true);
				dialog.setColorTabSelected(R.color.cytanex_main_light_blue);
				dialog.setColorBackgroundTimePickerHeader(R.color.cytanex_main_darkblue);

				// Shown through the framework FragmentManager with an empty tag.
				dialog.show(AvailableHoursActivity.this.getFragmentManager(), "");

			}
		});

		mLayoutTuesday = (LinearLayout) findViewById(R.id.tuesdayLL);
		mSwitchTuesday= (Switch) findViewById(R.id.tuesdaySwitch);
		// Same switch handling as Monday, keyed "tue". Each following day repeats it with its own
		// key, which has to match the prefix used in the schedule string.
		mSwitchTuesday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

				if(mSwitchTuesday.isChecked()){
					activateDay("tue");
				}else{
					deactivateDay("tue");
				}

			}
		});
		mLayoutTuesday.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {

				// Same picker setup as Monday. The day key set here is also passed to the four
				// getters, so the picker opens on this day's stored range.
				mCurrDayTimePicking = "tue";

				RangeTimePickerDialog dialog = new RangeTimePickerDialog();
				dialog.newInstance();

				int startHours = getStartHours("tue");
				int startMinutes = getStartMinutes("tue");

				int endHours = getEndHours("tue");
				int endMinutes = getEndMinutes("tue");

				dialog.setInitialStartClock(startHours,startMinutes);
				dialog.setInitialEndClock(endHours,endMinutes);
				dialog.setRadiusDialog(20); // Set radius dialog
				dialog.setIs24HourView(false); // Indicates if the format should be 24 hours
				dialog.setColorBackgroundHeader(R.color.cytanex_main_darkblue); // Set the background color of the header
				dialog.setColorTextButton(R.color.cytanex_blue_change); // Change the color of the positive and negative button
				dialog.enableMinutes(true);
				dialog.setColorTabSelected(R.color.cytanex_main_light_blue);
				dialog.setColorBackgroundTimePickerHeader(R.color.cytanex_main_darkblue);

				dialog.show(AvailableHoursActivity.this.getFragmentManager(), "");
			}
		});

		mLayoutWednesday = (LinearLayout) findViewById(R.id.wednesdayLL);
		mSwitchWednesday= (Switch) findViewById(R.id.wednesdayDSwitch);
		mSwitchWednesday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

				if(mSwitchWednesday.isChecked()){
					activateDay("wed");
				}else{
					deactivateDay("wed");
				}

			}
		});
		mLayoutWednesday.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {

				mCurrDayTimePicking = "wed";

				RangeTimePickerDialog dialog = new RangeTimePickerDialog();
				dialog.newInstance();

				int startHours = getStartHours("wed");
				int startMinutes = getStartMinutes("wed");
				int endHours = getEndHours("wed");
				int endMinutes = getEndMinutes("wed");
				dialog.setInitialStartClock(startHours,startMinutes);
				dialog.setInitialEndClock(endHours,endMinutes);
				dialog.setRadiusDialog(20); // Set radius dialog
				dialog.setIs24HourView(false); // Indicates if the format should be 24 hours
				dialog.setColorBackgroundHeader(R.color.cytanex_main_darkblue); // Set the background color of the header
				dialog.setColorTextButton(R.color.cytanex_blue_change); // Change the color of the positive and negative button
				dialog.enableMinutes(true);
				dialog.setColorTabSelected(R.color.cytanex_main_light_blue);
				dialog.setColorBackgroundTimePickerHeader(R.color.cytanex_main_darkblue);
				dialog.show(AvailableHoursActivity.this.getFragmentManager(), "");
			}
		});

		mLayoutThursday= (LinearLayout) findViewById(R.id.thursdayLL);
		mSwitchThursday = (Switch) findViewById(R.id.thursdaySwitch);
		mSwitchThursday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

				if(mSwitchThursday.isChecked()){
					activateDay("thu");
				}else{
					deactivateDay("thu");
				}

			}
		});
		mLayoutThursday.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {

				mCurrDayTimePicking = "thu";

				RangeTimePickerDialog dialog = new RangeTimePickerDialog();
				dialog.newInstance();

				int startHours = getStartHours("thu");
				int startMinutes = getStartMinutes("thu");
				int endHours = getEndHours("thu");
				int endMinutes = getEndMinutes("thu");
				dialog.setInitialStartClock(startHours,startMinutes);
				dialog.setInitialEndClock(endHours,endMinutes);
				dialog.setRadiusDialog(20); // Set radius dialog
				dialog.setIs24HourView(false); // Indicates if the format should be 24 hours
				dialog.setColorBackgroundHeader(R.color.cytanex_main_darkblue); // Set the background color of the header
				dialog.setColorTextButton(R.color.cytanex_blue_change); // Change the color of the positive and negative button
				dialog.enableMinutes(true);
				dialog.setColorTabSelected(R.color.cytanex_main_light_blue);
				dialog.setColorBackgroundTimePickerHeader(R.color.cytanex_main_darkblue);
				dialog.show(AvailableHoursActivity.this.getFragmentManager(), "");
			}
		});
		mLayoutFriday = (LinearLayout) findViewById(R.id.fridayLL);
		mSwitchFriday = (Switch) findViewById(R.id.fridaySwitch);
		mSwitchFriday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

				if(mSwitchFriday.isChecked()){
					activateDay("fri");
				}else{
					deactivateDay("fri");
				}

			}
		});
		mLayoutFriday.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {

				mCurrDayTimePicking = "fri";

				RangeTimePickerDialog dialog = new RangeTimePickerDialog();
				dialog.newInstance();

				int startHours = getStartHours("fri");
				int startMinutes = getStartMinutes("fri");
				int endHours = getEndHours("fri");
				int endMinutes = getEndMinutes("fri");
				dialog.setInitialStartClock(startHours,startMinutes);
				dialog.setInitialEndClock(endHours,endMinutes);
				dialog.setRadiusDialog(20); // Set radius dialog
				dialog.setIs24HourView(false); // Indicates if the format should be 24 hours
				dialog.setColorBackgroundHeader(R.color.cytanex_main_darkblue); // Set the background color of the header
				dialog.setColorTextButton(R.color.cytanex_blue_change); // Change the color of the positive and negative button
				dialog.enableMinutes(true);
				dialog.setColorTabSelected(R.color.cytanex_main_light_blue);
				dialog.setColorBackgroundTimePickerHeader(R.color.cytanex_main_darkblue);
				dialog.show(AvailableHoursActivity.this.getFragmentManager(), "");
			}
		});
		mLayoutSaturday = (LinearLayout) findViewById(R.id.saturdayLL);
		mSwitchSaturday = (Switch) findViewById(R.id.saturdaySwitch);
		mSwitchSaturday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

				if(mSwitchSaturday.isChecked()){
					activateDay("sat");
				}else{
					deactivateDay("sat");
				}

			}
		});
		mLayoutSaturday.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {

				mCurrDayTimePicking = "sat";

				RangeTimePickerDialog dialog = new RangeTimePickerDialog();
				dialog.newInstance();
				int startHours = getStartHours("sat");
				int startMinutes = getStartMinutes("sat");
				int endHours = getEndHours("sat");
				int endMinutes = getEndMinutes("sat");
				dialog.setInitialStartClock(startHours,startMinutes);
				dialog.setInitialEndClock(endHours,endMinutes);
				dialog.setRadiusDialog(20); // Set radius dialog
				dialog.setIs24HourView(false); // Indicates if the format should be 24 hours
				dialog.setColorBackgroundHeader(R.color.cytanex_main_darkblue); // Set the background color of the header
				dialog.setColorTextButton(R.color.cytanex_blue_change); // Change the color of the positive and negative button
				dialog.enableMinutes(true);
				dialog.setColorTabSelected(R.color.cytanex_main_light_blue);
				dialog.setColorBackgroundTimePickerHeader(R.color.cytanex_main_darkblue);
				dialog.show(AvailableHoursActivity.this.getFragmentManager(), "");
			}
		});
		mLayoutSunday = (LinearLayout) findViewById(R.id.sundayLL);
		mSwitchSunday = (Switch) findViewById(R.id.sundaySwitch);
		mSwitchSunday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

				if(mSwitchSunday.isChecked()){
					activateDay("sun");
				}else{
					deactivateDay("sun");
				}

			}
		});
		mLayoutSunday.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				mCurrDayTimePicking = "sun";

				RangeTimePickerDialog dialog = new RangeTimePickerDialog();
				dialog.newInstance();
				int startHours = getStartHours("sun");
				int startMinutes = getStartMinutes("sun");
				int endHours = getEndHours("sun");
				int endMinutes = getEndMinutes("sun");
				dialog.setInitialStartClock(startHours,startMinutes);
				dialog.setInitialEndClock(endHours,endMinutes);
				dialog.setRadiusDialog(20); // Set radius dialog
				dialog.setIs24HourView(false); // Indicates if the format should be 24 hours
				dialog.setColorBackgroundHeader(R.color.cytanex_main_darkblue); // Set the background color of the header
				dialog.setColorTextButton(R.color.cytanex_blue_change); // Change the color of the positive and negative button
				dialog.enableMinutes(true);
				dialog.setColorTabSelected(R.color.cytanex_main_light_blue);
				dialog.setColorBackgroundTimePickerHeader(R.color.cytanex_main_darkblue);
				dialog.show(AvailableHoursActivity.this.getFragmentManager(), "");
			}
		});

		// This listener is not guarded by mRefreshingDays. refreshValues() calls setChecked on
		// this switch, so whenever the stored flag differs from the switch's current state, this
		// runs, writes the same flag back and saves. It is attached before the refreshValues()
		// call below, so that can also happen on first load.
		mAHSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// Set phone number context details
				mPhoneNumberContext.getPhoneNumberContextDetails().setAvailableHoursScheduleEnabled(mAHSwitch.isChecked());
				UCaaSHelper.getInstance().savePhoneNumberProperties(mPhoneNumberContext);
				// Applies the new state to row visibility at once. No full refresh is needed
				// because the schedule string has not changed.
				setSwitchesStatus();
			}
		});

		// Fills every label and switch from the stored context. It needs all the views above to be
		// looked up first.
		refreshValues();

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow behaves like the system back button.
		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Resolves a resource id by type and name at runtime, as in getID("layout", "available_hours")
	 * from onCreate(). Returns 0 when there is no match.
	 */
	public int getID(String type, String name) {
		return	this.getResources().getIdentifier(name,type, this.getPackageName());
	}

	private void deactivateDay(String day) {
		// While refreshValues() is setting switches, programmatic changes neither save nor start
		// another refresh.
		if (mRefreshingDays) {
			return;
		}

		// Build days string
		String newEntry = day+"=-1";
		// Matching uses startsWith on the three-letter key. Only existing entries are replaced, so
		// a day absent from the string stays absent. For example, with day "tue",
		// "mon=08:00-17:00;tue=09:00-18:00" becomes "mon=08:00-17:00;tue=-1".
		String[] daysList = mPhoneNumberContext.getPhoneNumberContextDetails().getAvailableHoursSchedule().split(";");

		String schedule = "";

		for (String entry : daysList) {
			if (entry.startsWith(day)) {
				schedule += newEntry + ";";
			} else {
				schedule += entry + ";";
			}
		}
		// Drops the ";" appended after the last entry. A stored "" splits into one empty entry,
		// becomes ";", and is trimmed back to "".
		schedule = schedule.substring(0, schedule.length() - 1);
		mPhoneNumberContext.getPhoneNumberContextDetails().setAvailableHoursSchedule(schedule);
		UCaaSHelper.getInstance().savePhoneNumberProperties(mPhoneNumberContext);
		refreshValues();
	}

	/**
	 * Start hour of the day's range, taken from before "-" and then before ":". For example,
	 * "tue=9:15-18:00" gives 9 and "tue=07-16" gives 7. An off day ("-1" or "-"), a missing day or
	 * a value without "-" falls back to 8, the same hour activateDay() writes.
	 */
	private int getStartHours(String day) {
		for (String entry : mPhoneNumberContext.getPhoneNumberContextDetails().getAvailableHoursSchedule().split(";")) {
			if(entry.startsWith(day)){
				String field = entry.split("=")[1];
				if(field.equals("-1") || field.equals("-")){
					return 8;
				}else{

					if(field.contains("-")){
						String start = field.split("-")[0];
						if(start.contains(":")){
							return Integer.parseInt(start.split(":")[0]);
						}else{
							return Integer.parseInt(start);
						}
					}
				}
			}
		}
		return 8;
	}

	/**
	 * Same parsing for the end hour, taken after the "-". For example, "tue=9:15-18:00" gives 18.
	 * The default is 17, matching the 17:00 that activateDay() writes.
	 */
	private int getEndHours(String day) {
		for (String entry : mPhoneNumberContext.getPhoneNumberContextDetails().getAvailableHoursSchedule().split(";")) {
			if(entry.startsWith(day)){
				String field = entry.split("=")[1];
				if(field.equals("-1") || field.equals("-")){
					return 17;
				}else{

					if(field.contains("-")){
						String start = field.split("-")[1];
						if(start.contains(":")){
							return Integer.parseInt(start.split(":")[0]);
						}else{
							return Integer.parseInt(start);
						}
					}
				}
			}
		}
		return 17;
	}

	/**
	 * Minutes after the ":" of the start time. For example, "tue=9:15-18:00" gives 15. A start
	 * written as bare hours ("07-16") or an off or missing day gives 0.
	 */
	private int getStartMinutes(String day) {
		for (String entry : mPhoneNumberContext.getPhoneNumberContextDetails().getAvailableHoursSchedule().split(";")) {
			if(entry.startsWith(day)){
				String field = entry.split("=")[1];
				if(field.equals("-1") || field.equals("-")){
					return 0;
				}else{

					if(field.contains("-")){
						String start = field.split("-")[0];
						if(start.contains(":")){
							return Integer.parseInt(start.split(":")[1]);
						}else{
							return 0;
						}
					}
				}
			}
		}
		return 0;
	}


	/**
	 * End-time minutes, by the same rules as getStartMinutes(); for example, "tue=9:15-18:45"
	 * gives 45.
	 */
	private int getEndMinutes(String day) {
		for (String entry : mPhoneNumberContext.getPhoneNumberContextDetails().getAvailableHoursSchedule().split(";")) {
			if(entry.startsWith(day)){
				String field = entry.split("=")[1];
				if(field.equals("-1") || field.equals("-")){
					return 0;
				}else{

					if(field.contains("-")){
						String start = field.split("-")[1];
						if(start.contains(":")){
							return Integer.parseInt(start.split(":")[1]);
						}else{
							return 0;
						}
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Turns a day on with a fixed 08:00-17:00 range, replacing whatever entry the day had, then
	 * saves and redraws. Like deactivateDay(), it does nothing while refreshValues() sets the
	 * switches. Without that guard, drawing a day with custom hours onto an unchecked switch would
	 * fire the listener and reset those hours to 08:00-17:00.
	 */
	private void activateDay(String day) {
		if (mRefreshingDays) {
			return;
		}

		// Build days string
		String newEntry = day+"=08:00-17:00";
		// The same replace-in-place rebuild as deactivateDay(). A day missing from the stored
		// string is not added.
		String[] daysList = mPhoneNumberContext.getPhoneNumberContextDetails().getAvailableHoursSchedule().split(";");

		String schedule = "";

		for (String entry : daysList) {
			if (entry.startsWith(day)) {
				schedule += newEntry + ";";
			} else {
				schedule += entry + ";";
			}
		}
		schedule = schedule.substring(0, schedule.length() - 1);
		mPhoneNumberContext.getPhoneNumberContextDetails().setAvailableHoursSchedule(schedule);
		UCaaSHelper.getInstance().savePhoneNumberProperties(mPhoneNumberContext);
		refreshValues();
	}

	/**
	 * Shows the time zone row, the description and all seven day rows only when the master switch
	 * is checked. The switch state decides this, not the stored flag.
	 */
	public void setSwitchesStatus(){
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
			// Hide time zone and days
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

	/**
	 * Redraws from mPhoneNumberContext in order: labels, time zone and master switch, then one
	 * pass over the schedule entries. A day whose value is neither an off marker nor contains "-"
	 * keeps its previous label and switch state, as does a day absent from the string.
	 */
	public void refreshValues() {


		mPhoneNumberLabel.setText(mPhoneNumberContext.getName());
		mPhoneNumber.setText(RBBUtils.formatPhoneNumber(mPhoneNumberContext.getNumber()));

		mTimeZoneValue.setText(mPhoneNumberContext.getPhoneNumberContextDetails().getTimezone());
		// This may fire the master switch listener set in onCreate() when the state changes.
		mAHSwitch.setChecked(mPhoneNumberContext.getPhoneNumberContextDetails().isAvailableHoursScheduleEnabled());
		setSwitchesStatus();

		String daysEntry  = mPhoneNumberContext.getPhoneNumberContextDetails().getAvailableHoursSchedule();

		if(daysEntry == null){
				// Fallback used only for drawing when no schedule is stored. It is not saved, so
				// the day edit methods still read the stored value.
				daysEntry = "mon=08:00-17:30;tue=08:00-17:30;wed=08:00-17:30;thu=08:00-17:30;fri=-1;sat=08:00-17:30;sun=08:00-17:30";
		}
		if(daysEntry != null){

			// Set before any day switch is touched and cleared after the loop, so activateDay()
			// and deactivateDay() ignore these programmatic changes.
			mRefreshingDays = true;
			for (String entry : daysEntry.split(";")) {
				if (entry.startsWith("mon")) {
					// Monday
					String field = entry.split("=")[1];
					if (field.equals("-1") || field.equals("-")) {
						mMondayValue.setText("Unavailable");
						mSwitchMonday.setChecked(false);
					} else {
						if (field.contains("-")) {
							// A start without ":" is treated as whole hours with minutes "00".
							// Both branches leave only the hour part in start.
							String start = field.split("-")[0];
							String startMinutes = "00";
							if (start.contains(":")) {
								startMinutes = start.split(":")[1];

								start =  start.split(":")[0];
							}else{
								start =  start.split(":")[0];
							}

							String end = field.split("-")[1];
							String endMinutes = "00";
							if (end.contains(":")) {
								endMinutes = end.split(":")[1];
								end = end.split(":")[0];
							}

							// Only hour and minute are set on a calendar for the current moment.
							// The date does not matter because only "hh:mm a" is formatted.
							Calendar calendarStart =  new GregorianCalendar();
							calendarStart.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start));
							calendarStart.set(Calendar.MINUTE, Integer.parseInt(startMinutes));

							Calendar calendarEnd =  new GregorianCalendar();
							calendarEnd.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end));
							calendarEnd.set(Calendar.MINUTE, Integer.parseInt(endMinutes));

							// Formats in 12-hour style in the default locale, so "08:00-17:30"
							// becomes "08:00 AM-05:30 PM". Unpadded picker values such as "9:5"
							// still print as "09:05 AM".
							SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a");

							mMondayValue.setText(sdfTime.format(calendarStart.getTime())+"-"+sdfTime.format(calendarEnd.getTime()));

							// This runs under mRefreshingDays, so checking the switch here does
							// not replace the custom range through activateDay().
							mSwitchMonday.setChecked(true);
						}
					}
				} else {
					// The remaining days use the same parsing and formatting as Monday. Each is
					// nested in the previous else and keyed by its three-letter prefix.
					if (entry.startsWith("tue")) {
						// Tuesday
						String field = entry.split("=")[1];
						if (field.equals("-1") || field.equals("-")) {
							mTuesdayValue.setText("Unavailable");
							mSwitchTuesday.setChecked(false);
						} else {
							if (field.contains("-")) {
								String start = field.split("-")[0];
								String startMinutes = "00";
								if (start.contains(":")) {
									startMinutes = start.split(":")[1];

									start =  start.split(":")[0];
								}else{
									start =  start.split(":")[0];
								}

								String end = field.split("-")[1];
								String endMinutes = "00";
								if (end.contains(":")) {
									endMinutes = end.split(":")[1];
									end = end.split(":")[0];
								}

								Calendar calendarStart =  new GregorianCalendar();
								calendarStart.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start));
								calendarStart.set(Calendar.MINUTE, Integer.parseInt(startMinutes));

								Calendar calendarEnd =  new GregorianCalendar();
								calendarEnd.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end));
								calendarEnd.set(Calendar.MINUTE, Integer.parseInt(endMinutes));

								SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a");

								mTuesdayValue.setText(sdfTime.format(calendarStart.getTime())+"-"+sdfTime.format(calendarEnd.getTime()));

								mSwitchTuesday.setChecked(true);
							}
						}
					} else {
						if (entry.startsWith("wed")) {
							// Wednesday
							String field = entry.split("=")[1];
							if (field.equals("-1") || field.equals("-")) {
									mWednesdayValue.setText("Unavailable");
									mSwitchWednesday.setChecked(false);
							} else {
								if (field.contains("-")) {
									String start = field.split("-")[0];
									String startMinutes = "00";
									if (start.contains(":")) {
										startMinutes = start.split(":")[1];

										start =  start.split(":")[0];
									}else{
										start =  start.split(":")[0];
									}

									String end = field.split("-")[1];
									String endMinutes = "00";
									if (end.contains(":")) {
										endMinutes = end.split(":")[1];
										end = end.split(":")[0];
									}

									Calendar calendarStart =  new GregorianCalendar();
									calendarStart.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start));
									calendarStart.set(Calendar.MINUTE, Integer.parseInt(startMinutes));

									Calendar calendarEnd =  new GregorianCalendar();
									calendarEnd.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end));
									calendarEnd.set(Calendar.MINUTE, Integer.parseInt(endMinutes));

									SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a");

									mWednesdayValue.setText(sdfTime.format(calendarStart.getTime())+"-"+sdfTime.format(calendarEnd.getTime()));

									mSwitchWednesday.setChecked(true);
								}
							}

						} else {
							if (entry.startsWith("thu")) {
								// Thursday
								String field = entry.split("=")[1];
								if (field.equals("-1") || field.equals("-")) {
									mThursdayValue.setText("Unavailable");
									mSwitchThursday.setChecked(false);
								} else {
									if (field.contains("-")) {
										String start = field.split("-")[0];
										String startMinutes = "00";
										if (start.contains(":")) {
											startMinutes = start.split(":")[1];

											start =  start.split(":")[0];
										}else{
											start =  start.split(":")[0];
										}

										String end = field.split("-")[1];
										String endMinutes = "00";
										if (end.contains(":")) {
											endMinutes = end.split(":")[1];
											end = end.split(":")[0];
										}

										Calendar calendarStart =  new GregorianCalendar();
										calendarStart.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start));
										calendarStart.set(Calendar.MINUTE, Integer.parseInt(startMinutes));

										Calendar calendarEnd =  new GregorianCalendar();
										calendarEnd.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end));
										calendarEnd.set(Calendar.MINUTE, Integer.parseInt(endMinutes));

										SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a");

										mThursdayValue.setText(sdfTime.format(calendarStart.getTime())+"-"+sdfTime.format(calendarEnd.getTime()));

										mSwitchThursday.setChecked(true);
									}
								}
							} else {
								if (entry.startsWith("fri")) {
									// Friday
									String field = entry.split("=")[1];
									if (field.equals("-1") || field.equals("-")) {
										mFridayValue.setText("Unavailable");
										mSwitchFriday.setChecked(false);
									} else {
										if (field.contains("-")) {
											String start = field.split("-")[0];
											String startMinutes = "00";
											if (start.contains(":")) {
												startMinutes = start.split(":")[1];

												start =  start.split(":")[0];
											}else{
												start =  start.split(":")[0];
											}

											String end = field.split("-")[1];
											String endMinutes = "00";
											if (end.contains(":")) {
												endMinutes = end.split(":")[1];
												end = end.split(":")[0];
											}

											Calendar calendarStart =  new GregorianCalendar();
											calendarStart.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start));
											calendarStart.set(Calendar.MINUTE, Integer.parseInt(startMinutes));

											Calendar calendarEnd =  new GregorianCalendar();
											calendarEnd.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end));
											calendarEnd.set(Calendar.MINUTE, Integer.parseInt(endMinutes));

											SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a");

											mFridayValue.setText(sdfTime.format(calendarStart.getTime())+"-"+sdfTime.format(calendarEnd.getTime()));

											mSwitchFriday.setChecked(true);
										}
									}

								} else {
									if (entry.startsWith("sat")) {
										// Saturday
										String field = entry.split("=")[1];
										if (field.equals("-1") || field.equals("-")) {
											mSaturdayValue.setText("Unavailable");
											mSwitchSaturday.setChecked(false);
										} else {
											if (field.contains("-")) {
												String start = field.split("-")[0];
												String startMinutes = "00";
												if (start.contains(":")) {
													startMinutes = start.split(":")[1];

													start =  start.split(":")[0];
												}else{
													start =  start.split(":")[0];
												}

												String end = field.split("-")[1];
												String endMinutes = "00";
												if (end.contains(":")) {
													endMinutes = end.split(":")[1];
													end = end.split(":")[0];
												}

												Calendar calendarStart =  new GregorianCalendar();
												calendarStart.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start));
												calendarStart.set(Calendar.MINUTE, Integer.parseInt(startMinutes));

												Calendar calendarEnd =  new GregorianCalendar();
												calendarEnd.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end));
												calendarEnd.set(Calendar.MINUTE, Integer.parseInt(endMinutes));

												SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a");

												mSaturdayValue.setText(sdfTime.format(calendarStart.getTime())+"-"+sdfTime.format(calendarEnd.getTime()));

												mSwitchSaturday.setChecked(true);

											}
										}


									} else {
										if (entry.startsWith("sun")) {
											// Sunday
											String field = entry.split("=")[1];
											if (field.equals("-1") || field.equals("-")) {
												mSundayValue.setText("Unavailable");
												mSwitchSunday.setChecked(false);
											} else {
												if (field.contains("-")) {
													String start = field.split("-")[0];
													String startMinutes = "00";
													if (start.contains(":")) {
														startMinutes = start.split(":")[1];

														start =  start.split(":")[0];
													}else{
														start =  start.split(":")[0];
													}

													String end = field.split("-")[1];
													String endMinutes = "00";
													if (end.contains(":")) {
														endMinutes = end.split(":")[1];
														end = end.split(":")[0];
													}

													Calendar calendarStart =  new GregorianCalendar();
													calendarStart.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start));
													calendarStart.set(Calendar.MINUTE, Integer.parseInt(startMinutes));

													Calendar calendarEnd =  new GregorianCalendar();
													calendarEnd.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end));
													calendarEnd.set(Calendar.MINUTE, Integer.parseInt(endMinutes));

													SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a");

													mSundayValue.setText(sdfTime.format(calendarStart.getTime())+"-"+sdfTime.format(calendarEnd.getTime()));

													mSwitchSunday.setChecked(true);
												}
											}
										}
									}
								}
							}
						}
					}
				}

			}
			// Re-enabled so that user toggles after the refresh reach activateDay() and
			// deactivateDay() again.
			mRefreshingDays = false;
		}
	}


	/**
	 * Callback from the range picker. It writes the picked range for mCurrDayTimePicking without
	 * zero padding, so 9:05 to 17:30 is stored as "mon=9:5-17:30". The getters and refreshValues()
	 * parse with Integer.parseInt, so padded and unpadded forms both work.
	 */
	@Override
	public void onSelectedTime(int hourStart, int minuteStart, int hourEnd, int minuteEnd) {
		// Build days string
		String newEntry = mCurrDayTimePicking+"="+hourStart+":"+minuteStart+"-"+hourEnd+":"+minuteEnd;
		String[] daysList = mPhoneNumberContext.getPhoneNumberContextDetails().getAvailableHoursSchedule().split(";");

		String schedule = "";

		for (String entry : daysList) {
			// The same replace-in-place rebuild as activateDay(); a day missing from the stored
			// string is not added.
			if (entry.startsWith(mCurrDayTimePicking)) {
				schedule += newEntry + ";";
			} else {
				schedule += entry + ";";
			}
		}
		schedule = schedule.substring(0, schedule.length() - 1);
		mPhoneNumberContext.getPhoneNumberContextDetails().setAvailableHoursSchedule(schedule);
		UCaaSHelper.getInstance().savePhoneNumberProperties(mPhoneNumberContext);
		// refreshValues() sets the day switch under its own guard, so checking it here does not
		// overwrite the new range with 08:00-17:00.
		refreshValues();
	}



	/**
	 * Builds a list of tabTimeZones and attaches it directly to the WindowManager as a dimmed,
	 * centered panel. Picking an entry saves it as the context's time zone, removes the panel and
	 * redraws; Cancel only removes it. mTimeZonePopupView tracks the attached view so onDestroy()
	 * can remove it.
	 */
	private void displayTimeZonePopup(){
		// Get the popup display information
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because it is added to the WindowManager rather than to this
		// activity's view tree.
		final View popupView = layoutInflater.inflate(R.layout.timezones_list, null);


		final ListView listViewTimeZones = (ListView) popupView.findViewById(R.id.listViewTimezones);

		// Load data to list
		ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, tabTimeZones);
		listViewTimeZones.setAdapter(arrayAdapter);
		listViewTimeZones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				// The item is one of the tabTimeZones strings and is stored as given.
				String  selectedTimeZone = listViewTimeZones.getAdapter().getItem(position).toString();
				// Set time zone to phone number context
				mPhoneNumberContext.getPhoneNumberContextDetails().setTimezone(selectedTimeZone);
				UCaaSHelper.getInstance().savePhoneNumberProperties(mPhoneNumberContext);
				// Close the popup
				final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
				windowManager.removeView(popupView);
				// Cleared so onDestroy() does not try to remove a view that is already detached.
				mTimeZonePopupView = null;
				// Redraws so mTimeZoneValue shows the newly chosen zone.
				refreshValues();
			}
		});

		// Cancel button
		Button cancelButton = (Button) popupView.findViewById(R.id.cancel_timezone);
		// Closing without a selection leaves the stored time zone and the screen unchanged.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
				windowManager.removeView(popupView);
				mTimeZonePopupView = null;

			}
		});

		// Dim the background
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
				0,
				PixelFormat.TRANSLUCENT);

		// TYPE_APPLICATION_PANEL ties the panel to this activity's window. FLAG_DIM_BEHIND with
		// dimAmount 0.5 darkens everything behind it by half.
		params.gravity = Gravity.CENTER;
		params.setTitle("Load Average");
		params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.5f;

		// Once added, the view stays on screen until it is removed from the list, the cancel
		// button or onDestroy.
		wm.addView(popupView, params);
		// Recorded only after addView, so the field refers to a view that is actually attached.
		mTimeZonePopupView = popupView;

	}

}
