package com.cytanex.android.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.cytanex.R;
import com.cytanex.android.helpers.PhoneHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The dial pad: the digits pressed are handed on as the number to call; a long 0 gives "+", the
 * delete key removes the last, a call with nothing typed brings the last number back, a long 1
 * calls the voicemail (the suggestions: MainScreenJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PhoneActivityTest {

    @After
    public void tearDown() {
        PhoneHelper.getInstance().resetCallAfterPingResult();
    }

    @Test
    public void dialledDigitsAreHandedToTheCallScreen() {
        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        // Signed out, neither UCaaS nor texting: no Text button, and no word for it.
        assertEquals(View.INVISIBLE, phone.findViewById(R.id.chat_label).getVisibility());
        int[] keys = {R.id.dialbtn5, R.id.dialbtn1, R.id.dialbtn4, R.id.dialbtn5, R.id.dialbtn5, R.id.dialbtn5,
                R.id.dialbtn0, R.id.dialbtn1, R.id.dialbtn2, R.id.dialbtn3};
        for (int key : keys) {
            phone.findViewById(key).performClick();
        }
        EditText field = phone.findViewById(R.id.phone_dialinfo_text);
        assertEquals("5145550123", field.getText().toString().replaceAll("[^0-9]", ""));

        phone.findViewById(R.id.callButton).performClick();

        assertTrue(PhoneHelper.getInstance().isTestingBeforeOutboundCall());
        Intent next = shadowOf(phone).getNextStartedActivity();
        assertEquals(IncallActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", field.getText().toString());
    }

    @Test
    public void plusDeleteRedialAndVoicemailKeys() throws Exception {
        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        EditText field = phone.findViewById(R.id.phone_dialinfo_text);
        phone.findViewById(R.id.dialbtn0).performLongClick();
        phone.findViewById(R.id.dialbtn4).performClick();
        phone.findViewById(R.id.dialbtn2).performClick();
        phone.findViewById(R.id.phone_deleteButton).performClick();
        assertEquals("+4", field.getText().toString());

        phone.findViewById(R.id.callButton).performClick();
        assertEquals("", field.getText().toString());
        phone.findViewById(R.id.callButton).performClick();
        assertEquals("+4", field.getText().toString());

        PhoneHelper.getInstance().resetCallAfterPingResult();
        phone.findViewById(R.id.dialbtn1).performLongClick();
        assertEquals("+4", field.getText().toString());
        assertEquals("*98", MainScreenTest.dialled());
    }
}
