package com.mivorio.dev453956.app961101;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics of a Shoutcast live stream from its server's status page, /7.html, whose
 * body is one line: current listeners, online flag, peak, maximum, unique listeners, bit rate and
 * the song title. StreamInfo.empty() when the page cannot be read.
 */
public class FileMetadataTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * A live stream's statistics as the track-info pieces take them: the info, or the stream's
     * address with an error code (-1 and -3: the status page gave nothing to show).
     */
    public interface ResolveListener {
        void onResolved(StreamInfo info);

        void onResolveError(String url, int code);
    }

    public FileMetadataTask(final Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(final String... uris) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // Shoutcast servers send the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            final StringBuilder page = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    page.append(line);
                }
            }
            finally {
                connection.disconnect();
            }
            final String[] values = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (values.length < 7) {
                return StreamInfo.empty();
            }
            final StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.online = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            info.songTitle = values[6].trim();
            return info;
        }
        catch (final IOException | NumberFormatException e) {
            return StreamInfo.empty();
        }
    }
}
