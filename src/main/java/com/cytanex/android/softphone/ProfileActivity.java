package com.cytanex.android.softphone;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.cytanex.R;
import com.cytanex.android.helpers.LoginHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.json.LoginDatas;
import com.cytanex.android.softphone.opn.CallOPNDialog;
import com.cytanex.android.softphone.user.OPNUser;
import com.cytanex.android.util.RBBConstants;
import com.cytanex.android.util.RBBUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Profile of a non-UCaaS user: picture or initials, name, own number, and the user's other phone
 * numbers (OPN): the confirmed ones, those waiting for confirmation, and a field to add a cell
 * number (confirmed by a call, CallOPNDialog).
 */
public class ProfileActivity extends AppCompatActivity {
    public static final String TAG = "ProfileActivity";

    protected LinearLayout mOPNsLayout;
    protected EditText mCellEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getID("layout", "profile"));
        try {
            Toolbar myToolbar = findViewById(R.id.my_toolbar);
            setSupportActionBar(myToolbar);
            myToolbar.setTitleTextColor(getColor(R.color.white));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ico_back_arrow_white));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String myNumber = PreferenceHelper.getInstance().getStringPreference("mynumber", "");
        LoginDatas loginDatas = LoginHelper.getInstance().getLoginDatas();
        TextView name = (TextView) findViewById(getID("id", "profile_name"));
        name.setTypeface(RBBConstants.TYPEFACE_ROBOTO_MEDIUM);
        name.setText(loginDatas != null ? loginDatas.getFullName() : "");
        ((TextView) findViewById(getID("id", "profile_number"))).setText(RBBUtils.formatPhoneNumber(myNumber));
        RBBUtils.applyUserPicture(this,
                (CircleImageView) findViewById(getID("id", "contactPhoto")),
                (CardView) findViewById(getID("id", "contact_cardView")),
                (TextView) findViewById(getID("id", "contactExtension")),
                myNumber);

        mOPNsLayout = (LinearLayout) findViewById(getID("id", "opnsLayout"));
        mCellEditText = (EditText) findViewById(getID("id", "cellEditText"));
        ((Button) findViewById(getID("id", "buttonAddOPN"))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addOPN();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshOPNs();
    }

    /**
     * One line per other phone number; those not confirmed yet are marked.
     */
    public void refreshOPNs() {
        mOPNsLayout.removeAllViews();
        addOPNRows(RESTFulHelper.getInstance().getMyOPNS(), "");
        addOPNRows(RESTFulHelper.getInstance().getUnvalidatedOPNS(), " " + getString(getID("string", "profile_unvalidated")));
    }

    private void addOPNRows(ArrayList<OPNUser> opns, String mark) {
        if (opns == null) {
            return;
        }
        for (OPNUser opn : opns) {
            TextView row = new TextView(this);
            row.setPadding(0, 8, 0, 8);
            row.setText(RBBUtils.formatPhoneNumber(opn.getOPNNumber()) + mark);
            mOPNsLayout.addView(row);
        }
    }

    /**
     * Same check as the OPN onboarding: 10 digits, 11 when the text starts with 1.
     */
    private void addOPN() {
        String text = mCellEditText.getText().toString();
        int digits = text.replaceAll("[^0-9]", "").length();
        if ((text.startsWith("1") && digits < 11) || digits < 10) {
            new AlertDialog.Builder(this)
                    .setTitle(getID("string", "opn_incorrect_number_title"))
                    .setMessage(getID("string", "opn_incorrect_number_message"))
                    .setPositiveButton(getID("string", "opn_incorrect_number_gotit"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {}
                    })
                    .show();
        } else {
            CallOPNDialog callOPNDialog = new CallOPNDialog();
            callOPNDialog.setParentActivity(this);
            callOPNDialog.setOPNValues("cellLabelId", text);
            callOPNDialog.show(getSupportFragmentManager(), "CALLOPN");
            mCellEditText.setText("");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public int getID(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }
}
