/*
 * Holds the login data for one account: its type, voicemail box, SIP credentials and domain,
 * names, extension, main number, SMS settings, company id and trial limit flags. It is filled
 * either by the full constructor or by the empty constructor and then the setters. The four limit
 * flags and companyID are public, are not set by either constructor, and default to false and
 * null. isTrialLimitReached combines the flags into one answer.
 */
package com.cytanex.android.softphone.json;

import java.io.Serializable;

public class LoginDatas implements Serializable {

    private EAccountType accountType;

    private String vmBox;

    private String sipPassword, sipFromUser, sipDomain;

    private String firstName, lastName, extension;

    private String mainAccountNumber;

    private String sipAuthUsername;

    private boolean isSMSEnabled;

    private String smsDID;

    /**
     * These flags can be written directly or through their setters. All four are read by
     * isTrialLimitReached.
     */
    public boolean limitReachedSMS = false;
    public boolean limitReachedCall = false;
    public boolean limitReachedVoiceToText = false;

    public String companyID;

    public boolean limitReachedExternalTextEnabledSMS = false;

    /**
     * Returns true as soon as any one of the four flags is set. For example, a reached call limit
     * alone gives true, and all four false gives false.
     */
    public boolean isTrialLimitReached() {
        return isLimitReachedCall()
                || isLimitReachedExternalTextEnabledSMS()
                || isLimitReachedSMS()
                || isLimitReachedVoiceToText();
    }

    /**
     * Leaves companyID null and every limit flag false.
     */
    public LoginDatas(EAccountType accountType,
                      String vmBox,
                      String sipPassword, String sipFromUser, String sipDomain,
                      String firstName, String lastName,
                      String extension,
                      String mainAccountNumber,
                      String sipAuthUsername,
                      boolean isSMSEnabled,
                      String smsDID) {
        this.accountType = accountType;
        this.vmBox = vmBox;
        this.sipPassword = sipPassword;
        this.sipFromUser = sipFromUser;
        this.sipDomain = sipDomain;
        this.firstName = firstName;
        this.lastName = lastName;
        this.extension = extension;
        this.mainAccountNumber = mainAccountNumber;
        this.sipAuthUsername = sipAuthUsername;
        this.isSMSEnabled = isSMSEnabled;
        this.smsDID = smsDID;
    }

    /**
     * Every field stays null or false, accountType included, until the setters fill them.
     */
    public LoginDatas() {

    }


    /**
     * Java string concatenation prints a null part as "null", so a first name "Ana" with no last
     * name gives "Ana null".
     */
    public String getFullName() {
        return firstName + " "+lastName;
    }


    public EAccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(EAccountType accountType) {
        this.accountType = accountType;
    }

    public String getVmBox() {
        return vmBox;
    }

    public void setVmBox(String vmBox) {
        this.vmBox = vmBox;
    }

    public String getSipPassword() {
        return sipPassword;
    }

    public void setSipPassword(String sipPassword) {
        this.sipPassword = sipPassword;
    }

    public String getSipFromUser() {
        return sipFromUser;
    }

    public void setSipFromUser(String sipFromUser) {
        this.sipFromUser = sipFromUser;
    }

    public String getSipDomain() {
        return sipDomain;
    }

    public void setSipDomain(String sipDomain) {
        this.sipDomain = sipDomain;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getMainAccountNumber() {
        return mainAccountNumber;
    }

    public void setMainAccountNumber(String mainAccountNumber) {
        this.mainAccountNumber = mainAccountNumber;
    }

    public boolean isSMSEnabled() {
        return isSMSEnabled;
    }

    /**
     * The setter's name drops the "is" from the field it writes, isSMSEnabled.
     */
    public void setSMSEnabled(boolean SMSEnabled) {
        isSMSEnabled = SMSEnabled;
    }

    public String getSipAuthUsername() {
        return sipAuthUsername;
    }

    public void setSipAuthUsername(String sipAuthUsername) {
        this.sipAuthUsername = sipAuthUsername;
    }

    public String getSmsDID() {
        return smsDID;
    }

    public void setSmsDID(String smsDID) {
        this.smsDID = smsDID;
    }

    public boolean isLimitReachedSMS() {
        return limitReachedSMS;
    }

    public void setLimitReachedSMS(boolean limitReachedSMS) {
        this.limitReachedSMS = limitReachedSMS;
    }

    public boolean isLimitReachedCall() {
        return limitReachedCall;
    }

    public void setLimitReachedCall(boolean limitReachedCall) {
        this.limitReachedCall = limitReachedCall;
    }

    public boolean isLimitReachedVoiceToText() {
        return limitReachedVoiceToText;
    }

    public void setLimitReachedVoiceToText(boolean limitReachedVoiceToText) {
        this.limitReachedVoiceToText = limitReachedVoiceToText;
    }

    public String getCompanyID() {
        return companyID;
    }

    public void setCompanyID(String companyID) {
        this.companyID = companyID;
    }

    /**
     * This is the fourth flag read by isTrialLimitReached, together with the SMS, call and
     * voice-to-text flags.
     */
    public boolean isLimitReachedExternalTextEnabledSMS() {
        return limitReachedExternalTextEnabledSMS;
    }

    public void setLimitReachedExternalTextEnabledSMS(boolean limitReachedExternalTextEnabledSMS) {
        this.limitReachedExternalTextEnabledSMS = limitReachedExternalTextEnabledSMS;
    }
}
