package com.cytanex.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneHelperTest {

    /** What a tel: link or the dial pad hands over becomes a number the call can dial. */
    @Test
    public void numbersArePreparedForACall() {
        PhoneHelper phone = PhoneHelper.getInstance();
        assertEquals("18003569377", phone.prepareForCall("1-800-FLOWERS"));
        assertEquals("15551234567", phone.prepareForCall("+1 (555) 123-4567"));
        assertEquals("*98", phone.prepareForCall("*98"));
        assertEquals("15551234567,204", phone.getCleanNumber("+1 555 123 4567,204"));
        // A name has no number: callers fall back to the raw text.
        assertEquals("", phone.getCleanNumber("Anonymous"));
    }

    /** Only dialable text offers a call (timeline photo, "send to" row). */
    @Test
    public void onlyDialableTextIsPhonable() {
        PhoneHelper phone = PhoneHelper.getInstance();
        assertTrue(phone.isPhonableNumber("123"));
        assertTrue(phone.isPhonableNumber("+1 (555) 123-4567"));
        assertFalse(phone.isPhonableNumber("Alice"));
        assertFalse(phone.isPhonableNumber(""));
    }
}
