package com.cytanex.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.cytanex.android.softphone.json.EAccountType;
import com.cytanex.android.softphone.json.ELoginEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * What the login keeps on disk (loginInput.ser, loginDatas.ser, pushAppEnv.ser) is what a cold
 * start reads back; after a logout's reset nothing is left to log in with.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginHelperTest {

    /** A new process: the singleton is built again and loads from the files. */
    private static LoginHelper coldStart() throws Exception {
        Field instance = LoginHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return LoginHelper.getInstance();
    }

    @Test
    public void savedLoginIsReadBackOnAColdStartAndResetLeavesNothing() throws Exception {
        LoginHelper before = LoginHelper.getInstance();
        before.getLoginInput().setUserID("101@5145550000");
        before.getLoginInput().setPassword("s3cr;et");
        before.getLoginDatas().setAccountType(EAccountType.CENTREX);
        before.getLoginDatas().setVmBox("1234@5678");
        before.serializeLoginInput();
        before.serializeLoginDatas();
        before.setPushAppLoginEnv(ELoginEnv.DEV);

        LoginHelper after = coldStart();
        assertNotSame(before, after);
        assertTrue(after.getLoginInput().isReadyToLoggedIn());
        assertEquals("101@5145550000", after.getLoginInput().getUserID());
        assertEquals("s3cr;et", after.getLoginInput().getPassword());
        assertEquals(EAccountType.CENTREX, after.getLoginDatas().getAccountType());
        assertEquals("1234@5678", after.getLoginDatas().getVmBox());
        assertEquals(ELoginEnv.DEV, after.getPushAppLoginEnv());
        assertEquals("https://pushapp-dev.voip.example:5569/login", after.getPushappLoginURL());

        after.resetLoginValues();
        LoginHelper reset = coldStart();
        assertFalse(reset.getLoginInput().isReadyToLoggedIn());
        assertEquals(null, reset.getLoginDatas().getAccountType());
        assertEquals(ELoginEnv.PROD, reset.getPushAppLoginEnv());
    }
}
