package com.cytanex.android.softphone.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LoginInputTest {

    /** The login request body (Gson, as LoginHelper.sendLoginUCaaS) and loginInput.ser (as serializeLoginInput). */
    @Test
    public void loginBodyHasServerKeysAndSurvivesTheSerFile() throws Exception {
        LoginInput input = new LoginInput();
        assertFalse(input.isReadyToLoggedIn());
        input.setUserID("ann@example.com");
        input.setPassword("pw");
        input.setAppVersion("ac1.0");
        input.setDeviceID("dev1");
        input.setLanguageID("fr");

        JsonObject body = new Gson().toJsonTree(input).getAsJsonObject();
        assertEquals("ann@example.com", body.get("userID").getAsString());
        assertEquals("pw", body.get("password").getAsString());
        assertEquals("PROD", body.get("loginEnv").getAsString());
        assertFalse(body.has("signin2_id_token"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bytes);
        oos.writeObject(input);
        oos.close();
        LoginInput read = (LoginInput) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("ann@example.com", read.getUserID());
        assertTrue(read.isReadyToLoggedIn());
    }

    /** A Google sign-in logs in with its id token alone; clearing it (logout) stops the login. */
    @Test
    public void idTokenAloneIsEnoughToLogIn() {
        LoginInput input = new LoginInput();
        input.setSignin2_id_token("token");
        assertTrue(input.isReadyToLoggedIn());
        assertEquals("token", new Gson().toJsonTree(input).getAsJsonObject().get("signin2_id_token").getAsString());
        input.setSignin2_id_token(null);
        assertFalse(input.isReadyToLoggedIn());
    }
}
