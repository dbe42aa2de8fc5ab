package app.rtmp.push.sdk.media.configuration;

/**
 * Stand-in for the push media library (camera, encoder and RTMP sender): a plain replacement that
 * lets the live view run without a device.
 */
public class VideoConfiguration {

    public final int width;
    public final int height;
    public final int fps;
    /** Key frame interval, in seconds. */
    public final int gop;
    public final int videoBitrate;
    public final int maxVideoBitrate;
    public final int minVideoBitrate;

    private VideoConfiguration(VideoConfigurationBuilder builder) {
        width = builder.width;
        height = builder.height;
        fps = builder.fps;
        gop = builder.gop;
        videoBitrate = builder.videoBitrate;
        maxVideoBitrate = builder.maxVideoBitrate;
        minVideoBitrate = builder.minVideoBitrate;
    }

    public static class VideoConfigurationBuilder {
        private int width = 640;
        private int height = 360;
        private int fps = 15;
        private int gop = 2;
        private int videoBitrate = 600;
        private int maxVideoBitrate = 600;
        private int minVideoBitrate = 600;

        public VideoConfigurationBuilder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public VideoConfigurationBuilder setBitrate(int videoBitrate, int maxVideoBitrate, int minVideoBitrate) {
            this.videoBitrate = videoBitrate;
            this.maxVideoBitrate = maxVideoBitrate;
            this.minVideoBitrate = minVideoBitrate;
            return this;
        }

        public VideoConfigurationBuilder setFps(int fps) {
            this.fps = fps;
            return this;
        }

        public VideoConfiguration build() {
            return new VideoConfiguration(this);
        }
    }
}
