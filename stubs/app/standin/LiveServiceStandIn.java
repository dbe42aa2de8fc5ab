package app.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.cache.net.Md5Utils;

/**
 * Stand-in for the live service's web servers (login, channel settings, chat users, push notify
 * and the NGB edge), which can't be had here: one small HTTP server on loopback that keeps the
 * channels it is given and answers from what it is sent. While it runs, requests to those servers'
 * host names, https included, are sent to it as plain HTTP; no other host is redirected.
 */
public class LiveServiceStandIn {

    /** The host names the library's code calls. */
    static final List<String> HOSTS = Arrays.asList("api.acmelive.example", "api.polyv.net", "apichat.polyv.net",
            "api.stream-host.example", "sdkoptedge.chinanetcenter.com");
    /** The system property that points those host names at this machine. */
    static final String PORT_PROPERTY = "standin.port";

    /**
     * A channel as the live service keeps it.
     */
    public static class Channel {
        public final String account;
        public final String password;
        public final String stream;
        public String liveScene = "alone";
        public boolean ngb;
        /** A protected push URL: the ingest address with this suffix; none when empty. */
        public String suffix = "";
        /** Child room ids, comma-separated; child rooms are off when empty. */
        public String roomIds = "";
        public String maxRate = "";
        public String appSecret;
        public String nickname = "";
        public String name = "";
        public String authType = "none";
        public String authCode = "";
        public double price;

        public Channel(String account, String password, String stream) {
            this.account = account;
            this.password = password;
            this.stream = stream;
            this.appSecret = Md5Utils.md5HexStrict(account + password).substring(0, 16);
        }
    }

    private final HttpServer server;
    private final IngestStandIn ingest;
    private final String signSecret;
    private final Map<String, Channel> channels = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> rooms = new ConcurrentHashMap<>();
    /** Whether the NGB edge answers; when false it answers 503. */
    public volatile boolean ngbEdgeUp = true;

