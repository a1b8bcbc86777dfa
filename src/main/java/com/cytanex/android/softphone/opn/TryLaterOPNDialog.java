/*
 * Shows a one-button alert with the opn_laternoproblems message. Pressing OK either just closes
 * the dialog, when the parent is a ProfileActivity, or marks the user as logged in, starts
 * NGMainTabActivity as a first login and finishes the parent. setParentActivity may be called
 * before the dialog is shown; otherwise onCreateDialog falls back to the activity hosting the
 * fragment.
 */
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
import com.cytanex.android.softphone.NGMainTabActivity;
import com.cytanex.android.softphone.ProfileActivity;

public class TryLaterOPNDialog extends AppCompatDialogFragment {

    /**
     * Activity that OK finishes; it is not written to any saved state, so after the fragment is
     * recreated it is null unless set again.
     */
    private AppCompatActivity mParentActivity;

    public void setParentActivity(AppCompatActivity parentActivity){
        mParentActivity = parentActivity;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only fills the gap when no parent was set and the host is an AppCompatActivity; an
        // explicitly set parent wins over the host.
        if (mParentActivity == null && getActivity() instanceof AppCompatActivity) {
            mParentActivity = (AppCompatActivity) getActivity();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setMessage(R.string.opn_laternoproblems)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // From ProfileActivity, OK only closes the dialog. Any other host
                        // takes the else path, which finishes mParentActivity; when it was
                        // not set, the activity hosting the dialog is used.
                        if (mParentActivity instanceof ProfileActivity){
                            dismiss();
                        } else {
                            // Clears the isForceLoggedOut flag and reports the device id with
                            // state loggedin before the main tab activity is opened.
                            PreferenceHelper.getInstance().setPref("isForceLoggedOut",false);
                            PushAppHelper.getInstance().sendDeviceStats(PhoneHelper.getInstance().getDeviceId(),"loggedin");
                            Intent intent = new Intent(getContext(), NGMainTabActivity.class);
                            intent.putExtra("FIRST_LOGIN", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The new activity is started before the parent is finished and the
                            // dialog dismissed.
                            startActivity(intent);
                            mParentActivity.finish();
                            dismiss();
                        }

                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
