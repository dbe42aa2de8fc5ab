/*
 * Checks that VideoProfile.forQuality maps each quality to a fixed size, frame rate, bitrate range
 * and audio settings, and that quality 3's video bitrate follows the maxRate of the channel
 * LoginManager is logged in to. The profile reads the static login session, so the results depend
 * on whether a login happened before; the second test logs in to two channels in turn against its
 * own LiveServiceStandIn and checks quality 3 after each.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.rtmp.login.LoginManager;
import app.rtmp.login.LoginManagerTest;
import app.standin.IngestStandIn;
import app.standin.LiveServiceStandIn;
import app.standin.LiveServiceStandIn.Channel;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoProfileTest {

    /**
     * Every quality must give 25 fps, and the audio buffer size must always equal the audio
     * bitrate.
     */
    private static void assertProfile(VideoProfile profile, int width, int height, int bitrate, int min, int max, int sampleRate, int audioBitrate) {
        assertEquals(width, profile.getSize().getWidth());
        assertEquals(height, profile.getSize().getHeight());
        assertEquals(25, profile.getFps());
        assertEquals(bitrate, profile.getVideoBitrate());
        assertEquals(min, profile.getMinVideoBitrate());
        assertEquals(max, profile.getMaxVideoBitrate());
        assertEquals(sampleRate, profile.getSampleRate());
        assertEquals(audioBitrate, profile.getAudioBitrate());
        assertEquals(audioBitrate, profile.getBufferSize());
    }

    @Test
    public void qualitiesGiveTheirProfiles() {
        // Quality 1 has a fixed 600 with no room to adapt, and an unknown quality such as 9 falls
        // back to the same values.
        assertProfile(VideoProfile.forQuality(1), 640, 360, 600, 600, 600, 16000, 32);
        assertProfile(VideoProfile.forQuality(2), 960, 540, 1000, 800, 1200, 44100, 32);
        // no session: the default bitrate of 1000
        assertProfile(VideoProfile.forQuality(3), 1280, 720, 1000, 800, 1300, 44100, 64);
        assertProfile(VideoProfile.forQuality(9), 640, 360, 600, 600, 600, 16000, 32);
    }

    /**
     * Around a bitrate b, the range is b minus 200 to b plus 300: maxRate 1500 gives 1300 to 1800,
     * and the default 1000 gives 800 to 1300.
     */
    @Test
    public void sessionMaxRateDrivesQualityThreeAboveTwoHundred() throws Exception {
        IngestStandIn ingest = new IngestStandIn();
        Channel fast = new Channel("3001", "pw", "s3001");
        fast.maxRate = "1500";
        Channel slow = new Channel("3002", "pw", "s3002");
        slow.maxRate = "200";
        LiveServiceStandIn service = new LiveServiceStandIn(ingest, "secret", fast, slow);
        try {
            LoginManagerTest.Result result = new LoginManagerTest.Result();
            LoginManager.login("3001", "pw", result);
            result.await();
            assertProfile(VideoProfile.forQuality(3), 1280, 720, 1500, 1300, 1800, 44100, 64);
            result = new LoginManagerTest.Result();
            LoginManager.login("3002", "pw", result);
            result.await();
            // A maxRate of 200 is not used; quality 3 falls back to the default of 1000 with range
            // 800 to 1300.
            assertProfile(VideoProfile.forQuality(3), 1280, 720, 1000, 800, 1300, 44100, 64);
        } finally {
            service.stop();
            ingest.close();
        }
    }
}
