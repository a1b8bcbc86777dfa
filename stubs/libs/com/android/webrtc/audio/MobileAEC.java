package com.android.webrtc.audio;

/**
 * Stand-in for the WebRTC mobile acoustic echo canceller wrapper (com.android.webrtc.audio.MobileAEC,
 * a JNI library that no package registry serves). It keeps the type SIPHelper names
 * (MobileAEC.AggressiveMode) and cancels echo in plain Java: an NLMS adaptive filter estimates the
 * echo of the far-end (played) signal in the near-end (microphone) signal and subtracts it, then
 * the residual is attenuated while the far end is talking, more so in the more aggressive modes.
 * Frames are 16-bit PCM, mono, 8 kHz.
 */
public class MobileAEC {

    public enum AggressiveMode {
        MILD(0.9f), MEDIUM(0.7f), HIGH(0.5f), AGGRESSIVE(0.3f), MOST_AGGRESSIVE(0.1f);

        /** Gain left on the residual while the far end is active. */
        final float residualGain;

        AggressiveMode(float residualGain) {
            this.residualGain = residualGain;
        }
    }

    /** 256 taps cover 32 ms of echo path at 8 kHz. */
    private static final int TAPS = 256;
    private static final float STEP = 0.5f;

    private final float[] weights = new float[TAPS];
    private final float[] farHistory = new float[TAPS];
    private float farEnergy = 0f;
    private int farPos = 0;
    private final float[] farFrame = new float[1024];
    private int farFrameLen = 0;
    private AggressiveMode mode = AggressiveMode.AGGRESSIVE;

    public void setAecmMode(AggressiveMode mode) {
        this.mode = mode;
    }

    /**
     * The far-end frame just sent to the speaker; it pairs with the next near-end frame.
     */
    public void farendBuffer(short[] farend, int nrOfSamples) {
        farFrameLen = Math.min(nrOfSamples, farFrame.length);
        for (int i = 0; i < farFrameLen; i++) {
            farFrame[i] = farend[i];
        }
    }

    /**
     * Writes the microphone frame with the estimated echo removed into out.
     */
    public void echoCancellation(short[] nearendNoisy, short[] out, int nrOfSamples) {
        double farPower = 0, residualPower = 0;
        float[] residual = new float[nrOfSamples];
        for (int n = 0; n < nrOfSamples; n++) {
            float x = n < farFrameLen ? farFrame[n] : 0f;
            // Slide the far-end history; the energy is kept as a running sum.
            float old = farHistory[farPos];
            farEnergy += x * x - old * old;
            farHistory[farPos] = x;
            farPower += x * x;

            float estimate = 0f;
            for (int k = 0, idx = farPos; k < TAPS; k++) {
                estimate += weights[k] * farHistory[idx];
                idx = idx == 0 ? TAPS - 1 : idx - 1;
            }
            float e = nearendNoisy[n] - estimate;
            float norm = STEP * e / (farEnergy + 1e3f);
            for (int k = 0, idx = farPos; k < TAPS; k++) {
                weights[k] += norm * farHistory[idx];
                idx = idx == 0 ? TAPS - 1 : idx - 1;
            }
            farPos = (farPos + 1) % TAPS;
            residual[n] = e;
            residualPower += e * e;
        }
        // Far end talking louder than what is left: the residual is mostly echo, so it is damped.
        float gain = farPower > residualPower ? mode.residualGain : 1f;
        for (int n = 0; n < nrOfSamples; n++) {
            float v = residual[n] * gain;
            out[n] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
        }
        farFrameLen = 0;
    }
}
