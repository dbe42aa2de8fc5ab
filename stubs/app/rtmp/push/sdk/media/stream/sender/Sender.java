package app.rtmp.push.sdk.media.stream.sender;

/**
 * Stand-in for the push media library (camera, encoder and RTMP sender): a plain replacement that
 * lets the live view run without a device.
 */
public interface Sender {

    void start();

    void stop();
}
