package com.mivorio.dev710560.app877001;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP download steps for FileDownloader: open the connection, check its content type, copy the
 * body to a file with progress reports.
 */
public class DownloadHelper {
    public interface ProgressCallback {
        /** Bytes to copy between two progress reports. */
        int getBufferSize();

        /** Returns true when the download is cancelled. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Connects to the url. An error status shows when the body is read (an IOException, e.g.
     * FileNotFoundException for 404).
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.connect();
        return connection;
    }

    /**
     * Compares the response's content type, without its parameters, with the given types.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        return unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase());
    }

    /**
     * Copies the response body to the file. A cancel stops the copy; the file is then deleted, as
     * it is when the copy fails.
     */
    public static void copyToFile(HttpURLConnection connection, File destFile, ProgressCallback callback) throws IOException {
        try {
            InputStream in = connection.getInputStream();
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int reportEvery = callback.getBufferSize();
            boolean done = false;
            OutputStream out = new FileOutputStream(destFile);
            try {
                byte[] buffer = new byte[8192];
                long copied = 0;
                long nextReport = reportEvery;
                boolean cancelled = false;
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    copied += count;
                    if (copied >= nextReport) {
                        nextReport += reportEvery;
                        cancelled = callback.onProgress(copied);
                    }
                }
                done = !cancelled && !callback.onProgress(copied);
            } finally {
                out.close();
                in.close();
                if (!done) {
                    destFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
