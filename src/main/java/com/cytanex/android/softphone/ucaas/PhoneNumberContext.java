package com.cytanex.android.softphone.ucaas;

import com.cytanex.android.helpers.LifeCycleHelper;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

/**
 * Data class for PhoneNumber contexts
 */
public class PhoneNumberContext implements Serializable {
    private String Name;
    private String Number;
    private String IconName;
    private boolean isOwner;
    private boolean isMember;
    private Integer BadgeNbr;
    private boolean containsNewEvent;
    private String dndEndTimeEpochMSecs;
    private PhoneNumberContextDetails mPhoneNumberContextDetails;

    /**
     *
     * @return name of the phone number
     */
    public String getName() {
        return Name;
    }

    /**
     * Sets phone numbers name
     *
     * @param name phone number name
     */
    public void setName(String name) {
        // The details name is updated only when details already exist. Details created later by
        // the getter start with no name.
        this.Name = name;
        if (mPhoneNumberContextDetails != null) {
            mPhoneNumberContextDetails.setName((name));
        }
    }

    /**
     *
     * @return phone number itself
     */
    public String getNumber() {
        return Number;
    }

    /**
     * Sets phone number
     *
     * @param number the phone number itself
     */
    public void setNumber(String number) {
        this.Number = number;
    }

    /**
     *
     * @return if the current user is the owner of this phone number
     */
    public boolean isOwner() {
        return isOwner;
    }

    /**
     * Sets if the current user is the owner of this phone number
     *
     * @param owner
     */
    public void setOwner(boolean owner) {
        isOwner = owner;
    }

    /**
     *
     * @return icon name to be displayed in UI
     */
    public String getIconName() {
        // A null icon falls back to "network", so this getter never returns null.
        return IconName == null ? "network" : IconName;
    }

    /**
     * Sets icon name for consistent UI
     *
     * @param iconName icon name
     */
    public void setIconName(String iconName) {
        this.IconName = iconName;
    }

    /**
     *
     * @return if the current user is a member of this phone number
     */
    public boolean isMember() {
        return isMember;
    }

    /**
     * Sets if the current user is a member of this phone number
     *
     * @param member
     */
    public void setMember(boolean member) {
        isMember = member;
    }

    /**
     *
     * @return unread messages card badge associated to this phone number
     */
    public Integer getBadgeNbr() {
        return BadgeNbr;
    }

    /**
     * Sets unread messages card badge associated to this phone number
     *
     * @param badgeNbr unread messages card badge
     */
    public void setBadgeNbr(Integer badgeNbr) {
        this.BadgeNbr = badgeNbr;
    }

    /**
     *
     * @return whether messages are new for this phone number
     */
    public boolean isContainsNewEvent() {
        return containsNewEvent;
    }

    /**
     * Sets new messages status
     *
     * @param containsNewEvent new messages status
     */
    public void setContainsNewEvent(boolean containsNewEvent) {
        this.containsNewEvent = containsNewEvent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PhoneNumberContext context = (PhoneNumberContext) o;
        // Equality depends on the number alone, matching hashCode. The receiver's Number must be
        // set before comparing, because equals is called on it.
        return Number.equals(context.Number);
    }

    @Override
    public String toString() {
        // This shows the name, not the number, and returns null when no name was set.
        return Name;
    }

    @Override
    public int hashCode() {
        return Objects.hash(Number);
    }

    public PhoneNumberContextDetails getPhoneNumberContextDetails() {
        // Details are created on first access, so this never returns null.
        if (mPhoneNumberContextDetails == null) {
            mPhoneNumberContextDetails = new PhoneNumberContextDetails();
        }
        return mPhoneNumberContextDetails;
    }

    public void setPhoneNumberContextDetails(PhoneNumberContextDetails mPhoneNumberContextDetails) {
        this.mPhoneNumberContextDetails = mPhoneNumberContextDetails;
    }


    public File getPhoneNumberContextFolder() {
        // This builds <filesDir>/ucaas first, then <filesDir>/ucaas/<number> inside it. The parent
        // must come first because mkdir creates only one directory level.
        File rootFolder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator + "ucaas");
        if (!rootFolder.exists()) {
            rootFolder.mkdir();
        }
        File oFolder = new File(LifeCycleHelper.getInstance().getAppContext().getFilesDir() + File.separator + "ucaas" + File.separator + getNumber());
        if (!oFolder.exists()) {
            oFolder.mkdir();
        }
        return oFolder;
    }

    public String getDndEndTimeEpochMSecs() {
        return dndEndTimeEpochMSecs;
    }

    public void setDndEndTimeEpochMSecs(String dndEndTimeEpochMSecs) {
        this.dndEndTimeEpochMSecs = dndEndTimeEpochMSecs;
    }
}
