package com.cytanex.android.softphone.ucaas;

import java.io.Serializable;

/**
 * Data class for PhoneNumberContextDetails
 */
public class PhoneNumberContextDetails implements Serializable {
   /**
    * All fields are Strings or booleans, so this class serializes together with the
    * PhoneNumberContext that holds it. Unset booleans read as false.
    */
   private String Name;
   private String IconName;
   private boolean isMuted;
   private boolean isCallForwardingEnabled;
   private String AvailableHoursSchedule;
   private boolean isAvailableHoursScheduleEnabled;
   private boolean isPhoneMenuEnabled;
   private String Timezone;
   /**
    * The two voicemail flags are stored separately, and nothing here ties transcription to
    * voicemail being enabled.
    */
   private boolean isVoicemailEnabledBusinessHours;
   private boolean isVoicemailTranscribeEnabled;
   private boolean isAutoRepliesEnabled;
   /**
    * There are six reply texts: business hours and out of hours, each for incoming message, missed
    * call and voicemail. They are stored whether or not isAutoRepliesEnabled is set.
    */
   private String autoReplyBusinessHoursIncomingMessageText;
   private String autoReplyBusinessHoursMissedCallText;
   private String autoReplyBusinessHoursVoicemailText;
   private String autoReplyOutOfBusinessHoursIncomingMessageText;
   private String autoReplyOutOfBusinessHoursMissedCallText;
   private String autoReplyOutOfBusinessHoursVoicemailText;
   /**
    * A master connect email flag plus three per-kind flags. Each is set on its own and nothing
    * here makes the kinds depend on the master flag.
    */
   private boolean isConnectEmailEnabled;
   private boolean isConnectEmailMessagesEnabled;
   private boolean isConnectEmailMissedCallsEnabled;
   private boolean isConnectEmailVoicemailsEnabled;
   private String CallForwardingNumber;
   /**
    * Epoch milliseconds are kept as text, and nothing here parses or checks them.
    * PhoneNumberContext keeps its own separate copy that is not synced with this one.
    */
   private String dndEndTimeEpochMSecs;
   /**
    * These two are public and String typed, so code can write them directly without the setters.
    * Their values stay raw text, not boolean or number.
    */
   public String isCallMembersEnabled;
   public String RingDuration;

   /**
    *
    * @return the name of this phone number
    */
   public String getName() {
      return Name;
   }

   /**
    * Sets name of this phone number
    *
    * @param name phone number name
    */
   public void setName(String name) {
      // PhoneNumberContext.setName pushes its name here, but not the other way round. Calling this
      // directly leaves the PhoneNumberContext name unchanged.
      this.Name = name;
   }

   /**
    *
    * @return the icon name associated to this phone number
    */
   public String getIconName() {
      // Unlike PhoneNumberContext.getIconName, there is no "network" fallback here, so this can
      // return null.
      return IconName;
   }

   /**
    * Sets the icon name associated to this phone number
    *
    * @param iconName icon name associated to this phone number
    */
   public void setIconName(String iconName) {
      this.IconName = iconName;
   }

   /**
    *
    * @return the mute status associated to this phone number
    */
   public boolean isMuted() {
      return isMuted;
   }

   /**
    * Sets the mute status associated to this phone number
    *
    * @param muted mute status associated to this phone number
    */
   public void setMuted(boolean muted) {
      isMuted = muted;
   }

   /**
    *
    * @return call forwarding status
    */
   public boolean isCallForwardingEnabled() {
      return isCallForwardingEnabled;
   }

   /**
    * Sets call forwarding status.
    *
    * @param enabled call forwarding status
    */
   public void setCallForwardingEnabled(boolean enabled) {
      // Enabling forwarding does not check that a forwarding number has been set.
      isCallForwardingEnabled = enabled;
   }

   /**
    *
    * @return availability working hours string for this phone number
    */
   public String getAvailableHoursSchedule() {
      // This never returns null. When unset, it returns a built-in weekly string of
      // day=HH:MM-HH:MM entries joined by ';', in which the fri entry holds -1 instead of a range.
      if (AvailableHoursSchedule == null)
         return "mon=08:00-17:30;tue=08:00-17:30;wed=08:00-17:30;thu=08:00-17:30;fri=-1;sat=08:00-17:30;sun=08:00-17:30";
      return AvailableHoursSchedule;
   }

   /**
    * Sets availability working hours string for this phone number
    *
    * @param availableHoursSchedule availability working hours string for this phone number
    */
   public void setAvailableHoursSchedule(String availableHoursSchedule) {
      // Storing null makes the getter return the built-in default schedule again.
      AvailableHoursSchedule = availableHoursSchedule;
   }

