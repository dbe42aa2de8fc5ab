package app.rtmp.push.sdk.media.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.rtmp.push.sdk.media.audio.AudioDenoiseListener;
import app.rtmp.push.sdk.media.camera.CameraData;
import app.rtmp.push.sdk.media.camera.CameraManager;
import app.rtmp.push.sdk.media.camera.CameraOpenListener;
import app.rtmp.push.sdk.media.camera.FocusPieRing;
import app.rtmp.push.sdk.media.configuration.AudioConfiguration;
import app.rtmp.push.sdk.media.configuration.CameraConfiguration;
import app.rtmp.push.sdk.media.configuration.CameraConfiguration.CameraFacing;
import app.rtmp.push.sdk.media.configuration.VideoConfiguration;
import app.rtmp.push.sdk.media.stream.packer.Packer;
import app.rtmp.push.sdk.media.stream.sender.Sender;
import app.rtmp.push.sdk.media.utils.MainThreadPoster;
import app.rtmp.push.sdk.media.video.TakePictureListener;
import app.rtmp.push.sdk.media.video.effect.Effect;
import app.rtmp.push.sdk.media.watermark.Watermark;

/**
 * Stand-in for the push media library's camera view: no real camera, preview or encoder. It keeps
 * its configurations, effect and listeners; while attached to a window after init() its camera
 * "opens" (posted to the main thread) with the size of the camera configuration, and start() goes
 * live once the sender, packer and configurations are set.
 */
public class LivingCallbacks extends FrameLayout {

    public interface LivingStartListener {
        /** The sender, packer or a configuration is missing. */
        int NOT_CONFIGURED = 1;
        /** No camera is open. */
        int CAMERA_NOT_OPEN = 2;

        void onStart();

        void onError(int error);
    }

    private final MainThreadPoster poster = new MainThreadPoster();
    private final CameraData cameraData = new CameraData();
    private CameraConfiguration cameraConfiguration;
    private VideoConfiguration videoConfiguration;
    private AudioConfiguration audioConfiguration;
    private CameraFacing facing;
    private Effect effect;
    private LivingStartListener livingStartListener;
    private CameraOpenListener cameraOpenListener;
    private Packer packer;
    private Sender sender;
    private boolean initialized;

    public LivingCallbacks(Context context) {
        super(context);
    }

