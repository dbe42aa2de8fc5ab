package app.rtmp.push.sdk.media.stream.packer;

/**
 * Stand-in for the push media library (camera, encoder and RTMP sender): a plain replacement that
 * lets the live view run without a device.
 */
public interface Packer {

    class DefaultPacker implements Packer {
        /** No audio is packed. */
        public void configure(int sampleRate, int sampleSize, boolean stereo) {
        }
    }
}
