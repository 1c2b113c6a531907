/*
 * Performs one blocking GET. It checks the status and the content type, reports the size, and then
 * copies the body to the file in full buffers, asking the listener after each one whether to stop.
 * The complete flag is set only when the copy loop ends normally, and the finally block uses it to
 * decide whether the file is kept.
 */
package com.ixlerel.dev6716.app753441;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file with an HTTP GET. A download that fails or is cancelled leaves no
 * file behind.
 */
final class HttpDownloader {

  interface Listener {
    /**
     * Called after each bufferful with the bytes read so far; true cancels the download.
     */
    boolean onProgress(long bytes);

    /**
     * The size that the server gives, or -1 when it gives none.
     */
    void setTotalBytes(long bytes);

    int getBufferSize();
  }

  private HttpDownloader() {
  }

  static void download(String fromUri, File file, String acceptHeader,
      Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
    boolean complete = false;
    try {
      if (acceptHeader != null) {
        connection.setRequestProperty("Accept", acceptHeader);
      }
      int status = connection.getResponseCode();
      // Any status other than 200 is an error, including the other 2xx codes.
      if (status != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + status + " for " + fromUri);
      }
      String contentType = connection.getContentType();
      // Only the part before the first semicolon counts, lower-cased. For example, a content type
      // of Audio/MPEG; charset=x is compared as audio/mpeg, and a missing header is compared as an
      // empty string.
      String mimeType = contentType == null ? ""
          : contentType.split(";")[0].trim().toLowerCase(Locale.US);
      if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
        throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
      }
      // getContentLength gives -1 when the server sends no length.
      listener.setTotalBytes(connection.getContentLength());
      // The buffer size must be positive, because the inner loop reads only while the buffer still
      // has room.
      byte[] buffer = new byte[listener.getBufferSize()];
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(file)) {
        long bytes = 0;
        int read = 0;
        while (read != -1) {
          int filled = 0;
          // Reads until the buffer is full or the stream ends, so onProgress sees whole buffers
          // except for the last one.
          while (filled < buffer.length
              && (read = in.read(buffer, filled, buffer.length - filled)) != -1) {
            filled += read;
          }
          out.write(buffer, 0, filled);
          bytes += filled;
          if (listener.onProgress(bytes)) {
            // Returning here skips complete = true, so the finally block deletes the partial file
            // after try-with-resources has closed both streams.
            return;
          }
        }
      }
      complete = true;
    } finally {
      connection.disconnect();
      if (!complete) {
        file.delete();
      }
    }
  }
}
