/*
 * Stand-in for RangeTimePickerDialog of the time-range picker library (com.mcsoft.timerangepickerdialog),
 * which no registry here serves. Written from its callers (AvailableHoursActivity, BusinessHoursActivity):
 * a dialog with a start and an end clock (two tabs), set to the initial times; OK reports both times,
 * hours 0-23 whatever the display, to the host Activity, which implements ISelectedTime; Cancel just
 * closes it. Colours are given as resource ids. Layout: res/layout/rangepicker_dialog.xml.
 */
package com.mcsoft.timerangepickerdialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import com.cytanex.R;

import java.util.Locale;

public class RangeTimePickerDialog extends DialogFragment
{
	public interface ISelectedTime
	{
		void onSelectedTime(int hourStart, int minuteStart, int hourEnd, int minuteEnd);
	}

	private ISelectedTime mListener;
	private int mStartHour = 8;
	private int mStartMinute = 0;
	private int mEndHour = 17;
	private int mEndMinute = 0;
	private int mRadius = 0;
	private boolean mIs24HourView = true;
	private boolean mMinutesEnabled = true;
	// Colour resource ids.
	private int mColorHeader = R.color.rangepicker_header;
	private int mColorTextButton = R.color.rangepicker_button;
	private int mColorTabSelected = R.color.rangepicker_tab_selected;
	private int mColorTimePickerHeader = R.color.rangepicker_clock_header;

	private TimePicker mStartPicker;
	private TimePicker mEndPicker;
	private TextView mClockHeader;

	public RangeTimePickerDialog()
	{
	}

	public RangeTimePickerDialog newInstance()
	{
		return new RangeTimePickerDialog();
	}

	public void setInitialStartClock(int hour, int minute)
	{
		mStartHour = hour;
		mStartMinute = minute;
	}

	public void setInitialEndClock(int hour, int minute)
	{
		mEndHour = hour;
		mEndMinute = minute;
	}

	public void setRadiusDialog(int radius)
	{
		mRadius = radius;
	}

	public void setIs24HourView(boolean is24HourView)
	{
		mIs24HourView = is24HourView;
	}

	public void setColorBackgroundHeader(int colorResId)
	{
		mColorHeader = colorResId;
	}

	public void setColorTextButton(int colorResId)
	{
		mColorTextButton = colorResId;
	}

	public void enableMinutes(boolean enabled)
	{
		mMinutesEnabled = enabled;
	}

	public void setColorTabSelected(int colorResId)
	{
		mColorTabSelected = colorResId;
	}

	public void setColorBackgroundTimePickerHeader(int colorResId)
	{
		mColorTimePickerHeader = colorResId;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mListener = (ISelectedTime) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View root = inflater.inflate(R.layout.rangepicker_dialog, container, false);

		// Rounded corners (radius in dp), the header clipped to them.
		GradientDrawable background = new GradientDrawable();
		background.setColor(color(R.color.rangepicker_background));
		background.setCornerRadius(mRadius * getResources().getDisplayMetrics().density);
		root.setBackground(background);
		root.setClipToOutline(true);

		root.findViewById(R.id.rangepicker_header).setBackgroundColor(color(mColorHeader));
		mClockHeader = root.findViewById(R.id.rangepicker_clock_header);
		mClockHeader.setBackgroundColor(color(mColorTimePickerHeader));

		TimePicker.OnTimeChangedListener onChange = new TimePicker.OnTimeChangedListener()
		{
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
			{
				if (!mMinutesEnabled && minute != 0)
				{
					view.setCurrentMinute(0);
				}
				showRange();
			}
		};
		mStartPicker = root.findViewById(R.id.rangepicker_start);
		mEndPicker = root.findViewById(R.id.rangepicker_end);
		mStartPicker.setIs24HourView(mIs24HourView);
		mEndPicker.setIs24HourView(mIs24HourView);
		mStartPicker.setCurrentHour(mStartHour);
		mStartPicker.setCurrentMinute(mMinutesEnabled ? mStartMinute : 0);
		mEndPicker.setCurrentHour(mEndHour);
		mEndPicker.setCurrentMinute(mMinutesEnabled ? mEndMinute : 0);
		mStartPicker.setOnTimeChangedListener(onChange);
		mEndPicker.setOnTimeChangedListener(onChange);
		showRange();

		final TextView tabStart = root.findViewById(R.id.rangepicker_tab_start);
		final TextView tabEnd = root.findViewById(R.id.rangepicker_tab_end);
		View.OnClickListener onTab = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectTab(tabStart, tabEnd, v == tabStart);
			}
		};
		tabStart.setOnClickListener(onTab);
		tabEnd.setOnClickListener(onTab);
		selectTab(tabStart, tabEnd, true);

		Button ok = root.findViewById(R.id.rangepicker_ok);
		Button cancel = root.findViewById(R.id.rangepicker_cancel);
		ok.setTextColor(color(mColorTextButton));
		cancel.setTextColor(color(mColorTextButton));
		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Ends an edit still open in a picker's text field.
				mStartPicker.clearFocus();
				mEndPicker.clearFocus();
				mListener.onSelectedTime(mStartPicker.getCurrentHour(), mStartPicker.getCurrentMinute(), mEndPicker.getCurrentHour(), mEndPicker.getCurrentMinute());
				dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		return root;
	}

	private void selectTab(TextView tabStart, TextView tabEnd, boolean start)
	{
		tabStart.setTextColor(color(start ? mColorTabSelected : R.color.rangepicker_tab));
		tabEnd.setTextColor(color(start ? R.color.rangepicker_tab : mColorTabSelected));
		mStartPicker.setVisibility(start ? View.VISIBLE : View.GONE);
		mEndPicker.setVisibility(start ? View.GONE : View.VISIBLE);
	}

	private void showRange()
	{
		mClockHeader.setText(format(mStartPicker.getCurrentHour(), mStartPicker.getCurrentMinute()) + " - " + format(mEndPicker.getCurrentHour(), mEndPicker.getCurrentMinute()));
	}

	private String format(int hour, int minute)
	{
		if (mIs24HourView)
		{
			return String.format(Locale.US, "%02d:%02d", hour, minute);
		}
		return String.format(Locale.US, "%d:%02d %s", (hour + 11) % 12 + 1, minute, hour < 12 ? "AM" : "PM");
	}

	private int color(int colorResId)
	{
		return ContextCompat.getColor(getActivity(), colorResId);
	}
}
