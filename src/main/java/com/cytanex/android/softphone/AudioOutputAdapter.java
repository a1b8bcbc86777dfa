/*
 * Array adapter for choosing an audio output, where each row shows the output's name and an icon
 * for Bluetooth, speaker or phone. Layout and view ids are resolved by name through the app
 * context from LifeCycleHelper, which must be available when the adapter is built.
 */
package com.cytanex.android.softphone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytanex.R;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.PhoneHelper;

import java.util.ArrayList;

public class AudioOutputAdapter extends ArrayAdapter<AudioOutputEntity> {
    private final Context context;
    /**
     * The same list is handed to ArrayAdapter, and getView reads from it directly.
     */
    private final ArrayList<AudioOutputEntity> values;

    public AudioOutputAdapter(Context context, ArrayList<AudioOutputEntity> values) {
        // getID is static so it can be called inside the super() call, where instance methods
        // cannot be used yet.
        super(context, getID("layout", "audio_output_entry"), values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutId = getID("layout", "audio_output_entry");
        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(layoutId, parent, false);

        // Get the individual views
        TextView textView = (TextView) rowView.findViewById(getID("id", "output_label"));
        textView.setText(values.get(position).getOutputName());

        ImageView imgView = (ImageView) rowView.findViewById(getID("id", "output_image"));

        // Any other output type keeps whatever image the layout defines.
        if (values.get(position).getOutputType() == PhoneHelper.EAudioOuput.BLUETOOTH) {
            imgView.setImageDrawable(context.getDrawable(R.drawable.bluetooth_no_arrow));
        } else if (values.get(position).getOutputType() == PhoneHelper.EAudioOuput.SPEAKER) {
            imgView.setImageDrawable(context.getDrawable(R.drawable.speaker_no_arrow));
        } else if (values.get(position).getOutputType() == PhoneHelper.EAudioOuput.PHONE) {
            imgView.setImageDrawable(context.getDrawable(R.drawable.phone_no_arrow));
        }


        return rowView;
    }

    public String getString(String id) {

        // Looks a string up by name, and an unknown name gives "Not found".
        int resId = LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(id, "string", LifeCycleHelper.getInstance().getAppContext().getPackageName());
        if (resId == 0) {
            return "Not found";
        } else {
            return LifeCycleHelper.getInstance().getAppContext().getResources().getString(resId);
        }

    }


    public static int getID(String type, String id) {

        // Returns 0 when no resource of that type and name exists.
        return LifeCycleHelper.getInstance().getAppContext().getResources().getIdentifier(id, type, LifeCycleHelper.getInstance().getAppContext().getPackageName());
    }
}
