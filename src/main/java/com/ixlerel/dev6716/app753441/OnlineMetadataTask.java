/*
 * Fetches the status page in one background request, matches it against a single pattern and
 * copies the seven captured fields into a DownloadResult. Status messages reach the listener from
 * the background thread, while the final result is delivered on the main thread through
 * onPostExecute.
 */
package com.ixlerel.dev6716.app753441;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's statistics from the SHOUTcast-style status page /7.html of the stream's
 * server. While it reads, its listener hears of trouble: -3 with the page when the server refuses
 * it, -1 with the page when it is no status page, -2 with the message when the server cannot be
 * reached. It always ends with the statistics, empty when there are none.
 */
public class OnlineMetadataTask extends LoadTask<String, DownloadResult> {

    public interface DownloadListener {
        void onDownloadComplete(DownloadResult result);

        void onDownloadStatus(String response, int statusCode);
    }

    /* current listeners, status, peak, max, unique listeners, bitrate, song title */
    private static final Pattern STATUS = Pattern.compile(
            "<body>\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)\\s*</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final DownloadListener listener;

    public OnlineMetadataTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... streamUrls) {
        try {
            // The absolute path replaces the stream's own path, so a stream at any path is asked
            // for /7.html on that same host and port.
            final HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
            // SHOUTcast servers give the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                final boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                // On any other status the error stream is read instead. It may be null, and read
                // turns null into an empty page.
                final String page = read(ok ? connection.getInputStream() : connection.getErrorStream());
                final Matcher counts = STATUS.matcher(page);
                // A refused request and a page without the counts both end here with the empty
                // result, and the page text goes to the listener as the message.
                if (!ok || !counts.find()) {
                    listener.onDownloadStatus(page, ok ? -1 : -3);
                    return DownloadResult.empty();
                }
                // For example, a body of <body>5,1,9,100,7,128,Song</body> gives 5 current
                // listeners, online 1, peak 9, max 100, 7 unique listeners, 128 kbit/s and the
                // description Song.
                final DownloadResult result = new DownloadResult(counts.group(7));
                result.currentListeners = Integer.parseInt(counts.group(1));
                result.online = Integer.parseInt(counts.group(2));
                result.peakListeners = Integer.parseInt(counts.group(3));
                result.maxListeners = Integer.parseInt(counts.group(4));
                result.totalListeners = Integer.parseInt(counts.group(5));
                result.bitrate = Integer.parseInt(counts.group(6));
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // Malformed URLs, network errors and counts too large for an int all land here. A null
            // exception message is sent as the text null.
            listener.onDownloadStatus(String.valueOf(e.getMessage()), -2);
            return DownloadResult.empty();
        }
    }

    private static String read(InputStream in) {
        if (in == null) {
            return "";
        }
        // The start-of-input delimiter makes next return the whole stream at once.
        final Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        listener.onDownloadComplete(result);
    }
}
