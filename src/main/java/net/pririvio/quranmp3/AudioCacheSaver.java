/*
 * Saves a registered map on the IntentService worker thread. It looks the map up by EXTRA_FILENAME
 * and writes it to the app's private file of that name. It then broadcasts the outcome locally. A
 * missing registration and a failed write both produce ERROR. The notification is posted in
 * onCreate, so the service is in the foreground before its first request is handled.
 */
package net.pririvio.quranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under a file name to that file in the app's files. It answers
 * with SAVED or ERROR, carrying the file name. Being started as a foreground service, it shows a
 * notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "net.pririvio.quranmp3.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "net.pririvio.quranmp3.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "net.pririvio.quranmp3.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the "audio_cache" channel; the foreground notification lasts until the
        // IntentService stops itself once its queue of requests is empty.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.saving_downloads)).setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(filename);
        // ERROR is the default, so any path that does not reach a finished write reports failure.
        String action = BROADCAST_ERROR;
        if (map != null) {
            // MODE_PRIVATE replaces the file's contents, and try-with-resources closes the stream
            // even when write throws.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name goes into the answer, not every extra of the request as in the loader
        // and updater.
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
