/*
 * Streams an HTTP GET response into a file in reads of up to 8 KB, after checking the status code
 * and the content type. The listener is first told the size. It is then called each time at least
 * one more chunk has been written, and once more at the end. Returning true from any of these
 * calls stops the transfer, and the finally block deletes the file unless that last report lets
 * the download complete.
 */
package net.pririvio.quranmp3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a file over HTTP into a local file, reporting its progress as it goes.
 */
public final class HttpDownloader {

    /** Told of the size and of the bytes written so far; it can stop the transfer. */
    public interface ProgressListener {
        /** The bytes between two progress reports. */
        int getChunkSize();

        /** The bytes written so far; true stops the transfer. */
        boolean onProgress(long bytes);

        /** The size the server gives, or -1 when it gives none. */
        void setTotalBytes(long bytes);
    }

    private HttpDownloader() {
    }

    /**
     * GETs the uri, sending the accept header when there is one, and writes the body to the file.
     * A response that is not 200 OK, or whose MIME type is among the unacceptable ones, fails
     * with an IOException whose message tells why. A transfer the listener stops or that fails
     * leaves no file behind.
     */
    public static void download(String fromUri, File outputFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            String type = connection.getContentType();
            // Only the part before any parameters counts, so "audio/mpeg; charset=x" is checked as
            // audio/mpeg. A missing header becomes the empty string.
            String mimeType = type != null ? type.split(";")[0].trim() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            // getContentLength() returns -1 when the server sends no length, and also when the
            // length is larger than an int.
            listener.setTotalBytes(connection.getContentLength());
            // Becomes true only when the read finishes and the final report does not stop it.
            // Every other exit, whether stopped or failed, therefore deletes the file in the
            // finally block below.
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // With a chunk size of 65536, the first report comes once at least 65536 bytes are
                // written. The next comes at least another chunk after the count just reported.
                // The chunk size is asked for again after each report, so the listener may change
                // it.
                long nextReport = listener.getChunkSize();
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= nextReport) {
                        if (listener.onProgress(bytes))
                            return;
                        nextReport = bytes + listener.getChunkSize();
                    }
                }
                // A last report with the full count. Returning true here still deletes the
                // finished file.
                complete = !listener.onProgress(bytes);
            } finally {
                if (!complete)
                    outputFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
