package com.cytanex.android.softphone.ucaas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cytanex.android.helpers.LoginHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.json.LoginInput;
import com.cytanex.stubs.StandInsProcess;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/**
 * UCaaSHelper's greeting and picture transfers against the UCaaS REST stand-in, logged in as the
 * seed user Jane Doe (e-mail and password).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UCaaSHelperTest {

    @BeforeClass
    public static void servers() throws Exception {
        StandInsProcess.ensureRunning();
    }

    @Before
    public void login() throws Exception {
        LoginInput input = LoginHelper.getInstance().getLoginInput();
        input.setUserID("jane.doe@northwind.example");
        input.setPassword("Jane#2026");
        assertTrue(LoginHelper.getInstance().sendLoginUCaaS());
        RESTFulHelper.getInstance().setUcaasEnv(input.getLoginEnv());
        UCaaSHelper.getInstance().clearUcaasContext();
    }

    @Test
    public void greetingsAreDownloadedIntoTheLineFolderAndAMissingOneLeavesNoFile() throws Exception {
        PhoneNumberContext ext = UCaaSHelper.getInstance().getPhoneNumberContext("1001");
        File folder = ext.getPhoneNumberContextFolder();
        UCaaSHelper.getInstance().getVoiceMailGreeting(folder, ext, UCaaSHelper.AVAILABLE_HOURS_VOICEMAIL);
        byte[] wav = Files.readAllBytes(new File(folder, "AvailableHours_voicemail.wav").toPath());
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertFalse(new File(folder, "AvailableHours_voicemail_temp.wav").exists());

        // Jane's direct number has no greeting recorded: the 404 leaves no file
        PhoneNumberContext direct = UCaaSHelper.getInstance().getPhoneNumberContext("15145550100");
        UCaaSHelper.getInstance().getVoiceMailGreeting(direct.getPhoneNumberContextFolder(), direct, UCaaSHelper.NON_AVAILABLE_HOURS_VOICEMAIL);
        assertFalse(new File(direct.getPhoneNumberContextFolder(), "OutOfAvailableHours_voicemail.wav").exists());
    }

    @Test
    public void anUploadedPictureIsFetchedBackAsTheUsersOwnPicture() throws Exception {
        byte[] png = new byte[600];
        new Random().nextBytes(png);
        png[0] = (byte) 0x89; png[1] = 'P'; png[2] = 'N'; png[3] = 'G';
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "user.png");
        Files.write(picture.toPath(), png);

        UCaaSHelper.getInstance().postUserPicture(picture.getPath());

        File mine = new File(RuntimeEnvironment.getApplication().getFilesDir(), "users/u-1001.jpg");
        assertArrayEquals(png, Files.readAllBytes(mine.toPath()));
    }
}
