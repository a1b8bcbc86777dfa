package com.cytanex.android.softphone.json;

import java.io.Serializable;

/**
 * What the user logs in with: user name and password, or a Google sign-in id token, plus the app
 * version, device id, language and environment. LoginHelper writes it with Gson as the body of the
 * login request (the JSON keys are the field names; null fields are left out) and keeps it in
 * loginInput.ser.
 */
public class LoginInput implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userID;
    private String password;
    private String appVersion;
    private String deviceID;
    private String languageID;
    private ELoginEnv loginEnv = ELoginEnv.PROD;
    private String signin2_id_token;

    /**
     * True when there is something to log in with: a user name and a password, or an id token.
     */
    public boolean isReadyToLoggedIn() {
        return (userID != null && password != null) || signin2_id_token != null;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public void setLanguageID(String languageID) {
        this.languageID = languageID;
    }

    public ELoginEnv getLoginEnv() {
        return loginEnv;
    }

    public void setLoginEnv(ELoginEnv loginEnv) {
        this.loginEnv = loginEnv;
    }

    public String getSignin2_id_token() {
        return signin2_id_token;
    }

    public void setSignin2_id_token(String signin2_id_token) {
        this.signin2_id_token = signin2_id_token;
    }
}
