/*
 * Exercises the app.callback HttpRequest against LoopbackServer paths. This HttpRequest reports
 * results and failures as strings, and its static checks classify those strings.
 */
package app.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.standin.LiveServiceStandIn;
import app.standin.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    @Rule
    public final LoopbackServer server = new LoopbackServer();

    @Test
    public void getAndPostReturnTheBody() throws Exception {
        assertEquals("hello", HttpRequest.get(server.url("/ok")).execute());
        // The fourth argument true gives the application/json type that the echo reports.
        JSONObject echo = new JSONObject(HttpRequest.newRequestWithOptions(server.url("/echo"), "POST", 0, true, false).executeWithBody("a=1"));
        assertEquals("a=1", echo.getString("body"));
        assertEquals("application/json", echo.getString("type"));

        // through a proxy named by host (the test's own server) while the stand-in's host redirect is installed
        LiveServiceStandIn service = new LiveServiceStandIn(null, "secret");
        try {
            // The request's own host is any.invalid, so the echoed body shows the POST went
            // through the proxy at localhost on the server's port.
            JSONObject proxied = new JSONObject(HttpRequest.newProxiedRequest("http://any.invalid/echo", "POST", 0, false, false,
                    "localhost", server.port()).executeWithBody("q=7"));
            assertEquals("q=7", proxied.getString("body"));
        } finally {
            service.stop();
        }
    }

    @Test
    public void errorsComeBackAsTheirStrings() throws Exception {
        String response = HttpRequest.newRequestWithRetries(server.url("/text-error"), "GET", 0).execute();
        // A 500 answer counts both as a response-code error and as retryable, while an interrupt
        // is not retryable.
        assertEquals("response code is 500", response);
        assertTrue(HttpRequest.isResponseCodeError(response));
        assertTrue(HttpRequest.isRetryableError(response));
        assertTrue(HttpRequest.isRetryableError(HttpRequest.REQUEST_TIMEOUT));
        assertFalse(HttpRequest.isRetryableError(HttpRequest.REQUEST_INTERRUPT));
        assertTrue(HttpRequest.isTimeoutError(HttpRequest.REQUEST_TIMEOUT));
        // The checks accept null and give false for it.
        assertFalse(HttpRequest.isInterruptError(null));
        // With the fifth argument true, a failed connection yields null instead of an error
        // string.
        assertNull(HttpRequest.newRequestWithOptions(LoopbackServer.closedUrl(), "GET", 0, false, true).execute());
    }

    @Test
    public void aFailedConnectionIsRetriedAndReported() throws Exception {
        // One retry on a connection that always fails: the listener sees retry 1 once, and execute
        // returns an empty string.
        HttpRequest request = HttpRequest.newRequestWithRetries(LoopbackServer.closedUrl(), "GET", 1);
        final List<Long> updates = new ArrayList<>();
        request.setRetryListener(new PlayerEventCallback() {
            // onStatus is left empty; only retry counts are recorded.
            @Override
            public void onStatus(String message, int percent) {
            }

            @Override
            public void onUpdate(long retryCount) {
                updates.add(retryCount);
            }
        });
        assertEquals("", request.execute());
        assertEquals(java.util.Collections.singletonList(1L), updates);
    }

    @Test
    public void cancelIsReportedAsInterrupted() throws Exception {
        final HttpRequest request = HttpRequest.get(server.url("/slow"));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String> result = executor.submit(request::execute);
        // The pause lets execute reach the slow reply before cancel runs on the executor.
        Thread.sleep(200);
        request.cancel(executor);
        String response = result.get(5, TimeUnit.SECONDS);
        // Cancel ends execute with REQUEST_INTERRUPT instead of an exception, within the 5 s the
        // future waits.
        assertEquals(HttpRequest.REQUEST_INTERRUPT, response);
        assertTrue(HttpRequest.isInterruptError(response));
    }
}
