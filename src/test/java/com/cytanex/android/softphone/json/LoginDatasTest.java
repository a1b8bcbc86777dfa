package com.cytanex.android.softphone.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class LoginDatasTest {

    @Test
    public void loginReplyParsesAndTrialLimitFollowsAnyFlag() {
        LoginDatas datas = new Gson().fromJson("{\"accountType\":\"centrex\",\"extension\":\"201\","
                + "\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"limitReachedSMS\":false}", LoginDatas.class);
        assertEquals(EAccountType.CENTREX, datas.getAccountType());
        assertEquals("centrex", new Gson().toJsonTree(datas).getAsJsonObject().get("accountType").getAsString());
        assertFalse(datas.isTrialLimitReached());
        datas.limitReachedVoiceToText = true;
        assertTrue(datas.isTrialLimitReached());
    }
}
