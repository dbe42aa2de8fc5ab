package app.rtmp.push.sdk.media.configuration;

/**
 * Stand-in for the push media library (camera, encoder and RTMP sender): a plain replacement that
 * lets the live view run without a device.
 */
public class CameraConfiguration {

    public enum CameraFacing {
        FRONT, BACK
    }

    public enum CameraOrientation {
        LANDSCAPE, PORTRAIT
    }

    public final int width;
    public final int height;
    public final int fps;
    public final CameraFacing facing;
    public final CameraOrientation orientation;

    private CameraConfiguration(CameraConfigurationBuilder builder) {
        width = builder.width;
        height = builder.height;
        fps = builder.fps;
        facing = builder.facing;
        orientation = builder.orientation;
    }

    public static class CameraConfigurationBuilder {
        private int width = 1280;
        private int height = 720;
        private int fps = 15;
        private CameraFacing facing = CameraFacing.FRONT;
        private CameraOrientation orientation = CameraOrientation.PORTRAIT;

        public CameraConfigurationBuilder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public CameraConfigurationBuilder setFps(int fps) {
            this.fps = fps;
            return this;
        }

        public CameraConfigurationBuilder setFacing(CameraFacing facing) {
            this.facing = facing;
            return this;
        }

        public CameraConfigurationBuilder setOrientation(CameraOrientation orientation) {
            this.orientation = orientation;
            return this;
        }

        public CameraConfiguration build() {
            return new CameraConfiguration(this);
        }
    }
}
