/*
 * Serializable state for the user: a DrawerContext whose phone number contexts are split into
 * personal, shared and text-enabled lists, the selected context, and a directory. Queries merge
 * the three lists through getAllPhoneContext, which returns an empty list when no drawer context
 * is set, and find numbers by exact string match. updateDrawerContext merges a fresh drawer
 * context into the existing one. It keeps the existing PhoneNumberContext object for any number
 * already known and moves the selection to the matching object in the merged lists.
 */
package com.cytanex.android.softphone.ucaas;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UcaaSContext implements Serializable {
    /**
     * Holds the user's drawer information and phone numbers
     */
    private DrawerContext mDrawerContext;

    /**
     * The currently selected phone number context
     */
    private PhoneNumberContext mCurrentPhoneNumberContext;

    /**
     * The UCaaS directory
     */
    private UCaaSDirectory mUCaaSDirectory;


    /**
     * Returns true as soon as any context in the three lists has a badge count above 0, and false
     * when no drawer context is set.
     */
    public boolean containsNewEvent(){
        for(PhoneNumberContext pnc: getAllPhoneContext()){
            if(pnc.getBadgeNbr() > 0){
                return true;
            }
        }
        return false;
    }

    /**
     * Treats a personal number of five characters or fewer as an extension, e.g. "1001" returns
     * true and "5551234567" does not. Unlike getAllPhoneContext, this needs a drawer context to be
     * set.
     */
    public boolean containsExtContext(){
        for(PhoneNumberContext pnc: mDrawerContext.getMyPhoneNumbers()){
            if(pnc.getNumber().length()<=5){
                return true;
            }
        }
        return false;
    }
    public boolean containsNewEventButMe(PhoneNumberContext phoneNumberContext){
        for(PhoneNumberContext pnc: getAllPhoneContext()){
            // The excluded context is matched by equals, so any equal context in another list is
            // skipped too.
            if( (!pnc.equals(phoneNumberContext)) && pnc.getBadgeNbr() > 0){
                return true;
            }
        }
        return false;
    }

    public boolean isPersonnalContext(PhoneNumberContext phoneNumberContext){
        // Membership is checked by equals against the personal list only; needs a drawer context.
        return mDrawerContext.getMyPhoneNumbers().contains(phoneNumberContext);
    }


    public List<PhoneNumberContext> getAllPhoneContext(){
        // Order is personal, then shared, then text-enabled. A number found in several lists
        // appears once per list, and lookups by number take the first.
        List<PhoneNumberContext> phoneNumberContextList = new ArrayList<PhoneNumberContext>();
        if(mDrawerContext != null ){
            phoneNumberContextList.addAll(mDrawerContext.getMyPhoneNumbers());
            phoneNumberContextList.addAll(mDrawerContext.getSharedNumbers());
            phoneNumberContextList.addAll(mDrawerContext.getTextEnabledNumbers());
        }
        return phoneNumberContextList;
    }

    /**
     * Return True if the user has at least one personal phone number
     */
    public boolean hasPersonnalLine(){
        return mDrawerContext != null && mDrawerContext.getMyPhoneNumbers().size()>0;
    }

    /**
     * When no context has been selected yet, falls back to the extension context,
     * then to the first phone number context.
     */
    public PhoneNumberContext getCurrentPhoneNumberContext(){
        // The fallback is used only when a drawer context exists and nothing is selected. It is
        // not stored, so each call asks UCaaSHelper again. With no drawer context this returns the
        // stored selection, which may be null.
        if(mDrawerContext != null  && mCurrentPhoneNumberContext == null) {
            //Get information about the sip extension
            PhoneNumberContext phoneNumberContext = UCaaSHelper.getInstance().getExtensionPhoneNumberContext();
            if (phoneNumberContext != null){
                return phoneNumberContext ;
            }else{
                return UCaaSHelper.getInstance().getFirstPhoneNumberContext();
            }
        }
        return mCurrentPhoneNumberContext;
    }

    public void setCurrentPhoneNumberContext(PhoneNumberContext phoneNumberContext){
        mCurrentPhoneNumberContext = phoneNumberContext;
    }

    /**
     * May be null if no drawer context has been set yet
     */
    public DrawerContext getDrawerContext() {
        return mDrawerContext;
    }

    /**
     * Sets the DrawerContext holding all information related to user's phone numbers
     * @param drawerContext
     */
    public void setDrawerContext(DrawerContext drawerContext) {
        this.mDrawerContext = drawerContext;
    }


    public UCaaSDirectory getUCaaSDirectory() {
        return mUCaaSDirectory;
    }

    public void setUCaaSDirectory(UCaaSDirectory directory) {
        this.mUCaaSDirectory = directory;
    }

    /**
     * Returns the first context whose number equals the argument exactly, in personal, shared,
     * text-enabled order, or null when none matches.
     */
    public PhoneNumberContext getPhoneNumberContext(String phoneNumber) {
        for(PhoneNumberContext phoneNumberContext : getAllPhoneContext()){
            if(phoneNumberContext.getNumber().equals(phoneNumber)){
                return phoneNumberContext;
            }
        }
        return null;
    }
    public void updateDrawerContext(DrawerContext newDrawerContext){
        // Does nothing if either context is null, so the first drawer context must be set through
        // setDrawerContext.
        if(mDrawerContext != null && newDrawerContext != null){
            mDrawerContext.setCompanyName(newDrawerContext.getCompanyName());
            mDrawerContext.setLastName(newDrawerContext.getLastName());
            mDrawerContext.setFirstName(newDrawerContext.getFirstName());
            mDrawerContext.setuCaasRole(newDrawerContext.getuCaasRole());
            mDrawerContext.setEmail(newDrawerContext.getEmail());
            mDrawerContext.setUserID(newDrawerContext.getUserID());

            //Fill out phoneNumbers
            ArrayList<PhoneNumberContext> myPhoneNumbers = new ArrayList<PhoneNumberContext>();
            // For each incoming personal number, a context already known under that number in any
            // current list gets the incoming fields copied onto it and is kept; otherwise the
            // incoming object is used. E.g. if "1001" was a shared number and is now personal, the
            // same object moves to the personal list.
            for(PhoneNumberContext phoneNumberContext : newDrawerContext.getMyPhoneNumbers()){
                if(getPhoneNumberContext(phoneNumberContext.getNumber()) != null){
                    PhoneNumberContext incache = getPhoneNumberContext(phoneNumberContext.getNumber());
                    incache.setName(phoneNumberContext.getName());
                    incache.setContainsNewEvent(phoneNumberContext.isContainsNewEvent());
                    incache.setOwner(phoneNumberContext.isOwner());
                    incache.setNumber(phoneNumberContext.getNumber());
                    incache.setBadgeNbr(phoneNumberContext.getBadgeNbr());
                    incache.setDndEndTimeEpochMSecs(phoneNumberContext.getDndEndTimeEpochMSecs());
                    incache.setIconName(phoneNumberContext.getIconName());
                    incache.setMember(phoneNumberContext.isMember());
                    myPhoneNumbers.add(incache);
                }else {
                    myPhoneNumbers.add(phoneNumberContext);
                }
            }
            // Same merge rule for shared numbers.
            ArrayList<PhoneNumberContext> sharedNumbers = new ArrayList<PhoneNumberContext>();
            for(PhoneNumberContext phoneNumberContext : newDrawerContext.getSharedNumbers()) {
                if (getPhoneNumberContext(phoneNumberContext.getNumber()) != null) {
                    PhoneNumberContext incache = getPhoneNumberContext(phoneNumberContext.getNumber());
                    incache.setName(phoneNumberContext.getName());
                    incache.setContainsNewEvent(phoneNumberContext.isContainsNewEvent());
                    incache.setOwner(phoneNumberContext.isOwner());
                    incache.setNumber(phoneNumberContext.getNumber());
                    incache.setBadgeNbr(phoneNumberContext.getBadgeNbr());
                    incache.setDndEndTimeEpochMSecs(phoneNumberContext.getDndEndTimeEpochMSecs());
                    incache.setIconName(phoneNumberContext.getIconName());
                    incache.setMember(phoneNumberContext.isMember());
                    sharedNumbers.add(incache);
                }else {
                    sharedNumbers.add(phoneNumberContext);
                }
            }
            // Same merge rule for text-enabled numbers.
            ArrayList<PhoneNumberContext> textEnabledNumbers = new ArrayList<PhoneNumberContext>();
            for(PhoneNumberContext phoneNumberContext : newDrawerContext.getTextEnabledNumbers()) {
                if (getPhoneNumberContext(phoneNumberContext.getNumber()) != null) {
                    PhoneNumberContext incache = getPhoneNumberContext(phoneNumberContext.getNumber());
                    incache.setName(phoneNumberContext.getName());
                    incache.setContainsNewEvent(phoneNumberContext.isContainsNewEvent());
                    incache.setOwner(phoneNumberContext.isOwner());
                    incache.setNumber(phoneNumberContext.getNumber());
                    incache.setBadgeNbr(phoneNumberContext.getBadgeNbr());
                    incache.setDndEndTimeEpochMSecs(phoneNumberContext.getDndEndTimeEpochMSecs());
                    incache.setIconName(phoneNumberContext.getIconName());
                    incache.setMember(phoneNumberContext.isMember());
                    textEnabledNumbers.add(incache);
                }else {
                    textEnabledNumbers.add(phoneNumberContext);
                }
            }

            // The lists are replaced only after all three are built, so every lookup above
            // searched the old lists. Numbers absent from the new drawer context are dropped.
            mDrawerContext.setPersonalnumbers(myPhoneNumbers);
            mDrawerContext.setSharedNumbers(sharedNumbers);
            mDrawerContext.setTextEnabledNumbers(textEnabledNumbers);

            // When nothing was selected, the fallback from getCurrentPhoneNumberContext becomes
            // the stored selection if an equal context exists. If the old selection has no match,
            // the old object stays selected.
            for(PhoneNumberContext phoneNumberContext : getAllPhoneContext()){
                if(phoneNumberContext.equals(getCurrentPhoneNumberContext())){
                    mCurrentPhoneNumberContext = phoneNumberContext;
                }
            }
        }
    }
}
