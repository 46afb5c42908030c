/*
 * Reads now-playing metadata for a radio stream on a background thread and hands each new,
 * non-repeated Metadata to a Callback. Each round of the worker loop first asks the stream's
 * server for the current song through status pages built from the stream's origin. If that gives
 * no artist and title, it opens the stream itself and asks for inline ICY metadata, which
 * IcyInputStream reports back through onMetadataReceived. Otherwise, or when the stream offers no
 * metadata, it polls the status pages until stopped. stop() sets a volatile flag, disconnects
 * whichever connection is current and interrupts the worker.
 */
package com.dortaria.universal.providers.radio.metadata;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamMetadataReader implements MetadataListener {
    private static final String TAG = StreamMetadataReader.class.getCanonicalName();

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 20000;
    private static final int RETRY_DELAY_MS = 15000;
    private static final int POLL_DELAY_MS = 20000;

    private static final String USER_AGENT = "Demo Station Android";

    private final String streamUrl;
    private final Callback callback;
    private final Thread worker;

    /**
     * Volatile because stop() runs on a caller's thread while the worker reads and writes these.
     */
    private volatile boolean stopped;
    private volatile HttpURLConnection currentConnection;

    /**
     * Last value passed to the callback, which publish compares against to drop repeats.
     */
    private Metadata lastMetadata;
    /**
     * Starts empty so onMetadataReceived can read its all-null fields before any stream headers
     * arrive; it is replaced on each successful stream connection.
     */
    private IcyHeader icyHeader = new IcyHeader();

    public StreamMetadataReader(String streamUrl, Callback callback) {
        this.streamUrl = streamUrl;
        this.callback = callback;
        this.worker = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "RadioMetadataReader");
    }

    public void start() {
        worker.start();
    }

    /**
     * Disconnecting the current connection cuts short a blocking network read, and the interrupt
     * ends a pending sleep; both loops then exit because stopped is checked first.
     */
    public void stop() {
        stopped = true;
        HttpURLConnection connection = currentConnection;
        if (connection != null) {
            connection.disconnect();
        }
        worker.interrupt();
    }

    private void readLoop() {
        while (!stopped) {
            try {
                Metadata metadata = fetchCurrentSongFromKnownEndpoints();
                if (metadata != null) {
                    publish(metadata);
                    // pollServerStatus does not return until stop(), so a source with full artist
                    // and title is polled for the rest of the reader's life.
                    if (metadata.hasArtistAndTitle()) {
                        pollServerStatus();
                    } else if (!listenForIcyMetadata()) {
                        pollServerStatus();
                    }

                } else if (!listenForIcyMetadata()) {
                    pollServerStatus();
                }
            } catch (IOException e) {
                Log.w(TAG, "Metadata reader connection failed", e);
            }

            sleep(RETRY_DELAY_MS);
        }
    }

    private boolean listenForIcyMetadata() throws IOException {
        HttpURLConnection connection = openConnection(streamUrl);
        // Exposed so stop() can disconnect it while the read loop below is blocked.
        currentConnection = connection;
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                return false;
            }

            icyHeader = new IcyHeader(connection);

            // icy-metaint is the audio byte count between metadata blocks; a missing or
            // non-numeric header becomes -1 through parseInt, so the caller falls back to polling.
            int metadataInterval = parseInt(connection.getHeaderField("icy-metaint"));
            if (metadataInterval <= 0) {
                return false;
            }

            BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
            IcyInputStream stream = new IcyInputStream(inputStream, metadataInterval, "UTF-8", this);
            byte[] buffer = new byte[4096];
            // Audio bytes are read and discarded only to drive the parser; true is returned when
            // the stream ends or stop() is called.
            while (!stopped && stream.read(buffer, 0, buffer.length) != -1) {
                // IcyInputStream emits metadata through onMetadataReceived.
            }
        } finally {
            currentConnection = null;
            connection.disconnect();
        }
        return true;
    }

    private void pollServerStatus() {
        while (!stopped) {
            Metadata metadata = fetchCurrentSongFromKnownEndpoints();
            if (metadata != null) {
                publish(metadata);
            }

            sleep(POLL_DELAY_MS);
        }
    }

    private Metadata fetchCurrentSongFromKnownEndpoints() {
        try {
            URL streamUrlObject = new URL(streamUrl);
            String origin = streamUrlObject.getProtocol() + "://" + streamUrlObject.getHost()
                    + (streamUrlObject.getPort() > -1 ? ":" + streamUrlObject.getPort() : "");

            // Tried in order: currentsong, then 7.html, then the status JSON; the first one that
            // yields metadata wins.
            Metadata metadata = fetchCurrentSong(origin + "/currentsong?sid=" + getLikelyShoutcastSid(streamUrlObject));
            if (metadata != null) {
                return metadata;
            }

            metadata = fetchShoutcast7Html(origin + "/7.html?sid=" + getLikelyShoutcastSid(streamUrlObject));
            if (metadata != null) {
                return metadata;
            }

            return fetchIcecastStatus(origin + "/status-json.xsl");
        } catch (Exception e) {
            Log.w(TAG, "Unable to poll stream status", e);
            return null;
        }
    }

    private Metadata fetchCurrentSong(String url) {
        String html = readText(url);
        if (TextUtils.isEmpty(html)) {
            return null;
        }

        String rawMetadata = stripHtml(html).trim();
        if (!TextUtils.isEmpty(rawMetadata)
                && !rawMetadata.toLowerCase(Locale.US).contains("resource requested")) {
            return Metadata.fromStreamTitle(rawMetadata, null, null, null, null, null, null);
        }

        return null;
    }

    private Metadata fetchShoutcast7Html(String url) {
        String html = readText(url);
        if (TextUtils.isEmpty(html)) {
            return null;
        }

        // The limit of 7 keeps any commas in the seventh field, so "1,1,10,100,5,128,Song, Remix"
        // gives parts[6] = "Song, Remix".
        String[] parts = stripHtml(html).split(",", 7);
        if (parts.length < 7) {
            return null;
        }

        String title = parts[6].trim();
        if (TextUtils.isEmpty(title)) {
            return null;
        }

        return Metadata.fromStreamTitle(title, null, null, null, null, null, null);
    }

    private Metadata fetchIcecastStatus(String url) {
        String json = readText(url);
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        // Only the first "title" string in the document is taken, whichever source it belongs to.
        String title = extractJsonString(json, "title");
        if (TextUtils.isEmpty(title)) {
            return null;
        }

        String artist = extractJsonString(json, "artist");
        if (!TextUtils.isEmpty(artist)) {
            return new Metadata(artist, title, null, null, null, null, null, null);
        }

        return Metadata.fromStreamTitle(title, null, null, null, null, null, null);
    }

    private String readText(String url) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url);
            // Registered so stop() can abort the request; finally clears it only if it still
            // refers to this connection.
            currentConnection = connection;

            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                return null;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            // The 65536-character cap is checked before each append, so the result can run past it
            // by up to one line.
            while ((line = reader.readLine()) != null && builder.length() < 65536) {
                builder.append(line).append('\n');
            }
            reader.close();
            return builder.toString();
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (currentConnection == connection) {
                currentConnection = null;
            }
        }
    }

    private HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("Icy-Metadata", "1");
        connection.setRequestProperty("User-Agent", USER_AGENT);
        // Identity encoding keeps the body uncompressed, and Icy-Metadata asks the server to
        // interleave metadata blocks into the audio.
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    private String getLikelyShoutcastSid(URL url) {
        String path = url.getPath();
        if (path == null) {
            return "1";
        }

        // For example, "//3/listen" becomes "3"; an empty or non-numeric first segment falls back
        // to "1".
        path = path.replaceFirst("^/+", "");
        int slash = path.indexOf('/');
        if (slash > -1) {
            path = path.substring(0, slash);
        }

        return path.matches("\\d+") ? path : "1";
    }

    /**
     * Called by IcyInputStream with raw fields; blank values become null through clean, and stream
     * details come from the headers of the latest connection.
     */
    @Override
    public void onMetadataReceived(String artist, String title, String album) {
        publish(new Metadata(
                clean(artist),
                clean(title),
                clean(album),
                icyHeader.channels,
                icyHeader.bitrate,
                icyHeader.station,
                icyHeader.genre,
                icyHeader.url));
    }

    private void publish(Metadata metadata) {
        // A title-only update is dropped when its title equals the previous title without its
        // artist, so a source without an artist does not replace richer data.
        if (metadata == null || TextUtils.isEmpty(metadata.getDisplayTitle())) {
            return;
        }

        if (lastMetadata != null) {
            if (metadata.getDisplayTitle().equals(lastMetadata.getDisplayTitle())) {
                return;
            }

            if (!metadata.hasArtist() && lastMetadata.hasArtist()) {
                String title = metadata.getTitleWithoutArtist();
                String previousTitle = lastMetadata.getTitleWithoutArtist();
                if (!TextUtils.isEmpty(title) && title.equals(previousTitle)) {
                    return;
                }
            }
        }

        lastMetadata = metadata;
        callback.onMetadataReceived(metadata);
    }

    /**
     * Returns -1 for empty or non-numeric input so callers treat the value as absent.
     */
    private int parseInt(String value) {
        if (TextUtils.isEmpty(value)) {
            return -1;
        }

        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private String stripHtml(String html) {
        // Tags become spaces, a few entities are decoded, and runs of whitespace collapse to one
        // space, leaving the text on a single line.
        return html.replaceAll("<[^>]+>", " ")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&")
                .replace("&quot;", "\"")
                .replace("&#039;", "'")
                .replaceAll("\\s+", " ");
    }

    private String unescapeJson(String value) {
        return value.replace("\\/", "/")
                .replace("\\\"", "\"")
                .replace("\\n", " ")
                .replace("\\r", " ")
                .replace("\\t", " ")
                .trim();
    }

    private String extractJsonString(String json, String key) {
        // Matches "key" : "value" while allowing backslash-escaped characters inside the value;
        // numeric, null or nested values are not matched and give null.
        String pattern = "\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"";
        Matcher matcher = Pattern.compile(pattern).matcher(json);
        if (matcher.find()) {
            return unescapeJson(matcher.group(1));
        }

        return null;
    }

    private String clean(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }

        return value.trim();
    }

    /**
     * Interruption is swallowed; the callers' loops notice stop() through the stopped flag.
     */
    private void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    public interface Callback {
        void onMetadataReceived(Metadata metadata);
    }

    /**
     * Holds the icy-* response header values from the most recent stream connection; every field
     * is null until one is made.
     */
    private static class IcyHeader {
        private String station;
        private String url;
        private String genre;
        private String channels;
        private String bitrate;

        private IcyHeader() {
        }

        private IcyHeader(HttpURLConnection connection) {
            this.station = connection.getHeaderField("icy-name");
            this.url = connection.getHeaderField("icy-url");
            this.genre = connection.getHeaderField("icy-genre");
            this.channels = connection.getHeaderField("icy-channels");
            this.bitrate = connection.getHeaderField("icy-br");
        }
    }
}
