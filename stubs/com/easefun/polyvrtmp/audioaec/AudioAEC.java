package com.easefun.polyvrtmp.audioaec;

/**
 * Stand-in for the native noise suppressor: it keeps the settings it is given and leaves the
 * audio as it is.
 */
public class AudioAEC {

    private int bufferSize;
    private int sampleRate;
    private int channels;

    public void InitAudioDeNose(int bufferSize, int sampleRate, int channels) {
        this.bufferSize = bufferSize;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public void AudioDeNose44KL(byte[] audioData) {
    }

    public void ExitAudioDeNose() {
        bufferSize = 0;
    }
}
