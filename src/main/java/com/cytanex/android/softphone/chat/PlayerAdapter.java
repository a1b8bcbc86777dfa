package com.cytanex.android.softphone.chat;

/**
 * Playback contract of a chat audio message or attachment; positions and durations in
 * milliseconds.
 */
public interface PlayerAdapter {
    /**
     * attachedFilename is null for a voice message, else the original name of an attachment
     * stored under fileName + "_files".
     */
    void loadMedia(String fileName, String attachedFilename, String conversationId);
    void release();
    boolean isPlaying();
    void play();
    void reset();
    void pause();
    void initializeProgressCallback();
    void seekTo(int position);
    int getCurrentPosition();
    int getDuration();
}
