package app.rtmp.push.sdk.media.camera;

/**
 * Stand-in for the push media library (camera, encoder and RTMP sender): a plain replacement that
 * lets the live view run without a device.
 */
public class CameraManager {

    private static final CameraManager instance = new CameraManager();

    private CameraData cameraData;
    private boolean portrait;

    public static CameraManager getInstance() {
        return instance;
    }

    /**
     * The open camera's data, or null while no camera is open.
     */
    public synchronized CameraData getCameraData() {
        return cameraData;
    }

    public synchronized boolean isPortrait() {
        return portrait;
    }

    public synchronized void setOpenCamera(CameraData cameraData, boolean portrait) {
        this.cameraData = cameraData;
        this.portrait = portrait;
    }
}
