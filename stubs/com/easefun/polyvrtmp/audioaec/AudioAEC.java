package com.easefun.polyvrtmp.audioaec;

/**
 * Stand-in for the native noise suppressor: it ignores its settings and leaves the audio as
 * it is.
 */
public class AudioAEC {

    public void InitAudioDeNose(int bufferSize, int sampleRate, int channels) {
    }

    public void AudioDeNose44KL(byte[] audioData) {
    }

    public void ExitAudioDeNose() {
    }
}
