package com.android.webrtc.audio;

/**
 * Stand-in for the WebRTC mobile acoustic echo canceller wrapper (com.android.webrtc.audio.MobileAEC,
 * a JNI library that no package registry serves): the members the SIP audio path calls. It
 * cancels nothing: the microphone (near-end) frame passes through unchanged.
 */
public class MobileAEC {

    public enum AggressiveMode {
        AGGRESSIVE
    }

    public void setAecmMode(AggressiveMode mode) {
    }

    public void farendBuffer(short[] farend, int nrOfSamples) {
    }

    public void echoCancellation(short[] nearendNoisy, short[] out, int nrOfSamples) {
        System.arraycopy(nearendNoisy, 0, out, 0, nrOfSamples);
    }
}
