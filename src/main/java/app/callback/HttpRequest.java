/*
 * Runs one blocking HTTP GET or POST, optionally through an HTTP proxy, retries failed connects
 * and reads, and returns either the response body or a marker string describing the failure.
 * Callers get an instance from the static factories, which all end in newProxiedRequest, then call
 * execute, executeWithBody or executeToStream. Those calls store the body and sink, run
 * connectAndRespond to open the connection and require status 200, then run readResponse to drain
 * the body. Failures are recorded in the error fields instead of thrown, and resolveErrorMessage
 * picks which one to return. The cancelled flag can be set from another thread and is checked
 * between steps, and the read loop shares the instance lock with the executor shutdown in
 * cancelAndShutdown.
 */
package app.callback;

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
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ReadableByteChannel;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * http 请求工具类
 */

public class HttpRequest {
    private static final String TAG = HttpRequest.class.getSimpleName();
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 8000;
    private static final String METHOD_POST = "POST";
    private static final String METHOD_GET = "GET";
    private static final int BUFFER_SIZE = 1024;
    /**
     * Counts retries after the first attempt, each preceded by a RETRY_DELAY_MS sleep, so the
     * default allows 6 connects and up to 15 s of sleeping on top of timeouts.
     */
    private static final int DEFAULT_RETRY_COUNT = 5;
    private static final int RETRY_DELAY_MS = 3000;

    public static final String DATA_ERROR = "数据异常";
    public static final String NETWORK_ERROR = "网络异常";
    public static final String RESPONSE_CODE_PREFIX = "response code is ";
    /**
     * Callers match these markers with equals or startsWith in the isXxxError helpers, so changing
     * their text changes what those helpers recognise.
     */
    public static final String REQUEST_TIMEOUT = "request timeout";
    public static final String REQUEST_INTERRUPT = "request interrupt";

    /**
     * Set only after a complete successful read; resolveErrorMessage prefers it over every error
     * field except cancellation.
     */
    private String responseData;
    private String timeoutError;
    private String responseCodeError;
    private String interruptError;

    private String url;
    private String method;
    /**
     * Zero means a single attempt with no retry.
     */
    private int maxRetries;
    private boolean jsonBody;
    /**
     * When neither a body nor an error marker is set, resolveErrorMessage returns null if this is
     * true and an empty string otherwise.
     */
    private boolean returnNullOnError;
    private String requestBody;
    /**
     * Optional sink that gets a copy of the body on success; readResponse closes it in its finally
     * block on every path.
     */
    private OutputStream outputStream;

    private String proxyHost;
    /**
     * -1 means no proxy; openConnection uses a proxy only when the host is non-null and the port
     * is not -1.
     */
    private int proxyPort = -1;

    private PlayerEventCallback retryListener;

    private boolean cancelled;

    private HttpURLConnection connection;

    /**
     * One counter shared by connect retries and read retries, so both draw on the same maxRetries
     * budget.
     */
    private long retryCount;

