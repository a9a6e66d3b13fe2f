/*
 * Fetches and parses a stream server's status page off the main thread and then passes the result,
 * null included, to the listener through deliver. doInBackground builds the page URL from the
 * stream URL's protocol, host and port, and reads the body with a length cap in the charset named
 * by Content-Type. It then hands the text to parse. Every failure along the way becomes a null
 * result rather than an exception. parse is static and package-visible, so page text can be fed to
 * it directly.
 */
package com.selvario.kou.dunia_batma;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Looks up a live stream's status on its SHOUTCAST-style server: the page /7.html on the
 * stream's host and port holds seven comma-separated values, current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate and song title (the title may hold
 * commas). The listener gets the values, or null when the server gave no such page (HTTP error,
 * unparsable page, I/O error or timeout).
 */
public class ShoutcastMetadataTask extends MetadataTask<String, TrackMetadata> {
    /**
     * Used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT_MILLIS = 5000;
    /** The page is a few hundred bytes; a longer answer is the stream itself or no status page. */
    private static final int MAX_PAGE_CHARS = 8192;
    /** These servers answer other user agents with the stream instead of the page. */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

    public ShoutcastMetadataTask(MetadataTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Only the first URL is used; no argument, or a null first one, returns null before any
        // network access.
        String streamUrl = (urls != null && urls.length > 0) ? urls[0] : null;
        if (streamUrl == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Any final status other than 200 counts as no status page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // read returns null for an over-long body, which skips parsing.
            String text = read(connection.getInputStream(), charsetOf(connection.getContentType()));
            return (text != null) ? parse(text) : null;
        } catch (IOException | RuntimeException e) {
            // No such server, or not an HTTP URL.
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, early returns and caught exceptions included.
                connection.disconnect();
            }
        }
    }

    @Override
    void deliver(TrackMetadata metadata) {
        listener.onMetadata(metadata);
    }

    /** The page's values, or null when it does not hold seven values with six numbers first. */
    static TrackMetadata parse(String html) {
        // Tags are stripped first, so "<body>3,1,10,50,2,128,Artist - Song, Live</body>" yields
        // seven values with "Artist - Song, Live" last; the limit of 7 keeps commas inside the
        // title. Fewer than six commas gives fewer than seven values.
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        // The six counts keep page order, which is also the constructor's argument order.
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // A single non-numeric count, such as an empty value from ",,", rejects the whole
                // page.
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                values[6].trim());
    }

    /** The text, or null when it is longer than a status page. */
    private static String read(InputStream in, Charset charset) throws IOException {
        Reader reader = new InputStreamReader(in, charset);
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
                // Checked after each appended chunk, so reading stops at most 1024 chars past the
                // cap rather than following an endless stream.
                if (text.length() > MAX_PAGE_CHARS) {
                    return null;
                }
            }
            return text.toString();
        } finally {
            reader.close();
        }
    }

    /** The charset a Content-Type names, else UTF-8. */
    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            // Parameter names match case-insensitively, e.g. text/html; Charset="ISO-8859-1" gives
            // ISO-8859-1 once the quotes are dropped.
            for (String parameter : contentType.split(";")) {
                String p = parameter.trim();
                if (p.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                    try {
                        return Charset.forName(p.substring(8).replace("\"", "").trim());
                    } catch (RuntimeException e) {
                        // An unknown or malformed charset name ends the search and falls back to
                        // UTF-8 instead of failing the page.
                        break;
                    }
                }
            }
        }
        return Charset.forName("UTF-8");
    }
}
