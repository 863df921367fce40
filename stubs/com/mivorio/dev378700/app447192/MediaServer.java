package com.mivorio.dev378700.app447192;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the media server the app downloads and streams from; not part of the app.
 * A small HTTP server on this machine (127.0.0.1) that serves the files of a folder under
 * /files/<name>, with a content type by extension and 404 for a missing file, and the LiveStream
 * (/stream, /7.html). The port is the
 * system property media.server.port (default 8765), the folder the first argument (default
 * stubs/media). Other stand-ins add their own paths through getHttpServer().createContext.
 *
 *   java -cp target/classes -Dmedia.server.port=8765 com.mivorio.dev378700.app447192.MediaServer stubs/media
 */
public class MediaServer {

    public static final int DEFAULT_PORT = 8765;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File folder;

    private MediaServer(HttpServer server, ExecutorService executor, File folder) {
        this.server = server;
        this.executor = executor;
        this.folder = folder;
    }

    /** The port setting: system property media.server.port, else 8765. */
    public static int configuredPort() {
        return Integer.getInteger("media.server.port", DEFAULT_PORT);
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port (see getPort). */
    public static MediaServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService executor = Executors.newCachedThreadPool();
        MediaServer mediaServer = new MediaServer(server, executor, folder);
        server.createContext("/files/", mediaServer.new FileHandler());
        LiveStream.register(server);
        server.setExecutor(executor);
        server.start();
        return mediaServer;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public HttpServer getHttpServer() {
        return server;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address of a file of the folder, e.g. http://127.0.0.1:8765/files/tone.wav */
    public String fileUrl(String name) {
        return "http://127.0.0.1:" + getPort() + "/files/" + name;
    }

    public static String contentType(String name) {
        String lowerName = name.toLowerCase(Locale.US);
        if (lowerName.endsWith(".wav")) return "audio/wav";
        if (lowerName.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private class FileHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String name = exchange.getRequestURI().getPath().substring("/files/".length());
                File file = new File(folder, name);
                if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", contentType(name));
                exchange.sendResponseHeaders(200, file.length());
                try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            } finally {
                exchange.close();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/media");
        MediaServer server = start(configuredPort(), folder);
        System.out.println("Media server stand-in: http://127.0.0.1:" + server.getPort()
                + "/files/<name> serving " + folder.getAbsolutePath());
    }
}