    /**
     * @param signSecret the secret the channel-setting calls sign with
     */
    public LiveServiceStandIn(IngestStandIn ingest, String signSecret, Channel... channels) throws IOException {
        this.ingest = ingest;
        this.signSecret = signSecret;
        for (Channel channel : channels) {
            this.channels.put(channel.account, channel);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (JSONException e) {
                    respond(exchange, 500, e.getMessage());
                }
            }
        });
        server.start();
        HostRedirect.install();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
    }

    public Channel channel(String account) {
        return channels.get(account);
    }

    /**
     * Puts a user into a chat room, or replaces the one with the same userId.
     */
    public void joinRoom(String roomId, String userId, String nick) throws JSONException {
        List<JSONObject> users = roomUsers(roomId);
        synchronized (users) {
            leaveRoom(roomId, userId);
            users.add(new JSONObject().put("userId", userId).put("nick", nick).put("roomId", roomId)
                    .put("uid", userId).put("userType", "student").put("clientIp", "").put("pic", ""));
        }
    }

    public void leaveRoom(String roomId, String userId) {
        List<JSONObject> users = roomUsers(roomId);
        synchronized (users) {
            for (int i = users.size() - 1; i >= 0; i--) {
                if (userId.equals(users.get(i).optString("userId"))) {
                    users.remove(i);
                }
            }
        }
    }

    private List<JSONObject> roomUsers(String roomId) {
        return rooms.computeIfAbsent(roomId, id -> new ArrayList<JSONObject>());
    }

    /**
     * Stops serving; the host names point at a closed port until another stand-in starts.
     */
    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        if (path.equals("/live/api/v2/teacher_login.json")) {
            respond(exchange, 200, login(form).toString());
        } else if (path.startsWith("/live/v1/channelSetting/")) {
            respond(exchange, 200, updateAuth(path.substring("/live/v1/channelSetting/".length()), form).toString());
        } else if (path.startsWith("/live/v1/channels/") && path.endsWith("/update")) {
            String channelId = path.substring("/live/v1/channels/".length(), path.length() - "/update".length());
            respond(exchange, 200, updateName(channelId, form).toString());
        } else if (path.equals("/front/listUsers")) {
            respond(exchange, 200, listUsers(query).toString());
        } else if (path.equals("/live/client/notify_stream2.json")) {
            respond(exchange, 200, notifyStream(form));
        } else if (path.equals("/") && exchange.getRequestHeaders().getFirst("WS_URL") != null) {
            String address = ngbPushUrl(exchange.getRequestHeaders().getFirst("WS_URL"));
            respond(exchange, address == null ? 503 : 200, address == null ? "" : address);
        } else {
            respond(exchange, 404, "");
        }
    }

    private JSONObject login(Map<String, String> form) throws JSONException {
        Channel channel = channels.get(String.valueOf(form.get("account")));
        String sign = Md5Utils.md5HexStrict("live.acmelive.example" + form.get("account") + form.get("passwd") + form.get("timestamp"));
        if (channel == null || !Md5Utils.md5HexStrict(channel.password).equals(form.get("passwd"))) {
            return new JSONObject().put("status", "error").put("msg", "帐号或密码错误");
        }
        if (!sign.equals(form.get("sign"))) {
            return new JSONObject().put("status", "error").put("msg", "签名错误");
        }
        String pushUrl = ingest.pushUrlPrefix();
        return new JSONObject().put("status", "ok")
                .put("liveScene", channel.liveScene)
                .put("stream", channel.stream)
                .put("isNgbEnabled", channel.ngb ? "Y" : "N")
                .put("ngbUrl", "rtmp://ngb.edge.invalid/live/")
                .put("isUrlProtected", channel.suffix.isEmpty() ? "N" : "Y")
                .put("bakUrl", pushUrl)
                .put("suffix", channel.suffix)
                .put("url", pushUrl)
                .put("childRoomEnabled", channel.roomIds.isEmpty() ? "N" : "Y")
                .put("roomIds", channel.roomIds)
                .put("maxRate", channel.maxRate)
                .put("nickname", channel.nickname)
                .put("appId", "app-" + channel.account)
                .put("appSecret", channel.appSecret);
    }

    private JSONObject updateAuth(String channelId, Map<String, String> form) throws JSONException {
        Channel channel = channels.get(channelId);
        String authType = form.get("authType");
        String sign = Md5Utils.md5HexStrict(signSecret + "authType=" + authType + "channelId=" + channelId + signSecret).toUpperCase();
        if (channel == null || !sign.equals(form.get("sign"))) {
            return new JSONObject().put("status", "error");
        }
        channel.authType = authType;
        channel.authCode = form.containsKey("authCode") ? form.get("authCode") : "";
        channel.price = form.containsKey("price") ? Double.parseDouble(form.get("price")) : 0;
        return new JSONObject().put("status", "success");
    }

    private JSONObject updateName(String channelId, Map<String, String> form) throws JSONException {
        Channel channel = channels.get(channelId);
        String sign = Md5Utils.md5HexStrict(signSecret + "channelId=" + channelId + "name=" + form.get("name") + signSecret).toUpperCase();
        if (channel == null || !sign.equals(form.get("sign"))) {
            return new JSONObject().put("status", "error");
        }
        channel.name = form.get("name");
        return new JSONObject().put("status", "success");
    }

    private JSONObject listUsers(Map<String, String> query) throws JSONException {
        List<JSONObject> users = roomUsers(String.valueOf(query.get("roomId")));
        int page = Integer.parseInt(query.get("page"));
        int len = Integer.parseInt(query.get("len"));
        JSONArray userlist = new JSONArray();
        synchronized (users) {
            for (int i = (page - 1) * len; i >= 0 && i < users.size() && i < page * len; i++) {
                userlist.put(users.get(i));
            }
            return new JSONObject().put("userlist", userlist).put("count", users.size());
        }
    }

    /**
     * A session id made from the channel, stream and timestamp sent, or "0" when refused.
     */
    private String notifyStream(Map<String, String> form) {
        String number = String.valueOf(form.get("number"));
        String sign = Md5Utils.md5HexStrict("live.stream-host.example" + number + form.get("timestamp"));
        for (Channel channel : channels.values()) {
            boolean known = channel.account.equals(number) || Arrays.asList(channel.roomIds.split(",")).contains(number);
            if (known && channel.stream.equals(form.get("stream")) && sign.equals(form.get("sign"))) {
                return Md5Utils.md5HexStrict(number + channel.stream + form.get("timestamp")).substring(0, 16);
            }
        }
        return "0";
    }

    /**
     * The ingest address for the stream of the WS_URL, or null when the edge is down.
     */
    private String ngbPushUrl(String wsUrl) {
        if (!ngbEdgeUp) {
            return null;
        }
        return ingest.pushUrlPrefix() + wsUrl.substring(wsUrl.lastIndexOf('/') + 1);
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * Sends the live service's host names to the stand-in's port as plain HTTP. Installed once
     * for the JVM; the port is read from a system property at each request, so every copy of this
     * class (one a class loader) shares it.
     */
    static class HostRedirect implements URLStreamHandlerFactory {
        private static boolean installed;
        private final URL httpContext;
        private final URL httpsContext;

        private HostRedirect() throws IOException {
            // made before the factory is set, so these keep the JVM's own handlers
            httpContext = new URL("http://localhost/");
            httpsContext = new URL("https://localhost/");
        }

        static synchronized void install() throws IOException {
            if (installed) {
                return;
            }
            try {
                // Once set, every java.net.URL for http or https made afterwards in this JVM gets
                // its handler from this factory, unlike the default handlers, which connect to the
                // host named. Clients that open their own sockets instead of going through URL are
                // not affected.
                URL.setURLStreamHandlerFactory(new HostRedirect());
            } catch (Error alreadySet) {
                // another class loader's copy installed it; it reads the same property
            }
            installed = true;
        }

        @Override
        public URLStreamHandler createURLStreamHandler(final String protocol) {
            if (!protocol.equals("http") && !protocol.equals("https")) {
                return null;
            }
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return redirect(url).openConnection();
                }

                @Override
                protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                    return redirect(url).openConnection(proxy);
                }

                private URL redirect(URL url) throws IOException {
                    String port = System.getProperty(PORT_PROPERTY);
                    if (port != null && HOSTS.contains(url.getHost())) {
                        // The listed hosts become plain HTTP on the loopback port, keeping the
                        // path and query from getFile but dropping any fragment. The httpContext
                        // handler makes this URL connect without passing through the factory
                        // again.
                        return new URL(httpContext, "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + url.getFile());
                    }
                    // For any other host the spec's protocol matches the chosen context, so the
                    // rebuilt URL takes that context's JVM handler and connects to the host it
                    // names, as it would without the factory.
                    return new URL(protocol.equals("http") ? httpContext : httpsContext, url.toExternalForm());
                }
            };
        }
    }
}