    private HttpRequest(String url, String method, int maxRetries, boolean jsonBody, boolean returnNullOnError,
                        String proxyHost, int proxyPort) {
        this.url = url;
        this.method = method;
        this.maxRetries = maxRetries;
        this.jsonBody = jsonBody;
        this.returnNullOnError = returnNullOnError;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    /**
     * Passes the number of the retry about to run, so the first retry reports 1.
     */
    private void notifyRetryListener() {
        if (retryListener != null) {
            retryListener.onUpdate(retryCount);
        }
    }

    public static boolean isInterruptError(String responseData) {
        return responseData == null ? false : responseData.equals(REQUEST_INTERRUPT);
    }

    public static boolean isTimeoutError(String responseData) {
        return responseData == null ? false : responseData.equals(REQUEST_TIMEOUT);
    }

    /**
     * Matches any status marker, for example "response code is 404".
     */
    public static boolean isResponseCodeError(String responseData) {
        return responseData == null ? false : responseData.startsWith(RESPONSE_CODE_PREFIX);
    }

    public static HttpRequest get(String url) {
        return newRequest(url, METHOD_GET);
    }

    /**
     * Stores a fresh connection in the connection field and returns it; on IOException it only
     * logs, and the field keeps whatever it held at that point, which is null after a disconnect.
     */
    private HttpURLConnection openConnection() {
        try {
            Proxy proxy = null;
            if (proxyHost != null && proxyPort != -1) {
                // proxyHost is a numeric address or a host name; one that can't be resolved fails
                // with an IOException that is only logged.
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getByName(proxyHost), proxyPort));
            }
            // The prefix test ignores case; if the TLS context cannot be built or installed, the
            // same URL is opened again with the platform's default socket factory.
            if (url.toLowerCase().startsWith("https")) {
                try {
                    HttpsURLConnection httpsURLConnection = (HttpsURLConnection) (proxy == null ? new URL(url).openConnection()
                            : new URL(url).openConnection(proxy));
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    // Null key and trust managers make the context use the default managers.
                    sslContext.init(null, null, new SecureRandom());
                    httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    connection = httpsURLConnection;
                } catch (Exception e) {
                    Log.d(TAG, "setConnectInfo1:" + stackTraceToString(e));
                    connection = (HttpURLConnection) (proxy == null ? new URL(url).openConnection()
                            : new URL(url).openConnection(proxy));
                }
            } else {
                connection = (HttpURLConnection) (proxy == null ? new URL(url).openConnection()
                        : new URL(url).openConnection(proxy));
            }

            // Any method other than POST, in any case, is sent as GET; for example "post" gives
            // POST and "PUT" gives GET.
            if (method.toUpperCase(Locale.getDefault()).equals(METHOD_POST)) {
                connection.setRequestMethod(METHOD_POST);
                // Output must be enabled so connectAndRespond can write the body through
                // getOutputStream.
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                if (jsonBody) {
                    connection.addRequestProperty("Content-Type", "application/json");
                }
            } else {
                connection.setRequestMethod(METHOD_GET);
            }

            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
        } catch (IOException e) {
            Log.d(TAG, "setConnectInfo2:" + stackTraceToString(e));
        }
        return connection;
    }

    public void setRetryListener(PlayerEventCallback retryListener) {
        this.retryListener = retryListener;
    }

    public static HttpRequest newRequest(String url, String method) {
        return newRequestWithRetries(url, method, DEFAULT_RETRY_COUNT);
    }

    /**
     * Opens the connection, sends the body and requires HTTP 200, leaving the connection open for
     * readResponse. On an IOException it sleeps and calls itself, so each retry is a nested call.
     */
    private void connectAndRespond() {
        openConnection();
        // A failed open leaves no connection; readResponse then goes straight to
        // resolveErrorMessage.
        if (connection == null) {
            return;
        }
        PrintWriter out = null;
        try {
            // A cancel seen before any data is sent drops the connection and records the interrupt
            // marker.
            if (cancelled) {
                disconnect();
                interruptError = REQUEST_INTERRUPT;
                return;
            }
            if (!TextUtils.isEmpty(requestBody)) {
                // PrintWriter on a raw stream encodes with the platform default charset.
                out = new PrintWriter(connection.getOutputStream());
                out.print(requestBody);
                out.flush();
            }
            // Any status other than 200, including other 2xx codes, ends the request with a marker
            // such as "response code is 500" and is not retried.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                disconnect();
                responseCodeError = RESPONSE_CODE_PREFIX + responseCode;
                return;
            }
        } catch (SecurityException e) {
            // A SecurityException drops the connection and records no marker, so the result falls
            // to the null-or-empty default.
            disconnect();
        } catch (IOException e) {
            disconnect();

            if (cancelled) {
                interruptError = REQUEST_INTERRUPT;
                return;
            }

            // With maxRetries 5, retries happen while retryCount is 0 through 4; at 5 it gives up.
            // Only a timeout leaves a marker; other IO failures yield the null-or-empty default.
            if (retryCount + 1 > maxRetries) {
                Log.d(TAG, "connectAndResponse1:" + stackTraceToString(e));
                if (e instanceof SocketTimeoutException) {
                    timeoutError = REQUEST_TIMEOUT;
                }
                return;
            }

            try {
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException e1) {
                // An interrupt during the wait, such as one from shutdownNow, ends the request as
                // interrupted.
                interruptError = REQUEST_INTERRUPT;
                return;
            }

            retryCount += 1;

            if (retryCount > maxRetries) {
                Log.d(TAG, "connectAndResponse2:" + stackTraceToString(e));
                if (e instanceof SocketTimeoutException) {
                    timeoutError = REQUEST_TIMEOUT;
                }
                return;
            }
            notifyRetryListener();
            connectAndRespond();
        } finally {
            // Closing the writer also closes the connection's request stream; each nested retry
            // closes its own writer.
            closeQuietly(out);
        }
    }

    private void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Precedence is cancellation, then a successful body, then interrupt, status code and timeout.
     * For example, a timeout followed by a cancel yields REQUEST_INTERRUPT.
     */
    private String resolveErrorMessage() {
        if (cancelled) {
            return REQUEST_INTERRUPT;
        }
        if (responseData != null) {
            return responseData;
        }
        if (interruptError != null) {
            return interruptError;
        }
        if (responseCodeError != null) {
            return responseCodeError;
        }
        if (timeoutError != null) {
            return timeoutError;
        }
        return returnNullOnError ? null : "";
    }

    /**
     * Buffers the whole body in memory in 1024-byte chunks and checks cancelled between chunks. On
     * an IOException it reconnects and calls itself, sharing retryCount with connectAndRespond;
     * the finally block always disconnects and closes the channel and the sink.
     */
    private String readResponse() {
        if (connection == null) {
            return resolveErrorMessage();
        }
        ReadableByteChannel inputChannel = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            inputChannel = Channels.newChannel(connection.getInputStream());
            byteArrayOutputStream = new ByteArrayOutputStream();
            ByteBuffer byteBuf = ByteBuffer.allocate(BUFFER_SIZE);
            int numRead;
            while (!cancelled) {
                // 与取消时关闭线程池互斥
                synchronized (HttpRequest.this) {
                    // An interrupt from shutdownNow can only land between chunks and surfaces at
                    // the next read as ClosedByInterruptException.
                    numRead = inputChannel.read(byteBuf);
                    if (numRead == -1) {
                        break;
                    }
                    ((Buffer) byteBuf).flip();
                    // After each clear the buffer's data starts at index 0, so the first numRead
                    // bytes of the backing array are exactly the chunk.
                    byteArrayOutputStream.write(byteBuf.array(), 0, numRead);
                    ((Buffer) byteBuf).clear();
                }
            }
            if (cancelled) {
                interruptError = REQUEST_INTERRUPT;
            } else {
                if (outputStream != null) {
                    byteArrayOutputStream.writeTo(outputStream);
                }
                // Decodes with the platform default charset.
                responseData = byteArrayOutputStream.toString();
                return responseData;
            }
        } catch (ClosedByInterruptException e) {
            interruptError = REQUEST_INTERRUPT;
        } catch (IOException e) {
            if (cancelled) {
                interruptError = REQUEST_INTERRUPT;
            } else if (retryCount + 1 > maxRetries) {
                Log.d(TAG, "readInputStreamData1:" + stackTraceToString(e));
                if (e instanceof SocketTimeoutException) {
                    timeoutError = REQUEST_TIMEOUT;
                }
            } else {
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                    retryCount += 1;
                    if (retryCount > maxRetries) {
                        Log.d(TAG, "readInputStreamData2:" + stackTraceToString(e));
                        if (e instanceof SocketTimeoutException) {
                            timeoutError = REQUEST_TIMEOUT;
                        }
                    } else {
                        notifyRetryListener();
                        connectAndRespond();
                        // The nested call's return value is dropped; a successful retry sets
                        // responseData, which resolveErrorMessage below then returns.
                        readResponse();
                    }
                } catch (InterruptedException e1) {
                    interruptError = REQUEST_INTERRUPT;
                }
            }
        } finally {
            disconnect();
            closeQuietly(inputChannel);
            closeQuietly(outputStream);
            closeQuietly(byteArrayOutputStream);
        }
        // Reached after cancellation, after any failure, and after a retry.
        return resolveErrorMessage();
    }

    public static HttpRequest newRequestWithRetries(String url, String method, int maxRetries) {
        return newRequestWithOptions(url, method, maxRetries, false, false);
    }

    /**
     * True for status-code and timeout markers only; interrupts and the null-or-empty default are
     * not retryable.
     */
    public static boolean isRetryableError(String responseData) {
        return responseData != null && (responseData.startsWith(RESPONSE_CODE_PREFIX) || responseData.equals(REQUEST_TIMEOUT));
    }

    public static HttpRequest newGetRequest(String url, boolean returnNullOnError) {
        return newRequestWithOptions(url, METHOD_GET, DEFAULT_RETRY_COUNT, false, returnNullOnError);
    }

    public static HttpRequest newRequestWithOptions(String url, String method, int maxRetries, boolean jsonBody, boolean returnNullOnError) {
        return newProxiedRequest(url, method, maxRetries, jsonBody, returnNullOnError, null, -1);
    }

    public static HttpRequest newProxiedRequest(String url, String method, int maxRetries, boolean jsonBody, boolean returnNullOnError,
                                                String proxyHost, int proxyPort) {
        return new HttpRequest(url, method, maxRetries, jsonBody, returnNullOnError, proxyHost, proxyPort);
    }

    public String execute() {
        return executeWithBody(null);
    }

    public String executeWithBody(String body) {
        return executeToStream(body, null);
    }

    /**
     * Blocks the calling thread for up to the connect and read timeouts plus any retry sleeps.
     */
    public String executeToStream(String body, OutputStream output) {
        requestBody = body;
        outputStream = output;
        connectAndRespond();
        return readResponse();
    }

    public void cancel(final ExecutorService executor) {
        cancelAndShutdown(executor, false);
    }

    /**
     * Sets the flag and drops the listener so no further retry updates arrive. With
     * waitForShutdown true, shutdownNow runs at once on the calling thread without the lock.
     * Otherwise a new thread takes the instance lock first, so the shutdown waits for the chunk
     * being read. With a null executor only the flag is set.
     */
    public void cancelAndShutdown(final ExecutorService executor, boolean waitForShutdown) {
        retryListener = null;
        cancelled = true;
        if (executor != null) {
            if (waitForShutdown) {
                executor.shutdownNow();
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (HttpRequest.this) {
                            executor.shutdownNow();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Errors while closing are ignored so cleanup of the other resources continues.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Renders a full stack trace into a string for the debug log.
     */
    private String stackTraceToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        try {
            throwable.printStackTrace(printWriter);
            return writer.toString();
        } finally {
            printWriter.close();
        }
    }
}
