package com.cytanex.android.softphone.chat.model;

import com.cytanex.android.softphone.TimeLineEntity;

/**
 * A conversation of the timeline as the chat screens see it, built by ChatModelHelper from its
 * TimeLineEntity. It also keeps the markers of the message download: the last uploaded and last
 * downloaded messages (their base names go with "getmessages") and the oldest message shown
 * (its time goes with "getPrevMessages").
 */
public abstract class AUIConversation {

    protected String mConversationID;
    protected String mConversationName;
    protected String mChatNumber;
    protected boolean mMuted;
    protected int mNewMessagesCount;

    protected UIChatMessage mLastUploadedMessage;
    protected UIChatMessage mLastDownloadedMessage;
    protected UIChatMessage mOldestMessage;

    public AUIConversation(TimeLineEntity timeLineEntity) {
        this.mConversationID = timeLineEntity.getConversationID();
        this.mConversationName = timeLineEntity.getConversationName();
        this.mChatNumber = timeLineEntity.getConversationNumber();
        this.mMuted = timeLineEntity.isMuted();
        this.mNewMessagesCount = timeLineEntity.getUnreadCount();
    }

    /**
     * Takes the values of the same conversation from a newer timeline, keeping the markers.
     */
    public void update(TimeLineEntity timeLineEntity) {
        this.mConversationName = timeLineEntity.getConversationName();
        this.mChatNumber = timeLineEntity.getConversationNumber();
        this.mMuted = timeLineEntity.isMuted();
        this.mNewMessagesCount = timeLineEntity.getUnreadCount();
    }

    /**
     * True for a one-to-one conversation (with one number), false for a channel.
     */
    public boolean isChatDirect() {
        return !isChannel();
    }

    public boolean isChannel() {
        return false;
    }

    public String getConversationID() {
        return mConversationID;
    }

    public String getConversationName() {
        return mConversationName;
    }

    public String getChatNumber() {
        return mChatNumber;
    }

    public boolean isMuted() {
        return mMuted;
    }

    public void setNewMessagesCount(int newMessagesCount) {
        this.mNewMessagesCount = newMessagesCount;
    }

    public UIChatMessage getLastUploadedMessage() {
        return mLastUploadedMessage;
    }

    public void setLastUploadedMessage(UIChatMessage lastUploadedMessage) {
        this.mLastUploadedMessage = lastUploadedMessage;
    }

    public UIChatMessage getLastDownloadedMessage() {
        return mLastDownloadedMessage;
    }

    public void setLastDownloadedMessage(UIChatMessage lastDownloadedMessage) {
        this.mLastDownloadedMessage = lastDownloadedMessage;
    }

    public UIChatMessage getOldestMessage() {
        return mOldestMessage;
    }

    public void setOldestMessage(UIChatMessage oldestMessage) {
        this.mOldestMessage = oldestMessage;
    }
}
