package com.cytanex.android.softphone.chat;

import static org.junit.Assert.assertTrue;

import com.cytanex.android.helpers.LoginHelper;
import com.cytanex.android.helpers.PreferenceHelper;
import com.cytanex.android.helpers.RESTFulHelper;
import com.cytanex.android.softphone.json.LoginInput;

/** What the chat tests share: the sign-in of a seed user, Ada's (Centrex 101) with her company directory. */
final class ChatTests {

    static final String ADA = "101@7001";

    private ChatTests() {
    }

    static void signInAsAda() throws Exception {
        signIn("ada@acme.example", "ada-pass", ADA, "15145550600,101");
        RESTFulHelper.getInstance().init("15145550600", "101", "ada-pass");
        RESTFulHelper.getInstance().loadCompanyDirectory();
    }

    /** Logged in with the push server; the user's box and number known. */
    static void signIn(String user, String password, String box, String number) throws Exception {
        LoginInput input = LoginHelper.getInstance().getLoginInput();
        input.setUserID(user);
        input.setPassword(password);
        assertTrue(LoginHelper.getInstance().sendLoginUCaaS());
        PreferenceHelper.getInstance().setPref("vmid", box);
        PreferenceHelper.getInstance().setPref("mynumber", number);
    }
}
