package com.cytanex.android.softphone.chat.model;

import com.cytanex.android.softphone.chat.ChatMessage;

/**
 * A message as the conversation model keeps it (last uploaded, last downloaded, oldest).
 */
public class UIChatMessage {

    private ChatMessage mChatMessage;

    public UIChatMessage(ChatMessage chatMessage) {
        this.mChatMessage = chatMessage;
    }

    public ChatMessage getChatMessage() {
        return mChatMessage;
    }
}
