package com.cytanex.android.softphone.ucaas;

import com.cytanex.android.helpers.LoginHelper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Data class for UCaaS drawer context
 */
public class DrawerContext implements Serializable {
   /**
    * Every field must stay serializable for this class to serialize. Strings, the enum and
    * ArrayLists of PhoneNumberContext all qualify, so any new field type has to as well.
    */
   private String UserID;
   private String FirstName;
   private String LastName;
   private String Extension;
   private String Email;
   private String Mobile;
   private EUCaasRole Role;
   private String result;
   private ArrayList<PhoneNumberContext> personalnumbers;
   private ArrayList<PhoneNumberContext> sharedconumbers;
   private ArrayList<PhoneNumberContext> externalTextEnabledsharedconumbers;
   private String companyName;

   /**
    *
    * @return unique user ID
    */
   public String getUserID() {
      return UserID;
   }

   /**
    * Sets unique user ID.
    *
    * @param userID unique user ID
    */
   public void setUserID(String userID) {
      UserID = userID;
   }

   /**
    *
    * @return user first name
    */
   public String getFirstName() {
      return FirstName;
   }

   /**
    * Sets user first name
    *
    * @param name user first name
    */
   public void setFirstName(String name) {
      this.FirstName = name;
      // This is not a plain field write. The first name is also pushed into LoginHelper's login
      // data, so both copies stay in step.
      LoginHelper.getInstance().getLoginDatas().setFirstName(FirstName);
   }

   /**
    *
    * @return user last name
    */
   public String getLastName() {
      return LastName;
   }

   /**
    * Sets user last name
    *
    * @param name user last name
    */
   public void setLastName(String name) {
      this.LastName = name;
      // As with the first name, the last name is also pushed into LoginHelper's login data.
      LoginHelper.getInstance().getLoginDatas().setLastName(LastName);
   }

   /**
    *
    * @return user email address
    */
   public String getEmail() {
      return Email;
   }

   /**
    * Sets user email address
    *
    * @param email user email address
    */
   public void setEmail(String email) {
      this.Email = email;
   }

   /**
    *
    * @return uCaas license role
    */
   public EUCaasRole getuCaasRole() {
      return Role;
   }

   /**
    * Sets uCaas license role
    *
    * @param role uCaas license role
    */
   public void setuCaasRole(EUCaasRole role) {
      Role = role;
   }

   /**
    *
    * @return list of personal phone numbers associated to uCaas account
    */
   public ArrayList<PhoneNumberContext> getMyPhoneNumbers() {
      // A missing list is replaced by an empty one, so this never returns null. The stored list
      // itself is returned, so changes to it change this context.
      if (personalnumbers == null)
         personalnumbers = new ArrayList<PhoneNumberContext>();
      return personalnumbers;
   }

   /**
    * Sets list of personal phone numbers
    *
    * @param personalnumbers personal phone numbers
    */
   public void setPersonalnumbers(ArrayList<PhoneNumberContext> personalnumbers) {
      // A null may be stored here; the getter then swaps it for a fresh empty list.
      this.personalnumbers = personalnumbers;
   }

   /**
    *
    * @return array list of phone numbers shared to the user
    */
   public ArrayList<PhoneNumberContext> getSharedNumbers() {
      if (sharedconumbers == null)
         sharedconumbers = new ArrayList<PhoneNumberContext>();
      return sharedconumbers;
   }

   /**
    * Sets array list of phone numbers shared with the user
    *
    * @param sharedconumbers shared phone numbers
    */
   public void setSharedNumbers(ArrayList<PhoneNumberContext> sharedconumbers) {
      this.sharedconumbers = sharedconumbers;
   }

   /**
    *
    * @return external text enabled phone numbers
    */
   public ArrayList<PhoneNumberContext> getTextEnabledNumbers() {
      if (externalTextEnabledsharedconumbers == null)
         externalTextEnabledsharedconumbers = new ArrayList<PhoneNumberContext>();
      return externalTextEnabledsharedconumbers;
   }

   /**
    * Sets external text enabled phone numbers
    *
    * @param externalTextEnabledsharedconumbers external text enabled phone numbers
    */
   public void setTextEnabledNumbers(ArrayList<PhoneNumberContext> externalTextEnabledsharedconumbers) {
      this.externalTextEnabledsharedconumbers = externalTextEnabledsharedconumbers;
   }

   /**
    *
    * @return user company name
    */
   public String getCompanyName() {
      return companyName;
   }

   /**
    * Sets user company name
    *
    * @param companyName user company name
    */
   public void setCompanyName(String companyName) {
      this.companyName = companyName;
   }

   /**
    *
    * @param aPhoneNumberContext phone number to be tested
    * @return true if this phone number belongs to the user
    */
   public boolean isPersonnalNumber(PhoneNumberContext aPhoneNumberContext) {
      // The field is read directly so a null list answers false without creating a list. The match
      // uses PhoneNumberContext.equals, which compares numbers only.
      return personalnumbers != null && personalnumbers.contains(aPhoneNumberContext);
   }

   /**
    *
    * @return internal extension of the user
    */
   public String getExtension() {
      return Extension;
   }

   /**
    * Sets user internal extension
    *
    * @param extension user internal extension
    */
   public void setExtension(String extension) {
      this.Extension = extension;
   }

   /**
    *
    * @return user mobile phone number
    */
   public String getMobile() {
      return Mobile;
   }

   /**
    * Sets user mobile phone number
    * @param mobile user mobile phone number
    */
   public void setMobile(String mobile) {
      this.Mobile = mobile;
   }

   public String getFullName() {
      // A missing name part prints as the text "null", e.g. a first name with no last name gives
      // "<first> null".
      return getFirstName() + " " + getLastName();
   }
}
