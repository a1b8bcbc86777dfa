package com.cytanex.android.softphone;

import java.io.Serializable;

/**
 * One conversation of the timeline, as parsed from a line of the server's timeline feed by
 * ConversationHelper.parseTimeLineFeed (and kept in TIMELINE_SER), or built locally for the
 * onboarding, OPN and rating cards. The enum constant names are the server's strings (valueOf).
 */
public class TimeLineEntity implements Serializable {

	/**
	 * Kind of conversation.
	 */
	public enum EEntityType {
		DIRECT, PRIVATE, PUBLIC, UCaaS_Personal, UCaaS_Shared, UCaaS_ExternalTextEnabled, RATING, ONBOARDING, OPN
	}

	/**
	 * Kind of the last event of the conversation.
	 */
	public enum EDataType {
		TEXT, IMAGE, FILE, CALL, FAX, VOICEMAIL, VOICEMAIL_TEXT, AUDIO, AUDIO_TEXT, DELETED, CHANNEL_INFO, CONVERSATION_INFO, UNKNOWN
	}

	private String mConversationID;
	private String mConversationName;
	private String mConversationNumber;
	private long mLastEventTimeStamp;
	private String mFirstIconeNumber;
	private String mSecondIconeNumber;
	private String mThirdIconeNumber;
	private String mLastEventOwnerName;
	private String mLastEventOwnerNumber;
	private EEntityType mEEntityType;
	private EDataType mEDataType;
	private String mDataDesc;
	private boolean mStarred = false;
	private boolean mMuted = false;
	private int mUnreadCount = 0;

	public TimeLineEntity() {
	}

	public String getConversationID() {
		return mConversationID;
	}

	public void setConversationID(String conversationID) {
		this.mConversationID = conversationID;
	}

	public String getConversationName() {
		return mConversationName;
	}

	public void setConversationName(String conversationName) {
		this.mConversationName = conversationName;
	}

	public String getConversationNumber() {
		return mConversationNumber;
	}

	public void setConversationNumber(String conversationNumber) {
		this.mConversationNumber = conversationNumber;
	}

	public long getLastEventTimeStamp() {
		return mLastEventTimeStamp;
	}

	public void setLastEventTimeStamp(long lastEventTimeStamp) {
		this.mLastEventTimeStamp = lastEventTimeStamp;
	}

	public String getFirstIconeNumber() {
		return mFirstIconeNumber;
	}

	public void setFirstIconeNumber(String firstIconeNumber) {
		this.mFirstIconeNumber = firstIconeNumber;
	}

	public String getSecondIconeNumber() {
		return mSecondIconeNumber;
	}

	public void setSecondIconeNumber(String secondIconeNumber) {
		this.mSecondIconeNumber = secondIconeNumber;
	}

	public String getThirdIconeNumber() {
		return mThirdIconeNumber;
	}

	public void setThirdIconeNumber(String thirdIconeNumber) {
		this.mThirdIconeNumber = thirdIconeNumber;
	}

	public String getLastEventOwnerName() {
		return mLastEventOwnerName;
	}

	public void setLastEventOwnerName(String lastEventOwnerName) {
		this.mLastEventOwnerName = lastEventOwnerName;
	}

	public String getLastEventOwnerNumber() {
		return mLastEventOwnerNumber;
	}

	public void setLastEventOwnerNumber(String lastEventOwnerNumber) {
		this.mLastEventOwnerNumber = lastEventOwnerNumber;
	}

	public EEntityType getEEntityType() {
		return mEEntityType;
	}

	public void setEEntityType(EEntityType eEntityType) {
		this.mEEntityType = eEntityType;
	}

	public EDataType getEDataType() {
		return mEDataType;
	}

	public void setEDataType(EDataType eDataType) {
		this.mEDataType = eDataType;
	}

	public String getDataDesc() {
		return mDataDesc;
	}

	public void setDataDesc(String dataDesc) {
		this.mDataDesc = dataDesc;
	}

	public boolean isStarred() {
		return mStarred;
	}

	public void setStarred(boolean starred) {
		this.mStarred = starred;
	}

	public boolean isMuted() {
		return mMuted;
	}

	public void setMuted(boolean muted) {
		this.mMuted = muted;
	}

	public int getUnreadCount() {
		return mUnreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.mUnreadCount = unreadCount;
	}
}
