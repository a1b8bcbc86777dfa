package com.cytanex.android.softphone.opn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.cytanex.R;
import com.cytanex.android.helpers.NotificationHelper;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.PushAppHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.NGMainTabActivity;
import com.cytanex.android.softphone.ProfileActivity;
import com.cytanex.android.softphone.user.OPNUser;

/**
 * Offers to confirm an own phone number (OPN) by a call. "Call me" keeps the number as unvalidated
 * and starts its validation job, whose challenge has the server call the number, then asks for the
 * code the call says; "Try later" opens TryLaterOPNDialog. Like TryLaterOPNDialog, setParentActivity must be called before the dialog is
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
        // Kept in the arguments, which the fragment manager hands back when it recreates the
        // dialog (rotation, process restore).
        Bundle arguments = new Bundle();
        arguments.putString("labelId", labelId);
        arguments.putString("number", number);
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mParentActivity == null && getActivity() instanceof AppCompatActivity) {
            mParentActivity = (AppCompatActivity) getActivity();
        }
        mLabelId = getArguments().getString("labelId");
        mNumber = getArguments().getString("number");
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
                        if (mParentActivity instanceof ProfileActivity) {
                            ((ProfileActivity) mParentActivity).refreshOPNs();
                        }
                        askCode();
                    }
                })
                .setNegativeButton(R.string.opn_trylater, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        tryLater();
                    }
                });
        return builder.create();
    }

    private void tryLater() {
        TryLaterOPNDialog tryLaterOPNDialog = new TryLaterOPNDialog();
        tryLaterOPNDialog.setParentActivity(mParentActivity);
        tryLaterOPNDialog.show(mParentActivity.getSupportFragmentManager(), "TRYLATEROPN");
    }

    /** Asks for the code the validation call says; "Try later" leaves the number unvalidated (TryLaterOPNDialog). */
    private void askCode() {
        final EditText code = new EditText(mParentActivity);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(mParentActivity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setMessage(R.string.opn_enter_code)
                .setView(code)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        verify(code.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.opn_trylater, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        tryLater();
                    }
                })
                .show();
    }

    /** A right code confirms the number (then the numbers are read again); a wrong one is asked again. */
    private void verify(final String code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean confirmed = RESTFulHelper.getInstance().verifyOPN(code);
                if (confirmed) {
                    RESTFulHelper.getInstance().synchronizeOPNNumbers();
                    RESTFulHelper.getInstance().deleteTemporaryOPN(mNumber);
                }
                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (confirmed) {
                            goOn();
                        } else {
                            NotificationHelper.getInstance().toastNotify(R.string.opn_wrong_code, Toast.LENGTH_LONG);
                            askCode();
                        }
                    }
                });
            }
        }).start();
    }

    private void goOn() {
        if (!(mParentActivity instanceof ProfileActivity)) {
            PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);
            PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(), "loggedin");
            Intent intent = new Intent(mParentActivity, NGMainTabActivity.class);
            intent.putExtra("FIRST_LOGIN", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mParentActivity.startActivity(intent);
            mParentActivity.finish();
        } else {
            ((ProfileActivity) mParentActivity).refreshOPNs();
        }
    }
}
