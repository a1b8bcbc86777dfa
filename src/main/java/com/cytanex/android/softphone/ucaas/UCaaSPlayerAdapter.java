/*
 * Playback operations for a phone number context's media file; positions and durations are in
 * milliseconds.
 */
package com.cytanex.android.softphone.ucaas;

public interface UCaaSPlayerAdapter {
    void loadMedia(PhoneNumberContext phoneNumberContext, String fileName);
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
