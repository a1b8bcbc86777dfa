/*
 * Builds the settings screen and connects each row of its layout to a destination: account
 * settings, application preferences, clearing cached data, help, about, and logout. Layout and row
 * IDs are resolved by name at runtime through getID, while the toolbar uses compiled R references.
 * Opening the account screen first asks RESTFulHelper to refresh account settings and 911
 * locations, and only then starts PreferenceAccount. Logout goes through a confirmation dialog,
 * then calls LoginHelper and replaces this screen with the login screen. The toolbar's up arrow is
 * routed to normal back handling.
 */
package com.cytanex.android.softphone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cytanex.R;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.LoginHelper;
import com.cytanex.android.helpers.NotificationHelper;
import com.cytanex.android.helpers.RESTFulHelper;

public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is resolved by its name, so renaming the settings layout file shows up only
        // at runtime, not at compile time.
        setContentView(getID("layout", "settings"));

        //Toolbar
        try{
            // Toolbar setup has its own try block. If the toolbar or action bar is missing, only a
            // stack trace is printed and the rest of onCreate still attaches the row handlers.
            Toolbar toolbar = findViewById(R.id.my_toolbar);
            setSupportActionBar(toolbar);
            toolbar.setTitleTextColor(getResources().getColor(R.color.white));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Drawable upArrow = getResources().getDrawable(R.drawable.ico_back_arrow_white);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        TextView titleTx = (TextView) this.findViewById(getID("id", "settings_title"));

        TextView accountTx = (TextView) this.findViewById(getID("id", "settings_account"));

        TextView appTx = (TextView) this.findViewById(getID("id", "settings_application"));
        TextView clearCacheTx = (TextView) this.findViewById(getID("id", "clear_cache"));
        TextView helpTx = (TextView) this.findViewById(getID("id","settings_help"));
        TextView aboutTx = (TextView) this.findViewById(getID("id","settings_about"));
        TextView logoutTx = (TextView) this.findViewById(getID("id","settings_logout"));


        View layoutAccount = this.findViewById(getID("id","layout_settingsAccount"));
        layoutAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both REST calls run before the account screen opens. If either one throws, the
                // screen is not started and a toast reports the failure instead.
                try
                {
                    RESTFulHelper.getInstance().refreshAccountSettings();
                    RESTFulHelper.getInstance().get911Locations();

                    Intent account = new Intent(getBaseContext(),  PreferenceAccount.class);
                    startActivity(account);
                }
                catch (Exception e){
                    NotificationHelper.getInstance().toastNotify("Error while trying to get Account Settings from Cytanex");
                    e.printStackTrace();
                }
            }
        });


        View layoutApp = this.findViewById(getID("id","layout_settingsApplication"));
        layoutApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Devices below Android 8.0 (API 26) get the older preferences screen, and API 26
                // and above get PreferencesApplication.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Intent prefApp = new Intent(getBaseContext(), PreferencesApplicationOldAndroid.class);
                    startActivity(prefApp);
                }
                else{
                    Intent prefApp = new Intent(getBaseContext(), PreferencesApplication.class);
                    startActivity(prefApp);
                }
            }
        });

        View layoutCache = this.findViewById(getID("id", "layoutClearCache"));
        layoutCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent clearCacheIntent = new Intent(getBaseContext(), ClearDataActivity.class);
                startActivity(clearCacheIntent);
            }
        });

        View layoutHelp = this.findViewById(getID("id","layout_Help"));
        layoutHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent help = new Intent(getBaseContext(), HelpActivity.class);
                startActivity(help);
            }
        });

        View layoutAbout = this.findViewById(getID("id","layoutAbout"));
        layoutAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent about = new Intent(getBaseContext(), AboutActivity.class);
                startActivity(about);
            }
        });

        View layoutLogOut = this.findViewById(getID("id","layoutLogOut"));
        layoutLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setMessage(getID("string","are_you_sure_you_want_to_logout_"));
                // Because the dialog is not cancelable, back presses and outside taps do not
                // dismiss it, so the user must choose yes or no.
                builder.setCancelable(false);
                // The yes handler logs the user out first and only then opens LoginActivity and
                // finishes this activity, so this settings screen does not stay behind the login
                // screen.
                builder.setPositiveButton(getID("string","yes"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {
                    try
                    {
                        LoginHelper.getInstance().logoutUser();

                        Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    catch (Exception e){
                        // If the logout or the start of the login screen throws, a long centered
                        // toast shows the no-internet-connection string and the user stays on this
                        // screen.
                        Toast toast = Toast.makeText(LifeCycleHelper.getInstance().getAppContext(), getString(R.string.no_internet_connection), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        e.printStackTrace();
                    }
                }});

                    // The no handler only cancels the dialog, leaving the session and this screen
                    // as they were.
                    builder.setNegativeButton(getID("string","no"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }});

                    AlertDialog alert = builder.create();
                    alert.show();


            }
        });

    }

    // ======== START implements for toolbar onBackPressed ===================\\

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and is handled as a back press,
        // while other items fall through to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // ======== END implements for toolbar onBackPressed =====================\\

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Resolves a resource ID from its type (such as "id", "layout" or "string") and its name in
     * this app's package. Resources.getIdentifier returns 0 when no such resource exists.
     */
    public int getID(String type, String name){
        return getResources().getIdentifier(name, type, getPackageName());
    }

}
