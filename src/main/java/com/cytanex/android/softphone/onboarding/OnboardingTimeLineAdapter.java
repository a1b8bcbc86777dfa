package com.cytanex.android.softphone.onboarding;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cytanex.android.softphone.TimeLineEntity;

import java.util.Date;
import java.util.List;

/**
 * Adapter of the onboarding timeline: each entry is shown as the onboarding card of the real
 * timeline ("timeline_selecthub"), stamped with its time.
 */
public class OnboardingTimeLineAdapter extends ArrayAdapter<TimeLineEntity> {
    private final LayoutInflater mInflater;

    public OnboardingTimeLineAdapter(AppCompatActivity context, List<TimeLineEntity> timelineEntities) {
        super(context, 0, timelineEntities);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(getID("layout", "timeline_selecthub"), parent, false);
        }
        TextView timeStampText = convertView.findViewById(getID("id", "timestamp"));
        timeStampText.setText(DateFormat.getTimeFormat(getContext()).format(new Date(getItem(position).getLastEventTimeStamp())));
        return convertView;
    }

    public int getID(String type, String name) {
        return getContext().getResources().getIdentifier(name, type, getContext().getPackageName());
    }
}
