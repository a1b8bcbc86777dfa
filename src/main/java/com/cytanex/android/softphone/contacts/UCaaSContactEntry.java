/*
 * A ContactEntry that also carries a role, a company name and a UCaaS id. The constructors pass
 * their arguments to ContactEntry, and the three extra fields start null until their setters are
 * called. The adapter uses this type to open the UCaaS details screen.
 */
package com.cytanex.android.softphone.contacts;

public class UCaaSContactEntry extends ContactEntry {

    private String mRole;
    private String mCompanyName;
    private String mUCaaSID;

    public UCaaSContactEntry(String id, String displayName, PhoneEntry phoneEntry) {
        super(id, displayName, phoneEntry);
    }

    public UCaaSContactEntry(String id, String displayName) {
        super(id, displayName);
    }

    public UCaaSContactEntry(String id) {
        super(id);
    }

    public String getRole() {
        return mRole;
    }

    public void setRole(String mRole) {
        this.mRole = mRole;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public void setCompanyName(String mCompanyName) {
        this.mCompanyName = mCompanyName;
    }

    public String getUCaaSID() {
        return mUCaaSID;
    }

    public void setUCaaSID(String mUCaaSID) {
        this.mUCaaSID = mUCaaSID;
    }
}
