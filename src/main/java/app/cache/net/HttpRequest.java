/*
 * Performs a blocking HTTP GET or POST with HttpURLConnection and returns the response body as a
 * string. execute stores the body and an optional copy stream, sendRequest opens the connection,
 * writes the body and checks for 200, and readResponse drains the input. Both steps retry on
 * IOException and share one retryCount, so connection and read failures draw on the same budget.
 * Failures are not thrown to the caller: they return a "response code is N" text, an empty string,
 * or null when nullOnEmpty is set.
 */
package app.cache.net;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ReadableByteChannel;
import java.util.Locale;

public class HttpRequest {

    private static final String TAG = HttpRequest.class.getSimpleName();
    private static final String METHOD_POST = "POST";
    private static final String METHOD_GET = "GET";
    private static final String RESPONSE_CODE_PREFIX = "response code is ";
    private static final int DEFAULT_TIMEOUT_MS = 5000;
    private static final int CONNECT_TIMEOUT_MS = DEFAULT_TIMEOUT_MS;
    private static final int READ_TIMEOUT_MS = DEFAULT_TIMEOUT_MS;
    /**
     * Default retry budget for the create overloads that take no count; each retry after a
     * connection error first sleeps DEFAULT_TIMEOUT_MS.
     */
    private static final int MAX_RETRIES = 5;
    private static final int BUFFER_SIZE = 5 * 1024;

    private HttpURLConnection connection;
    private String url;
    private String method;
    private String body;
    /**
     * Holds the "response code is N" text from the last non-200 status and is preferred over the
     * empty fallback when a request fails.
     */
    private String responseText;
    /**
     * retries is the limit fixed at creation; retryCount counts retries used and is not reset
     * between execute calls.
     */
    private int retries;
    private int retryCount;
    private boolean jsonBody;
    private boolean nullOnEmpty;
    private OutputStream outputStream;

    private HttpRequest(String url, String method, int maxRetries, boolean jsonBody, boolean nullOnEmpty) {
        this.url = url;
        this.method = method;
        this.retries = maxRetries;
        this.jsonBody = jsonBody;
        this.nullOnEmpty = nullOnEmpty;
    }

    public static HttpRequest create(final String url, final String method) {
        return create(url, method, MAX_RETRIES);
    }

    public static HttpRequest create(final String url, final String method, int maxRetries) {
        return create(url, method, maxRetries, false, false);
    }

    /**
     * @param json true 则 Content-Type 为 application/json
     */
    public static HttpRequest create(final String url, final String method, boolean json) {
        return create(url, method, MAX_RETRIES, json, false);
    }

    /**
     * @param nullOnEmpty true 则请求失败时返回 null，否则返回空字符串
     */
    public static HttpRequest create(final String url, boolean nullOnEmpty) {
        return create(url, METHOD_GET, MAX_RETRIES, false, nullOnEmpty);
    }

    public static HttpRequest create(final String url, final String method, int maxRetries, boolean jsonBody, boolean nullOnEmpty) {
        return new HttpRequest(url, method, maxRetries, jsonBody, nullOnEmpty);
    }

    public static HttpRequest get(final String url) {
        return HttpRequest.create(url, METHOD_GET);
    }

    /**
     * Recognizes the failure text built in sendRequest; a real body that happens to start with the
     * same prefix also matches.
     */
    public static boolean isErrorResponse(String response) {
        if (response.startsWith(RESPONSE_CODE_PREFIX)) {
            return true;
        }
        return false;
    }