   /**
    *
    * @return true if the available hours schedule is enabled
    */
   public boolean isAvailableHoursScheduleEnabled() {
      return isAvailableHoursScheduleEnabled;
   }

   /**
    * Sets if the available hours schedule is enabled
    *
    * @param availableHoursScheduleEnabled
    */
   public void setAvailableHoursScheduleEnabled(boolean availableHoursScheduleEnabled) {
      isAvailableHoursScheduleEnabled = availableHoursScheduleEnabled;
   }

   /**
    *
    * @return true if phone menu is enabled for this mobile phone
    */
   public boolean isPhoneMenuEnabled() {
      return isPhoneMenuEnabled;
   }

   /**
    * Sets if phone menu is enabled for this mobile phone
    *
    * @param phoneMenuEnabled
    */
   public void setPhoneMenuEnabled(boolean phoneMenuEnabled) {
      isPhoneMenuEnabled = phoneMenuEnabled;
   }

   /**
    *
    * @return timezone for this mobile phone
    */
   public String getTimezone() {
      return Timezone;
   }

   /**
    * Sets timezone for this mobile phone
    *
    * @param timezone for this mobile phone
    */
   public void setTimezone(String timezone) {
      Timezone = timezone;
   }

   /**
    *
    * @return voice mail availability over work hours for this mobile phone
    */
   public boolean isVoicemailEnabledBusinessHours() {
      return isVoicemailEnabledBusinessHours;
   }

   /**
    *
    * @param voicemailEnabledBusinessHours voice mail availability over work hours for this mobile phone
    */
   public void setVoicemailEnabledBusinessHours(boolean voicemailEnabledBusinessHours) {
      isVoicemailEnabledBusinessHours = voicemailEnabledBusinessHours;
   }

   /**
    *
    * @return voice mail transcription status for this mobile phone
    */
   public boolean isVoicemailTranscribeEnabled() {
      return isVoicemailTranscribeEnabled;
   }

   /**
    *
    * @param voicemailTranscribeEnabled voice mail transcription status for this mobile phone
    */
   public void setVoicemailTranscribeEnabled(boolean voicemailTranscribeEnabled) {
      isVoicemailTranscribeEnabled = voicemailTranscribeEnabled;
   }

   /**
    *
    * @return autoreplies status for this mobile phone
    */
   public boolean isAutoRepliesEnabled() {
      return isAutoRepliesEnabled;
   }

   /**
    *
    * @param autoRepliesEnabled autoreplies status for this mobile phone
    */
   public void setAutoRepliesEnabled(boolean autoRepliesEnabled) {
      isAutoRepliesEnabled = autoRepliesEnabled;
   }

   /**
    *
    * @return autoreplies business hours content
    */
   public String getAutoReplyBusinessHoursIncomingMessageText() {
      return autoReplyBusinessHoursIncomingMessageText;
   }

   /**
    *
    * @param autoReplyBusinessHoursIncomingMessageText autoreplies business hours content
    */
   public void setAutoReplyBusinessHoursIncomingMessageText(String autoReplyBusinessHoursIncomingMessageText) {
      this.autoReplyBusinessHoursIncomingMessageText = autoReplyBusinessHoursIncomingMessageText;
   }

   /**
    *
    * @return autoreplies business hours MO
    */
   public String getAutoReplyBusinessHoursMissedCallText() {
      return autoReplyBusinessHoursMissedCallText;
   }

   /**
    *
    * @param autoReplyBusinessHoursMissedCallText autoreplies business hours MO
    */
   public void setAutoReplyBusinessHoursMissedCallText(String autoReplyBusinessHoursMissedCallText) {
      this.autoReplyBusinessHoursMissedCallText = autoReplyBusinessHoursMissedCallText;
   }

   /**
    *
    * @return autoreplies business voice mail content
    */
   public String getAutoReplyBusinessHoursVoicemailText() {
      return autoReplyBusinessHoursVoicemailText;
   }

   /**
    * Business hours autoreplies voice mail content
    *
    * @param autoReplyBusinessHoursVoicemailText Business hours autoreplies voice mail content
    */
   public void setAutoReplyBusinessHoursVoicemailText(String autoReplyBusinessHoursVoicemailText) {
      this.autoReplyBusinessHoursVoicemailText = autoReplyBusinessHoursVoicemailText;
   }

   /**
    *
    * @return autoreplies out of business hours content
    */
   public String getAutoReplyOutOfBusinessHoursIncomingMessageText() {
      return autoReplyOutOfBusinessHoursIncomingMessageText;
   }

   /**
    *
    * @param autoReplyOutOfBusinessHoursIncomingMessageText autoreplies out of business hours content
    */
   public void setAutoReplyOutOfBusinessHoursIncomingMessageText(String autoReplyOutOfBusinessHoursIncomingMessageText) {
      this.autoReplyOutOfBusinessHoursIncomingMessageText = autoReplyOutOfBusinessHoursIncomingMessageText;
   }

