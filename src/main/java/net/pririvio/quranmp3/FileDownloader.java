package net.pririvio.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass that downloads a given URI and saves it to a specified path.
 *
 */
@SuppressWarnings({"WeakerAccess", "unused", "unchecked"})
public class FileDownloader extends IntentService {

    //The time stamp when a download request was received.
    private volatile long timestamp;
    volatile FileDownloader.ProgressCallback progressCallback;
    LocalBroadcastManager broadcastManager;
    //A flag indicating whether the downloader is cancelled or not.
    private volatile boolean cancelled;
    //The source URI that is currently being downloaded.
    private volatile String sourceUri;

    /**
     * Initializes a new instance of {@link FileDownloader} class.
     *
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads the specified file and stores it to the specified destination path.
     *
     * @param fromUri            The URI of the remote file.
     * @param toPath             The destination path for the local file.
     * @param accept             An optional value to be used as the "Accept" Header.
     * @param unacceptableMimeTypes The MIME types that are not acceptable.
     * @param overwrite          A flag indicating whether to overwrite the existing file or not.
     * @param originalIntent     The original {@link Intent} that started the {@link FileDownloader} service.
     * @return The {@link File} that represents the downloaded file, or null if the download failed.
     */
    private File download(String fromUri, String toPath, String accept, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File outputFile = null;
        if (fromUri != null && toPath != null) {
            outputFile = new File(toPath);
            // When toPath is a directory, a file name guessed from fromUri is placed inside it;
            // without a name the request cannot go on.
            if (outputFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    outputFile = new File(outputFile, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // With overwrite false and the file already present, nothing is fetched and the
            // existing file is returned, so the caller still broadcasts DOWNLOADED.
            if (overwrite || !outputFile.exists()) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppBuilder-FileDownloader");
                try {
                    if (wl != null) {
                        // Without reference counting, one release frees the lock however many
                        // times it was acquired.
                        wl.setReferenceCounted(false);
                        try {
                            // If the lock cannot be acquired, the download still goes ahead
                            // without it.
                            wl.acquire();
                        } catch (java.lang.UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String path = outputFile.getAbsolutePath();
                    Intent intent = new Intent();
                    intent.setAction("net.pririvio.quranmp3.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (originalIntent != null)
                        intent.putExtras(originalIntent.getExtras());
                    intent.putExtra("net.pririvio.quranmp3.extra.FROM_URI", fromUri);
                    intent.putExtra("net.pririvio.quranmp3.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    // A fresh callback is made for each download and kept in a field so onDestroy
                    // and cancel requests can set its flag.
                    progressCallback = new FileDownloader.ProgressCallback(fromUri, new Intent(originalIntent));
                    HttpDownloader.download(fromUri, outputFile, accept, unacceptableMimeTypes, progressCallback);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                    return null;
                } finally {
                    if (wl != null)
                        if (wl.isHeld()) {
                            wl.release();
                        }
                }
            }
        }
        // Null when either argument is null or the transfer failed.
        return outputFile;
    }

    /**
     * Broadcasts a cancellation message to notify listeners that the download has been cancelled.
     *
     * @param fromUri        The source URI that has been cancelled.
     * @param originalIntent The original {@link Intent} that started the {@link FileDownloader} service.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("net.pririvio.quranmp3.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("net.pririvio.quranmp3.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error message to notify listeners that the download has failed.
     *
     * @param fromUri        The source URI.
     * @param errorMessage   The error message.
     * @param originalIntent The original {@link Intent} that started the {@link FileDownloader} service.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("net.pririvio.quranmp3.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("net.pririvio.quranmp3.extra.FROM_URI", fromUri);
        intent.putExtra("net.pririvio.quranmp3.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a running download stop at its next progress callback.
        cancelled = true;
        if (progressCallback != null)
            progressCallback.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is done in onStartCommand; here it is only passed over.
        if ("net.pririvio.quranmp3.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // These fields are volatile because onStartCommand reads them on the main thread while
        // onHandleIntent writes them on the worker thread.
        sourceUri = intent.getStringExtra("net.pririvio.quranmp3.extra.FROM_URI");
        timestamp = intent.getLongExtra("net.pririvio.quranmp3.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("net.pririvio.quranmp3.extra.TO_PATH");
        String accept = intent.getStringExtra("net.pririvio.quranmp3.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.pririvio.quranmp3.extra.UNACCEPTABLE_MIME_TYPES");
        // Existing files are overwritten unless the caller says otherwise.
        boolean overwrite = intent.getBooleanExtra("net.pririvio.quranmp3.extra.OVERWRITE", true);
        if (sourceUri != null && toPath != null) {
            File file = download(sourceUri, toPath, accept, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked before the result, so an interrupted download reports
            // CANCELLED rather than DOWNLOADED or nothing.
            if (cancelled) {
                broadcastCancelled(sourceUri, intent);
                return;
            }
            if (file != null) {
                String fromUri = sourceUri;
                String path = file.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("net.pririvio.quranmp3.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcastIntent.putExtras(intent.getExtras());
                broadcastIntent.putExtra("net.pririvio.quranmp3.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("net.pririvio.quranmp3.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect at
        // once instead of waiting behind the running download.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("net.pririvio.quranmp3.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("net.pririvio.quranmp3.extra.FROM_URI");
                long timestamp = intent.getLongExtra("net.pririvio.quranmp3.extra.TIMESTAMP", 0);
                // A cancel applies if either timestamp is missing (0) or it is not older than the
                // current request; a request stamped 1000 ignores a cancel stamped 900 but honours
                // one stamped 1000 or later.
                boolean proceed = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // Since && binds tighter than ||, a cancel with no FROM_URI stops whatever is
                // running regardless of timestamps; otherwise the URI must be non-empty, match the
                // current source, and pass the timestamp check.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.sourceUri) && proceed) {
                    cancelled = true;
                    if (progressCallback != null)
                        progressCallback.cancelled = true;
                    broadcastCancelled(this.sourceUri, intent);
                    // stopSelf leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Provides a mechanism to keep track of the download's progress and to allow it to be cancelled.
     */
    final class ProgressCallback implements HttpDownloader.ProgressListener {
        //A flag indicating whether the download has been cancelled or not.
        volatile boolean cancelled;
        //The total file size in bytes.
        private long totalBytes;
        //The source URI.
        private String fromUri;
        //The original {@link Intent} that started the {@link FileDownloader} service.
        private Intent originalIntent;

        /**
         * Initializes a new instance of {@link ProgressCallback} class.
         *
         * @param fromUri        The source URI.
         * @param originalIntent The original {@link Intent} that started the {@link FileDownloader} service.
         */
        ProgressCallback(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        //5% of the total size, but at least 2 MiB.
        @Override
        public final int getChunkSize() {
            // For a 100 MiB file this gives 5 MiB; for 10 MiB, 5% is only 0.5 MiB, so the 2 MiB
            // floor wins, as it also does while totalBytes is still 0.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, no more PROGRESS broadcasts go out, and the flag is returned to
            // HttpDownloader on every call.
            if (!cancelled) {
                String fromUri = this.fromUri;
                long totalBytes = this.totalBytes;
                Intent originalIntent = this.originalIntent;
                Intent intent = new Intent();
                intent.setAction("net.pririvio.quranmp3.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());
                intent.putExtra("net.pririvio.quranmp3.extra.FROM_URI", fromUri);
                intent.putExtra("net.pririvio.quranmp3.extra.PROGRESS_BYTES", bytes);
                intent.putExtra("net.pririvio.quranmp3.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            // Until this is called totalBytes stays 0, which affects the chunk size and the
            // TOTAL_BYTES extra.
            this.totalBytes = bytes;
        }
    }
}
