package app.rtmp.push.sdk.media.stream.sender.rtmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import app.rtmp.push.sdk.media.stream.sender.Sender;

/**
 * Stand-in for the push media library's RTMP sender: no RTMP handshake and no media. start()
 * connects to the push URL's host and port (1935 when none) on its own thread and sends one line,
 * "PUBLISH <path> <width>x<height>@<fps> <bitrate>", so that an ingest can tell which stream
 * arrived; it then waits for the ingest to close the connection.
 */
public class RtmpSender implements Sender {

    private static final int DEFAULT_PORT = 1935;
    private static final int CONNECT_TIMEOUT_MS = 5000;

    public interface SenderListener {
        void onConnected();

        void onConnectFailed();

        void onClosed();

        void onPublishFailed();

        void onBitrateUp();

        void onBitrateDown();
    }

    private String pushUrl;
    private SenderListener listener;
    private int width;
    private int height;
    private int bitrate;
    private int fps;
    private volatile Socket socket;
    private volatile boolean stopped;

    /** No audio is sent. */
    public void configureAudio(int bufferSize, int sampleRate, int sampleSize, boolean stereo) {
    }

    public void configureVideo(int width, int height, int bitrate, int fps) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.fps = fps;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }

    public void setSenderListener(SenderListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                publish();
            }
        }, "RtmpSender").start();
    }

    private void publish() {
        InputStream in;
        try {
            URI uri = URI.create(pushUrl);
            String path = pushUrl.substring(pushUrl.indexOf('/', pushUrl.indexOf("://") + 3));
            Socket connection = new Socket();
            socket = connection;
            connection.connect(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? DEFAULT_PORT : uri.getPort()), CONNECT_TIMEOUT_MS);
            OutputStream out = connection.getOutputStream();
            out.write(("PUBLISH " + path + " " + width + "x" + height + "@" + fps + " " + bitrate + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            in = connection.getInputStream();
        } catch (Exception e) {
            close();
            if (listener != null) {
                listener.onConnectFailed();
            }
            return;
        }
        if (listener != null) {
            listener.onConnected();
        }
        try {
            while (in.read() != -1) {
                // the ingest sends nothing back; reading only tells when it closes
            }
        } catch (IOException ignored) {
        }
        close();
        if (listener != null) {
            if (stopped) {
                listener.onClosed();
            } else {
                listener.onPublishFailed();
            }
        }
    }

    @Override
    public void stop() {
        stopped = true;
        close();
    }

    private void close() {
        Socket connection = socket;
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }
}
