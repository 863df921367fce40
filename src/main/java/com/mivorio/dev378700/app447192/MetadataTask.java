package com.mivorio.dev378700.app447192;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page (/7.html at the server root) of a Shoutcast-style live stream and parses
 * its comma list "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,
 * bitrate,songTitle". A failed fetch reports its status code with the page, then a null result.
 */
public class MetadataTask extends TrackInfoTask<String, ShoutcastInfo> {

    /**
     * Results arrive on the main thread.
     */
    public interface ItemCallback {
        void onShoutcastInfo(ShoutcastInfo shoutcastInfo);

        void onStatus(String html, int status);
    }

    /** The page is not a status page. */
    public static final int NOT_A_STATUS_PAGE = -1;
    /** The server could not be reached or read; no page. */
    public static final int CONNECTION_FAILED = -2;
    /** The server answered with an HTTP error; its error page is given. */
    public static final int HTTP_ERROR = -3;

    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ItemCallback callback;
    private String html;
    private int status;

    public MetadataTask(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // Shoutcast servers answer the status page only to browsers, others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                status = HTTP_ERROR;
                html = read(connection.getErrorStream());
                return null;
            }
            html = read(connection.getInputStream());
            ShoutcastInfo info = parse(html);
            if (info == null) {
                status = NOT_A_STATUS_PAGE;
            }
            return info;
        } catch (IOException e) {
            e.printStackTrace();
            status = CONNECTION_FAILED;
            html = null;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            callback.onStatus(html, status);
        }
        callback.onShoutcastInfo(info);
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The seven values inside <body>; the song title may itself hold commas. Null for any other page.
     */
    private static ShoutcastInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        String[] values = body.group(1).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
