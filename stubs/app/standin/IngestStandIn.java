/*
 * Accepts TCP connections on a loopback port the system picks and reads each one on its own daemon
 * thread. Unlike an RTMP server, it does no handshake, chunking or replies: it takes the stream
 * path from the second word of a first text line and discards every later byte. A stream counts as
 * ended once its socket closes from either side, including through dropAll or close.
 */
package app.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the RTMP ingest server: a TCP listener on loopback that takes the stand-in
 * sender's one-line publish header ("PUBLISH <path> ..."), records which stream arrived and when it
 * ended, and can drop the connections it holds.
 */
public class IngestStandIn {

    private final ServerSocket serverSocket;
    private final List<String> arrived = new ArrayList<>();
    private final List<String> ended = new ArrayList<>();
    private final Map<Socket, String> live = new ConcurrentHashMap<>();

    public IngestStandIn() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "IngestStandIn");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * The push address prefix of this ingest, such as "rtmp://127.0.0.1:40000/live/".
     */
    public String pushUrlPrefix() {
        return "rtmp://" + serverSocket.getInetAddress().getHostAddress() + ":" + serverSocket.getLocalPort() + "/live/";
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread reader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        receive(socket);
                    }
                }, "IngestStandIn-stream");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void receive(Socket socket) {
        String path = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String header = reader.readLine();
            if (header != null && header.startsWith("PUBLISH ")) {
                path = header.split(" ")[1];
                live.put(socket, path);
                record(arrived, path);
                while (reader.read() != -1) {
                    // media would follow; the stream lasts until the sender closes it
                }
            }
        } catch (IOException ignored) {
        } finally {
            live.remove(socket);
            closeQuietly(socket);
            if (path != null) {
                record(ended, path);
            }
        }
    }

    private synchronized void record(List<String> paths, String path) {
        paths.add(path);
        notifyAll();
    }

    /**
     * Waits until a stream with this path (such as "/live/stream1") has arrived.
     */
    public boolean awaitArrived(String path, long timeoutMs) throws InterruptedException {
        return await(arrived, path, timeoutMs);
    }

    /**
     * Waits until a stream with this path has ended.
     */
    public boolean awaitEnded(String path, long timeoutMs) throws InterruptedException {
        return await(ended, path, timeoutMs);
    }

    private synchronized boolean await(List<String> paths, String path, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!paths.contains(path)) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    public synchronized List<String> arrived() {
        return new ArrayList<>(arrived);
    }

    /**
     * Closes every stream being received, as a failing ingest would.
     */
    public void dropAll() {
        for (Socket socket : live.keySet()) {
            closeQuietly(socket);
        }
    }

    public void close() {
        closeQuietly(serverSocket);
        dropAll();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
