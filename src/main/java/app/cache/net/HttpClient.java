/*
 * A blocking HTTP GET/POST client built on HttpURLConnection, used once per request: create()
 * wraps a RequestBuilder and execute() runs connectAndRespond() and then readResponse() on the
 * calling thread. Every outcome is written into one shared HttpResponse through newResponse(), so
 * the caller gets whatever the last step stored. When an IOException occurs, the client sleeps and
 * retries by calling itself again, and retries in both stages draw on the same retryCount.
 * cancelTask() sets a flag that the read loops check, and it can shut down an executor while
 * holding the same monitor those loops take for each buffer read.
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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ReadableByteChannel;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * HTTP请求客户端
 * GET/POST请求
 * 支持超时和重试机制，参数设置
 * 支持HTTPS和代理
 * 返回封装后的内部数据对象
 * 内置的error已经封装了一系列错误码
 * 支持请求中断
 */
public class HttpClient {

    // region Error Constants

    public final static String ERROR_INVALID_PARAMS = "无效参数";
    public final static int CODE_INVALID_PARAMS = 1199;

    public final static String ERROR_PARSE = "数据解析异常";
    public final static int CODE_PARSE = 1200;

    public final static String MSG_RESPONSE_OK = "响应状态成功";
    public final static String MSG_RESPONSE_FAIL = "响应状态失败";
    public final static int CODE_RESPONSE_FAIL = 1299;

    public final static String MSG_CONNECT_FAIL = "打开连接失败";
    public final static int CODE_CONNECT_FAIL = 1201;

    public final static String MSG_NETWORK_ERROR = "网络异常";
    public final static int CODE_NETWORK_ERROR = 1202;

    public final static String MSG_TIMEOUT = "请求超时";
    public final static int CODE_TIMEOUT = 1203;

    public final static String MSG_INTERRUPTED = "请求中断";
    public final static int CODE_INTERRUPTED = 1204;

    public final static String MSG_INVALID_DATA = "无效数据";
    public final static int CODE_INVALID_DATA = 1205;

    // endregion

    // region Fields

    private static final String TAG = HttpClient.class.getSimpleName();

    /**
     * Set by cancelTask() and checked before sending and on each pass of the read loops, so a read
     * already under way finishes its current buffer before the request stops.
     */
    private boolean cancelled;
    /**
     * Counts the retries made so far for both the connect stage and the read stage; it is compared
     * against maxRetries and passed to the ProgressListener.
     */
    private long retryCount;
    private RequestBuilder request;
    /**
     * Null until openConnection() assigns it, and null again after disconnect(); readResponse()
     * treats null as "the connect stage already produced the result".
     */
    private HttpURLConnection connection;
    /**
     * A single instance is reused for the whole request, and each newResponse() call overwrites
     * its fields and returns it.
     */
    private HttpResponse response;

    // endregion

    // region Constructor

    private HttpClient(RequestBuilder request) {
        this.request = request;
        response = new HttpResponse();
        // Copied once here, so changing interruptOnCancel on the config later has no effect on
        // this response.
        response.isCallRequestInterrupt = this.request.config.interruptOnCancel;
    }

    // endregion

    // region Request Processing

    private void notifyProgress() {
        // Read fresh on each call, because cancelTask() clears the listener so that no progress is
        // reported after a cancel.
        ProgressListener listener = this.request.config.listener;
        if (listener != null) {
            listener.onProgress(retryCount);
        }
    }

    /**
     * Clearing the field makes repeated calls do nothing and tells readResponse() there is nothing
     * left to read.
     */
    private void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * A failure keeps canParse false and sets contentLength to 0, so isUsable() is true only if
     * the stored code happens to be 200.
     */
    public HttpResponse newFailureResponse(String data, int responseCode, Throwable throwable) {
        return newResponse(data, responseCode, throwable, false);
    }

    public HttpResponse newResponse(String data, int responseCode, Throwable throwable, boolean canParse) {
        return newResponse(data, responseCode, throwable, canParse, 0);
    }

    /**
     * Mutates the shared response; dataBytes is not touched here, so bytes from an earlier read
     * stay in place.
     */
    public HttpResponse newResponse(String data, int responseCode, Throwable throwable, boolean canParse, long contentLength) {
        response.data = data;
        response.responseCode = responseCode;
        response.error = throwable;
        response.canParse = canParse;
        response.contentLength = contentLength;
        return response;
    }

