/*
 * Serializable holder for one chat message of type text, file or audio, together with its
 * conversation id, a base file name and an id given for deletion, and the ChatMessage object. The
 * constructor used fixes the type: the text form takes the sent text, the audio form takes a
 * recording base name and duration in seconds, and the file form takes neither. Getters and
 * setters expose the fields; only some of them can be changed after construction.
 */
package com.cytanex.android.softphone.chat;

import java.io.Serializable;

public class FailedChatMessage implements Serializable {

    public enum EChatMessageType {TEXT, AUDIO, FILE}

    // ------
    // fields
    // ------

    protected EChatMessageType mChatMessageType;
    /**
     * Assigned with a value only by the text constructor or setTextSent; it stays null for file
     * and audio entries unless set later.
     */
    protected String mTextSent;
    protected String mRecorderBaseFileName;
    /**
     * Duration in seconds; it is 0 unless the audio constructor was used.
     */
    protected long mRecorderDurationSec;
    protected String mConversationID;
    protected String mBaseFileNameToDelete;
    protected int mIDToDelete;
    /**
     * Java serialization writes this object too, so serializing a non-null value requires
     * ChatMessage to be serializable.
     */
    protected ChatMessage mChatMessage;


    // ---------------------------------------
    // constructors & get/set
    // ---------------------------------------

    public FailedChatMessage(String theTextSent, String conversationID, String baseFileNameToDelete, int idToDelete, ChatMessage chatMessage) {
        // Text form: the recorder fields stay null and 0.
        this.mTextSent = theTextSent;
        this.mConversationID = conversationID;
        this.mBaseFileNameToDelete = baseFileNameToDelete;
        this.mIDToDelete = idToDelete;
        this.mChatMessage = chatMessage;
        mChatMessageType = EChatMessageType.TEXT;
    }

    /**
     * File form: neither the text nor the recorder fields get a value.
     */
    public FailedChatMessage(String conversationID, String baseFileNameToDelete, int idToDelete, ChatMessage chatMessage) {
        this.mTextSent = mTextSent;
        this.mConversationID = conversationID;
        this.mBaseFileNameToDelete = baseFileNameToDelete;
        this.mIDToDelete = idToDelete;
        this.mChatMessage = chatMessage;
        mChatMessageType = EChatMessageType.FILE;
    }

    public FailedChatMessage(String baseFileName, long durationSec, String conversationID, String baseFileNameToDelete, int idToDelete, ChatMessage chatMessage) {
        // Audio form: mTextSent stays null.
        this.mRecorderBaseFileName = baseFileName;
        this.mRecorderDurationSec = durationSec;
        this.mConversationID = conversationID;
        this.mBaseFileNameToDelete = baseFileNameToDelete;
        this.mIDToDelete = idToDelete;
        this.mChatMessage = chatMessage;
        mChatMessageType = EChatMessageType.AUDIO;
    }

    /**
     * There is no setter for the type; in this class only the constructors assign it.
     */
    public EChatMessageType getChatMessageType() {
        return mChatMessageType;
    }

    public String getRecorderBaseFileName() {
        return mRecorderBaseFileName;
    }

    public long getRecorderDurationSec() {
        return mRecorderDurationSec;
    }

    public int getIDToDelete() {
        return mIDToDelete;
    }

    public void setIDToDelete(int idToDelete) {
        this.mIDToDelete = idToDelete;
    }

    public ChatMessage getChatMessage() {
        return mChatMessage;
    }

    public void setChatMessage(ChatMessage chatMessage) {
        this.mChatMessage = chatMessage;
    }

    public String getTextSent() {
        return mTextSent;
    }

    public void setTextSent(String mTextSent) {
        this.mTextSent = mTextSent;
    }

    public String getConversationID() {
        return mConversationID;
    }

    public void setConversationID(String mConversationID) {
        this.mConversationID = mConversationID;
    }

    public String getBaseFileNameToDelete() {
        return mBaseFileNameToDelete;
    }

    public void setBaseFileNameToDelete(String mBaseFileNameToDelete) {
        this.mBaseFileNameToDelete = mBaseFileNameToDelete;
    }

}
