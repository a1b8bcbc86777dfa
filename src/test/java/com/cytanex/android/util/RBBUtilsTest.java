package com.cytanex.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cytanex.android.helpers.LifeCycleHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * A message's files are found, renamed and deleted by its base name only; numbers format for
 * display or give null when they are not phone numbers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RBBUtilsTest {

    private static File file(String name) throws Exception {
        File folder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir(), "conversation/c1");
        folder.mkdirs();
        File f = new File(folder, name);
        if (name.endsWith("_files")) {
            f.mkdirs();
            new File(f, "a.jpg").createNewFile();
        } else {
            f.createNewFile();
        }
        return f;
    }

    @Test
    public void messageFilesFollowTheirBaseNameOnly() throws Exception {
        File vm = file("100_514_abcde.vm");
        File txt = file("100_514_abcde.txt");
        File attached = file("100_514_abcde_files");
        File other = file("100_514_abcdef.vm");

        assertTrue(RBBUtils.fileExist("c1", "100_514_abcde"));
        RBBUtils.renameFiles("c1", "100_514_abcde", "200_514_zzzzz");
        assertFalse(vm.exists() || txt.exists() || attached.exists());
        assertTrue(new File(vm.getParentFile(), "200_514_zzzzz.vm").exists());
        assertTrue(new File(vm.getParentFile(), "200_514_zzzzz_files/a.jpg").exists());

        RBBUtils.deleteFiles("c1", "200_514_zzzzz");
        assertFalse(RBBUtils.fileExist("c1", "200_514_zzzzz"));
        assertTrue(other.exists());
    }

    @Test
    public void phoneNumbersFormatOrGiveNull() {
        assertEquals("(514) 555-0100", RBBUtils.formatPhoneNumber("514-555-0100"));
        assertEquals("+1 (514) 555-0100", RBBUtils.formatPhoneNumber("+15145550100"));
        assertNull(RBBUtils.formatPhoneNumber("1234"));
        assertNull(RBBUtils.formatPhoneNumber(null));
    }
}
