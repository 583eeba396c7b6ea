/*
 * Marks one cache item as downloaded on the IntentService worker thread and saves the whole map
 * back. It prefers the registered map. Otherwise it reads the file into a new map capped at the
 * service's maximum size, or starts that map empty when the file does not exist yet. It sets path,
 * cached flag and status for KEY in that order, writes the file privately, and answers with a
 * local broadcast in the default category.
 */
package net.pririvio.quranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records a finished download in a cache file that is not the open one: the
 * item of KEY becomes cached and DOWNLOADED at PATH, and the file is saved. The map registered
 * under that name is used when there is one, so it does not later overwrite the file without the
 * download. It answers with SAVED or ERROR, carrying the request's extras. Being started as a
 * foreground service, it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_SAVED = "net.pririvio.quranmp3.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "net.pririvio.quranmp3.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "net.pririvio.quranmp3.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "net.pririvio.quranmp3.extra.KEY";
    private static final String EXTRA_PATH = "net.pririvio.quranmp3.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.saving_downloads)).setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = BROADCAST_ERROR;
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                // A fresh map has no delete listener: a file with more items than the maximum
                // loses its oldest while reading, and their files are deleted without notice.
                map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // A file not written yet starts empty.
                }
            }
            // Status is set last, so a status listener on a registered map already sees the new
            // path and cached flag when it is told.
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
            // Any IOException from reading or writing skips this line, so the answer stays ERROR.
            action = BROADCAST_SAVED;
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
