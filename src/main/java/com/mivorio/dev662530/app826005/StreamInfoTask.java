/*
 * Fetches the /7.html status page from the host and port of the first given stream URI and joins
 * the body into one string. The numeric fields are parsed into a new StreamInfo. A missing URI, a
 * non-200 answer, any exception or a malformed line yields the shared StreamInfo.empty().
 */
package com.mivorio.dev662530.app826005;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's SHOUTcast server for its figures. The server's /7.html page holds one
 * comma-separated line: current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate and song title.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        if (uris == null || uris.length == 0 || uris[0] == null) {
            return StreamInfo.empty();
        }
        HttpURLConnection connection = null;
        try {
            Uri uri = Uri.parse(uris[0]);
            URL url = new URL(uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            // SHOUTcast answers 7.html only to browser user agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamInfo.empty();
            }
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator, so a line break inside the page adds
                    // nothing between fields.
                    body.append(line);
                }
            } finally {
                reader.close();
            }
            return parse(body.toString());
        } catch (Exception e) {
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static StreamInfo parse(String html) {
        // Tags are stripped first. The limit of 7 keeps commas inside the title, so
        // "<body>12,1,40,100,9,128,A, B</body>" gives a song title of "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // All six numbers are required, while the title is optional.
        if (fields.length < 6) {
            return StreamInfo.empty();
        }
        try {
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields.length > 6 ? fields[6].trim() : "";
            return info;
        } catch (NumberFormatException e) {
            // A single non-numeric field discards the whole line rather than keeping the figures
            // already parsed.
            return StreamInfo.empty();
        }
    }
}
