package com.cytanex.android.util;

import android.content.Context;
import android.preference.Preference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A preference whose summary can show HTML-formatted text from a string resource set through
 * setResId, wrapping over up to 300 lines.
 */
public class PreferenceText extends Preference {

    /**
     * -1 means no resource was chosen, and the summary then keeps what Preference itself bound.
     */
    private int resId = -1;
    private View view;
    private Context context;

    public PreferenceText(Context context) {
        super(context);
        this.context = context;
    }

    public PreferenceText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public PreferenceText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        this.view = view;

        TextView summaryView = view.findViewById(android.R.id.summary);

        // Read on every bind, so a later setResId takes effect the next time the view is bound.
        if (this.resId != -1)
            summaryView.setText(Html.fromHtml(context.getString(resId)));

        summaryView.setMaxLines(300);
    }

    public void setResId(int resId) {
        this.resId = resId;
    }
}
