/*
 * Exercises ChannelSettingApi and ChannelUpdateApi against a LiveServiceStandIn that holds channel
 * 1001. Every callback pushes its boolean into one queue, and result takes the booleans one at a
 * time. The service's stored channel is then read back to confirm what changed. Each test calls
 * start itself to choose the signing secret, and stop tears the service and ingest down
 * afterwards.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.cache.callback.AuthCallback;
import app.cache.callback.UpdateCallback;
import app.standin.IngestStandIn;
import app.standin.LiveServiceStandIn;
import app.standin.LiveServiceStandIn.Channel;

@RunWith(RobolectricTestRunner.class)
public class ChannelApiTest {

    /** The secret ChannelSettingApi and ChannelUpdateApi sign with. */
    private static final String SECRET = "YOUR_SIGN_SECRET";

    private IngestStandIn ingest;
    private LiveServiceStandIn service;
    /**
     * Callbacks may arrive on other threads, so a thread-safe queue carries the results; add
     * throws if more than four are waiting.
     */
    private final BlockingQueue<Boolean> results = new ArrayBlockingQueue<>(4);

    private final AuthCallback authCallback = new AuthCallback() {
        @Override
        public void onResult(boolean success) {
            results.add(success);
        }
    };

    private final UpdateCallback updateCallback = new UpdateCallback() {
        @Override
        public void onResult(boolean success) {
            results.add(success);
        }
    };

    private void start(String secret) throws Exception {
        ingest = new IngestStandIn();
        service = new LiveServiceStandIn(ingest, secret, new Channel("1001", "pw", "s1001"));
    }

    @After
    public void stop() {
        service.stop();
        ingest.close();
    }

    private boolean result() throws InterruptedException {
        // Waits up to 15 s; null means no callback came, which is reported as an AssertionError
        // rather than a NullPointerException on unboxing.
        Boolean result = results.poll(15, TimeUnit.SECONDS);
        if (result == null) {
            throw new AssertionError("no result");
        }
        return result;
    }

    @Test
    public void updateChannelAuthKeepsTypeCodeAndPrice() throws Exception {
        start(SECRET);
        ChannelSettingApi api = new ChannelSettingApi();
        api.updateChannelAuth("1001", ChannelSettingApi.AUTH_CODE, "8888", 0, authCallback);
        assertTrue(result());
        assertEquals("code", service.channel("1001").authType);
        assertEquals("8888", service.channel("1001").authCode);

        // the second call is made while the first is still pending
        api.updateChannelAuth("1001", ChannelSettingApi.AUTH_PAY, null, 9.9, authCallback);
        // 9999 is not registered, so this call reports false; the asserts below expect the true
        // from the pay change to come first.
        api.updateChannelAuth("9999", ChannelSettingApi.AUTH_NONE, null, 0, authCallback);
        assertTrue(result());
        assertFalse(result());
        assertEquals("pay", service.channel("1001").authType);
        assertEquals(9.9, service.channel("1001").price, 0.001);
    }

    @Test
    public void updateChannelAuthWithAWrongSignIsRefused() throws Exception {
        // With a secret other than the one the APIs sign with, the signatures do not match, so the
        // call is refused and the channel keeps its "none" type.
        start("another secret");
        new ChannelSettingApi().updateChannelAuth("1001", ChannelSettingApi.AUTH_CODE, "8888", 0, authCallback);
        assertFalse(result());
        assertEquals("none", service.channel("1001").authType);
    }

    @Test
    public void updateNameKeepsTheNewName() throws Exception {
        start(SECRET);
        ChannelUpdateApi api = new ChannelUpdateApi();
        api.updateName("1001", "morning", updateCallback);
        // &, = and + are characters that query and form encoding treat specially, and the exact
        // stored name shows they came through unchanged.
        api.updateName("1001", "news & talk = 1+1", updateCallback);
        assertTrue(result());
        assertTrue(result());
        assertEquals("news & talk = 1+1", service.channel("1001").name);

        api.updateName("9999", "evening", updateCallback);
        assertFalse(result());
    }
}
