package com.cytanex.android.softphone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.util.RBBConstants;

import java.util.Calendar;
import java.util.Locale;

public class AboutActivity extends Activity {

    public static final String TAG = "AboutActivity";

    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    public Button termofuse;

    public ImageView www_babytel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // getID yields 0 for an unknown name, so setContentView and findViewById would receive id
        // 0 rather than failing during the lookup.
        setContentView(getID("layout", "about"));

        termofuse = findViewById(getID("id", "about_termofuse"));

        termofuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTerms();
            }
        });
        termofuse.setTypeface(RBBConstants.TYPEFACE_ROBOTO_BOLD);

        // Display software version
        String versionStr = String.format(
                getString("versionX"),
                LifeCycleHelper.getInstance().getAppVersionName()) +
                " - " +
                LifeCycleHelper.getInstance().getAppVersionCode();

        TextView view = findViewById(getID("id", "about_babytelversion"));
        view.setText(versionStr);

        view = findViewById(getID("id", "about_copyright"));

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);

        // The year is read from the device clock when the screen is created and placed between two
        // string resources, with a space only after it.
        String copyrightText = getResources().getString(getID("string", "copyrightbabytel")) + year + " " + getResources().getString(getID("string", "copyrightbabytel2"));

        view.setText(copyrightText);

    }


    /**
     * Overload taking a resource name; an unknown name logs an error and returns "Not found"
     * instead of throwing.
     */
    public String getString(String id) {
        int resId = getResources().getIdentifier(id, "string", getPackageName());
        if (resId == 0) {
            Log.e(TAG, "Cannot find resource String: " + id);
            return "Not found";
        } else {
            return getResources().getString(resId);
        }
    }

    /**
     * Resolves a resource by name and type at run time; the result is 0 when nothing matches.
     */
    public int getID(String type, String id) {
        return getResources().getIdentifier(id, type, getPackageName());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onStop() {
        Log.v(TAG, "onStop");
        super.onStop();
    }

    private void showTerms() {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(getID("layout", "tc_priv"));

        WebView tcPrivWv = dialog.findViewById(getID("id", "tc_priv"));
        // The terms page is picked from the default locale, and French locales get the French
        // asset, US English the US one. The last branch is the fallback for any other language.
        if (Locale.getDefault().getLanguage().toLowerCase().contains("fr")) {
            // Any language code containing "fr" matches, and this check runs before the English
            // branch.
            tcPrivWv.loadUrl("file:///android_asset/tcpriv_fr.html");
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("en")
                && Locale.getDefault().getCountry().equalsIgnoreCase("us")) {
            tcPrivWv.loadUrl("file:///android_asset/tcpriv_en_us.html");
        } else {
            tcPrivWv.loadUrl("file:///android_asset/tcpriv_en.html");
        }

        Button dialogButton = dialog.findViewById(getID("id", "accept"));
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting only closes the dialog; nothing is recorded.
                dialog.cancel();
            }
        });

        dialogButton = dialog.findViewById(getID("id", "donotaccept"));
        // The decline button is hidden, so accept is the only button shown.
        dialogButton.setVisibility(View.GONE);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
        // The size is applied after show(), at 90% of each screen dimension; for example, 1080 by
        // 1920 pixels gives 972 by 1728.
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.90);

        dialog.getWindow().setLayout(width, height);

    }

    // Opens a web page whose address comes from the string resources
    public void openWWW() {
        // Uses the name-based getString above, so a missing resource yields the text "Not found"
        // as the URL.
        String urlStr = getString("http_www_babytel_net");
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(urlStr));
        startActivity(browserIntent);
    }
}
