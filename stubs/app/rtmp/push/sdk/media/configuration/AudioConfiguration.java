package app.rtmp.push.sdk.media.configuration;

/**
 * Stand-in for the push media library (camera, encoder and RTMP sender): a plain replacement that
 * lets the live view run without a device.
 */
public class AudioConfiguration {

    public final int bitrate;
    public final int bufferSize;
    public final int sampleRate;

    private AudioConfiguration(AudioConfigurationBuilder builder) {
        bitrate = builder.bitrate;
        bufferSize = builder.bufferSize;
        sampleRate = builder.sampleRate;
    }

    public static class AudioConfigurationBuilder {
        private int bitrate = 32;
        private int bufferSize = 32;
        private int sampleRate = 44100;

        public AudioConfigurationBuilder setBitrate(int bitrate, int bufferSize) {
            this.bitrate = bitrate;
            this.bufferSize = bufferSize;
            return this;
        }

        public AudioConfigurationBuilder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public AudioConfiguration build() {
            return new AudioConfiguration(this);
        }
    }
}