   /**
    *
    * @return autoreplies out of business hours MO
    */
   public String getAutoReplyOutOfBusinessHoursMissedCallText() {
      return autoReplyOutOfBusinessHoursMissedCallText;
   }

   /**
    *
    * @param autoReplyOutOfBusinessHoursMissedCallText autoreplies out of business hours MO
    */
   public void setAutoReplyOutOfBusinessHoursMissedCallText(String autoReplyOutOfBusinessHoursMissedCallText) {
      this.autoReplyOutOfBusinessHoursMissedCallText = autoReplyOutOfBusinessHoursMissedCallText;
   }

   /**
    *
    * @return autoreplies out of business hours voice mail content
    */
   public String getAutoReplyOutOfBusinessHoursVoicemailText() {
      return autoReplyOutOfBusinessHoursVoicemailText;
   }

   /**
    *
    * @param autoReplyOutOfBusinessHoursVoicemailText autoreplies out of business hours voice mail content
    */
   public void setAutoReplyOutOfBusinessHoursVoicemailText(String autoReplyOutOfBusinessHoursVoicemailText) {
      this.autoReplyOutOfBusinessHoursVoicemailText = autoReplyOutOfBusinessHoursVoicemailText;
   }

   /**
    *
    * @return connect email status
    */
   public boolean isConnectEmailEnabled() {
      return isConnectEmailEnabled;
   }

   /**
    *
    * @param connectEmailEnabled connect email status
    */
   public void setConnectEmailEnabled(boolean connectEmailEnabled) {
      isConnectEmailEnabled = connectEmailEnabled;
   }

   /**
    *
    * @return connect email SMS copy status
    */
   public boolean isConnectEmailMessagesEnabled() {
      return isConnectEmailMessagesEnabled;
   }

   /**
    *
    * @param connectEmailMessagesEnabled connect email SMS copy status
    */
   public void setConnectEmailMessagesEnabled(boolean connectEmailMessagesEnabled) {
      isConnectEmailMessagesEnabled = connectEmailMessagesEnabled;
   }

   /**
    *
    * @return connect email MO copy status
    */
   public boolean isConnectEmailMissedCallsEnabled() {
      return isConnectEmailMissedCallsEnabled;
   }

   /**
    *
    * @param connectEmailMissedCallsEnabled connect email MO copy status
    */
   public void setConnectEmailMissedCallsEnabled(boolean connectEmailMissedCallsEnabled) {
      isConnectEmailMissedCallsEnabled = connectEmailMissedCallsEnabled;
   }

   /**
    *
    * @return connect email vct copy status
    */
   public boolean isConnectEmailVoicemailsEnabled() {
      return isConnectEmailVoicemailsEnabled;
   }

   /**
    *
    * @param connectEmailVoicemailsEnabled connect email vct copy status
    */
   public void setConnectEmailVoicemailsEnabled(boolean connectEmailVoicemailsEnabled) {
      isConnectEmailVoicemailsEnabled = connectEmailVoicemailsEnabled;
   }

   /**
    *
    * @return call forwarding number
    */
   public String getCallForwardingNumber() {
      return CallForwardingNumber;
   }

   /**
    * Sets call forwarding number
    *
    * @param callForwardingNumber call forwarding number
    */
   public void setCallForwardingNumber(String callForwardingNumber) {
      // The number is stored apart from the enabled flag and is not cleared when forwarding is
      // turned off.
      CallForwardingNumber = callForwardingNumber;
   }

   /**
    *
    * @return dnd period end time, in milliseconds
    */
   public String getDndEndTimeEpochMSecs() {
      return this.dndEndTimeEpochMSecs;
   }

   /**
    * Sets dnd period end time
    *
    * @param ms dnd period end time, expressed in milliseconds
    */
   public void setDndEndTimeEpochMSecs(String ms) {
      this.dndEndTimeEpochMSecs = ms;
   }

   /**
    *
    * @return whether any user in the group can receive calls for this phone number
    */
   public String getIsCallMembersEnabled() {
      // This returns the raw string, not a boolean; how it is read is left to the caller.
      return isCallMembersEnabled;
   }

   /**
    *
    * @param enabled any user in the group can receive calls for this phone number
    */
   public void setIsCallMembersEnabled(String enabled) {
      this.isCallMembersEnabled = enabled;
   }

   public String getRingDuration() {
      // Raw text; no unit or range is checked here.
      return RingDuration;
   }

   public void setRingDuration(String ringDuration) {
      RingDuration = ringDuration;
   }
}
