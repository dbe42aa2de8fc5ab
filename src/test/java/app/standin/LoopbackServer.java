/*
 * Serves fixed answers on loopback from a JDK HttpServer bound to a free port. before starts the
 * server and after stops it, so as a JUnit rule each test gets a fresh server and a fresh /cut
 * count. A single handler takes every path, reads the whole request body first, then picks the
 * answer by exact path. Tests build request addresses with url and an unreachable one with
 * closedUrl.
 */
package app.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A test's own HTTP server on loopback for the HTTP clients: /ok, /echo (method, body, content
 * type and X-Test header as JSON), /json-error (400 with JSON), /text-error (500 with text),
 * /empty (200 with no body), /image.png (a PNG), /slow (answers after 600 ms) and /cut (its first
 * three answers break off in the body, later ones are "hello"). As a test's @Rule it serves
 * during each test.
 */
public class LoopbackServer extends ExternalResource {

    private HttpServer server;
    /**
     * Counts answers to /cut. Since the count belongs to the instance, each test again gets three
     * broken answers before the good ones.
     */
    private final AtomicInteger cuts = new AtomicInteger();

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system choose a free port, read back through port; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // Reads the body before answering so /echo can return it, and so every request
                // body is drained whatever the path.
                String body = new String(LiveServiceStandIn.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                try {
                    if (path.equals("/ok")) {
                        LiveServiceStandIn.respond(exchange, 200, "hello");
                    } else if (path.equals("/echo")) {
                        // String.valueOf turns a missing header into the text "null", because
                        // JSONObject.put with a null value would drop the key instead.
                        LiveServiceStandIn.respond(exchange, 200, new JSONObject().put("method", exchange.getRequestMethod()).put("body", body)
                                .put("type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")))
                                .put("header", String.valueOf(exchange.getRequestHeaders().getFirst("X-Test"))).toString());
                    } else if (path.equals("/json-error")) {
                        LiveServiceStandIn.respond(exchange, 400, "{\"error\":\"bad\"}");
                    } else if (path.equals("/text-error")) {
                        LiveServiceStandIn.respond(exchange, 500, "oops");
                    } else if (path.equals("/empty")) {
                        LiveServiceStandIn.respond(exchange, 200, "");
                    } else if (path.equals("/image.png")) {
                        // The path is relative to the working directory, so the test must run from
                        // the module root for this file to be found.
                        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/polyv_rtmp_default_logo.png"));
                        exchange.sendResponseHeaders(200, png.length);
                        exchange.getResponseBody().write(png);
                        exchange.close();
                    } else if (path.equals("/cut") && cuts.getAndIncrement() < 3) {
                        // A length of 0 makes the body chunked. Writing three bytes and then
                        // throwing leaves the chunked body without its end.
                        exchange.sendResponseHeaders(200, 0);
                        exchange.getResponseBody().write("hel".getBytes(StandardCharsets.UTF_8));
                        exchange.getResponseBody().flush();
                        throw new IOException("the connection closes before the chunked body ends");
                    } else if (path.equals("/cut")) {
                        LiveServiceStandIn.respond(exchange, 200, "hello");
                    } else if (path.equals("/slow")) {
                        Thread.sleep(600);
                        LiveServiceStandIn.respond(exchange, 200, "late");
                    } else {
                        LiveServiceStandIn.respond(exchange, 404, "");
                    }
                } catch (Exception e) {
                    LiveServiceStandIn.respond(exchange, 500, String.valueOf(e));
                }
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /**
     * A URL on a loopback port that nothing listens on.
     */
    public static String closedUrl() throws IOException {
        // Binds a socket to get a free loopback port and closes it again, so the URL refuses
        // connections unless something else takes that port in the meantime.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = socket.getLocalPort();
        socket.close();
        return "http://127.0.0.1:" + port + "/ok";
    }

    @Override
    protected void after() {
        // Stops at once, with no grace period for exchanges still in progress.
        server.stop(0);
    }
}
