/*
 * Holds one chat or call-log entry as a serializable set of public fields for content, sender,
 * attachments and state. Both constructors store the timestamp in milliseconds, and a value small
 * enough to look like seconds is multiplied by 1000. For call-log entries getTimestampMSec returns
 * the stored value as is, and for all other entries it converts it to server time through
 * PushAppHelper. Equality and hash code rest on id alone.
 */
package com.cytanex.android.softphone.chat;

import com.cytanex.android.helpers.PushAppHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChatMessage implements Serializable
{
	// ------------------------------------------------------------------------
	public int id;
	public String conversationID;

	/**
	 * Always in milliseconds once a constructor has run.
	 */
	private Long timestampMsec;

	public ChatMessageType _type = ChatMessageType.TEXT;
	public String message;
	public boolean isChannel = false;

	public String channelInfo, channelName;

	public String attachedFilename;
	public String baseFilesname;
	public List<String> attachedFilenameList = new ArrayList<String>();
	public List<Integer> attachedFileSizeList = new ArrayList<Integer>();
	public ArrayList<ChatMessageAttachment> chatMessageAttachments = new ArrayList<ChatMessageAttachment>();
	public String audioFilename;
	public String callLogType = null;

	public int durationSec = 0;
	public String fromName = null;
	public String fromNumber = null;
	public boolean isFromPeer = true;
	public boolean isFromTeamMember = false;

	public String fromContextName = null;
	public String fromContextNumber = null;

	public boolean isV2T = false;
	public boolean isFromVoicemail = false;
	public String fax;
	public int nbrPages = 0;
	public String senderror = null;
	/**
	 * Read and written only through isFailedToSent and setFailedToSent.
	 */
	private boolean failedToSent = false;
	public String msgfile = null;

	public boolean isDeleted = false;
	public Long deletedTimeStamp = 0L;

	public String fromOrig = null;
	public String toOrig = null;

	public boolean isOld = false;
	public boolean isGetFile = false;

	// ------------------------------------------------------------------------
	public boolean isFailedToSent()
	{
		return failedToSent;
	}

	// ------------------------------------------------------------------------
	public void setFailedToSent(boolean failedToSent)
	{
		this.failedToSent = failedToSent;
	}

	// ------------------------------------------------------------------------
	public long getTimestampMSec()
	{
		// A non-null callLogType marks a call-log entry, whose stored time is returned without
		// server conversion.
		if (callLogType != null)
		{
			return (timestampMsec);
		}
		else
		{
			// Convert the local timestamp to server time
			return (PushAppHelper.getInstance().getServerEpochTimeUTCFromLocaleTimeMsec(timestampMsec));
		}
	}

	// ------------------------------------------------------------------------
	public ChatMessage(int id, String conversationID, Long timestampMsec, String baseFilesname)
	{
		this.id = id;
		this.conversationID = conversationID;

		// Values below the current time in seconds (plus one day) are treated as seconds
		if (timestampMsec < (System.currentTimeMillis() + 86400000L) / 1000L)
		{
			// Example: 1,700,000,000 is below the current time in seconds, so it is stored as
			// 1,700,000,000,000 ms; a null argument throws on unboxing in the comparison.
			this.timestampMsec = timestampMsec * 1000L;
		}
		else
		{
			this.timestampMsec = timestampMsec;
		}

		this.baseFilesname = baseFilesname;
	}

	// ------------------------------------------------------------------------
	public ChatMessage(Long timestampMsec, String callLogType)
	{
		// Same seconds-to-milliseconds rule as the other constructor; id stays 0 here, so under
		// equals any two call-log entries count as equal.
		if (timestampMsec < (System.currentTimeMillis() + 86400000L) / 1000L)
		{
			this.timestampMsec = timestampMsec * 1000L;
		}
		else
		{
			this.timestampMsec = timestampMsec;
		}

		this.callLogType = callLogType;
	}

	// ------------------------------------------------------------------------
	@Override
	public String toString()
	{
		return ("[" + this.id + "] " + this.timestampMsec + " " + this.message + " [" + this.durationSec + "]" + this.audioFilename);
	}

	// ------------------------------------------------------------------------
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof ChatMessage)
		{
			ChatMessage item = (ChatMessage) obj;
			// Two messages with the same id are equal whatever their other fields, matching
			// hashCode.
			return (id == item.id);
		}

		return super.equals(obj);
	}

	// ------------------------------------------------------------------------
	@Override
	public int hashCode()
	{
		return (id);
	}
}
