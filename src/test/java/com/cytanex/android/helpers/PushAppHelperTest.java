package com.cytanex.android.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cytanex.android.softphone.contacts.ContactEntry;
import com.cytanex.android.softphone.contacts.PhoneEntry;
import com.cytanex.stubs.StandInsProcess;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

/**
 * PushAppHelper against the push stand-in (stubs/server): every command goes as
 * Base64(3DES(command)) + CRLF over TLS and the reply is read back as text; uploads and downloads
 * use the "name|size" framing. The user is the residential seed user carol (box 15145550642@7002),
 * whose direct conversation with ada is c3.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAppHelperTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandInsProcess.ensureRunning();
    }

    @Before
    public void carol() {
        PreferenceHelper.getInstance().setPref("vmid", "15145550642@7002");
        PushAppHelper.getInstance().pushAppServerHostname = "host-prod.example";
    }

    @Test
    public void discoveryMarksTheContactsWhoseNumbersTheServerKnows() {
        ContactEntry ada = new ContactEntry("7", "Ada", new PhoneEntry("514-555-0611", "Mobile"));
        ContactEntry dan = new ContactEntry("8", "Dan", new PhoneEntry("514-555-0999", "Mobile"));
        ArrayList<ContactEntry> contacts = new ArrayList<>();
        contacts.add(ada);
        contacts.add(dan);

        PushAppHelper.getInstance().finilizeGetiTTContacts(contacts);

        assertTrue(ada.isITT());
        assertFalse(dan.isITT());
        assertTrue(PushAppHelper.getInstance().isiTTContact("7"));
        assertTrue(PushAppHelper.getInstance().isiTTDid("5145550611"));
    }

    @Test
    public void anUploadedMessageClearsItsSendErrorAndDownloadsAgain() throws Exception {
        File files = LifeCycleHelper.getInstance().getAppContext().getFilesDir();
        File conversation = new File(files, "conversation/c3");
        conversation.mkdirs();
        String base = (System.currentTimeMillis() / 1000) + "_15145550642_t1";
        byte[] text = "Yes, at 8".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(conversation, base + ".txt").toPath(), text);
        Properties vm = new Properties();
        vm.setProperty("type", "text");
        vm.setProperty("senderror", "earlier failure");
        try (FileOutputStream out = new FileOutputStream(new File(conversation, base + ".vm"))) {
            vm.store(out, "");
        }

        assertTrue(PushAppHelper.getInstance().uploadNewMsgFromMe("c3", base, "conversation/c3"));
        Properties after = new Properties();
        try (FileInputStream in = new FileInputStream(new File(conversation, base + ".vm"))) {
            after.load(in);
        }
        assertNull(after.getProperty("senderror"));

        new File(conversation, base + ".txt").delete();
        PushAppHelper.getInstance().getMessages("c3", null, null);
        assertArrayEquals(text, Files.readAllBytes(new File(conversation, base + ".txt").toPath()));
    }
}
