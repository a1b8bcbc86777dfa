package com.cytanex.android.softphone.ucaas;

import java.io.Serializable;

/**
 * Data class for UCaaS enterprise contacts
 */
public class UCaaSContact implements Serializable {
   /**
    * The person fields are the same as in DrawerContext. Here Role is a raw String rather than
    * EUCaasRole, and the setters only store values, without touching LoginHelper.
    */
   private String UserID;
   private String Extension;
   private String LastName;
   private String FirstName;
   private String Email;
   private String Role;
   private String CompanyName;
   private String Mobile;

   /**
    *
    * @return unique user ID
    */
   public String getUserID() {
      return UserID;
   }

   /**
    * Sets unique user ID
    *
    * @param userID unique user ID
    */
   public void setUserID(String userID) {
      UserID = userID;
   }

   /**
    *
    * @return user internal extension
    */
   public String getExtension() {
      return Extension;
   }

   /**
    * Sets user internal extension
    *
    * @param extension user extension
    */
   public void setExtension(String extension) {
      Extension = extension;
   }

   /**
    *
    * @return user family name
    */
   public String getLastName() {
      return LastName;
   }

   /**
    * Sets user family name
    * @param userFamilyName user family name
    */
   public void setLastName(String userFamilyName) {
      // LastName holds the family name and FirstName the given name, as the parameter names show.
      LastName = userFamilyName;
   }

   /**
    *
    * @return user given name
    */
   public String getFirstName() {
      return FirstName;
   }

   /**
    * Sets user given name
    *
    * @param userGivenName user given name
    */
   public void setFirstName(String userGivenName) {
      FirstName = userGivenName;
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
      Email = email;
   }

   /**
    *
    * @return uCaaS license role
    */
   public String getRole() {
      // The role comes back exactly as stored and is not checked against EUCaasRole, so any string
      // or null is possible.
      return Role;
   }

   /**
    * Sets uCaaS license role
    *
    * @param role uCaaS license role
    */
   public void setRole(String role) {
      Role = role;
   }

   /**
    *
    * @return user company name
    */
   public String getCompanyName() {
      return CompanyName;
   }

   /**
    * Sets user company name
    *
    * @param companyName user company name
    */
   public void setCompanyName(String companyName) {
      CompanyName = companyName;
   }

   /**
    *
    * @return the mobile phone number of the user
    */
   public String getMobile() {
      return Mobile;
   }

   /**
    * Sets the mobile phone number of the user
    *
    * @param mobile mobile phone number of the user
    */
   public void setMobile(String mobile) {
      Mobile = mobile;
   }
}