    private HttpURLConnection openConnection() {
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any method other than POST, compared case-insensitively, is sent as GET.
            if(method.toUpperCase(Locale.getDefault()).equals(METHOD_POST)) {
                connection.setRequestMethod(METHOD_POST);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                if (jsonBody) {
                    connection.setRequestProperty("Content-Type", "application/json");
                }
            } else {
                connection.setRequestMethod(METHOD_GET);
            }
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
        } catch (IOException e) {
            Log.w(TAG, "setConnectInfo:" + stackTraceToString(e));
        }
        return connection;
    }

    /**
     * 连接并写入请求的 body，然后检查响应码；连接出错时隔 5 秒重试
     */
    private boolean sendRequest() {
        openConnection();
        if (connection == null) {
            return false;
        }
        PrintWriter writer = null;
        try {
            // The output stream is requested only when there is a body, so a request with no body
            // never writes one.
            if (!TextUtils.isEmpty(body)) {
                writer = new PrintWriter(connection.getOutputStream());
                writer.print(body);
                writer.flush();
            }
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return true;
            }
            // A non-200 status is not retried; its text is kept for execute to return.
            responseText = RESPONSE_CODE_PREFIX + responseCode;
            connection.disconnect();

        } catch (IOException e) {
            // Example with retries 1: the first IOException sleeps 5 s, raises retryCount to 1 and
            // resends; a second one raises it to 2, which exceeds 1, so retrying ends.
            if (retries <= 0) {
                return false;
            }
            try {
                Thread.sleep(DEFAULT_TIMEOUT_MS);
            } catch (InterruptedException ex) {
                // An interrupt during the sleep pushes the count past the limit, so the increment
                // below ends retrying at once.
                retryCount = retries + 1;
            }
            retryCount++;
            if (retryCount > retries) {
                Log.w(TAG, "connectAndResponse:" + stackTraceToString(e));
                // Giving up clears connection and returns true, so execute still calls
                // readResponse, which takes its null-connection branch and returns the fallback.
                connection = null;
                return true;
            }
            sendRequest();
            return true;
        } finally {
            closeQuietly(writer);
        }

        return false;
    }

    private String readResponse() {
        if (connection == null) {
            return responseText != null ? responseText : (nullOnEmpty ? null : "");
        }
        ByteArrayOutputStream outputStream = null;
        ReadableByteChannel channel = null;
        try {
            channel = Channels.newChannel(connection.getInputStream());
            outputStream = new ByteArrayOutputStream();
            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
            int len;
            // Reads in 5 KiB chunks, copying only the len bytes just read from the buffer's
            // backing array.
            while ((len = channel.read(buffer)) != -1) {
                buffer.flip();
                outputStream.write(buffer.array(), 0, len);
                buffer.clear();
            }
            if (this.outputStream != null) {
                // The caller's stream gets the whole body only after it has been fully read.
                outputStream.writeTo(this.outputStream);
            }
            return outputStream.toString();
        } catch (ClosedByInterruptException e) {
            // An interrupted read returns the empty fallback, not responseText.
            return (nullOnEmpty ? null : "");
        } catch (IOException e) {
            // A read failure resends the whole request, then reads again, until the retries are used up.
            if (++retryCount > retries || !sendRequest()) {
                return responseText != null ? responseText : (nullOnEmpty ? null : "");
            }
            return readResponse();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            closeQuietly(channel);
            // The caller's stream is closed here, so it belongs to this request once it is passed
            // to execute.
            closeQuietly(this.outputStream);
            closeQuietly(outputStream);
        }
    }

    public String execute() {
        return execute(null);
    }

    public String execute(String body) {
        return execute(body, null);
    }

    /**
     * body and outputStream are replaced on each call; nullOnEmpty decides between null and ""
     * when there is nothing else to return.
     */
    public String execute(String body, OutputStream outputStream) {
        this.body = body;
        this.outputStream = outputStream;
        if (!sendRequest()) {
            return responseText != null ? responseText : (nullOnEmpty ? null : "");
        }
        return readResponse();
    }

    private void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    private String stackTraceToString(Throwable e) {
        PrintWriter printWriter = null;
        try {
            StringWriter sw = new StringWriter();
            printWriter = new PrintWriter(sw);
            e.printStackTrace(printWriter);
            return sw.toString();
        } finally {
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }
}
