package app.rtmp.push.sdk.media.audio;

/**
 * Stand-in for the push media library (camera, encoder and RTMP sender): a plain replacement that
 * lets the live view run without a device.
 */
public interface AudioDenoiseListener {

    byte[] audioDenoise(byte[] audioData);
}
