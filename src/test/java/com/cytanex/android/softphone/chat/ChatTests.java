package com.cytanex.android.softphone.chat;

import static org.junit.Assert.assertTrue;

import com.cytanex.android.helpers.LoginHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.json.LoginInput;

/** The sign-in the chat tests share: Ada (Centrex 101), with her company directory. */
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
}
