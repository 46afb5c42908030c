package com.dortaria.universal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A radio server on loopback for tests. It answers as such servers do, in HTTP/1.0 and ended by
 * closing the connection: each of pages by its path, /stream through stream(), anything else 404.
 */
public class RadioServer {

    protected static final String NOT_FOUND = "HTTP/1.0 404 Not Found\r\n\r\n";

    public final Map<String, String> pages = new ConcurrentHashMap<>();
    private final ServerSocket socket;

    public RadioServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        answer(socket.accept());
                    }
                } catch (IOException closed) {
                    // stop() closed the socket.
                }
            }
        }).start();
    }

    public String streamUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
    }

    public void stop() throws IOException {
        socket.close();
    }

    /**
     * Writes the whole answer to a request for /stream, status line and headers included.
     */
    protected void stream(OutputStream out) throws Exception {
        out.write(NOT_FOUND.getBytes("UTF-8"));
    }

    private void answer(final Socket client) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                    String path = request.readLine().split(" ")[1].replaceFirst("\\?.*", "");
                    while (!request.readLine().isEmpty()) {
                        // Skips the request's headers.
                    }
                    OutputStream out = client.getOutputStream();
                    String page = pages.get(path);
                    if (path.equals("/stream")) {
                        stream(out);
                    } else if (page == null) {
                        out.write(NOT_FOUND.getBytes("UTF-8"));
                    } else {
                        out.write(("HTTP/1.0 200 OK\r\n\r\n" + page).getBytes("UTF-8"));
                    }
                    client.close();
                } catch (Exception e) {
                    // The client went away.
                }
            }
        }).start();
    }
}
