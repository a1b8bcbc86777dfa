package com.cytanex.android.softphone.chat.model;

/**
 * A member of a conversation: name and number. The name is the number when no name is given.
 */
public class UIChatContact {

    private String mContactName;
    private String mContactNumber;

    public UIChatContact(String contactName, String contactNumber) {
        this.mContactName = (contactName != null) ? contactName : contactNumber;
        this.mContactNumber = contactNumber;
    }

    public String getContactName() {
        return mContactName;
    }

    public String getContactNumber() {
        return mContactNumber;
    }
}
