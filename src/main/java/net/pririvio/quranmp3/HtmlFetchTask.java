/*
 * Fetches a stream server's /7.html status page on a worker thread, splits its body into seven
 * comma-separated fields and returns them as a DownloadResult. A failure is recorded in errorCode,
 * and html keeps any page that was read, during the background step. onPostExecute then reports it
 * by calling onError before onComplete. Every path ends in onComplete, with the empty result when
 * something failed.
 */
package net.pririvio.quranmp3;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) of the SHOUTcast server a live stream comes from and reads it
 * into a DownloadResult. The page's body is "current listeners,stream status,peak listeners,max
 * listeners,unique listeners,bitrate,song title".
 */
final class HtmlFetchTask extends AsyncTask<String, Void, DownloadResult> implements TrackInfoLoader {

    /** Told on the main thread how the fetch ended. */
    interface DownloadListener {

        /**
         * The page could not be read (-1), the server answered with an error (-2) or the page is
         * not a status page (-3); html is the page, if one was read. onComplete follows with the
         * empty result.
         */
        default void onError(String html, int errorCode) {
        }

        void onComplete(DownloadResult result);
    }

    private final DownloadListener listener;
    private String html;
    /**
     * Stays 0 unless a failure sets it. It is written on the worker thread and read in
     * onPostExecute, which AsyncTask runs after doInBackground has returned.
     */
    private int errorCode;

    HtmlFetchTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        try {
            // Resolving an absolute path against the stream url keeps its scheme, host and port
            // but replaces its path. A stream at /live on port 8000 is therefore queried at
            // /7.html on the same host and port.
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // A SHOUTcast server sends the stream instead of the page to clients that are no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -2;
                    return DownloadResult.empty();
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
                // The page is decoded as UTF-8. On the -2 path, and on -1 when the failure comes
                // before this point, html stays null.
                html = page.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -1;
            return DownloadResult.empty();
        }
        // The regex removes everything up to <body> and from </body> on, across line breaks. The
        // limit of 7 keeps commas inside the title: "12,1,30,100,9,128,Part 1, Verse 2" gives the
        // title "Part 1, Verse 2".
        String[] values = html.replaceAll("(?s).*<body>|</body>.*", "").split(",", 7);
        // Fewer than seven fields throws ArrayIndexOutOfBoundsException, and a field that is not a
        // number throws NumberFormatException. Both are RuntimeExceptions and end as error -3.
        try {
            DownloadResult result = new DownloadResult(values[6]);
            result.currentListeners = Integer.parseInt(values[0].trim());
            result.serverStatus = Integer.parseInt(values[1].trim());
            result.peakListeners = Integer.parseInt(values[2].trim());
            result.maxListeners = Integer.parseInt(values[3].trim());
            result.uniqueListeners = Integer.parseInt(values[4].trim());
            result.bitrate = Integer.parseInt(values[5].trim());
            return result;
        } catch (RuntimeException e) {
            errorCode = -3;
            return DownloadResult.empty();
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (errorCode != 0) {
            listener.onError(html, errorCode);
        }
        listener.onComplete(result);
    }
}
