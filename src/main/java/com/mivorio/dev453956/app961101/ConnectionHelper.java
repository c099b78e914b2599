package com.mivorio.dev453956.app961101;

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
 * HTTP downloads for FileDownloader: open a connection, check its content type, stream the body
 * to a file.
 */
final class ConnectionHelper {

    /** Told of the transfer's progress; onProgress returning true stops the transfer. */
    interface TransferListener {
        /** Bytes between two onProgress calls. */
        int getChunkSize();

        boolean onProgress(long downloadedBytes);

        /** The announced length, -1 when unknown; called before any onProgress. */
        void setTotalBytes(long totalBytes);
    }

    private ConnectionHelper() {
    }

    /**
     * Connects with a GET request; an answer of 400 or above throws with its status line.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        int code = connection.getResponseCode();
        if (code >= 400) {
            String message = "HTTP " + code + " " + connection.getResponseMessage();
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }

    /** True when the answer's content type starts with one of the given types. */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        contentType = contentType.toLowerCase(Locale.US);
        for (String mimeType : mimeTypes) {
            if (contentType.startsWith(mimeType.toLowerCase(Locale.US)))
                return true;
        }
        return false;
    }

    /**
     * Writes the body to the file. A transfer that fails or is stopped leaves no file behind.
     */
    static void download(HttpURLConnection connection, File target, TransferListener listener) throws IOException {
        listener.setTotalBytes(connection.getContentLength());
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            long done = 0;
            long nextReport = listener.getChunkSize();
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                if (done >= nextReport) {
                    nextReport = done + listener.getChunkSize();
                    if (listener.onProgress(done))
                        return;
                }
            }
            complete = !listener.onProgress(done);
        } finally {
            connection.disconnect();
            if (out != null)
                out.close();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // the connection is closed already
                }
            }
            if (!complete)
                target.delete();
        }
    }
}
