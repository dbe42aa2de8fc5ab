/*
 * Exercises the app.cache.net HttpRequest against LoopbackServer paths; its execute returns the
 * body as a string.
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

import app.standin.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    @Rule
    public final LoopbackServer server = new LoopbackServer();

    @Test
    public void getAndPostReturnTheBody() throws Exception {
        assertEquals("hello", HttpRequest.get(server.url("/ok")).execute());
        // The true argument gives the application/json type that the echo reports, and the body
        // string is sent unchanged.
        JSONObject echo = new JSONObject(HttpRequest.create(server.url("/echo"), "POST", true).execute("name=x"));
        assertEquals("POST", echo.getString("method"));
        assertEquals("name=x", echo.getString("body"));
        assertEquals("application/json", echo.getString("type"));
    }

    @Test
    public void aNon200AnswerIsReportedByItsCode() {
        String response = HttpRequest.create(server.url("/missing"), "GET", 0).execute();
        // A non-200 status comes back as text built from the code, which isErrorResponse
        // recognises and a normal body does not.
        assertEquals("response code is 404", response);
        assertTrue(HttpRequest.isErrorResponse(response));
        assertFalse(HttpRequest.isErrorResponse("hello"));
    }

    @Test
    public void aBodyThatBreaksOffEachTimeEndsAfterTheRetries() {
        // With one retry and a body that breaks off each time, execute gives an empty string
        // rather than partial data.
        assertEquals("", HttpRequest.create(server.url("/cut"), "GET", 1).execute());
    }
}
