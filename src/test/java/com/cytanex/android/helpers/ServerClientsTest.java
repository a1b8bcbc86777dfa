package com.cytanex.android.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cytanex.android.softphone.json.LoginInput;
import com.cytanex.android.util.PrefKeyValue;
import com.cytanex.stubs.StandInsProcess;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

/** The app's server clients (LoginHelper, PushAppHelper, RESTFulHelper) against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ServerClientsTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandInsProcess.ensureRunning();
    }

    @Test
    public void loginSucceedsOrThrowsBadLoginOn401() throws Exception {
        LoginInput input = LoginHelper.getInstance().getLoginInput();
        input.setUserID("bob@acme.example");
        input.setPassword("bob-pass");
        assertTrue(LoginHelper.getInstance().sendLoginUCaaS());
        assertEquals("102@7001", LoginHelper.getInstance().getLoginDatas().getVmBox());
        input.setPassword("wrong");
        try {
            LoginHelper.getInstance().sendLoginUCaaS();
            fail("a 401 must throw BadLoginException");
        } catch (BadLoginException expected) {
            // refused
        }
    }

    @Test
    public void pushCommandIsAnsweredFromTheUsersConversations() throws Exception {
        PushAppHelper push = PushAppHelper.getInstance();
        String id = push.sendToServer("conversation opendirectmessage dev-a 101@7001 102").trim();
        assertEquals(id, push.sendToServer("conversation opendirectmessage dev-a 101@7001 5145550600,102").trim());
        assertTrue(push.sendToServer("conversation gettimelinefeeds dev-a 101@7001").contains(id + "|Bob Tremblay|5145550600,102|DIRECT|"));
        assertTrue(push.sendToServer("ucaascontext gettimelinefeeds dev-j 1001@7003 1001").contains("|Bob Roe|1002|UCaaS_Personal|"));
    }

    @Test
    public void uploadedFileDownloadsWithTheSameBytes() throws Exception {
        PushAppHelper push = PushAppHelper.getInstance();
        PreferenceHelper.getInstance().setPref("vmid", "15145550642@7002");
        String conv = push.sendToServer("conversation opendirectmessage dev-c 15145550642@7002 5145550600,101").trim();
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "conversation/" + conv);
        dir.mkdirs();
        String base = (System.currentTimeMillis() / 1000) + "_15145550642_" + new Random().nextInt(99999);
        byte[] data = new byte[70000];
        new Random(7).nextBytes(data);
        File file = new File(dir, base + ".file0");
        Files.write(file.toPath(), data);
        File vm = new File(dir, base + ".vm");
        Files.write(vm.toPath(), "type=file\nVM_CIDNUM=15145550642\nfile0=scan.bin\n".getBytes("UTF-8"));
        assertTrue(push.uploadNewMsgFromMe(conv, base, "conversation/" + conv));
        file.delete();
        vm.delete();
        // Ada, the other member, syncs the conversation (its .vm), then fetches the attachment by name.
        PreferenceHelper.getInstance().setPref("vmid", "101@7001");
        push.getMessages(conv, null, null);
        assertTrue(vm.exists() && !file.exists());
        push.getMessageFile(conv, base + ".file0");
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void restSettingsReadWriteAndBadLoginOnWrongPassword() throws Exception {
        RESTFulHelper rest = RESTFulHelper.getInstance();
        rest.init("15145550642", "carol-pass");
        rest.refreshAccountSettings();
        assertTrue(rest._rawSettings.containsKey("telRingCount"));
        String rings = String.valueOf(2 + new Random().nextInt(8));
        assertNull(rest.saveUserSettingsToAccount(new PrefKeyValue("telRingCount", rings), new ArrayList<PrefKeyValue>()));
        rest.refreshAccountSettings();
        assertEquals(rings, rest._rawSettings.get("telRingCount"));
        rest.init("15145550642", "wrong");
        try {
            rest.refreshAccountSettings();
            fail("a 401 must throw BadLoginException");
        } catch (BadLoginException expected) {
            // refused
        }
    }

    @Test
    public void connectionTestGetsEveryDatagramEchoed() throws Exception {
        final java.util.concurrent.ArrayBlockingQueue<CtrlPingClientResult> results = new java.util.concurrent.ArrayBlockingQueue<>(1);
        CtrlPingClient.getInstance().addListContactsListener(results::add);
        CtrlPingClient.getInstance().startQualityTest(30);
        CtrlPingClientResult result = results.poll(20, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0, result._missing);
        assertEquals(CtrlPingClientResult.QUALITYRESULT.GOOD, result.getQuality());
    }
}
