package com.mivorio.dev662530.app826005;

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
 * HTTP helpers for the downloader.
 */
public final class ConnectionHelper {
    public interface ProgressCallback {
        /**
         * Called with the bytes written so far; returning true stops the download.
         */
        boolean onProgress(long progressBytes);

        /**
         * How many bytes to write between two onProgress calls. Asked after setTotalBytes.
         */
        int getChunkSize();

        /**
         * The size the server announced, or 0 when unknown.
         */
        void setTotalBytes(long totalBytes);
    }

    private ConnectionHelper() {
    }

    /**
     * Opens a GET connection. HttpURLConnection follows redirects, and getInputStream throws on an
     * error status.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
            int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        connection.setInstanceFollowRedirects(true);
        if (accept != null && accept.length() > 0) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null && userAgent.length() > 0) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * True when the response's content type, without parameters, is one of the given types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : unacceptableTypes) {
            if (type != null && contentType.equals(type.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to the file, reporting progress every getChunkSize() bytes and at
     * the end. A stopped or failed download leaves no partial file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        long totalBytes = 0;
        String length = connection.getHeaderField("Content-Length");
        if (length != null) {
            try {
                totalBytes = Math.max(0, Long.parseLong(length.trim()));
            } catch (NumberFormatException e) {
                totalBytes = 0;
            }
        }
        callback.setTotalBytes(totalBytes);
        long chunkSize = Math.max(1, callback.getChunkSize());

        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long written = 0;
            long nextReport = chunkSize;
            boolean stopped = false;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                written += count;
                if (written >= nextReport) {
                    if (callback.onProgress(written)) {
                        stopped = true;
                        break;
                    }
                    nextReport = written + chunkSize;
                }
            }
            out.flush();
            complete = !stopped && !callback.onProgress(written);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    complete = false;
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Nothing more to read.
                }
            }
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
