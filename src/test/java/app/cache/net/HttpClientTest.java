/*
 * Exercises HttpClient against a LoopbackServer rule whose paths answer in fixed ways. /ok answers
 * hello and /echo returns a JSON description of the request. Other paths give error and empty
 * bodies, a body that breaks off, and a slow reply. Each request is built with RequestBuilder and
 * run synchronously through execute. The tests read responseCode, data and isUsable, the retry
 * counts sent to the progress listener, and the result after cancelTask.
 */
package app.cache.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.cache.net.HttpClient.HttpResponse;
import app.cache.net.HttpClient.RequestBuilder;
import app.cache.net.HttpClient.RequestConfig;
import app.standin.LiveServiceStandIn;
import app.standin.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    @Rule
    public final LoopbackServer server = new LoopbackServer();

    private HttpResponse execute(RequestBuilder builder) {
        return HttpClient.create(builder).execute();
    }

    @Test
    public void getAndPostReturnTheBody() throws Exception {
        HttpResponse get = execute(RequestBuilder.create(server.url("/ok"), "GET"));
        assertEquals("hello", get.data);
        assertEquals(200, get.responseCode);
        assertTrue(get.isUsable());

        // The echo reports method, body, content type and the X-Test header, which shows that
        // setJsonBody(true) produces the application/json type.
        HttpResponse post = execute(RequestBuilder.create(server.url("/echo"), "POST").setBody("{\"a\":1}").setJsonBody(true)
                .setHeaders(Collections.singletonMap("X-Test", "yes")));
        JSONObject echo = new JSONObject(post.data);
        assertEquals("POST", echo.getString("method"));
        assertEquals("{\"a\":1}", echo.getString("body"));
        assertEquals("application/json", echo.getString("type"));
        assertEquals("yes", echo.getString("header"));

        // through a proxy named by host (the test's own server) while the stand-in's host redirect is installed
        LiveServiceStandIn service = new LiveServiceStandIn(null, "secret");
        try {
            // The request's own host is any.invalid, so a hello answer from the test server shows
            // the request went through the named proxy.
            HttpResponse proxied = execute(RequestBuilder.create("http://any.invalid/ok", "GET")
                    .setProxy("localhost", server.port()));
            assertEquals("hello", proxied.data);
        } finally {
            service.stop();
        }
    }

    @Test
    public void errorBodiesAreKeptOnlyWhenJson() {
        // A 400 with a JSON body keeps that body and counts as usable; the 500 below has a
        // plain-text body, which is replaced by MSG_RESPONSE_FAIL and is not usable.
        HttpResponse json = execute(RequestBuilder.create(server.url("/json-error"), "GET"));
        assertEquals(400, json.responseCode);
        assertEquals("{\"error\":\"bad\"}", json.data);
        assertTrue(json.isUsable());

        HttpResponse text = execute(RequestBuilder.create(server.url("/text-error"), "GET"));
        assertEquals(500, text.responseCode);
        assertEquals(HttpClient.MSG_RESPONSE_FAIL, text.data);
        assertFalse(text.isUsable());

        HttpResponse empty = execute(RequestBuilder.create(server.url("/empty"), "GET"));
        // An empty body yields CODE_INVALID_DATA instead of the server's status code.
        assertEquals(HttpClient.CODE_INVALID_DATA, empty.responseCode);
        assertEquals(HttpClient.MSG_INVALID_DATA, empty.data);
    }

    @Test
    public void retriesAreCountedThroughTheProgressListener() throws Exception {
        final List<Long> progress = new ArrayList<>();
        // With 2 as the second argument, the listener sees retry counts 1 and 2, so the request
        // makes a first try plus two retries before CODE_NETWORK_ERROR comes back.
        RequestConfig config = RequestConfig.create(10, 2).setListener(new HttpClient.ProgressListener() {
            @Override
            public void onProgress(long retryCount) {
                progress.add(retryCount);
            }
        });
        // Every connection to closedUrl fails, as the network error code shows.
        HttpResponse response = execute(RequestBuilder.create(LoopbackServer.closedUrl(), "GET").setConfig(config));
        assertEquals(HttpClient.CODE_NETWORK_ERROR, response.responseCode);
        assertEquals(HttpClient.MSG_NETWORK_ERROR, response.data);
        assertEquals(java.util.Arrays.asList(1L, 2L), progress);

        // a body that breaks off each time ends after the same retries
        progress.clear();
        HttpResponse cut = execute(RequestBuilder.create(server.url("/cut"), "GET").setConfig(config));
        assertEquals(HttpClient.CODE_NETWORK_ERROR, cut.responseCode);
        assertEquals(java.util.Arrays.asList(1L, 2L), progress);
    }

    @Test
    public void cancelIsReportedAsInterrupted() throws Exception {
        final HttpClient client = HttpClient.create(RequestBuilder.create(server.url("/slow"), "GET"));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<HttpResponse> result = executor.submit(client::execute);
        // The 200 ms sleep lets execute reach the slow reply before the task is cancelled.
        Thread.sleep(200);
        client.cancelTask(executor, true);
        // The future completes with a response rather than an exception, and the 5 s limit makes a
        // hung request fail the test with a TimeoutException.
        HttpResponse response = result.get(5, TimeUnit.SECONDS);
        assertEquals(HttpClient.CODE_INTERRUPTED, response.responseCode);
        assertEquals(HttpClient.MSG_INTERRUPTED, response.data);
    }
}
