package com.mivorio.dev378700.app447192;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for a Shoutcast-style live stream, served by the media server stand-in on this machine.
 * /stream plays silent MP3 frames at the stream's bitrate, in real time, for at most a set time,
 * and counts its listeners while they are connected. /7.html is the server's status page:
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle"
 * inside its body, computed from the stream's own state.
 * Settings (system properties): live.stream.bitrate (kbit/s, one of the MPEG-1 Layer III rates,
 * default 128), live.stream.max.listeners (default 32), live.stream.seconds (longest play of one
 * listener, default 3600), live.stream.song (the song title the page reports, default
 * "Morning Tide - Harbour Lights").
 */
public final class LiveStream {
    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    private final int bitrate = Integer.getInteger("live.stream.bitrate", 128);
    private final int maxListeners = Integer.getInteger("live.stream.max.listeners", 32);
    private final int seconds = Integer.getInteger("live.stream.seconds", 3600);
    private final String song = System.getProperty("live.stream.song", "Morning Tide - Harbour Lights");
    private final Set<InetAddress> listenerAddresses = new HashSet<>();
    private int listeners;
    private int peakListeners;

    private LiveStream() {
    }

    /** Adds /stream and /7.html to the server. */
    public static void register(HttpServer server) {
        final LiveStream stream = new LiveStream();
        server.createContext("/stream", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) {
                // Each listener plays on its own thread, so a long play holds none of the server's.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        stream.play(exchange);
                    }
                }, "LiveStream listener").start();
            }
        });
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = stream.statusPage().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page);
                }
            }
        });
    }

    private synchronized String statusPage() {
        return "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + listeners + ",1," + peakListeners + "," + maxListeners + "," + listenerAddresses.size() + ","
                + bitrate + "," + song + "</body></html>";
    }

    private void play(HttpExchange exchange) {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            byte[] frame = silentFrame();
            // An MPEG-1 Layer III frame holds 1152 samples at 44.1 kHz.
            long frames = seconds * 44100L / 1152;
            long start = System.currentTimeMillis();
            for (long i = 0; i < frames; i++) {
                out.write(frame);
                out.flush();
                long due = start + (i + 1) * 1152 * 1000 / 44100;
                long wait = due - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                listeners--;
            }
            exchange.close();
        }
    }

    /** One frame of silence: the header, then zeros (empty side info and no audio data). */
    private byte[] silentFrame() {
        int index = 0;
        while (BITRATES[index] != bitrate) {
            index++;
        }
        byte[] frame = new byte[144 * bitrate * 1000 / 44100];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (index << 4);
        frame[3] = (byte) 0xC0;
        return frame;
    }
}
