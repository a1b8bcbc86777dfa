/*
 * Confirmation dialog for deleting a message. The caller stores the parent activity, file name and
 * id through the setters, then shows the fragment. onCreateDialog builds an alert with the delete
 * prompt and confirm and cancel buttons.
 */
package com.cytanex.android.softphone.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.cytanex.R;

public class DeleteMessageDialog extends AppCompatDialogFragment{

    private String mFileToDelete;
    private int mIDToDelete;
    private AppCompatActivity mParentActivity;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public DeleteMessageDialog(){
        super();
    }

    public void setParentActivity(AppCompatActivity theActivity){
        mParentActivity = theActivity;
    }

    public void setFileToDeleteVales(String theFile, int theID){
        // Both values are only stored in fields; onCreateDialog does not read them.
        this.mFileToDelete = theFile;
        this.mIDToDelete = theID;
    }


    @Override public Dialog onCreateDialog(Bundle savedInstanceState){

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        // Uses the device-default light alert theme whatever the hosting activity's theme is.
        builder.setMessage(R.string.delete_message_text)
                .setPositiveButton(R.string.delete_message_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                    }
                })
                .setNegativeButton(R.string.delete_message_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }



}
