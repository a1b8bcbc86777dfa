package com.cytanex.android.softphone.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cytanex.android.helpers.LoginHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.json.LoginInput;

import java.time.Duration;
import java.util.concurrent.Callable;

/** What the chat tests share: the sign-in of Ada (Centrex 101), with her company directory, and the wait. */
final class ChatTests {

    static final String ADA = "101@7001";

    private ChatTests() {
    }

    static void signInAsAda() throws Exception {
        LoginInput input = LoginHelper.getInstance().getLoginInput();
        input.setUserID("ada@acme.example");
        input.setPassword("ada-pass");
        assertTrue(LoginHelper.getInstance().sendLoginUCaaS());
        RESTFulHelper.getInstance().init("5145550600", "101", "ada-pass");
        RESTFulHelper.getInstance().loadCompanyDirectory();
        PreferenceHelper.getInstance().setPref("vmid", ADA);
        PreferenceHelper.getInstance().setPref("mynumber", "5145550600,101");
    }

    /** Runs the main looper (and its clock) until the condition holds, for 15 s at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150 && !condition.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.call());
    }
}
