package app.rtmp.push.sdk.media.camera;

/**
 * Stand-in for the push media library (camera, encoder and RTMP sender): a plain replacement that
 * lets the live view run without a device.
 */
public class FocusPieRing {
}
