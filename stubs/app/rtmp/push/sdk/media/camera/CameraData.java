package app.rtmp.push.sdk.media.camera;

/**
 * Stand-in for the push media library (camera, encoder and RTMP sender): a plain replacement that
 * lets the live view run without a device.
 */
public class CameraData {

    public static final int STATE_CLOSED = 0;
    public static final int STATE_OPENED = 1;
    public static final int STATE_LIVING = 2;

    public int width;
    public int height;
    public int state = STATE_CLOSED;
}
