package com.cytanex.android.softphone;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.cytanex.android.helpers.ChatModelHelper;
import com.cytanex.android.helpers.ConversationHelper;
import com.cytanex.android.helpers.LifeCycleHelper;
import com.cytanex.android.helpers.NotificationHelper;
import com.cytanex.android.helpers.UserHelper;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * Clears the data cached on the device: downloaded conversation files, the saved timeline and the
 * cached pictures. The main screen then loads the timeline again from the server.
 */
public class ClearDataActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getID("layout", "cleardata"));
        ((Button) findViewById(getID("id", "buttonClearData"))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearData();
                NotificationHelper.getInstance().toastNotify(getID("string", "cleardata_done"));
                finish();
            }
        });
    }

    public void clearData() {
        try {
            FileUtils.deleteDirectory(new File(getFilesDir(), "conversation"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ConversationHelper.getInstance().clearCachedElements();
        ChatModelHelper.getInstance().clearModel();
        UserHelper.clearCachedPicture();
        if (LifeCycleHelper.getInstance().getMainActivity() != null) {
            LifeCycleHelper.getInstance().getMainActivity().refreshMe(null);
        }
    }

    public int getID(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }
}
