package app.rtmp.push.sdk.media.camera;

/**
 * Stand-in for the push media library (camera, encoder and RTMP sender): a plain replacement that
 * lets the live view run without a device.
 */
public interface CameraOpenListener {

    /** The device has no camera. */
    int NO_CAMERA = 1;
    /** The camera permission is not granted. */
    int CAMERA_DISABLED = 2;
    /** The camera could not be opened. */
    int CAMERA_OPEN_FAILED = 3;

    void onOpen();

    void onCameraChange();

    void onError(int error);
}
