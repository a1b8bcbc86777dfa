package com.cytanex.android.softphone.opn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.cytanex.R;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.NGMainTabActivity;
import com.cytanex.android.softphone.ProfileActivity;
import com.cytanex.android.softphone.user.OPNUser;

/**
 * Offers to confirm an own phone number (OPN) by a call. "Call me" keeps the number as unvalidated
 * and starts its validation job, whose challenge has the server call the number; "Try later" opens
 * TryLaterOPNDialog. Like TryLaterOPNDialog, setParentActivity must be called before the dialog is
 * shown, and any host but ProfileActivity goes on to the main tabs; the profile lists the number.
 */
public class CallOPNDialog extends AppCompatDialogFragment {

    private AppCompatActivity mParentActivity;
    private String mLabelId;
    private String mNumber;

    public void setParentActivity(AppCompatActivity parentActivity) {
        mParentActivity = parentActivity;
    }

    public void setOPNValues(String labelId, String number) {
        mLabelId = labelId;
        mNumber = number;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setMessage(R.string.call_opn)
                .setPositiveButton(R.string.opn_callme, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        RESTFulHelper.getInstance().addUnvalidatedOPNS(new OPNUser(null, mLabelId, mNumber));
                        RESTFulHelper.getInstance().serializeUnvalidatedOPNs();
                        // National number: digits only, without the leading 1 of an 11-digit number.
                        String digits = mNumber.replaceAll("[^0-9]", "");
                        final String nationalNumber = (digits.length() == 11 && digits.startsWith("1")) ? digits.substring(1) : digits;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                RESTFulHelper.getInstance().createOPN(nationalNumber, mLabelId);
                                RESTFulHelper.getInstance().challengeOPN();
                            }
                        }).start();
                        if (!(mParentActivity instanceof ProfileActivity)) {
                            PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
                            PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "loggedin");
                            Intent intent = new Intent(getContext(), NGMainTabActivity.class);
                            intent.putExtra("FIRST_LOGIN", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            mParentActivity.finish();
                        } else {
                            ((ProfileActivity) mParentActivity).refreshOPNs();
                        }
                    }
                })
                .setNegativeButton(R.string.opn_trylater, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        TryLaterOPNDialog tryLaterOPNDialog = new TryLaterOPNDialog();
                        tryLaterOPNDialog.setParentActivity(mParentActivity);
                        tryLaterOPNDialog.show(mParentActivity.getSupportFragmentManager(), "TRYLATEROPN");
                    }
                });
        return builder.create();
    }
}