    public LivingCallbacks(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LivingCallbacks(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Opens the camera, or opens it again with the configuration set by then, once attached.
     */
    public void init() {
        initialized = true;
        if (isAttachedToWindow()) {
            postOpenCamera(false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (initialized) {
            postOpenCamera(false);
        }
    }

    private void postOpenCamera(final boolean change) {
        poster.post(new Runnable() {
            @Override
            public void run() {
                openCamera(change);
            }
        });
    }

    private void openCamera(boolean change) {
        CameraOpenListener listener = cameraOpenListener;
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            if (listener != null) {
                listener.onError(CameraOpenListener.NO_CAMERA);
            }
            return;
        }
        if (getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (listener != null) {
                listener.onError(CameraOpenListener.CAMERA_DISABLED);
            }
            return;
        }
        CameraConfiguration configuration = cameraConfiguration != null ? cameraConfiguration
                : new CameraConfiguration.CameraConfigurationBuilder().build();
        if (facing == null || !change) {
            facing = configuration.facing;
        }
        cameraData.width = configuration.width;
        cameraData.height = configuration.height;
        if (cameraData.state == CameraData.STATE_CLOSED) {
            cameraData.state = CameraData.STATE_OPENED;
        }
        CameraManager.getInstance().setOpenCamera(cameraData,
                configuration.orientation == CameraConfiguration.CameraOrientation.PORTRAIT);
        if (listener != null) {
            if (change) {
                listener.onCameraChange();
            } else {
                listener.onOpen();
            }
        }
    }

    /**
     * Going live here only changes state: the camera data moves to living and onStart is reported,
     * but sender.start() is never called, so no stream begins. The library's view starts its
     * encoder and sender at this point.
     */
    public void start() {
        if (sender == null || packer == null || videoConfiguration == null || audioConfiguration == null) {
            if (livingStartListener != null) {
                livingStartListener.onError(LivingStartListener.NOT_CONFIGURED);
            }
            return;
        }
        if (cameraData.state == CameraData.STATE_CLOSED) {
            if (livingStartListener != null) {
                livingStartListener.onError(LivingStartListener.CAMERA_NOT_OPEN);
            }
            return;
        }
        cameraData.state = CameraData.STATE_LIVING;
        if (livingStartListener != null) {
            livingStartListener.onStart();
        }
    }

    public void stop() {
        if (sender != null) {
            sender.stop();
        }
        if (cameraData.state == CameraData.STATE_LIVING) {
            cameraData.state = CameraData.STATE_OPENED;
        }
    }

    public void startCapture() {
        postOpenCamera(false);
    }

    public void stopCapture() {
        closeCamera();
    }

    /** No preview is drawn. */
    public void resumePreview() {
    }

    /** No preview is drawn. */
    public void pausePreview() {
    }

    public void release() {
        stop();
        closeCamera();
    }

    /**
     * Opens the other camera and reports onCameraChange.
     */
    public void switchCameraFacing() {
        if (!isCameraOpen()) {
            return;
        }
        facing = facing == CameraFacing.BACK ? CameraFacing.FRONT : CameraFacing.BACK;
        postOpenCamera(true);
    }

    public void setCameraConfiguration(CameraConfiguration cameraConfiguration) {
        this.cameraConfiguration = cameraConfiguration;
    }

    public void setVideoConfiguration(VideoConfiguration videoConfiguration) {
        this.videoConfiguration = videoConfiguration;
    }

    public void setAudioConfiguration(AudioConfiguration audioConfiguration) {
        this.audioConfiguration = audioConfiguration;
    }

    /** No preview is drawn, so there is nothing to mark. */
    public void setWatermark(Watermark watermark) {
    }

    public void setEffect(Effect effect) {
        this.effect = effect;
    }

    /** No preview is drawn and no touch is handled. */
    public void setFocusPieRing(FocusPieRing focusPieRing) {
    }

    /** No preview is drawn. */
    public void setOpenMirrorMode(boolean openMirrorMode) {
    }

    /** No audio is recorded. */
    public void setOnAudioDenoiseListener(AudioDenoiseListener audioDenoiseListener) {
    }

    /** No picture is taken. */
    public void setTakePictureListener(TakePictureListener takePictureListener) {
    }

    public void setLivingStartListener(LivingStartListener livingStartListener) {
        this.livingStartListener = livingStartListener;
    }

    public void setCameraOpenListener(CameraOpenListener openListener) {
        this.cameraOpenListener = openListener;
    }

    /** No audio is recorded. */
    public void setMuted(boolean mute) {
    }

    public void setPacker(Packer livePacker) {
        this.packer = livePacker;
    }

    public void setSender(Sender sender) {
        this.sender = sender;
    }

    /** No preview is drawn. */
    public void setAspectRatio(int aspectRatio) {
    }

    public boolean isCameraOpen() {
        return cameraData.state != CameraData.STATE_CLOSED;
    }

    public void closeCamera() {
        cameraData.state = CameraData.STATE_CLOSED;
        CameraManager.getInstance().setOpenCamera(null, false);
    }

    public void releaseCamera() {
        closeCamera();
    }

    /**
     * Taken while a camera is open.
     */
    public boolean zoomTo(int zoom) {
        return isCameraOpen();
    }

    /**
     * No gesture is handled.
     */
    public boolean handleTouch(MotionEvent e) {
        return false;
    }

    public CameraData getCameraData() {
        return cameraData;
    }

    /**
     * Taken while living.
     */
    public boolean setVideoBitrate(int bitrate) {
        return cameraData.state == CameraData.STATE_LIVING;
    }
}
