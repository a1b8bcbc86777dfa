package com.cytanex.android.softphone.chat;

import com.cytanex.android.softphone.ucaas.UCaaSPlayerAdapter;

/**
 * Playback contract of a chat audio message or attachment: the UCaaS one, loading a
 * conversation's file.
 */
public interface PlayerAdapter extends UCaaSPlayerAdapter {
    /**
     * attachedFilename is null for a voice message, else the original name of an attachment
     * stored under fileName + "_files".
     */
    void loadMedia(String fileName, String attachedFilename, String conversationId);
}
