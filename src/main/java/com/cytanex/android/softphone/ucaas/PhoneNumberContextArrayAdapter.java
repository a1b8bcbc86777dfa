/*
 * Fills a list view with PhoneNumberContext entries, one row per item, each showing only the
 * entry's name. Layout and view IDs are looked up by name at runtime through the application
 * context.
 */
package com.cytanex.android.softphone.ucaas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cytanex.android.helpers.LifeCycleHelper;

import java.util.List;

public class PhoneNumberContextArrayAdapter extends ArrayAdapter<PhoneNumberContext> {
  private final Context context;
  private final List<PhoneNumberContext> values;

  public PhoneNumberContextArrayAdapter(Context context, List<PhoneNumberContext> values) {
    super(context, getID("layout", "phonenumber_context_entry"), values);
    this.context = context;
    this.values = values;
  }

  /**
   * Resolves a resource ID from its kind and name in the app's own package; Android returns 0 when
   * no such resource exists.
   */
  public static int getID(String kind, String name) {
    return LifeCycleHelper.getInstance().getAppContext().getResources().
      getIdentifier(name, kind,
        LifeCycleHelper.getInstance().getAppContext().getPackageName());
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Each call inflates a fresh row into parent without attaching it, leaving the list view to
    // attach it itself.
    View rowView = inflater.inflate(getID("layout", "phonenumber_context_entry"), parent, false);
    TextView textView = rowView.findViewById(getID("id", "phoneNumberName"));
    textView.setText(values.get(position).getName());
    return rowView;
  }
}
