package com.cytanex.android.softphone.opn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.cytanex.R;
import com.cytanex.android.helpers.PhoneHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.contacts.PhoneEntry;

/**
 * Lets the user pick which number of a company contact to call. The pick is called and kept
 * under the contact's id, so the next call from a conversation uses it straight away.
 * setParentActivity must be called before the dialog is shown.
 */
public class ChooseOPNCallDialog extends AppCompatDialogFragment {

    private AppCompatActivity mParentActivity;
    private ContactEntry mContact;

    public void setParentActivity(AppCompatActivity parentActivity, ContactEntry contact) {
        mParentActivity = parentActivity;
        // Kept in the arguments, which the fragment manager hands back when it recreates the
        // dialog (rotation, process restore) with its new host.
        Bundle arguments = new Bundle();
        arguments.putSerializable("contact", contact);
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mContact = (ContactEntry) getArguments().getSerializable("contact");
        if (mParentActivity == null) {
            mParentActivity = (AppCompatActivity) getActivity();
        }
        final String[] numbers = new String[mContact.getPhoneNumbers().size()];
        String[] labels = new String[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            PhoneEntry phone = mContact.getPhoneNumbers().get(i);
            numbers[i] = phone.getPhoneNumber();
            labels[i] = (phone.getPhoneNumberLabel() != null ? phone.getPhoneNumberLabel() + " " : "") + phone.getPhoneNumber();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setTitle(R.string.call_opn)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceHelper.getInstance().setPref(mContact.getId(), numbers[which]);
                        PhoneHelper.getInstance().preCallIntent(numbers[which], mParentActivity);
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.opn_trylater, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                });
        return builder.create();
    }
}
