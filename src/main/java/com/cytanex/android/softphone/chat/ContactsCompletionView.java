/*
 * Token input field whose tokens are AutoCompleteInfos objects, each shown as a text view holding
 * the entry's display name.
 */
package com.cytanex.android.softphone.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytanex.R;
import com.tokenautocomplete.TokenCompleteTextView;

public class ContactsCompletionView extends TokenCompleteTextView<AutoCompleteInfos>
{

    public ContactsCompletionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(AutoCompleteInfos person)
    {
        LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent only supplies layout parameters; with attachToRoot false, the token view is
        // returned unattached for the superclass to place.
        TextView view = (TextView)l.inflate(R.layout.contact_token, (ViewGroup)ContactsCompletionView.this.getParent(), false);
        view.setText(person._displayName);

        return view;
    }

    @Override
    protected AutoCompleteInfos defaultObject(String completionText)
    {
        // Any completion text yields null instead of a new object.
        System.out.println("defaultObject");
        return null;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // A back-key release returns false here and never reaches the superclass's pre-IME
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
        {
            return false;
        }
        else if (keyCode == KeyEvent.KEYCODE_HOME)
        {
            System.out.println("WHTFFF");
            //this is not detected
        }

        return super.onKeyPreIme(keyCode, event);
    }
}