    /**
     * On an IOException it records a connect failure; if the exception happens before any
     * assignment, connection stays null and connectAndRespond() stops.
     */
    private void openConnection() {
        Proxy proxy = null;
        try {
            // handle proxy
            if (request.proxyHost != null && request.proxyPort != -1) {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getByName(request.proxyHost), request.proxyPort));
            }
            // handle https
            if (request.url.toLowerCase().startsWith("https")) {
                try {
                    HttpsURLConnection httpsConnection = (HttpsURLConnection) (proxy == null ? new URL(request.url).openConnection() : new URL(request.url).openConnection(proxy));
                    SSLContext sslcontext = SSLContext.getInstance("TLS");
                    // Passing null key and trust managers makes TLS use the platform defaults.
                    sslcontext.init(null, null, new SecureRandom());
                    httpsConnection.setSSLSocketFactory(sslcontext.getSocketFactory());
                    connection = httpsConnection;
                } catch (Exception e) {
                    Log.d(TAG, "openConnection1:" + stackTraceToString(e));
                    // If the cast or the TLS setup throws, a fresh connection to the same URL is
                    // opened without the custom socket factory.
                    connection = (HttpURLConnection) (proxy == null ? new URL(request.url).openConnection() : new URL(request.url).openConnection(proxy));
                }
            } else {
                connection = (HttpURLConnection) (proxy == null ? new URL(request.url).openConnection() : new URL(request.url).openConnection(proxy));
            }
            // Any method other than POST, such as "put", is sent as GET.
            if (request.method.toUpperCase(Locale.getDefault()).equals(RequestBuilder.METHOD_POST)) {
                connection.setRequestMethod(RequestBuilder.METHOD_POST);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                // The JSON Content-Type is only added for POST; because headers are added rather
                // than set, a caller-supplied Content-Type header would be sent as well.
                if (request.jsonBody) {
                    connection.addRequestProperty("Content-Type", "application/json");
                }
            } else {
                connection.setRequestMethod(RequestBuilder.METHOD_GET);
            }
            connection.setConnectTimeout(request.config.connectTimeout);
            connection.setReadTimeout(request.config.readTimeout);
            if (request.headers != null) {
                for (String key : request.headers.keySet()) {
                    String value = request.headers.get(key);
                    connection.addRequestProperty(key, value);
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "openConnection2:" + stackTraceToString(e));
            newFailureResponse(MSG_CONNECT_FAIL, CODE_CONNECT_FAIL, e);
        }
    }

    /**
     * A 200 response only records success and the length here, and the body is read later by
     * readResponse(); any other status reads the error body and keeps it only if it is a JSON
     * object.
     */
    private void connectAndRespond() {
        openConnection();
        // A null connection means openConnection() has already stored a connect failure.
        if (connection == null) return;
        PrintWriter printWriter = null;
        try {
            if (cancelled) {
                disconnect();
                newFailureResponse(MSG_INTERRUPTED, CODE_INTERRUPTED, null);
                return;
            }
            // An empty or null body skips the output stream, so nothing is written.
            if (!TextUtils.isEmpty(request.body)) {
                printWriter = new PrintWriter(connection.getOutputStream());
                printWriter.print(request.body);
                printWriter.flush();
            }

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String contentLength = connection.getHeaderField("Content-Length");
                // A missing Content-Length header is stored as -1; for example, a header value of
                // "2048" becomes 2048.
                newResponse(MSG_RESPONSE_OK, responseCode, null, false, Long.parseLong(TextUtils.isEmpty(contentLength) ? "-1" : contentLength));
            } else {
                ReadableByteChannel errorChannel = null;
                ByteArrayOutputStream output = null;
                try {
                    errorChannel = Channels.newChannel(connection.getErrorStream());
                    output = new ByteArrayOutputStream();
                    ByteBuffer buffer = ByteBuffer.allocate(request.config.bufferSize);
                    // Holding the client monitor for each read means cancelTask()'s helper thread
                    // can only call shutdownNow() between two buffer reads.
                    while (!cancelled) {
                        synchronized (HttpClient.this) {
                            int bytesRead = errorChannel.read(buffer);
                            if (bytesRead == -1) break;
                            buffer.flip();
                            // After clear(), the position starts at 0, so the bytes just read sit
                            // in array indices 0 to bytesRead.
                            output.write(buffer.array(), 0, bytesRead);
                            buffer.clear();
                        }
                    }
                    if (cancelled) {
                        disconnect();
                        newFailureResponse(MSG_INTERRUPTED, CODE_INTERRUPTED, null);
                        return;
                    }
                    // Decoded with the platform default charset.
                    String errdata = output.toString();
                    // the error body is only kept when it is valid JSON
                    new JSONObject(errdata);
                    disconnect();
                    // canParse=true makes isUsable() true despite the error status; connection is
                    // now null, so readResponse() returns this response unchanged.
                    newResponse(errdata, responseCode, null, true);
                    return;
                } catch (ClosedByInterruptException e) {
                    disconnect();
                    newFailureResponse(MSG_INTERRUPTED, CODE_INTERRUPTED, null);
                    return;
                } catch (Exception e) {
                } finally {
                    closeQuietly(errorChannel);
                    // The caller's sink is closed on this path as well, even though nothing was
                    // written to it.
                    closeQuietly(request.responseSink);
                    closeQuietly(output);
                }
                disconnect();

                // The stored code is the server's HTTP status, not CODE_RESPONSE_FAIL.
                newFailureResponse(MSG_RESPONSE_FAIL, responseCode, null);
            }
        } catch (SecurityException e) {
            // A SecurityException is not retried.
            Log.d(TAG, "connectAndResponse1:" + stackTraceToString(e));
            disconnect();
            newFailureResponse(MSG_NETWORK_ERROR, CODE_NETWORK_ERROR, e);
        } catch (IOException e) {
            disconnect();
            // Stored first, so it stays as the result when retries run out on an error that is not
            // a timeout.
            newFailureResponse(MSG_NETWORK_ERROR, CODE_NETWORK_ERROR, e);
            if (cancelled) {
                newFailureResponse(MSG_INTERRUPTED, CODE_INTERRUPTED, null);
                return;
            }
            // With maxRetries=1 and retryCount=0, the check 0+1>1 fails, so the client sleeps and
            // retries; on a second failure 1+1>1 holds and it stops, giving two attempts in total,
            // while maxRetries=0 allows no retry.
            if (retryCount + 1 > request.config.maxRetries) {
                Log.d(TAG, "connectAndResponse2:" + stackTraceToString(e));
                if (e instanceof SocketTimeoutException) {
                    newFailureResponse(MSG_TIMEOUT, CODE_TIMEOUT, e);
                }
                return;
            }
            try {
                // The sleep runs on the executing thread; an interrupt, such as one from
                // shutdownNow(), ends the request as interrupted.
                Thread.sleep(request.config.retryDelay);
            } catch (InterruptedException interruptedException) {
                newFailureResponse(MSG_INTERRUPTED, CODE_INTERRUPTED, null);
                return;
            }
            if (++retryCount > request.config.maxRetries) {
                Log.d(TAG, "connectAndResponse3:" + stackTraceToString(e));
                if (e instanceof SocketTimeoutException) {
                    newFailureResponse(MSG_TIMEOUT, CODE_TIMEOUT, e);
                }
                return;
            }
            notifyProgress();
            // The recursive call reopens the connection and overwrites the response; this
            // attempt's writer is closed in the finally block only after the nested call returns.
            connectAndRespond();
        } finally {
            closeQuietly(printWriter);
        }
    }

    /**
     * Reads the body only when connectAndRespond() left an open 200 connection; otherwise it
     * returns the stored response as it is.
     */
    private HttpResponse readResponse() {
        if (connection == null) {
            return response;
        }
        if (cancelled) {
            disconnect();
            return newFailureResponse(MSG_INTERRUPTED, CODE_INTERRUPTED, null);
        }
        ReadableByteChannel channel = null;
        ByteArrayOutputStream output = null;
        try {
            channel = Channels.newChannel(connection.getInputStream());
            output = new ByteArrayOutputStream();
            ByteBuffer buffer = ByteBuffer.allocate(request.config.bufferSize);
            while (!cancelled) {
                synchronized (HttpClient.this) {
                    int bytesRead = channel.read(buffer);
                    if (bytesRead == -1) break;
                    buffer.flip();
                    output.write(buffer.array(), 0, bytesRead);
                    buffer.clear();
                }
            }
            if (cancelled) {
                return newFailureResponse(MSG_INTERRUPTED, CODE_INTERRUPTED, null);
            }

            // The sink receives the whole body only after reading completes, and it is closed in
            // the finally block.
            if (request.responseSink != null) {
                output.writeTo(request.responseSink);
            }
            response.data = output.toString();
            // data is the default-charset text and dataBytes the raw bytes of the same body.
            response.dataBytes = output.toByteArray();
            // A 200 with an empty body is reported as CODE_INVALID_DATA, which isUsable() rejects.
            if (response.data.equals("")) {
                return newFailureResponse(MSG_INVALID_DATA, CODE_INVALID_DATA, null);
            }
            // The Content-Length header is read again here; it is -1 when absent.
            return newResponse(response.data, HttpURLConnection.HTTP_OK, null, false, Long.parseLong(TextUtils.isEmpty(connection.getHeaderField("Content-Length")) ? "-1" : connection.getHeaderField("Content-Length")));
        } catch (ClosedByInterruptException e) {
            return newFailureResponse(MSG_INTERRUPTED, CODE_INTERRUPTED, null);
        } catch (IOException e) {
            newFailureResponse(MSG_NETWORK_ERROR, CODE_NETWORK_ERROR, e);
            if (cancelled) {
                return newFailureResponse(MSG_INTERRUPTED, CODE_INTERRUPTED, null);
            }

            // When retries are used up, the request ends here, as a timeout or as the network error.
            if (retryCount + 1 > request.config.maxRetries) {
                Log.d(TAG, "readInputStreamData1:" + stackTraceToString(e));
                if (e instanceof SocketTimeoutException) {
                    return newFailureResponse(MSG_TIMEOUT, CODE_TIMEOUT, e);
                }
                return response;
            }

            try {
                Thread.sleep(request.config.retryDelay);
            } catch (InterruptedException interruptedException) {
                return newFailureResponse(MSG_INTERRUPTED, CODE_INTERRUPTED, null);
            }
            if (++retryCount > request.config.maxRetries) {
                Log.d(TAG, "readInputStreamData2:" + stackTraceToString(e));
                if (e instanceof SocketTimeoutException) {
                    return newFailureResponse(MSG_TIMEOUT, CODE_TIMEOUT, e);
                }
            }
            notifyProgress();
            // A retry repeats the connect stage and then this read, using the same retryCount
            // budget; the nested call's finally block does its own cleanup.
            connectAndRespond();
            return readResponse();
        } finally {
            // Runs on every path, so the connection is released whether the read succeeded, failed
            // or was retried.
            disconnect();
            closeQuietly(channel);
            closeQuietly(request.responseSink);
            closeQuietly(output);
        }
    }

    // endregion

    // region Public Methods

    public static HttpClient create(RequestBuilder requestBuilder) {
        return new HttpClient(requestBuilder);
    }

    /**
     * Blocks the calling thread for the whole request, including retry delays.
     */
    public HttpResponse execute() {
        connectAndRespond();
        return readResponse();
    }

    public void cancel(ExecutorService executor) {
        cancelTask(executor, false);
    }

    /**
     * 终止请求
     *
     * @param executor        要关闭的线程池，可为null
     * @param inCurrentThread 是否在当前线程中调用executor.shutdownNow()
     */
    public void cancelTask(final ExecutorService executor, boolean inCurrentThread) {
        // Clears the listener on the config object itself, so any other request sharing this
        // RequestConfig loses it too.
        request.config.listener = null;
        // Set before the shutdown so that the read loops stop even when shutdownNow() cannot
        // interrupt them.
        this.cancelled = true;
        if (executor != null) {
            if (inCurrentThread) {
                // shutdownNow() interrupts the workers: an interrupt during a channel read
                // surfaces as ClosedByInterruptException, and one during a retry sleep surfaces as
                // InterruptedException.
                executor.shutdownNow();
            } else {
                // The helper thread waits for the client monitor held during each buffer read, so
                // the caller does not block on a read in progress.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (HttpClient.this) {
                            executor.shutdownNow();
                        }
                    }
                }).start();
            }
        }
    }

    // endregion

    // region Helper Methods

    private void closeQuietly(Closeable closeable) {
        // Accepts null and swallows IOException, so cleanup in finally blocks cannot throw or mask
        // the result.
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    private String stackTraceToString(Throwable throwable) {
        PrintWriter printWriter = null;
        try {
            StringWriter stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
            return stringWriter.toString();
        } finally {
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }

    // endregion

    public static class HttpResponse {
        public String data;
        public byte[] dataBytes;
        public Throwable error;
        public int responseCode;
        public boolean canParse;
        public boolean isCallRequestInterrupt;
        public long contentLength;

        /**
         * True for a 200, or for an error status whose body parsed as JSON; a failure such as
         * CODE_INVALID_DATA with canParse=false returns false.
         */
        public boolean isUsable() {
            return responseCode == HttpURLConnection.HTTP_OK || canParse;
        }

        public String getData() {
            return data;
        }

        @Override
        public String toString() {
            // Prints the body twice, once as text and once as a byte array, so the output grows
            // with the response size.
            return "Data{" +
                    "data='" + data + '\'' +
                    ", dataArr=" + Arrays.toString(dataBytes) +
                    ", throwable=" + error +
                    ", contentLength=" + contentLength +
                    ", responseCode=" + responseCode +
                    ", canParse=" + canParse +
                    ", isCallRequestInterrupt=" + isCallRequestInterrupt +
                    '}';
        }
    }

    // region Inner Classes - Request Config

    public static class RequestConfig {
        /**
         * connectTimeout and readTimeout are milliseconds passed to HttpURLConnection; retryDelay
         * is the milliseconds slept before each retry; maxRetries is the number of attempts
         * allowed after the first.
         */
        public int connectTimeout = 8000;
        public int readTimeout = 8000;
        public int retryDelay = 3000;
        /**
         * Bytes read per loop pass; it must be above zero, because a zero-capacity buffer reads 0
         * each time and never reaches the -1 that ends the loop.
         */
        public int bufferSize = 1024;
        public int maxRetries = 1;
        public ProgressListener listener;
        public boolean interruptOnCancel;

        /**
         * Overwrites the field initialisers for retryDelay and maxRetries, while the timeouts and
         * buffer size keep their defaults.
         */
        private RequestConfig(int retryDelay, int maxRetries) {
            this.retryDelay = retryDelay;
            this.maxRetries = maxRetries;
        }

        /**
         * One retry with a 3000 ms delay.
         */
        public static RequestConfig createDefault() {
            return createWithRetries(1);
        }

        public static RequestConfig create(int retryDelay, int maxRetries) {
            return new RequestConfig(retryDelay, maxRetries);
        }

        public static RequestConfig createWithRetries(int maxRetries) {
            return create(3000, maxRetries);
        }

        public RequestConfig setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        public RequestConfig setRetryDelay(int retryDelay) {
            this.retryDelay = retryDelay;
            return this;
        }

        public RequestConfig setMaxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        public RequestConfig setTimeouts(int connectTimeout, int readTimeout) {
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
            return this;
        }

        public RequestConfig setListener(ProgressListener listener) {
            this.listener = listener;
            return this;
        }

        public RequestConfig setInterruptOnCancel(boolean interruptOnCancel) {
            this.interruptOnCancel = interruptOnCancel;
            return this;
        }
    }

    // endregion

    // region Inner Classes - Request Builder

    public static class RequestBuilder {
        /**
         * Compared against the upper-cased method name in openConnection().
         */
        private final static String METHOD_GET = "GET";
        private final static String METHOD_POST = "POST";
        private String url;
        private String method = METHOD_GET;
        private String body;
        private String proxyHost;
        /**
         * -1 means no proxy; see openConnection().
         */
        private int proxyPort = -1;
        private boolean jsonBody;
        /**
         * Receives a copy of a successful body and is closed by the client after either stage.
         */
        private OutputStream responseSink;
        private Map<String, String> headers;
        private RequestConfig config;

        private RequestBuilder(String url, String method) {
            this.url = url;
            // A null method keeps the GET default.
            if (method != null) this.method = method;
            this.config = RequestConfig.createDefault();
        }

        public static RequestBuilder create(String url, String method) {
            return new RequestBuilder(url, method);
        }

        public RequestBuilder setJsonBody(boolean jsonBody) {
            this.jsonBody = jsonBody;
            return this;
        }

        public RequestBuilder setProxy(String proxyHost, int proxyPort) {
            this.proxyHost = proxyHost;
            this.proxyPort = proxyPort;
            return this;
        }

        public RequestBuilder setBody(String body) {
            this.body = body;
            return this;
        }

        public RequestBuilder setConfig(RequestConfig config) {
            // A null config is ignored, so the default from the constructor stays.
            if (config != null) {
                this.config = config;
            }
            return this;
        }

        public RequestBuilder setResponseSink(OutputStream responseSink) {
            this.responseSink = responseSink;
            return this;
        }

        public RequestBuilder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }
    }

    /**
     * Called on the executing thread before each retry, with the count starting at 1.
     */
    public interface ProgressListener {
        void onProgress(long retryCount);
    }

    // endregion
}
